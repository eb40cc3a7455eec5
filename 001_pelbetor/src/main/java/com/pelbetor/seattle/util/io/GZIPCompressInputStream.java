package com.pelbetor.seattle.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * InputStream that compresses data using the GZIP compression
 * algorithm. The data is buffered through a GZIPOutputStream.
 */
public class GZIPCompressInputStream extends FilterInputStream
{
    // Output compression buffer
    private GZIPOutputStream mGZIPStream;

    // Input buffer
    private byte[] mInputBuffer;
    /**
     * The number of plain bytes from the last read of the wrapped stream, or -1 at its end.
     */
    private int mInputBufferSize = 0;

    // Buffer the read() calls
    private byte[] mBuffer;
    private int mCurrentByte = 0;
    private int mBufferLimit = 0;
    private boolean mEOF = false;
    /**
     * Used for both the plain input buffer and the initial compressed output buffer.
     */
    private static int sDefaultBufferSize = 32768;

    /**
     * Constructor. Uses a default buffer size.
     * @param in Stream to wrap and compress.
     * @throws IOException Thrown if unable to initialize the compression algorithm.
     */
    public GZIPCompressInputStream(final InputStream in)
    throws IOException
    {
        this(in, sDefaultBufferSize);
    }

    /**
     * Constructor.
     * @param in Stream to wrap and compress.
     * @param inputBufferSize Size of the input buffer to use.
     * @throws IOException Thrown if unable to initialize the algorithm.
     */
    public GZIPCompressInputStream(final InputStream in,
                                   final int inputBufferSize)
    throws IOException
    {
        super(in);
        mInputBuffer = new byte[inputBufferSize];
        // Holds compressed output and grows in 1024-byte steps when a flush produces more than
        // fits.
        mBuffer = new byte[inputBufferSize];
        // The GZIPOutputStream constructor writes the 10-byte gzip header at once, so mBufferLimit
        // is 10 before the first read and the header is served first.
        mGZIPStream = new GZIPOutputStream(new InnerOutputStream());
    }

    /**
     * Reads a single byte and compresses it.
     * @return Compressed byte read or -1 if there are no more bytes to read.
     * @throws IOException Thrown if any problems reading other bytes from the
     *                     stream.
     * @see java.io.FilterInputStream#read()
     */
    public int read() throws IOException
    {
        int b = mEOF ? -1 : nextByte() & 0xFF;
        return mEOF ? -1 : b;
    }

    /**
     * Reads a buffer of bytes and compresses them into the byte array.
     * @param b Byte array to buffer compressed bytes into.
     * @param off Position in the buffer to start writing compressed bytes.
     * @param len Maximum number of bytes to compress.
     * @return Number of bytes actually read.
     * @throws IOException Thrown if any problems reading from underlying
     *                     stream or problems compressing the bytes.
     */
    public int read(final byte[] b, final int off, final int len) throws IOException
    {
        int bytesRead = 0;
        int offset = off;
        byte nextByte = 0;
        while (!mEOF && (bytesRead < len))
        {
            nextByte = nextByte();
            // mEOF is set by the refill inside nextByte, so the value returned at the end is
            // discarded rather than copied.
            if (!mEOF)
            {
                b[offset++] = nextByte;
                bytesRead++;
            }
        }
        // -1 is returned only at the end with no byte copied; a len of 0 gives 0. Otherwise a
        // short count is returned.
        if (bytesRead == 0 && mEOF)
        {
            bytesRead = -1;
        }

        return bytesRead;
    }

    /** Returns the number of compressed bytes left in the internal buffer. */
    public int available()
    throws IOException
    {
        // Counts only compressed bytes already buffered, not input still waiting to be compressed.
        return (mBufferLimit - mCurrentByte);
    }

    /** Closes the stream. */
    public void close()
    throws IOException
    {
        in.close();
        mGZIPStream.close();
    }

    /** Does nothing; mark is not supported. */
    public void mark(final int readLimit)
    {
        // do nothing
    }

    /** Resets the stream. */
    public void reset() throws IOException
    {
        throw new IOException("Mark not supported.");
    }

