/*
 * Builds and parses an HTTP response header: a status line from the version and an HttpStatus,
 * plus named fields. A new empty header starts with Content-Type "text/html" and a Date field of
 * the moment it was built. One parsed from a reader gets neither, and takes its version and status
 * from the status line. toString prints the status line, then each field in stored order, ending
 * with a blank line.
 */
package com.pelbetor.seattle.util.net;

import com.pelbetor.seattle.util.AmgnStringBuilder;

import java.io.Reader;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpResponseHeader extends AbstractHttpHeader {

    private String mHttpVersion = "1.1";

    private HttpStatus mHttpStatus = HttpStatus.CODE_200_OK;

    private static final String DATE = "Date";
    private static final String SERVER = "Server";
    private static final String LAST_MODIFIED = "Last-Modified";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_LENGTH = "Content-Length";
    private static final String TRANSFER_ENCODING = "Transfer-Encoding";

    /**
     * The version must be one digit, a dot and one digit. The reason phrase is kept only for a
     * code that has no constant.
     */
    private static Pattern sFirstLinePattern = Pattern.compile("HTTP/(\\d\\.\\d)\\s+(\\d+)\\s+(.+)");


    public HttpResponseHeader() {
        init();
    }

    public HttpResponseHeader(Reader in) {
        parse(in);
    }

    private void init() {
        // Include the reasonable defaults
        setContentType("text/html");
        // The date is fixed when the header is built, not when it is printed.
        setField(DATE, formatDate(new Date()));
    }

    public HttpResponseHeader setStatus(HttpStatus status) {
        mHttpStatus = status;
        return this;
    }

    public HttpStatus getStatus() {
        return mHttpStatus;
    }

    public HttpResponseHeader setServer(String serverInfo) {
        setField(SERVER, serverInfo);
        return this;
    }

    public String getServer() {
        return getField(SERVER);
    }

    public HttpResponseHeader setLastModified(Date lastModified) {
        setField(LAST_MODIFIED, (lastModified != null)? formatDate(lastModified) : null);
        return this;
    }

    public Date getLastModied() {
        return getDateField(LAST_MODIFIED);
    }

    public HttpResponseHeader setContentType(String contentType) {
        setField(CONTENT_TYPE, contentType);
        return this;
    }
    public String getContentType() {
        return getField(CONTENT_TYPE);
    }

    public HttpResponseHeader setContentLength(Integer contentLength) {
        // For example, 512 is stored as "512".
        setField(CONTENT_LENGTH, contentLength + "");
        return this;
    }
    public Integer getContentLength() {
        // Gives -1 when no Content-Length field is present.
        return getIntField(CONTENT_LENGTH);
    }

    public HttpResponseHeader setTransferEncoding(String transferEncoding) {
        setField(TRANSFER_ENCODING, transferEncoding);
        return this;
    }
    public String getTransferEncoding() {
        return getField(TRANSFER_ENCODING);
    }

    @Override
    public String toString() {
        AmgnStringBuilder headerStr = new AmgnStringBuilder();

        headerStr.append("HTTP/");
        headerStr.append(mHttpVersion);
        headerStr.append(" ");
        headerStr.append(mHttpStatus).append("\r\n");

        // Unlike the request header, no field is treated specially here.
        for (HeaderField field: getHeaderFields()) {
            headerStr.append(field.toString()).append("\r\n");
        }

        headerStr.append("\r\n"); // make sure to print an empty line to signify the end

        return headerStr.toString();
    }

    @Override
    protected void parseFirstLine(String line) {
        Matcher m = sFirstLinePattern.matcher(line);
        // For example, "HTTP/1.1 404 Not Found" gives version "1.1", code 404 and phrase "Not
        // Found"; a line that does not match leaves the defaults.
        if (m.matches()) {
            mHttpVersion = m.group(1);
            mHttpStatus = HttpStatus.valueOf(Integer.parseInt(m.group(2)), m.group(3));
        }
    }
}
