package com.pelbetor.seattle.util.io;

import com.pelbetor.seattle.exception.RuntimeIOException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream which acts as a wrapper for another InputStream,
 * returning a possibly smaller InputStream.
 */

public class SubInputStream extends FilterInputStream {

    /**
     * The number of bytes to skip before starting to
     * read from the stream
     */
    private Integer mOffset;

    /** The maximum number of bytes to read */
    private Integer mLength;

    /** Tracks the number of bytes read from the InputStream */
    private int mByteCount = 0;

    /**
     * A null offset means 0, and a null length means no upper limit.
     */
    public SubInputStream(InputStream source, Integer offset, Integer length) {
        super(source);
        mOffset = offset;
        mLength = length;

        if (null == mOffset) {
            mOffset = new Integer(0);
        }

        try {
            // The skip happens at construction, so the window starts offset bytes past the
            // source's position at that moment.
            long remaining = mOffset.intValue();
            while (remaining > 0) {
                long skipped = in.skip(remaining);
                if (skipped <= 0) {
                    if (in.read() < 0) {
                        break;
                    }
                    skipped = 1;
                }
                remaining -= skipped;
            }
        } catch (IOException exception) {
            // The IOException is wrapped because constructors here declare no checked exceptions.
            throw new RuntimeIOException(exception);
        }
    }

    /**
     * Reads a single byte from the InputStream
     * 
     * @return the byte value from the stream
     *
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        int result = -1;


        // The source is read only inside the window, so with length 3 the fourth single-byte read
        // returns -1 and leaves the source byte unread.
        if ((mLength != null) && (mByteCount >= mLength.intValue())) {
            result = -1;
        } else {
            result = in.read();
        }

        mByteCount++;

        return (result);
    }

    /**
     * Reads at most <code>length</code> bytes from this input stream and stores them in the byte 
     * array <code>buffer</code> starting at <code>offset</code>.
     * 
     * @return The number of bytes read.
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {

        int numBytesRead = 0;

        if ((mLength != null) && (mByteCount >= mLength.intValue())) {

            numBytesRead = -1;

        } else {

            // This clamps the request to the remaining window; with limit 10, 8 bytes counted and
            // a request of 5, at most 2 are read.
            if ((mLength != null) && ((mByteCount + length) > mLength.intValue())) {
                length = mLength.intValue() - mByteCount;
            }

            numBytesRead = in.read(buffer, offset, length);

            // A result of -1 or 0 leaves the count unchanged.
            if (numBytesRead > 0) {
                mByteCount += numBytesRead;
            }
        }

        return numBytesRead;
    }
}
