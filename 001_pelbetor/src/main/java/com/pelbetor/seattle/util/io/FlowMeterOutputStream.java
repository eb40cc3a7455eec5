package com.pelbetor.seattle.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This OutputStream caps the output based on the given alarm size. Once
 * the alarm size is reached, a FlowMeterAlarm exception is thrown.
 */
public class FlowMeterOutputStream extends OutputStream
{
    private long mFlowSize = 0;
    private OutputStream mStream;
    private Long mAlarmSize;

    /**
     * Constructor for creating a flow meter stream. After construction, you should then call
     * the {@link FlowMeterOutputStream#setAlarmSize(Long)} method.
     */
    public FlowMeterOutputStream()
    {
        super();
    }

    /**
     * Constructor for creating a flow meter stream. After construction, you should then call
     * the {@link FlowMeterOutputStream#setAlarmSize(Long)} method.
     * @param aStream stream to capture the flow statistics for
     */
    public FlowMeterOutputStream(final OutputStream aStream)
    {
        super();
        mStream = aStream;
    }

    /**
     * Sets the size for the alarm to be triggered.
     * @param aSize size above which the alarm is triggered, or null for no alarm
     */
    public void setAlarmSize(final Long aSize)
    {
        mAlarmSize = aSize;
    }

    /** Writes the byte out into the stream. */
    @Override
    public void write(final int b) throws IOException
    {
        // Counted before the check, so an alarm size of N lets exactly N bytes through. With alarm
        // 10, ten single-byte writes succeed, and the eleventh throws and is not written.
        mFlowSize++;
        if ((mAlarmSize != null) && (mFlowSize > mAlarmSize))
        {
            throw new FlowMeterAlarm("Alarm limit of " + mAlarmSize + " has been reached!");
        }

        // With no wrapped stream, bytes are only counted. This measures size without storing
        // anything.
        if (mStream != null)
        {
            mStream.write(b);
        }
    }

    /** Writes the byte[] into the stream. */
    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException
    {
        // A write that crosses the limit is rejected whole. With alarm 100 and 90 written, writing
        // 20 more throws and writes none of them. The count still becomes 110, so later writes
        // also throw until reset.
        mFlowSize += len;
        if ((mAlarmSize != null) && (mFlowSize > mAlarmSize))
        {
            throw new FlowMeterAlarm("Alarm limit of " + mAlarmSize
            + " has been reached!");
        }

        if (mStream != null)
        {
            mStream.write(b, off, len);
        }
    }

    /**
     * Returns the current flow size.
     * @return flow size
     */
    public long getFlowSize()
    {
        return mFlowSize;
    }

    /** Resets the flow size back to 0. */
    public void reset()
    {
        // Clears the count only. The alarm size and the wrapped stream are unchanged.
        mFlowSize = 0;
    }

    /**
     * Closes the stream which this filter stream is wrapping.
     * @throws IOException {@link OutputStream#close()}
     *         Does nothing by default.
     */
    @Override
    public void close() throws IOException
    {
        if (mStream != null)
        {
            mStream.close();
        }
    }

    /**
     * Flushes the stream which this filter stream is wrapping.
     * @throws IOException {@link OutputStream#flush()}
     *         Does nothing by default.
     */
    @Override
    public void flush() throws IOException
    {
        if (mStream != null)
        {
            mStream.flush();
        }
    }
}
