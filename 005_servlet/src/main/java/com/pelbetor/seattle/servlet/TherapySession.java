/*
 * Keeps session attributes in the object itself, a HashMap, with typed getters that cast the
 * stored value: they return null for a missing key and throw ClassCastException for a value of
 * another type. When this object is unbound from an HTTP session, valueUnbound writes a line to
 * the ServletLog, if one is set, naming the host and user. For example, host h1 and user u1 give
 * "[h1] u1 session expiring".
 */
package com.pelbetor.seattle.servlet;

import java.util.HashMap;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * A Therapy Session is an HTTP servlet session that wraps a HashMap to keep track of the session attributes,
 * and will log messages when a session expires
 */
public class TherapySession extends HashMap implements HttpSessionBindingListener {
    private String mUser;
    private String mHost;
    private ServletLog mLog;

    public TherapySession() {
    }

    public TherapySession(String hostname) {
        mHost = hostname;
    }

    public void setAttribute(String key, Object value) {
        put(key, value);
    }

    public Object getAttribute(String key) {
        return get(key);
    }

    public Integer getIntAttribute(String key) {
        return (Integer) get(key);
    }

    public Long getLongAttribute(String key) {
        return (Long) get(key);
    }

    public Float getFloatAttribute(String key) {
        return (Float) get(key);
    }

    public Double getDoubleAttribute(String key) {
        return (Double) get(key);
    }

    public String getStringAttribute(String key) {
        return (String) get(key);
    }

    public void removeAttribute(String key) {
        remove(key);
    }

    public void setLog(ServletLog log) {
        mLog = log;
    }

    public void setUser(String username) {
        mUser = username;
    }

    public String getUser() {
        return mUser;
    }

    public void setHost(String hostname) {
        mHost = hostname;
    }

    public String getHost() {
        return mHost;
    }

    public void valueBound(HttpSessionBindingEvent event) {
        // Nothing to do here.
    }

    public void valueUnbound(HttpSessionBindingEvent event) {
        if (mLog != null) {
            try {
                // If neither host nor user is set, the line is just " session expiring". Any
                // exception the log throws is swallowed so that unbinding can carry on.
                mLog.add(((mHost != null) ? "[" + mHost + "]" : "") + ((mUser != null) ? " " + mUser : "") + " session " + "expiring");
            } catch (Exception e) {}
        }
    }
}
