/*
 * Keeps a session in memory: a random UUID id, creation and last-access times, a maximum inactive
 * interval, and a synchronized attribute map. poke records an access and clears the new flag;
 * hasExpired compares idle time with the interval; invalidate marks the session invalid and
 * empties its attributes. No method here checks isValid or hasExpired before reading or writing
 * attributes, so callers must.
 */
package com.pelbetor.seattle.servlet.mock;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * An in-memory HttpSession that is touched by poke(), can be invalidated, and expires when it has
 * been idle longer than its maximum inactive interval.
 */
@SuppressWarnings("deprecation")
public class MockHttpSession implements HttpSession {
    /** Thirty minutes, the usual container default. */
    private static final int DEFAULT_MAX_INACTIVE_SECONDS = 30 * 60;

    /**
     * A random UUID per instance, so two sessions never share an id in practice.
     */
    private final String mId = UUID.randomUUID().toString();
    private final long mCreationTime = System.currentTimeMillis();
    /**
     * Starts at creation time, so a session that is never poked expires one interval after it was
     * made.
     */
    private long mLastAccessedTime = mCreationTime;
    private int mMaxInactiveInterval = DEFAULT_MAX_INACTIVE_SECONDS;
    private boolean mValid = true;
    private boolean mNew = true;
    /**
     * Single get, put and remove calls are synchronized; enumerating the key set in
     * getAttributeNames is not covered by that lock.
     */
    private final Map<String, Object> mAttributes = Collections.synchronizedMap(new HashMap<String, Object>());

    /** Records an access now; the session is then no longer new. */
    public void poke() {
        mLastAccessedTime = System.currentTimeMillis();
        mNew = false;
    }

    public boolean isValid() {
        return mValid;
    }

    /** A negative maximum inactive interval never expires. */
    public boolean hasExpired() {
        // Example: with the default 1800 s, an idle time of 1,800,001 ms is expired and 1,800,000
        // ms is not. The 1000L keeps the product in long, so large intervals cannot overflow int.
        return mMaxInactiveInterval >= 0
                && System.currentTimeMillis() - mLastAccessedTime > mMaxInactiveInterval * 1000L;
    }

    public long getCreationTime() {
        return mCreationTime;
    }

    public String getId() {
        return mId;
    }

    public long getLastAccessedTime() {
        return mLastAccessedTime;
    }

    public ServletContext getServletContext() {
        return null;
    }

    public void setMaxInactiveInterval(int interval) {
        mMaxInactiveInterval = interval;
    }

    public int getMaxInactiveInterval() {
        return mMaxInactiveInterval;
    }

    public HttpSessionContext getSessionContext() {
        return null;
    }

    public Object getAttribute(String name) {
        return mAttributes.get(name);
    }

    public Object getValue(String name) {
        return getAttribute(name);
    }

    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(mAttributes.keySet());
    }

    public String[] getValueNames() {
        return mAttributes.keySet().toArray(new String[0]);
    }

    public void setAttribute(String name, Object value) {
        // Setting a null value removes the name, as the HttpSession contract requires.
        if (null == value) {
            mAttributes.remove(name);
        } else {
            mAttributes.put(name, value);
        }
    }

    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        mAttributes.remove(name);
    }

    public void removeValue(String name) {
        removeAttribute(name);
    }

    /**
     * Attributes are cleared at once, so reads after invalidation find nothing. A second call just
     * clears again.
     */
    public void invalidate() {
        mValid = false;
        mAttributes.clear();
    }

    public boolean isNew() {
        return mNew;
    }
}
