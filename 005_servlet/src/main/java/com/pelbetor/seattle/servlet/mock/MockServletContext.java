/*
 * Provides a ServletContext with no container behind it. Attributes live in a synchronized map,
 * the context path is empty, and the version reported is 2.5. Lookups for resources, dispatchers,
 * servlets, MIME types, real paths and init parameters all return null or an empty enumeration.
 * Logging writes to standard error.
 */
package com.pelbetor.seattle.servlet.mock;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
 * An empty in-memory ServletContext: it holds attributes, has no init parameters, resources,
 * dispatchers or servlets, and logs to standard error.
 */
@SuppressWarnings("deprecation")
public class MockServletContext implements ServletContext {
    /**
     * Single operations are synchronized; enumerating keys in getAttributeNames is not.
     */
    private final Map<String, Object> mAttributes = Collections.synchronizedMap(new HashMap<String, Object>());

    public String getContextPath() {
        return "";
    }

    public ServletContext getContext(String uripath) {
        return null;
    }

    public int getMajorVersion() {
        // Together with getMinorVersion this reports Servlet API 2.5.
        return 2;
    }

    public int getMinorVersion() {
        return 5;
    }

    public String getMimeType(String file) {
        return null;
    }

    public Set<String> getResourcePaths(String path) {
        // Returns null rather than an empty set, so callers that iterate must check first.
        return null;
    }

    public URL getResource(String path) {
        return null;
    }

    public InputStream getResourceAsStream(String path) {
        return null;
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        return null;
    }

    public RequestDispatcher getNamedDispatcher(String name) {
        return null;
    }

    public Servlet getServlet(String name) {
        return null;
    }

    public Enumeration<Servlet> getServlets() {
        return Collections.enumeration(Collections.<Servlet>emptyList());
    }

    public Enumeration<String> getServletNames() {
        return Collections.enumeration(Collections.<String>emptyList());
    }

    public void log(String msg) {
        System.err.println(msg);
    }

    public void log(Exception exception, String msg) {
        // Swaps the argument order to reuse the Throwable form, so both overloads print the same
        // way.
        log(msg, exception);
    }

    public void log(String message, Throwable throwable) {
        System.err.println(message);
        // The trace also goes to standard error, after the message. A null throwable throws
        // NullPointerException once the message has been printed.
        throwable.printStackTrace();
    }

    public String getRealPath(String path) {
        return null;
    }

    public String getServerInfo() {
        return "MockServletContext";
    }

    public String getInitParameter(String name) {
        return null;
    }

    public Enumeration<String> getInitParameterNames() {
        return Collections.enumeration(Collections.<String>emptyList());
    }

    public Object getAttribute(String name) {
        return mAttributes.get(name);
    }

    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(mAttributes.keySet());
    }

    public void setAttribute(String name, Object object) {
        // A null value removes the name, as the ServletContext contract requires.
        if (null == object) {
            mAttributes.remove(name);
        } else {
            mAttributes.put(name, object);
        }
    }

    public void removeAttribute(String name) {
        mAttributes.remove(name);
    }

    public String getServletContextName() {
        return null;
    }
}
