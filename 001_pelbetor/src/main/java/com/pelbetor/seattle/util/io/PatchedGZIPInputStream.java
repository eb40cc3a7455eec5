package com.pelbetor.seattle.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Normally the GZIPInputStream.read returns -1 when the end of the input stream is reached. Due to
 * a bug with input streams that are >2GB, we need to check the max bytes read and intercept any
 * "Corrupt GZIP trailer" exception to simulate the proper signalling of end-of-stream.
 */
public class PatchedGZIPInputStream extends GZIPInputStream {

	/**
	 * A long, so the count can pass Integer.MAX_VALUE, which the trailer check below depends on.
	 */
	private long mTotalBytesRead;

	public PatchedGZIPInputStream(InputStream inputStream) throws IOException {
		super(inputStream);
		mTotalBytesRead = 0;
	}

	public PatchedGZIPInputStream(InputStream inputStream, int size) throws IOException {
		super(inputStream, size);
		mTotalBytesRead = 0;
	}

	public int read() throws IOException {
		int result = super.read();
		// The end-of-stream -1 adds nothing to the count.
		if (result > 0) {
			mTotalBytesRead++;
		}
		return result;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int result;
		try {
			// Only bytes actually returned are counted. A 0 or -1 result leaves the count as it
			// is.
			result = super.read(b, off, len);
			if (result > 0) {
				mTotalBytesRead += result;
			}
		} catch (IOException e) {
			// Recognised by message text only. Every other IOException is rethrown unchanged.
			if ((e.getMessage() != null) && (e.getMessage().indexOf("Corrupt GZIP trailer") >= 0)) {
				if (mTotalBytesRead > Integer.MAX_VALUE) {
					// If the trailer is corrupt and we've read more than 2^31 - 1 bytes, then we've
					// bumped into the >2GB bug. If we're not yet there, then we just
					// rethrow as before.
					// Callers of "read" expect -1 as the indication that the end of the stream
					// has been reached.
					result = -1;
				}
				else {
					throw e;
				}
			}
			else {
				throw e;
			}
		}
		return result;
	}

}
