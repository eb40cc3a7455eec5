package com.pelbetor.seattle.util.io;

import java.io.InputStream;

/**
 * A FilterInputStream whose reading is restricted on whitespace.
 *  
 * @see AbstractRestrictiveInputStream
 */
public class SpaceRemoverInputStream extends AbstractRestrictiveInputStream {

    /**
     * Constructs a new space-removing input stream saving
     * a reference to the input stream <code>in</code> for
     * later use.
     * 
     * @param in The input stream whose spaces are to be removed.
     */
    public SpaceRemoverInputStream(InputStream in) {
        super(in);
    }

    /**
     * Returns whether or not <code>byteValue</code> 
     * is a valid space character as defined by
     * {@link Character#isWhitespace(char)}.
     *  
     * @see Character#isWhitespace(char)
     * @see java.io.InputStream#read()
     */
    @Override
    protected boolean skipByte(int byteValue) {
        // Each byte is taken as a single char with no decoding, so only byte values that
        // Character.isWhitespace accepts, such as tab, line feed, carriage return and space, are
        // dropped.
        return Character.isWhitespace((char)byteValue);
    }

}
