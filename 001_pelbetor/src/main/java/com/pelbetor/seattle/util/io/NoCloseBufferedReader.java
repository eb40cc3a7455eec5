package com.pelbetor.seattle.util.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Implementation of BufferedReader that does not close the target input stream.
 * @see java.io.BufferedReader
 */
public class NoCloseBufferedReader extends BufferedReader
{
	public NoCloseBufferedReader(Reader in, int size) { super(in, size); }
	public NoCloseBufferedReader(Reader in) { super(in); }
	/**
	 * Empty on purpose: the wrapped reader stays open for its owner to close.
	 */
	public void close() throws IOException { }
}
