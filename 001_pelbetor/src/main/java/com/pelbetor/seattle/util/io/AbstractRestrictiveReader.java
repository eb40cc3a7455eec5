package com.pelbetor.seattle.util.io;

import com.pelbetor.seattle.exception.ProgrammingException;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * An abstract class that allows subclasses to remove characters from
 * a stream.  This class is meant to remove characters programmatically from a
 * Reader, based on custom criteria embedded in the definition of the
 * skipChar(int) method.
 */
public abstract class AbstractRestrictiveReader extends FilterReader 
{
	/*======================================================================
	 * Private fields
	 *====================================================================*/
    private char[] mBuffer = new char[2048];
    /**
     * mCurrentChar is the next unread index and mBufferLimit is the count of valid characters.
     * Both start at 0, so the first read triggers a fill.
     */
    private int mCurrentChar = 0;
    private int mBufferLimit = 0;
    private boolean mEOF = false;

    
	/*======================================================================
	 * Protected methods
	 *====================================================================*/
	/**
	 * Determines what we are to do with the current character, whether
	 * we should remove it or not. 
	 *
	 * @param	c	The character to query 
	 * @return		Whether or not to remove the specified character
	 */
    protected abstract boolean skipChar (int c);


    /*======================================================================
     * Public methods
     *====================================================================*/

    // CONSTRUCTORS

    /**
     * Constructor marks this reader as open and reset with the given reader.
     * @param in The <code>Reader</code> to wrap for this abstract
     * character remove reader.  This reader will use a default buffer
     * size of 2048 characters.
     */
    public AbstractRestrictiveReader (Reader in)
    {
        super (in);
    }

    /**
     * Constructor marks this reader as open and reset with the given reader.
     * @param in The <code>Reader</code> to wrap for this abstract
     * character remove reader.
     * @param bufferSize The size of the buffer to use.  This is the
     *		amount of characters loaded from the reader for each read.
     */
    public AbstractRestrictiveReader (Reader in, int bufferSize)
    {
        super (in);
        // This array replaces the default 2048-character one. Each fill asks the wrapped reader
        // for up to bufferSize characters.
        mBuffer = new char[bufferSize];
    }

    /**
     * Reads in the next character in this reader.  If the reader is at
     * the end, -1 is returned.  After reading in a character value, checks to
     * see if our <code>skipChar</code> method returns true for the
     * character.  If it does, read the next character in, unless the reader
     * is at the end. 
     *
     * @return		The character we've loaded onto the stream.
     * @exception	java.io.IOException	If some low-level IO error occured.
     */
    public int read () throws IOException 
    {
        int c = -1;

        for(;;)
        {
            c = nextChar();

            // Only positive values are offered to skipChar. End of stream (-1) and a NUL character
            // both end the loop and are returned as they are.
            if(c <= 0 || !skipChar(c))
            {
                break;
            }
        }

        return c;
    }

    /**
     * Skips over up to <code>n</code> characters that would otherwise be
     * returned by <code>read</code>, consuming buffered characters first.
     *
     * @param	n	The number of characters to skip.
     * @return		The number of characters actually skipped.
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
     * Attempts to read a specified number of characters into the array
     * <code>cbuf</code> at a given offset value.  Like the <code>read</code>
     * method, this method will not read in characters that return true when
     * being tested with the <code>skipChar</code> method.  This method will
     * not block until <code>len</code> characters are found, rather it
     * iterates until the end of the reader is found, or <code>len</code> chars
     * have been read.  If the end of the stream is found, then the size of the
     * read buffer will be -1.  If <code>len</code> characters were loaded
     * correctly without reaching the end, then <code>len</code> is returned.
     *
     * @param	cbuf	The array we want to read the reader into.
     * @param	off		The offset index value we want to start writing to in
     *					<code>cbuf</code>.
     * @param	len		The number of characters we want to read from the reader.
     * @return  		The number of characters read into the array.
     * @exception	java.io.IOException	If some low-level IO error occured.
     */
    public int read (char cbuf[], int off, int len) throws IOException 
    {
        if (len == 0)
        {
            return 0;
        }
        int numRead = 0;
        int startIdx = off;
        int charIn = 0;

        // Loop while we're not at the end.
        do
        {
            // Read in the next character of the reader.
            charIn = nextChar();

            // If the stream is not at the end, and we don't want to skip the
            // character, then add it.
            if(charIn > 0 && !skipChar(charIn) )
            {
                // Characters are written starting at off. Values of 0 or below are never stored.
                cbuf[startIdx++] = (char)charIn;
                numRead++;
            }
        }
        // Keep reading while we aren't at the end and our numRead count
        // is still less than len.
        while(charIn > -1 && numRead < len);

        // If we read -1, but didn't read in anything at all, then change
        // numRead to -1.
        if(charIn == -1 && numRead == 0)
        {
            // The result is -1 only when end of stream arrives before anything was stored. A
            // partial batch returns its count.
            numRead = -1;
        }

        // If we read 0 characters, something went wrong.
        if(numRead == 0)
        {
            // This point is reached only when len is negative and the single character
            // read was not kept. Otherwise the loop runs until len characters are stored or end of
            // stream.
            throw new ProgrammingException("Read size of 0!?");
        }

        return numRead;
    }

	/**
	 * Reads in the next character on the stream.
	 *
	 * @return		The next character on the stream.
	 * @exception	java.io.IOException	If some low-level IO error occured.
	 */
    private int nextChar () throws IOException 
    {
        // The buffer is refilled only after every character from the previous fill has been
        // consumed.
        if (mCurrentChar >= mBufferLimit) 
        {
            fillBuffer();
        }

        return mEOF ? -1 : (int)mBuffer[mCurrentChar++];
    }

	/**
	 * Empties out our cache of characters, and calls for the reading in
	 * of the next batch of characters from the underlying reader.
	 *
	 * @exception	java.io.IOException	If some low-level IO error occured.
	 */
    private void fillBuffer () throws IOException 
    {
        // The wrapped reader may return fewer characters than requested, so mBufferLimit records
        // how many are valid. A return of -1 sets mEOF.
        mBufferLimit = in.read(mBuffer, 0, mBuffer.length);
        if (mBufferLimit == -1) 
        {
            mEOF = true;
        }
        mCurrentChar = 0;
    }
}