    /** Skips a number of bytes. */
    public long skip(final long n) throws IOException
    {
        // Skips by reading compressed bytes one at a time. The count is smaller than n when the
        // end is reached.
        int bytesSkipped = 0;
        while ((bytesSkipped < n) && ((read()) != -1))
        {
            bytesSkipped++;
        }
        return bytesSkipped;
    }

    /** Returns true if the mark() method is supported. */
    public boolean markSupported()
    {
        return false;
    }

    /**
     * Returns the next byte to be read but increments the index so that
     * this same byte isn't read again.
     * @return byte Next byte to read from underlying stream.
     * @throws IOException Thrown if there are any proems reading from
     * the stream.
     */
    private byte nextByte() throws IOException
    {
        // if there isn't anything else to read from the compressed buffer, then
        // refill it and make sure that we check again for a byte to read
        // because there maybe something left over from trying to compress (e.g.
        // big block of white space (all \s)
        if (mCurrentByte >= mBufferLimit)
        {
            fillBuffer();
        }

        return mEOF ? -1 : mBuffer[mCurrentByte++];
    }

    /**
     * Reads the underlying stream and compresses the bytes.
     * @throws IOException Thrown if any problems reading from the stream.
     */
    private void fillBuffer()
    throws IOException
    {
        // reset the buffer to the beginning
        mBufferLimit = 0;

        // read in data
        mInputBufferSize = in.read(mInputBuffer, 0, mInputBuffer.length);
        // At the end of input, closing the compressor finishes deflate and writes the 8-byte gzip
        // trailer (CRC and size) into mBuffer. A second close does nothing.
        if (mInputBufferSize == -1)
        {
            // indiate to compression library that there isn't anything else to read
            mGZIPStream.close();
        }
        else
        {
            // compression input
            mGZIPStream.write(mInputBuffer, 0, mInputBufferSize);
            // Without sync flush, the deflater may keep this input back and leave mBufferLimit at
            // 0. The recursive refill then feeds more input.
            mGZIPStream.flush();
            if (0 == mBufferLimit)
            {
                // try a refill because there maybe something left over from
                // trying to compress (e.g. big block of white space (all \s)
                fillBuffer();
            }
        }
        // The end is reached only when a refill yields no compressed bytes. That happens on the
        // refill after the trailer has been read.
        if (mBufferLimit == 0)
        {
            mEOF = true;
        }
        mCurrentByte = 0; // move read position to first byte in buffer
    }


    /**
     * Buffer output from compression libaray.
     */
    private class InnerOutputStream extends OutputStream
    {
        /**
         * Writes a byte from the compression buffer to hold in our internal
         * buffer. If internal buffer is full, then expand it.
         * @param b byte to store in internal buffer.
         */
        public void write(final int b)
        {
            // Writes straight into the outer buffer fields. The buffer grows as soon as it is
            // full, so the next byte always has room.
            mBuffer[mBufferLimit++] = (byte)b;

            // increase the size of the output buffer if necessary
            if (mBufferLimit >= mBuffer.length)
            {
                expandBuffer();
            }
        }

        /**
         * Writes compressed bytes from the compression inputStream's buffer
         * to hold in internal buffer.
         * @see java.io.OutputStream#write(byte[])
         */
        public void write(final byte[] b)
        {
            write(b, 0, b.length);
        }

        /**
         * Writes compressed bytes from the compression inputStream's buffer
         * to hold in internal buffer.
         */
        public void write(final byte[] b,
                          final int off,
                          final int len)
        {
            for (int i = off; i < len; i++)
            {
                mBuffer[mBufferLimit++] = b[i];

                // increase the size of the output buffer if necessary
                if (mBufferLimit >= mBuffer.length)
                {
                    expandBuffer();
                }
            }
        }

        /**
         * Increases the size of our internal buffer for holding compressed
         * bytes.
         */
        private void expandBuffer()
        {
            // Grows by 1024 bytes, keeping the first mBufferLimit bytes already written.
            byte[] newBuffer = new byte[mBuffer.length + 1024];
            System.arraycopy(mBuffer, 0, newBuffer, 0, mBufferLimit);
            mBuffer = newBuffer;
        }
    }
}
