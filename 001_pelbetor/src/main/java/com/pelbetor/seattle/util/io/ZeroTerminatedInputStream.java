package com.pelbetor.seattle.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper for another InputStream: this stream returns the bytes from the other stream 
 * until either the end of the underlying stream or a '\0' byte is reached.
 * The underlying stream is not closed by this stream.
 * 
 * This stream cannot be reopened once it is closed.
 */
public class ZeroTerminatedInputStream extends InputStream {
    /**
     * The input stream being used 
     */
    InputStream parentInputStream;
    boolean closed = false;
    
    /**
     * Constructor for the InputStream 
     * 
     * @param parentInputStream The input stream to use
     */
    public ZeroTerminatedInputStream(InputStream parentInputStream) throws Exception {
        this.parentInputStream = parentInputStream;
    }

    @Override
    public int read() throws IOException {
        // Once the terminator or the end has been seen, every read returns -1 without touching the
        // parent.
        if (closed) return -1;
        int c = parentInputStream.read();
        // c <= 0 covers both a 0 byte and the parent's end. The terminator itself is consumed, and
        // the parent bytes after it stay unread.
        if (c <= 0) {
            // InputStream.close does nothing here, so the parent stays open; the closed flag alone
            // stops further reads.
            this.close();
            closed = true;
            return -1;
        } else {
            return c;
        }
    }
}
