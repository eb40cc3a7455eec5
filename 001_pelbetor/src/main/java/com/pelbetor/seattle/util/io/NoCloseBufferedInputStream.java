package com.pelbetor.seattle.util.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of BufferedInputStream that does not close the target input stream.
 * @see java.io.BufferedInputStream
 */
public class NoCloseBufferedInputStream extends BufferedInputStream
{
	public NoCloseBufferedInputStream(InputStream in) { super(in); }
	public NoCloseBufferedInputStream(InputStream in, int size) { super(in, size); }
	/**
	 * Empty on purpose: the wrapped stream stays open, and closing it is left to its owner.
	 */
	public void close() throws IOException { }
}
