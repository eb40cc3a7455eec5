package com.pelbetor.seattle.util.io;

import com.pelbetor.seattle.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * An "InputStream" capable of taking the file from a zip archive and treating
 * it as an "InputStream". Responsible for unzipping compressed "ZipEntry"
 * objects. Note that attempting to read a single "ZipEntry" while not reading
 * the whole "ZipEntry" will result in the rest of the "ZipEntry" being dropped.
 */

public class SingleStreamZipInputStream extends InputStream {

    /** Stores the "InputStream" to be read from */
    private ZipInputStream mZipStream;

    /** Current "InputStream" to read from. Either zip-stream or gzip-stream */
    private InputStream mInputStream;

    /** Stores the current "ZipEntry" being read-in */
    private ZipEntry mCurrentEntry;

    /** The filename pattern a "ZipEntry" must match to be extracted. */
    private Pattern mFilenamePattern;

    /** Stores the internal buffer for "InputStream" optimization */
    private byte[] mBuffer = new byte[4 * 1024];

    /** Index of the next byte to return from the buffer */
    private int mCurrentByte = 0;

    /** The number of bytes read into the buffer. */
    private int mBufferLimit = 0;

    /** If true then we have read all contents from the file */
    private boolean mEOF = false;

    private static final Debug debug = Debug.getInstance();

    /**
     * Creates a new "SingleStreamZipInputStream" using the specifed
     * "InputStream" as the source.
     * 
     * @param stream The "InputStream" to pull the zip-file from.
     * 
     * @exception java.io.IOException If there is an issue with reading.
     */
    public SingleStreamZipInputStream(InputStream stream) throws IOException {
        this(stream, null);
    }

    /**
     * Creates a new "SingleStreamZipInputStream" using the specifed
     * "InputStream" as the source.
     * 
     * @param stream The "InputStream" to pull the zip-file from.
     * @param filenamePattern The regular expression (java.util.regex.Pattern)
     *                        such that any zip file entry whose filename does
     *                        not match the pattern will be ignored.
     * 
     * @exception java.io.IOException If there is an issue with reading.
     */
    public SingleStreamZipInputStream(InputStream stream,
            Pattern filenamePattern) throws IOException {

        // Entries are read in archive order in a single pass; an entry that has been left behind
        // cannot be revisited.
        mZipStream = new ZipInputStream(stream);

        mFilenamePattern = filenamePattern;

        // Start reading from the EntryStream.
        mCurrentEntry = this.getNextEntry();

        // A null here means the archive had no matching entry, and getNextEntry has already set
        // mEOF, so the first read returns -1.
        if (mCurrentEntry != null) {
            debug.msg(mCurrentEntry.getName());
        }
    }

    /**
     * Reads the next integer in the "ZipInputStream" from the currently
     * selected "ZipEntry"
     * 
     * @return -1 if there are no more bytes left in the file. Otherwise they
     *         value of the next byte in the file.
     * 
     * @exception java.io.IOException If there is an issue with reading.
     */
    @Override
    public int read() throws IOException {

        // This stays -1 only when fillBuffer found no further entry and set mEOF.
        int result = -1;

        // Fill the buffer if it is EMPTY
        if (mCurrentByte >= mBufferLimit) {
            this.fillBuffer();
        }

        if (!mEOF) {
            // The 0xFF mask maps the signed byte to 0..255, so a data byte of 0xFF is never
            // confused with the -1 end marker.
            result = mBuffer[mCurrentByte++] & 0xFF;
        }

        // File has been completely read
        return result;
    }

    /**
     * Reads bytes one at a time via {@link #read()} into the given buffer
     * until the requested length is read or the end of the data is reached.
     */
    @Override
    public int read(byte[] innerBuffer, int offset, int length)
            throws IOException {

        int result = 0;

        for (int i = offset; i < (offset + length); i++) {

            // The end marker -1 also becomes a byte here, but it is never stored because mEOF is
            // tested first.
            byte nextByte = (byte) this.read();

            if (!mEOF) {
                innerBuffer[i] = nextByte;
                result++;
            } else {
                break;
            }
        }

        // A read that copied some bytes before the end returns its count, and the following call
        // returns -1.
        if (mEOF && (result == 0)) {
            result = -1;
        }

        return result;
    }

    /**
     * Returns the "ZipEntry" and selects it to be read from. If there is no
     * more "ZipEntry" objects to be read in, then null is returned
     */
    private ZipEntry getNextEntry() throws IOException {

        ZipEntry result = mZipStream.getNextEntry();

        // Directory entries are always skipped. Names must match the whole pattern (matches, not
        // find), and a null pattern accepts every file entry.
        while ((result != null)
                && (result.isDirectory()
                        || (mFilenamePattern != null
                        && !mFilenamePattern.matcher(result.getName()).matches()))) {

            // Any unread data of the skipped entry is discarded before the stream advances.
            mZipStream.closeEntry();
            result = mZipStream.getNextEntry();
        }

        if (null == result) {

            // mEOF is never reset, so once the archive is exhausted every later read returns -1.
            mEOF = true;

        } else {

            // if the next zipentry is a gz file, then first
            // pass mZippedFile through a GZIPInputStream
            if (result.getName().endsWith(".gz")) {
                // A ".gz" entry is decompressed a second time. GZIPInputStream reads the gzip
                // header here, so an empty or non-gzip entry throws IOException.
                mInputStream = new GZIPInputStream(mZipStream);
            } else {
                mInputStream = mZipStream;
            }
        }

        return result;
    }

    /**
     * Fills the buffer; if the end of a zip entry is reached, it moves to the
     * next entry.
     */
    private void fillBuffer() throws IOException {

        // Start initialization. If it already has started, this will do
        // nothing.
        if (null == mCurrentEntry) {
            // After an entry ends, mCurrentEntry is null, so this moves to the next matching
            // entry. All matching entries therefore read as one concatenated stream.
            mCurrentEntry = this.getNextEntry();
        }

        if (mCurrentEntry != null) {

            // mBufferLimit is the count of valid bytes in mBuffer, and -1 marks the end of the
            // current entry.
            mBufferLimit = mInputStream.read(mBuffer, 0, mBuffer.length);

            // If we happened to go past the end of the current entry,
            // switch to the next entry and fill the buffer.
            if (mBufferLimit < 0) {
                mCurrentEntry = null;
                // Each empty or finished entry adds one level of recursion. The recursion stops
                // when getNextEntry returns null and sets mEOF.
                this.fillBuffer();
            }
        }

        // Reset current byte.
        mCurrentByte = 0;
    }

    /**
     * Closes the underlying "ZipInputStream" and the source stream it wraps.
     * 
     * @exception java.io.IOException If there is an issue with closing.
     */
    @Override
    public void close() throws IOException {
        mZipStream.close();
    }
}
