package com.pelbetor.seattle.util.io;

/**
 * An exception that is thrown when the number of bytes read/written for
 * a given FlowMeterOutputStream exceed a given alarm size.
 */
public class FlowMeterAlarm extends RuntimeException
{
    // standard exception constructors from {@link java.lang.RuntimeException}
    public FlowMeterAlarm()
    {
        super();
    }

    public FlowMeterAlarm(final String str)
    {
        // Being unchecked, this can escape OutputStream.write, which declares only IOException.
        super(str);
    }

    public FlowMeterAlarm(final Throwable throwable)
    {
        super(throwable);
    }

    public FlowMeterAlarm(final String str,
                          final Throwable throwable)
    {
        super(str, throwable);
    }
}
