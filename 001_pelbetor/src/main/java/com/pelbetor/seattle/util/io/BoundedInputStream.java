package com.pelbetor.seattle.util.io;

import com.pelbetor.seattle.exception.RuntimeIOException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The BoundedInputStream is a FilterInputStream that searches the InputStream for a <i>boundary string</i>.
 * A boundary string is any sequence of charecters that do not include line feed or line carriage characters.
 * Once that string is found the InputStream is considered closed, ending the stream.  A common boundary string
 * is "-----------------------------22294243814411".
 */
public class BoundedInputStream extends FilterInputStream
{
	/*======================================================================
	 * Private fields
	 *====================================================================*/
	private byte[] 	mBuffer 			= new byte[2048];
	
	/**
	 * The buffer holds mBoundaryLength bytes more than are handed out, so a boundary split across
	 * two fills is still detected.
	 */
	private String	mBoundary;
	private char	mLastBoundaryChar;
	private int	 	mBoundaryLength;
	private int		mCurrentChar		= 0;
	private int 	mBufferLimit 		= 0;
	private boolean	mBoundaryDetected	= false;

	/*======================================================================
	 * Public methods
	 *====================================================================*/
	/**
	 * Constructor marks this stream as open and reset with the given InputStream.
	 * The boundary string is any sequence of characters that includes non-line feed and non-line carriage
	 * characters, for example a MIME boundary such as "-----------------------------22294243814411" could be specified.
	 * 
	 * @param in 				The <code>InputStream</code> to read from.
	 * @param boundary			The boundary string that delimits the end of the stream.
	 * @throws RuntimeIOException	Thrown when no boundary string is specified.
	 */
	public BoundedInputStream(final InputStream in, final String boundary)
	{
		super(in);
		
		if (null == boundary)
		{
			throw new RuntimeIOException("A boundary string must be specified!");
		}
		mBoundary 		= boundary;
		mBoundaryLength	= mBoundary.length();
		// The boundary must be non-empty. For an empty string, charAt(-1) throws.
		mLastBoundaryChar = mBoundary.charAt(mBoundaryLength - 1);
	}

	/**
	 * Reads in the next byte from this stream.  
	 *
	 * @return		The byte we've read from the stream.
	 * @exception	java.io.IOException	If some low-level IO error occured.
	 */
	public int read() throws IOException 
	{		
		if (mCurrentChar >= mBufferLimit)
		{
			if (mBoundaryDetected)
			{
				// Once the boundary has been found and the bytes before it have been consumed,
				// every read returns -1 without touching the wrapped stream.
				return -1;
			}
			
			fillBuffer();
		}
				
		// Masking with 0xff maps the signed byte to 0..255, so only -1 signals end of stream.
		return (mCurrentChar < mBufferLimit) ? mBuffer[mCurrentChar++] & 0xff : -1;
	}


	/**
	 * Attempts to read a specified number of bytes into the array
	 * <code>buf</code> at a given offset value.  This method will
	 * not block until <code>len</code> bytes are found, rather it
	 * iterates until the end of the stream is found, or <code>len</code> chars
	 * have been read.  If the end of the stream is found, then the size of the
	 * read buffer will be -1.  If <code>len</code> bytes were loaded
	 * correctly without reaching the end, then <code>len</code> is returned.
	 *
	 * @param	buf		The array we want to read the data into.
	 * @param	off		The offset index value we want to start writing to in
	 *					<code>buf</code>.
	 * @param	len		The number of bytes we want to read from the reader.
	 * @return  		The number of bytes read into the array.
	 * @exception	java.io.IOException	If some low-level IO error occured.
	 */
	public int read(byte[] buf, int off, int len) throws IOException
	{
		int numRead = 0;
		int startIdx = off;
		int b = 0;
		// The loop stops after len bytes or at -1. A len of 0 returns 0.
		while ((startIdx - off < len) && (b = read()) != -1)
		{
			buf[startIdx++] = (byte)b;
		}
		numRead = startIdx - off;
		if ((0 == numRead) && (-1 == b))
		{
			numRead = -1;
		}
		
		return numRead;
	}

	/**
	 * Skips over up to <code>n</code> bytes of this stream, stopping at the boundary.
	 *
	 * @param	n		The number of bytes to skip.
	 * @return  		The number of bytes actually skipped.
	 * @exception	java.io.IOException	If some low-level IO error occured.
	 */
	public long skip(long n) throws IOException
	{
		long skipped = 0;
		while ((skipped < n) && (read() != -1))
		{
			skipped++;
		}
		return skipped;
	}

	/**
	 * Returns the number of bytes that can be read from this stream without blocking.
	 *
	 * @return  		The number of buffered bytes before the boundary.
	 * @exception	java.io.IOException	If some low-level IO error occured.
	 */
	public int available() throws IOException
	{
		return mBufferLimit - mCurrentChar;
	}

	
	//
	//	Private methods
	//
	/**
	 * Empties out our cache of characters, and calls for the reading in
	 * of the next batch of characters from the underlying reader.
	 *
	 * @throws RuntimeIOException	If the end of the stream is reached before the boundary.
	 */
	private void fillBuffer() throws IOException
	{
		// Clear out the part of the buffer that we've already read.
		if (mCurrentChar > 0)
		{
			// Move the tail to the head of the buffer.  The tail being the last mBoundaryLength chars written.
			System.arraycopy(mBuffer, mBuffer.length - mBoundaryLength, mBuffer, 0, mBoundaryLength);
			// Reading resumes after the kept tail. For example, with boundary length 10, bytes
			// 2038..2047 move to 0..9 and reading continues at 10.
			mCurrentChar = mBoundaryLength;
		}
		// Read data into the rest of the buffer.
		while (mCurrentChar < mBuffer.length)
		{
			// Bytes are read one at a time, so the wrapped stream is left positioned just after
			// the boundary.
			int b = in.read();
			if (-1 == b)
			{
				// End of stream before the boundary is an unchecked RuntimeIOException, not a -1
				// return.
				throw new RuntimeIOException("End of stream reached without detecting the boundary!");
			}
			mBuffer[mCurrentChar++] = (byte)b;
			// Optimization: we know the last char of the boundary so check for that first.
			if (((char)b == mLastBoundaryChar) && ((mCurrentChar - mBoundaryLength) >= 0))
			{
				// The last mBoundaryLength bytes are decoded with the platform default charset and
				// then compared with the boundary.
				if (mBoundary.equals(new String(mBuffer, (mCurrentChar - mBoundaryLength), mBoundaryLength)))
				{
					mBoundaryDetected = true;
					break;
				}
			}
		}
		
		// The last mBoundaryLength bytes are held back. After a match these are the boundary
		// itself, so it is never returned. For example, position 2048 and length 10 give a limit
		// of 2038.
		mBufferLimit = mCurrentChar - mBoundaryLength;
		mCurrentChar = 0;
	}
}
