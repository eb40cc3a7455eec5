package com.pelbetor.seattle.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface for a class that generates input to be read by other classes.  This could be tied to
 * another IO stream or created on-the-fly.
 */
public interface InputProducer
{
	/**
	 * Writes the produced input into out.
	 */
	public void writeToTarget(OutputStream out) throws IOException;
}
