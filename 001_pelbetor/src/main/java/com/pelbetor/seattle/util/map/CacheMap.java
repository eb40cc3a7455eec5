package com.pelbetor.seattle.util.map;

import com.pelbetor.seattle.util.TimeSpan;

import java.util.Date;
import java.util.HashMap;

/**
 * HashMap that drops all entries once the TTL has elapsed; only size() and get() check, so
 * containsKey or iteration can still see expired entries.
 */
public class CacheMap<K, V> extends HashMap<K, V> {
  private long mTTL = DEFAULT_TTL; // milliseconds; default is 3 hours
  private Date mLastRefreshedDate = new Date();
  private static long DEFAULT_TTL = 3 * TimeSpan.HOUR.getMilliseconds();

  @Override
  public int size() {
    if (isExpired()) {
      clear();
      mLastRefreshedDate = new Date();
    }

    return super.size();
  }

  @Override
  public V get(Object key) {
    // The clock restarts at this clear, not at the next put.
    if (isExpired()) {
      clear();
      mLastRefreshedDate = new Date();
    }

    return super.get(key);
  }

  public CacheMap<K, V> setMillisecondsTTL(long milliseconds) {
    mTTL = milliseconds;

    return this;
  }

  public long getMillisecondsTTL() {
    return mTTL;
  }

  protected boolean isExpired() {
    // if the last refresh is null or if the refresh occurred more than the TTL
    // ago, then reload the map
    return null == mLastRefreshedDate ||
        (System.currentTimeMillis() - mTTL) > mLastRefreshedDate.getTime();
  }
}
