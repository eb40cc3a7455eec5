/*
 * Stands in for a container's request in tests: the constructor parses the given URL and splits
 * its query into decoded parameters, and every other getter answers from that URL or a fixed empty
 * value. Attributes, the character encoding and a session made on first demand are the only state
 * that changes after construction. Headers, cookies, body and remote address are always absent, so
 * code under test sees a bare GET.
 */
package com.pelbetor.seattle.servlet.mock;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.util.net.URLUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * An HttpServletRequest built from a URL: a GET with the URL's query parameters, no headers, no
 * cookies and no body.
 */
@SuppressWarnings("deprecation")
public class MockHttpServletRequest implements HttpServletRequest {
    /**
     * The single source for scheme, host, port, path and query.
     */
    private final URL mURL;
    /**
     * A LinkedHashMap keeps names in the order they first appear in the query, so
     * getParameterNames enumerates them in that order.
     */
    private final Map<String, String[]> mParameters = new LinkedHashMap<String, String[]>();
    private final Map<String, Object> mAttributes = new HashMap<String, Object>();
    /**
     * Only stored and returned; parameters are decoded once in the constructor, so setting an
     * encoding later does not change them.
     */
    private String mCharacterEncoding;
    /**
     * Stays null until getSession(true) or getSession() creates it.
     */
    private MockHttpSession mSession;

    public MockHttpServletRequest(String url) {
        try {
            mURL = new URL(url);
        } catch (MalformedURLException e) {
            // The constructor declares no checked exception, so a malformed URL surfaces as the
            // unchecked ProgrammingException.
            throw new ProgrammingException(e);
        }
        if (mURL.getQuery() != null) {
            Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
            // Example: "a=1&&b&a=2" splits into "a=1", "", "b", "a=2". The empty piece is skipped,
            // "b" gets the value "", and "a" collects ["1", "2"].
            for (String pair : mURL.getQuery().split("&")) {
                if (pair.length() > 0) {
                    int eq = pair.indexOf('=');
                    // Splitting on the first '=' happens before decoding, so an encoded %3D stays
                    // inside the name or value, and "x=y=z" gives name "x" with value "y=z".
                    String name = URLUtil.decode(eq < 0 ? pair : pair.substring(0, eq));
                    String value = (eq < 0 ? "" : URLUtil.decode(pair.substring(eq + 1)));
                    List<String> list = values.get(name);
                    if (list == null) {
                        list = new ArrayList<String>();
                        values.put(name, list);
                    }
                    list.add(value);
                }
            }
            // Each list becomes the String[] the Servlet API returns, with its values still in
            // query order.
            for (Map.Entry<String, List<String>> entry : values.entrySet()) {
                mParameters.put(entry.getKey(), entry.getValue().toArray(new String[0]));
            }
        }
    }

    public String getAuthType() {
        return null;
    }

    public Cookie[] getCookies() {
        return null;
    }

    public long getDateHeader(String name) {
        return -1;
    }

    public String getHeader(String name) {
        return null;
    }

    public Enumeration<String> getHeaders(String name) {
        return Collections.enumeration(Collections.<String>emptyList());
    }

    public Enumeration<String> getHeaderNames() {
        return Collections.enumeration(Collections.<String>emptyList());
    }

    public int getIntHeader(String name) {
        return -1;
    }

    public String getMethod() {
        return "GET";
    }

    public String getPathInfo() {
        return null;
    }

    public String getPathTranslated() {
        return null;
    }

    public String getContextPath() {
        return "";
    }

    public String getQueryString() {
        // The raw query, still URL-encoded, or null when the URL has none.
        return mURL.getQuery();
    }

    public String getRemoteUser() {
        return null;
    }

    public boolean isUserInRole(String role) {
        return false;
    }

    public Principal getUserPrincipal() {
        return null;
    }

    public String getRequestedSessionId() {
        return null;
    }

    public String getRequestURI() {
        // Path only. getServletPath returns the same and getContextPath returns "", so the context
        // path followed by the servlet path equals the request URI.
        return mURL.getPath();
    }

    public StringBuffer getRequestURL() {
        String url = mURL.toString();
        int query = url.indexOf('?');
        return new StringBuffer(query < 0 ? url : url.substring(0, query));
    }

    public String getServletPath() {
        return mURL.getPath();
    }

    public HttpSession getSession(boolean create) {
        // The session is made once and reused; getSession(false) returns null until something has
        // asked for creation.
        if (null == mSession && create) {
            mSession = new MockHttpSession();
        }
        return mSession;
    }

    public HttpSession getSession() {
        return getSession(true);
    }

    public boolean isRequestedSessionIdValid() {
        return false;
    }

    public boolean isRequestedSessionIdFromCookie() {
        return false;
    }

    public boolean isRequestedSessionIdFromURL() {
        return false;
    }

    public boolean isRequestedSessionIdFromUrl() {
        return false;
    }

    public Object getAttribute(String name) {
        return mAttributes.get(name);
    }

    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(mAttributes.keySet());
    }

    public String getCharacterEncoding() {
        return mCharacterEncoding;
    }

    public void setCharacterEncoding(String env) {
        mCharacterEncoding = env;
    }

    public int getContentLength() {
        return -1;
    }

    public String getContentType() {
        return null;
    }

    public ServletInputStream getInputStream() {
        // Each call returns a new stream over zero bytes, so the body always reads as empty.
        return new MockServletInputStream(new ByteArrayInputStream(new byte[0]), null);
    }

    public String getParameter(String name) {
        String[] values = mParameters.get(name);
        // Only the first value of a repeated name is returned: "a=1&a=2" gives "1". A name written
        // without '=' gives "".
        return (values == null ? null : values[0]);
    }

    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(mParameters.keySet());
    }

    public String[] getParameterValues(String name) {
        // Returns the stored array itself, the same one getParameterMap exposes.
        return mParameters.get(name);
    }

    public Map<String, String[]> getParameterMap() {
        // The map is a read-only view, but its arrays are the stored ones.
        return Collections.unmodifiableMap(mParameters);
    }

    public String getProtocol() {
        return "HTTP/1.1";
    }

    public String getScheme() {
        return mURL.getProtocol();
    }

    public String getServerName() {
        return mURL.getHost();
    }

    public int getServerPort() {
        return (mURL.getPort() < 0 ? mURL.getDefaultPort() : mURL.getPort());
    }

    public BufferedReader getReader() {
        return new BufferedReader(new StringReader(""));
    }

    public String getRemoteAddr() {
        return null;
    }

    public String getRemoteHost() {
        return null;
    }

    public void setAttribute(String name, Object o) {
        mAttributes.put(name, o);
    }

    public void removeAttribute(String name) {
        mAttributes.remove(name);
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    public Enumeration<Locale> getLocales() {
        return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
    }

    public boolean isSecure() {
        // Only the URL scheme decides this; there are no headers to consult.
        return "https".equalsIgnoreCase(mURL.getProtocol());
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        return null;
    }

    public String getRealPath(String path) {
        return null;
    }

    public int getRemotePort() {
        return -1;
    }

    public String getLocalName() {
        return null;
    }

    public String getLocalAddr() {
        return null;
    }

    public int getLocalPort() {
        return -1;
    }
}
