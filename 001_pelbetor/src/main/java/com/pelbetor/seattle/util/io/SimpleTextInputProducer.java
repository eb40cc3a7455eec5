/*
 * Copies the text from a Reader, a String or an InputStream into a target stream, in chunks of a
 * settable size. The Reader is read up to its end and never closed, so a later call writes only
 * whatever it still yields.
 */
package com.pelbetor.seattle.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

/**
 * Simple wrapper around a reader/string to convert it to a TextInputProducer.
 */
public class SimpleTextInputProducer implements TextInputProducer
{
	private Reader mReader;
	private int mBufferSize = 4096;

	public SimpleTextInputProducer(String in)
	{
		this(new StringReader(in));
	}

	public SimpleTextInputProducer(InputStream in)
	{
		// The InputStream is decoded with the platform's default charset.
		this(new InputStreamReader(in));
	}

	public SimpleTextInputProducer(Reader in)
	{
		mReader = in;
	}

	public void setBufferSize(int bufferSize)
	{
		mBufferSize = bufferSize;
	}

	public int getBufferSize()
	{
		return mBufferSize;
	}

	public void writeToTarget(OutputStream out) throws IOException
	{
		// The PrintWriter also encodes with the default charset, and it buffers, so the flush at
		// the end of the copy is what makes the text reach out.
		writeToTarget(new PrintWriter(out));
	}

	public void writeToTarget(Writer out) throws IOException
	{
		if (mReader != null)
		{
			char[] buffer = new char[mBufferSize];
			int bytesRead;

			// The copy stops at the first read returning 0 or less; a buffer size of 0 therefore
			// copies nothing.
			while ((bytesRead = mReader.read(buffer)) > 0)
			{
				out.write(buffer, 0, bytesRead);
			}
			out.flush();
		}
	}
}
