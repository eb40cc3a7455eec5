package com.pelbetor.seattle.util.io;

import java.io.Reader;

/**
 * A filter-reader class that is used to remove control characters from
 * a Reader.  It will do this on the fly, without regard to any 
 * locale or character encoding specifics.
 */
public class CtrlCharRemoverReader extends AbstractRestrictiveReader
{
	/*======================================================================
	 * Protected methods
	 *====================================================================*/
	/**
	 * Removes control chars.
	 * 
	 * @param	c	The character we are evaluating and checking.
	 * @return		Whether to remove the specified character.
	 */
    protected boolean skipChar (int c)
    {
        // isISOControl covers U+0000 to U+001F and U+007F to U+009F. Tab, CR and LF are therefore
        // removed along with the rest.
        return Character.isISOControl((char)c);
    }


	/*======================================================================
	 * Public methods
	 *====================================================================*/

	/**
	 * Constructor marks this reader as open and reset with the given reader.
	 * @param in The <code>Reader</code> to wrap for this abstract
	 * character remove reader.  This reader will use a default buffer
	 * size of 2048 characters.
	 */
	public CtrlCharRemoverReader (Reader in)
	{
		// The default 2048-character buffer of AbstractRestrictiveReader is used.
		super (in);
	}

	/**
	 * Constructor marks this reader as open and reset with the given reader.
	 * @param in The <code>Reader</code> to wrap for this abstract
	 * character remove reader.
	 * @param bufferSize The size of the buffer to use.  This is the
	 *		amount of characters loaded from the reader for each read.
	 */
	public CtrlCharRemoverReader (Reader in, int bufferSize)
	{
		// bufferSize sets how many characters each fill requests from the wrapped reader.
		super (in, bufferSize);
	}

}
