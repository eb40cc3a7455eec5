package com.pelbetor.seattle.util.email;

/**
 * This is a helper class to keep mail server info together.
 */
public class MXRecord implements Comparable<MXRecord>
{
    private String mHost;
    private int mPriority;
    /**
     * This defaults to false, and only setIsUserSpecified changes it.
     */
    private boolean mUserSpecified;
    
    public MXRecord(final String host, final int priority)
    {
        mHost = host;
        mPriority = priority;
    }
    
    public String getHost()
    {
        return mHost;
    }
    
    public int getPriority()
    {
        return mPriority;
    }
    
    /**
     * Returning this lets the flag be set during construction, e.g. new MXRecord(h,
     * 5).setIsUserSpecified(true).
     */
    public MXRecord setIsUserSpecified(final boolean b)
    {
        mUserSpecified = b;
        return this;
    }
    
    public boolean isUserSpecified()
    {
        return mUserSpecified;
    }
    
    /**
     * User-specified records sort first, then records by ascending priority number. Equal flag and
     * priority compare as 0, and any record compares greater than null.
     */
    public int compareTo(final MXRecord o)
    {
        int result = 0;

        if (null != o)
        {
            if (isUserSpecified() != o.isUserSpecified())
            {
                // value with "user-specified" flag has higher priority than value without it...
                result = isUserSpecified() ? -1 : 1;
            }
            else
            {
                // lower priority value has highest priority...
                if (getPriority() > o.getPriority())
                {
                    result = 1;
                }
                else if (getPriority() < o.getPriority())
                {
                    result = -1;
                }
            }
        }
        else
        {
            result = 1;
        }
        
        return result;
    }
}
