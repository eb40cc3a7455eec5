package com.pelbetor.seattle.util;

/**
 * Class with utility methods related to threads.
 */
public class ThreadUtil
{
    /**
     * Sleeps for the given milliseconds; zero or negative returns at once. An interrupt ends the
     * sleep quietly and leaves the interrupt flag clear.
     */
    public static void sleep(long ms)
    {
        if (ms <= 0)
        {
            return;
        }
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // Woken on purpose.
        }
    }
}
