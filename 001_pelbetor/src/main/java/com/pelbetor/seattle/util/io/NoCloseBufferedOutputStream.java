package com.pelbetor.seattle.util.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementation of BufferedOutputStream that flushes the buffer but does not close the target
 * output stream.
 * @see java.io.BufferedOutputStream
 */
public class NoCloseBufferedOutputStream extends BufferedOutputStream
{
	public NoCloseBufferedOutputStream(OutputStream in) { super(in); }
	public NoCloseBufferedOutputStream(OutputStream in, int size) { super(in, size); }
	/**
	 * Flushes so buffered bytes reach the wrapped stream, which stays open for its owner to close.
	 */
	public void close() throws IOException { flush(); }
}
