package com.pelbetor.seattle.util.io;

import com.pelbetor.seattle.exception.RuntimeIOException;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A SubReader is a wrapper for another Reader, which starts at the specified
 * offset in the original Reader, and is of the specified length.
 */

public class SubReader extends FilterReader {

    private Integer mOffset;
    private Integer mLength;

    private int mCharCount = 0;

    /**
     * A null offset starts at the source's current position, and a null length means no limit.
     */
    public SubReader(Reader source, Integer offset, Integer length) {

        super(source);
        mOffset = offset;
        mLength = length;

        if (null == mOffset) {
            mOffset = new Integer(0);
        }

        try {
            // FilterReader.skip passes straight to the source, so skipped chars never count toward
            // mCharCount.
            this.skip(mOffset.intValue());
        } catch (java.io.IOException exception) {
            throw new RuntimeIOException(exception);
        }
    }

    @Override
    public int read() throws IOException {

        // Temporary variables
        int result = -1;

        // After length chars each further call returns -1 and leaves the source char unread.
        if ((mLength != null) && (mCharCount >= mLength.intValue())) {
            result = -1;
        } else {
            result = in.read();
        }

        mCharCount++;

        return (result);
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int result = 0;

        if ((mLength != null) && (mCharCount >= mLength.intValue())) {
            result = -1;
        } else {

            // This clamps the request to the remaining window; with limit 5, 3 chars counted and a
            // request of 10, at most 2 are read.
            if ((mLength != null) && ((mCharCount + len) > mLength.intValue())) {
                len = mLength.intValue() - mCharCount;
            }

            result = in.read(cbuf, off, len);

            if (result > 0) {
                mCharCount += result;
            }
        }

        return result;
    }
}
