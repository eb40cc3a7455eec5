/*
 * Builds and parses an HTTP request header: the method, URI and version of the request line, plus
 * the fields kept by AbstractHttpHeader. setURL derives the URI and writes the Host field, and
 * because setField and addField are overridden, each Host write made through them, including one
 * parsed from a reader, also refreshes mHost and mPort. A header built from a Reader takes its
 * request line from parseFirstLine and gets no default Accept. toString prints the request line,
 * then Host, then the other fields in order, ending with a blank line.
 */
package com.pelbetor.seattle.util.net;

import com.pelbetor.seattle.util.AmgnStringBuilder;
import com.pelbetor.seattle.util.StringUtil;

import java.io.Reader;
import java.net.URL;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpRequestHeader extends AbstractHttpHeader {

    private HttpMethod mMethod = HttpMethod.GET;

    private String mHttpVersion = "1.1";

    private String mURI;

    private String mHost;
    /**
     * Kept at 80 when the Host value carries no port.
     */
    private Integer mPort = 80;

    private static final String HOST = "Host";
    private static final String USER_AGENT = "User-Agent";
    private static final String IF_MODIFIED_SINCE = "If-Modified-Since";
    private static final String ACCEPT = "Accept";

    /**
     * For example, "GET /a?b=1 HTTP/1.1" gives method GET, URI "/a?b=1" and version "1.1".
     */
    private static Pattern sFirstLinePattern = Pattern.compile("(\\w+)\\s+(\\S+)\\s+HTTP/(\\d\\.\\d+)");


    public HttpRequestHeader() {
        init();
    }

    public HttpRequestHeader(URL url) {
        init();
        setURL(url);
    }

    public HttpRequestHeader(Reader in) {
        parse(in);
    }

    private void init() {
        // Default "Accept" field
        setAccept("text/plain, text/html");
    }

    /**
     * The port is left out of Host when it is absent or 80. For example, host "h" with port 8080
     * and file "/a?b=1" gives Host "h:8080" and URI "/a?b=1"; a URL with no path gives URI "/".
     */
    public HttpRequestHeader setURL(URL url) {
        // A file such as "a?b" becomes "/a?b".
        mURI = url.getFile().startsWith("/") ? url.getFile() : "/" + url.getFile();

        int port = url.getPort();
        setField(HOST, url.getHost() +
                ((port == -1 || port == 80)? "" : ":" + port));

        return this;
    }

    public String getHost() {
        return mHost;
    }

    public Integer getPort() {
        return mPort;
    }

    public String getURI() {
        return mURI;
    }

    public String getQueryString() {
        String query = null;
        if (StringUtil.isSet(mURI)) {
            int questionPos = mURI.indexOf("?");

            // Only a '?' past index 0 counts, so "/a?b=1" gives "b=1" and a URI with no '?' gives
            // null.
            if (questionPos > 0) {
                query = mURI.substring(questionPos + 1);
            }
        }

        return query;
    }

    public HttpRequestHeader setMethod(HttpMethod method) {
        mMethod = method;
        return this;
    }

    public HttpMethod getMethod() {
        return mMethod;
    }

    public HttpRequestHeader setIfModiedSince(Date lastModified) {
        setField(IF_MODIFIED_SINCE, (lastModified != null)? formatDate(lastModified) : null);
        return this;
    }

    public Date getIfModiedSince() {
        return getDateField(IF_MODIFIED_SINCE);
    }

    public HttpRequestHeader setAccept(String accepted) {
        setField(ACCEPT, accepted);
        return this;
    }
    public String getAccept() {
        return getField(ACCEPT);
    }

    public HttpRequestHeader setUserAgent(String userAgent) {
        setField(USER_AGENT, userAgent);
        return this;
    }

    public String getUserAgent() {
        return getField(USER_AGENT);
    }

    @Override
    public void setField(String name, String value) {
        super.setField(name, value);

        // Matching ignores case, so "host" also updates mHost and mPort.
        if (name.equalsIgnoreCase(HOST)) {
            extractHostInfo(value);
        }
    }

    @Override
    public void addField(String name, String value) {
        super.addField(name, value);

        if (name.equalsIgnoreCase(HOST)) {
            extractHostInfo(value);
        }
    }

    @Override
    public String toString() {
        AmgnStringBuilder headerStr = new AmgnStringBuilder();

        headerStr.append(mMethod);
        headerStr.append(" ");
        headerStr.append(mURI);
        headerStr.append(" ");
        headerStr.append("HTTP/");
        headerStr.append(mHttpVersion).append("\r\n");

        headerStr.append(HOST + ": " + getField(HOST)).append("\r\n");

        // Every field named Host, in any case, is skipped here, so only the first Host value
        // printed above appears.
        for (HeaderField field: getHeaderFields()) {
            // Ignore the Host field since it was handled above
            if (!field.getName().equalsIgnoreCase(HOST)) {
                headerStr.append(field.toString()).append("\r\n");
            }
        }

        headerStr.append("\r\n"); // make sure to print an empty line to signify the end

        return headerStr.toString();
    }

    private void extractHostInfo(String hostValue) {
        int colonPos = hostValue.indexOf(":");

        // For example, "h:8080" gives host "h" and port 8080; a port that is not a number throws
        // NumberFormatException.
        if (colonPos > 0) {
            mHost = hostValue.substring(0, colonPos);
            mPort = Integer.parseInt(hostValue.substring(colonPos + 1));
        }
        else {
            mHost = hostValue;
        }
    }

    @Override
    protected void parseFirstLine(String line) {
        Matcher m = sFirstLinePattern.matcher(line);
        // A line that does not match leaves the defaults, and an unknown method name makes valueOf
        // throw IllegalArgumentException.
        if (m.matches()) {
            mMethod = HttpMethod.valueOf(m.group(1));
            mURI = m.group(2);
            mHttpVersion = m.group(3);
        }
    }
}
