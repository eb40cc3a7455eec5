/*
 * Presents a Reader as an InputStream by reading characters into a 2048-char buffer and handing
 * them out one at a time through nextByte, which refills the buffer whenever its position reaches
 * the limit. Every read path, including skip, goes through nextByte, so all of them share the same
 * position and end-of-stream flag.
 */
package com.pelbetor.seattle.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/** Wrapper to treat an underlying Reader as an InputStream. */
public class ReaderInputStream extends InputStream
{
	private Reader mReader;
	private char[] mBuffer = new char[2048];
	private int mCurrentByte = 0;
	private int mBufferLimit = 0;
	private boolean mEOF = false;

	public ReaderInputStream(Reader reader) throws IOException
	{
		mReader = reader;
		// The first chunk is read here, so a failing Reader makes the constructor throw.
		fillBuffer();
	}

	public int read() throws IOException
	{
		return nextByte();
	}

	public int read(byte [] b, int off, int len) throws IOException
	{
		int totalBytesCopied = 0;
		int currentOffset = off;
		int nextByte;

		if (len == 0)
		{
			return 0;
		}

		do
		{
			nextByte = nextByte();
			if (nextByte >= 0)
			{
				b[currentOffset++] = (byte)nextByte;
				totalBytesCopied++;
			}
		}
		while ((nextByte >= 0) && (totalBytesCopied < len));
		// A return of -1 means the end was hit before any byte was copied; a partial chunk is
		// returned first. For example, with len 5 and 3 chars left, the call returns 3 and the
		// next one returns -1.
		if ((nextByte == -1) && (totalBytesCopied == 0))
		{
			totalBytesCopied = -1;
		}

		return totalBytesCopied;
	}

	public int available() throws IOException
	{
		return mBufferLimit - mCurrentByte;
	}

	public void close() throws IOException
	{
		if (mReader != null)
		{
			mReader.close();
		}
	}

	public long skip(long n) throws IOException
	{
		int skipped = 0;

		// Bytes are skipped one at a time by reading them, so skip stops early at end of stream.
		while ((skipped < n) && (read() != -1))
		{
			skipped++;
		}

		return skipped;
	}

	public boolean markSupported()
	{
		return false;
	}

	/**
	 * There is no mark support, so mark does nothing and reset always throws.
	 */
	public void mark(int readAheadLimit)
	{
	}

	public void reset() throws IOException
	{
		throw new IOException("Mark not supported.");
	}

	private int nextByte() throws IOException
	{
		if (mCurrentByte >= mBufferLimit)
		{
			fillBuffer();
		}
		// Each char keeps only its low 8 bits, as 0-255, with no charset. 'é' (0xE9) becomes 233,
		// and '€' (0x20AC) becomes 172 (0xAC).
		return (mEOF ? -1 : mBuffer[mCurrentByte++] & 0xff);
	}

	private void fillBuffer() throws IOException
	{
		// The end of the Reader is recorded only once read returns -1; the position is then reset
		// to the start of the new chunk.
		mBufferLimit = mReader.read(mBuffer, 0, mBuffer.length);
		if (mBufferLimit == -1)
		{
			mEOF = true;
		}
		mCurrentByte = 0;
	}
}
