package com.pelbetor.seattle.service;

/**
 * One registered URL of a service, with its mode, whether it is static (never delisted) and when
 * it was last refreshed.
 */
public class ServiceLocation implements Comparable<ServiceLocation>
{
    private String mServiceString;
    private String mURL;
    private ServiceMode mServiceMode;
    private boolean mIsStatic;
    private long mLastRefreshTime;

    public ServiceLocation(String service, String url, ServiceMode mode)
    {
        mServiceString = service;
        mURL = url;
        mServiceMode = mode;
        mLastRefreshTime = System.currentTimeMillis();
    }

    public String getServiceString()
    {
        return mServiceString;
    }

    public String getURL()
    {
        return mURL;
    }

    public ServiceMode getServiceMode()
    {
        return mServiceMode;
    }

    public boolean getIsStatic()
    {
        return mIsStatic;
    }

    public void setIsStatic(boolean isStatic)
    {
        mIsStatic = isStatic;
    }

    /** Marks the location as refreshed now. */
    public void touch()
    {
        mLastRefreshTime = System.currentTimeMillis();
    }

    public long getLastRefreshTime()
    {
        return mLastRefreshTime;
    }

    /**
     * Registered (live) locations sort before static ones. Locations of the same kind compare
     * equal, so a shuffle before a stable sort spreads the load among them.
     */
    public int compareTo(ServiceLocation other)
    {
        return Boolean.compare(mIsStatic, other.mIsStatic);
    }
}
