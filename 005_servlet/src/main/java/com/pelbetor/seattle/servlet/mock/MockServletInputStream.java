package com.pelbetor.seattle.servlet.mock;

import com.pelbetor.seattle.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * Passes reads to the wrapped stream; readLine splits on CR or LF and, once the stream ends,
 * returns the boundary line a single time.
 */
public class MockServletInputStream extends ServletInputStream {
    public static final String NL = System.getProperty("line.separator");

    private static final int CR = 0x000D;   /* unicode for '\r' */
    private static final int LF = 0x000A;   /* unicode for '\n' */
    private static final int EOF = -1;
    private InputStream mInputStream;
    /**
     * Starts as LF so the first readLine call has no byte to put back.
     */
    private int lastByte = LF;
    private String mBoundary;
    boolean sentBoundary = false;

    public MockServletInputStream(InputStream is, String boundary) {
        mInputStream = is;
        if (StringUtil.isSet(boundary)) {
            // Stays null when no boundary is given; otherwise carries the two leading hyphens of a
            // multipart delimiter line.
            mBoundary = "--" + boundary;
        }
    }

    public int read() throws IOException {
        return mInputStream.read();
    }

    public int readLine(byte[] b, int off, int len) throws IOException {
        int bytesRead = -1;
    int current = off;

    //Put back the byte read ahead by the previous call, unless it was a LF or the end
    if (this.lastByte != LF && this.lastByte != EOF) { 
        b[current++] = (byte) this.lastByte; 
        bytesRead++;
    }

    int nextByte;
        do {
            //Now get the next character
            nextByte = read();
            b[current++] = (byte) nextByte;
            bytesRead++;

                // A line that fills the buffer yields -1 instead of a partial count.
                if(current >= b.length){
                    return -1;
                }

        //stop at the end of the stream or at a CR or LF
        }while ((nextByte != -1) && (nextByte != CR) && (nextByte != LF));

        //if the line did not end with a LF, read one byte ahead and keep it
        // for the next call, which skips it if it is a LF.
        if (nextByte != LF){
        this.lastByte = read();
	}

    //nothing but the end of the stream was read
    if (nextByte == EOF && bytesRead == 0) {
        bytesRead = EOF;
    }

   //at the end of the stream, hand out the boundary once, if there is one
   if(lastByte == -1 && !sentBoundary && mBoundary != null){
    bytesRead = readBoundaryBytes(b);
    sentBoundary = true;
    }

    return bytesRead;
    }
    /**
     * Copies the boundary, in the platform default charset, to the start of b and returns its
     * length, or -1 if b is shorter.
     */
    public int readBoundaryBytes( byte b[]) {
    	int i = 0;
        int bytesRead = 0;
        byte [] barray = mBoundary.getBytes();
        for(;i < barray.length; i++){
           if(i >= b.length) { return -1; }
           b[i] = barray[i];
           bytesRead++;
        }

	return bytesRead;
    }

    public int read(byte[] b) throws IOException {
        return mInputStream.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return mInputStream.read(b, off, len);
    }

    public int available() throws IOException {
        return mInputStream.available();
    }

    public long skip(long n) throws IOException {
        return mInputStream.skip(n);
    }

    public void close() throws IOException {
        mInputStream.close();
    }

    public void mark(int readlimit) {
        mInputStream.mark(readlimit);
    }

    public void reset() throws IOException {
        mInputStream.reset();
    }

    public boolean markSupported() {
        return mInputStream.markSupported();
    }

    public int hashCode() {
        return mInputStream.hashCode();
    }

    public String toString() {
        return mInputStream.toString();
    }
}
