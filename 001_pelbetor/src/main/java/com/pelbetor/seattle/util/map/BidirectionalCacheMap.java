package com.pelbetor.seattle.util.map;

import com.pelbetor.seattle.util.TimeSpan;
import com.pelbetor.seattle.util.TwoWayMap;

import java.util.Date;

/**
 * Two-way map that empties itself once the TTL has passed since the last refresh; only size() and
 * get() check for expiry.
 */
public class BidirectionalCacheMap<K, V> extends TwoWayMap<K, V> {
  private long mTTL = DEFAULT_TTL; // milliseconds; default is 3 hours
  private Date mLastRefreshedDate = new Date();
  private static long DEFAULT_TTL = 3 * TimeSpan.HOUR.getMilliseconds();

  // TODO: Do we need to do mLastRefreshedDate on contains() too? Or do we need
  // to override every single Map method?

  @Override
  public int size() {
    // Clearing restarts the clock, so the next expiry is a full TTL after this call, not after the
    // last put.
    if (isExpired()) {
      clear();
      mLastRefreshedDate = new Date();
    }

    return super.size();
  }

  @Override
  public V get(Object key) {
    if (isExpired()) {
      clear();
      mLastRefreshedDate = new Date();
    }

    return super.get(key);
  }

  public BidirectionalCacheMap<K, V> setMillisecondsTTL(long milliseconds) {
    mTTL = milliseconds;

    return this;
  }

  public long getMillisecondsTTL() {
    return mTTL;
  }

  /**
   * Expiry is strict: with a TTL of 1000 ms and a refresh at time t, a call at t+1000 keeps the
   * entries and a call at t+1001 clears them.
   */
  protected boolean isExpired() {
    // if the last refresh is null or if the refresh occurred more than the TTL
    // ago, then reload the map
    return null == mLastRefreshedDate ||
        (System.currentTimeMillis() - mTTL) > mLastRefreshedDate.getTime();
  }
}
