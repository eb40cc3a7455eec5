package com.pelbetor.seattle.util.io;

import java.io.InputStream;

/*
 * A filter-stream class that is used to remove digit characters from
 * an InputStream.  It will do this on the fly, without regard to any 
 * locale or character encoding specifics.
 */
public class DigitRemoverInputStream extends AbstractRestrictiveInputStream
{
    /*======================================================================
     * Protected methods
     *====================================================================*/
	/**
	 * Removes digit chars.
	 * 
	 * @param	b	The byte we are evaluating and checking.
	 * @return		Whether to remove the specified byte.
	 */
    protected boolean skipByte (int b)
    {
        // The base class passes byte values from 0 to 255 here. Character.isDigit therefore
        // removes just the ASCII digits '0' through '9'.
        return Character.isDigit ((char)b);
    }


    /*======================================================================
     * Public methods
     *====================================================================*/

    /**
     * Constructor marks this stream as open and reset with the given stream.
     * @param in The <code>InputStream</code> to wrap for this digit
     * remover stream.  This stream will use a default buffer
     * size of 2048 bytes.
     */
    public DigitRemoverInputStream (InputStream in)
    {
        // The base class supplies the fixed 2048-byte buffer.
        super (in);
    }

}
