package com.pelbetor.seattle.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * An abstract class that allows subclasses to remove bytes from
 * a stream.  This class is meant to remove bytes programmatically from a
 * stream, based on custom criteria embedded in the definition of the
 * skipByte(int) method.
 */
public abstract class AbstractRestrictiveInputStream extends FilterInputStream
{
    /*======================================================================
     * Private fields
     *====================================================================*/
    private byte[] mBuffer = new byte[2048];
    /**
     * mCurrentByte is the next unread index and mBufferLimit is the count of valid bytes. Both
     * start at 0, so the first read triggers a fill.
     */
    private int mCurrentByte = 0;
    private int mBufferLimit = 0;
    private boolean mEOF = false;

    /*======================================================================
     * Protected methods
     *====================================================================*/
	/**
	 * Determines what bytes we want to strip from the stream.
	 *
	 * @param	b	The byte in question.
	 * @return		Whether the given integer is to be removed from the stream.
	 */
    protected abstract boolean skipByte (int b);


    /*======================================================================
     * Public methods
     *====================================================================*/

    //CONSTRUCTORS

    /**
     * Constructor marks this stream as open and reset with the given stream.
     * @param in The <code>InputStream</code> to wrap for this restrictive
     * stream.
     */
    public AbstractRestrictiveInputStream (InputStream in)
    {
        super (in);
    }

    /**
     * Reads in the next byte in this stream.  If the stream is at
     * the end, -1 is returned.  After reading in a byte value, checks to
     * see if our <code>skipByte</code> method returns true for the
     * byte.  If it does, read the next byte in, unless the stream is at
     * the end. 
     *
     * @return		The byte we've read from the stream.
     * @exception	java.io.IOException	If some low-level IO error occured.
     */
    public int read() throws IOException
    {
        int b = -1;

        for(;;)
        {
            b = nextByte();

            // Only byte values 0-255 are offered to skipByte. End of stream (-1) leaves the loop
            // at once and is returned.
            if(b < 0 || !skipByte(b))
            {
                break;
            }
        }

        return b;
    }

    /**
     * Attempts to read a specified number of bytes into the array
     * <code>cbuf</code> at a given offset value.  Like the <code>read</code>
     * method, this method will not read in bytes that return true when
     * being tested with the <code>skipByte</code> method.  This method will
     * not block until <code>len</code> bytes are found, rather it
     * iterates until the end of the stream is found, or <code>len</code> bytes
     * have been read.  If the end of the stream is found, then the size of the
     * read buffer will be -1.  If <code>len</code> bytes were loaded
     * correctly without reaching the end, then <code>len</code> is returned.
     *
     * @param	cbuf	The array we want to read the stream into.
     * @param	off		The offset index value we want to start writing to in
     *					<code>cbuf</code>.
     * @param	len		The number of bytes we want to read from the stream.
     * @return			The number of bytes read into the array.
     * @exception	java.io.IOException	If some low-level IO error occured.
     */
    public int read(byte cbuf[], int off, int len) throws IOException
    {
        if (len == 0)
        {
            return 0;
        }
        // Bytes are written starting at off. The loop continues until len bytes have been kept or
        // end of stream (-1) is read.
        int numRead = 0;
        int startIdx = off;
        int byteIn = 0;

        // Loop while we're not at the end.
        do
        {
            // Read in the next byte of the stream.
            byteIn = nextByte();

            // If the stream is not at the end, and we don't want to skip the
            // byte, then add it.
            if(byteIn >= 0 && !skipByte(byteIn))
            {
				cbuf[startIdx++] = (byte)byteIn;
				numRead++;
            }
        }
        // Keep reading while we aren't at the end and our numRead count
        // is still less than len.
        while(byteIn >= 0 && numRead < len);

        // If we read -1, but didn't read in anything at all, then change
        // numRead to -1.
        if(byteIn == -1 && numRead == 0)
        {
            // The result is -1 only when end of stream arrives before anything was stored. A
            // partial batch returns its count.
            numRead = -1;
        }
        return numRead;
    }

    /**
     * Skips over up to <code>n</code> bytes that would otherwise be returned
     * by <code>read</code>, consuming buffered bytes first.
     *
     * @param	n	The number of bytes to skip.
     * @return		The number of bytes actually skipped.
     * @exception	java.io.IOException	If some low-level IO error occured.
     */
    public long skip(long n) throws IOException
    {
        long skipped = 0;
        while(skipped < n && read() >= 0)
        {
            skipped++;
        }
        return skipped;
    }

    /**
     * Any buffered or pending byte may be removed by <code>skipByte</code>,
     * so no byte can be promised without blocking.
     *
     * @return		Always 0.
     * @exception	java.io.IOException	If some low-level IO error occured.
     */
    public int available() throws IOException
    {
        return 0;
    }

	/**
	 * Reads in the next byte on the stream.
	 *
	 * @return			The next byte on the stream.
	 * @exception	java.io.IOException	If some low-level IO error occured.
	 */
    private int nextByte () throws IOException
    {
        // The buffer is refilled only after every byte from the previous fill has been consumed.
        if (mCurrentByte >= mBufferLimit)
        {
            fillBuffer();
        }

        // Once mEOF is set, every call returns -1.
        int b = -1;
        if(!mEOF)
        {
            b = mBuffer[mCurrentByte++] & 0xff;
        }
        return b;
    }

	/**
	 * Empties out our cache of bytes, and calls for the reading in
	 * of the next batch of bytes from the underlying stream.
	 *
	 * @exception	java.io.IOException	If some low-level IO error occured.
	 */
    private void fillBuffer() throws IOException
    {
        // The wrapped stream may return fewer bytes than the buffer holds, so mBufferLimit records
        // how many are valid. A return of -1 marks end of stream.
        mBufferLimit = in.read(mBuffer, 0, mBuffer.length);
        if(mBufferLimit == -1)
        {
            mEOF = true;
        }
        mCurrentByte = 0;
    }
}
