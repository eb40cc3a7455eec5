package com.pelbetor.seattle.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This InputStream counts the number of bytes read through the wrapped
 * stream.
 */
public class FlowMeterInputStream extends FilterInputStream
{
    /**
     * Only bytes returned by read are counted. skip is passed straight to the wrapped stream, so
     * skipped bytes are not counted.
     */
    private long mFlowSize = 0L;

    /**
     * Constructor to wrap an InputStream.
     * @param in InputStream to wrap and capture flow statistics for.
     */
    public FlowMeterInputStream(final InputStream in)
    {
        super(in);
    }

    /** Reads a single byte value.*/
    public int read() throws IOException
    {
        int byteRead = -1;
        if (in != null)
        {
            byteRead = in.read();
            if (byteRead != -1)
            {
                mFlowSize++;
            }
        }

        return byteRead;
    }

    /** Reads a byte[] and updates the size for which we have read so far. */
    public int read(byte[] b, int off, int len) throws IOException
    {
        int bytesRead = in.read(b, off, len);

        if (bytesRead != -1)
        {
            mFlowSize += bytesRead;
        }

        return bytesRead;
    }

    /**
     * Returns the current flow size.
     * @return the flow size
     */
    public long getFlowSize()
    {
        return mFlowSize;
    }

    /** Resets the flow size back to 0. */
    @Override
    public void reset()
    {
        // Only the counter is cleared. The wrapped stream is not repositioned.
        mFlowSize = 0;
    }

    /** reset clears the counter instead of rewinding, so marks are not supported. */
    @Override
    public boolean markSupported()
    {
        return false;
    }
}
