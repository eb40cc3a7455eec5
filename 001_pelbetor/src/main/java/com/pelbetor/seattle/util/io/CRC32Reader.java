package com.pelbetor.seattle.util.io;

import com.pelbetor.seattle.util.Case;

import java.io.IOException;
import java.io.Reader;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * This class is a pass-through reader, a simple class that
 * wraps a Reader with another class.  This allows representation
 * of the checksum value for the contents read by the stream.
 */
public class CRC32Reader extends Reader
{
	/*======================================================================
	 * Private fields
	 *====================================================================*/
	private Checksum	mCRC32				= new CRC32();
	/**
	 * The default is case-sensitive, so "a" and "A" give different checksums.
	 */
	private Case		mCaseSensitivity	= Case.SENSITIVE;
	private Reader		mInnerReader;

	/*======================================================================
	 * Public methods
	 *====================================================================*/
	public CRC32Reader(final Reader reader)
	{
		mInnerReader = reader;
	}
	
	public CRC32Reader(final Reader reader, final Case caseSensitivity)
	{
		mInnerReader = reader;
		mCaseSensitivity = caseSensitivity;
	}
	
	/**
	 * Returns the checksum as a 64-bit long value.  The high 32 bits
	 * are all zeros.
	 * 
	 * @return the value of the checksum up to this point.
	 */
	public long getChecksum()
	{
		// The value covers everything read since construction or the last reset().
		return mCRC32.getValue();
	}
	
	public Case getCaseSensitivity()
	{
		return mCaseSensitivity;
	}
	
	/**
	 * Reads in the next character on the stream.
	 *
	 * @return		The next character on the stream.
	 * @exception	java.io.IOException	If some low-level IO error occured.
	 */
	public int read() throws IOException 
	{
		int c = mInnerReader.read();
		
		if (c != -1)
		{
			// In INSENSITIVE mode, each character is uppercased before the update, so "abc" and
			// "ABC" give the same checksum.
			mCRC32.update(mCaseSensitivity == Case.INSENSITIVE ? Character.toUpperCase((char)c): c);
		}
		
		return c;
	}

	/**
	 * Reads in characters on the stream.
	 *
	 * @return		size of read buffer.
	 * @exception	java.io.IOException	If some low-level IO error occured.
	 */	
	public int read(char[] cbuf) throws IOException 
	{
		return read(cbuf, 0, cbuf.length);
	}

	/**
	 * Reads in characters on the stream.
	 *
	 * @return		size of read buffer.
	 * @exception	java.io.IOException	If some low-level IO error occured.
	 */
	public int read(char[] cbuf, int off, int len) throws IOException 
	{
		int	i = mInnerReader.read(cbuf, off, len);
		
		// End of stream (-1) and empty reads (0) leave the checksum unchanged.
		if (i > 0)
		{
			byte[] buf = new byte[i];
			for (int n = 0; n < i; n++)
			{
				// One byte a character, as read() sums it. Only the checksum sees the uppercased
				// form. The caller's cbuf is not modified.
				char c = cbuf[n + off];
				buf[n] = (byte)(mCaseSensitivity == Case.INSENSITIVE ? Character.toUpperCase(c) : c);
			}
			mCRC32.update(buf, 0, i);
		}
		return i;
	}
	
	/**
	 * Resets the checksum value.
	 */
	public void reset() throws IOException 
	{
		// Only the checksum restarts. The inner reader's position is not touched.
		mCRC32.reset();	
	}

	/**
	 * Closes this input stream and releases any system resources
	 * associated with the stream.
	 *
	 * <p> The <code>close</code> method of <code>Reader</code> calls
	 * the <code>close</code> method of its underlying input stream.
	 *
	 * @exception  IOException  if an I/O error occurs.
	 */
	public void close() throws IOException
	{
		mInnerReader.close();
	}

}
