/*
 * Collects written bytes in memory and returns them raw or decoded as text. Bytes are stored
 * undecoded, so the encoding given to the constructor or setEncoding applies to every later
 * getContent call; clearContent starts a new, empty buffer.
 */
package com.pelbetor.seattle.servlet.mock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MockServletOutputStream extends OutputStream {

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private String encoding;

    public MockServletOutputStream() {
        this("ISO-8859-1");
    }

    public MockServletOutputStream(String encoding) {
        this.encoding = encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void write(int b) throws IOException {
        buffer.write(b);
    }

    public String getContent() {
        try {
            buffer.flush();
            // Decoding happens here, so an unknown encoding name fails on this call, not when it
            // is set.
            return buffer.toString(encoding);
        } catch (IOException e) {
            //e.g. an unsupported encoding
            throw new RuntimeException(e);
        }
    }

    public byte[] getBinaryContent() {
        try {
            buffer.flush();
            return buffer.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void clearContent() {
        buffer = new ByteArrayOutputStream();
    }

    public String toString() {
        // Decodes the whole buffer on each call, so it can throw a RuntimeException just as
        // getContent does.
        return getContent();
    }
}
