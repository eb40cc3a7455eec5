/*
 * Tests HTTP request and response headers. Each header can be built from a URL or from setters,
 * printed with toString, and parsed back from a Reader to the same method, host, port, query,
 * status and fields. The tests also cover defaults the writer fills in, folded continuation lines,
 * field-name case, CRLF line ends, and dates written in GMT from another thread.
 */
package com.pelbetor.seattle.util.net;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.net.URL;
import java.util.Date;

import org.junit.Test;

public class HttpHeaderTest
{
    /** Headers written from a URL and a status parse back to the same values. */
    @Test
    public void writeAndParse() throws Exception
    {
        // A fixed date with whole seconds, so it survives the HTTP date format, which has no
        // milliseconds.
        Date modified = new Date(784111777000L);
        // The method name is spelled setIfModiedSince in the API.
        HttpRequestHeader req = new HttpRequestHeader(new URL("http://h.example:8080/a?b=1"))
            .setMethod(HttpMethod.POST).setIfModiedSince(modified);
        HttpRequestHeader req2 = new HttpRequestHeader(new StringReader(req.toString()));
        assertEquals(HttpMethod.POST, req2.getMethod());
        assertEquals("h.example", req2.getHost());
        assertEquals(8080, (int) req2.getPort());
        assertEquals("b=1", req2.getQueryString());
        // The test never sets Accept, so this is the default the request header writes.
        assertEquals("text/plain, text/html", req2.getAccept());
        assertEquals(modified, req2.getIfModiedSince());

        HttpResponseHeader resp = new HttpResponseHeader().setStatus(HttpStatus.CODE_404_NOT_FOUND)
            .setContentLength(12);
        // The status line joins the version, the code and its reason phrase.
        assertEquals("HTTP/1.1 404 Not Found", resp.toString().split("\r?\n")[0]);
        HttpResponseHeader resp2 = new HttpResponseHeader(new StringReader(resp.toString()));
        assertEquals(HttpStatus.CODE_404_NOT_FOUND, resp2.getStatus());
        assertEquals(12, (int) resp2.getContentLength());
        // Content type is never set, so "text/html" is the response header's default.
        assertEquals("text/html", resp2.getContentType());

        HttpResponseHeader created = new HttpResponseHeader(new StringReader("HTTP/1.1 201 Created\r\n\r\n"));
        assertEquals(201, created.getStatus().getCode());
        // A parsed response with no fields prints back exactly as it was read.
        assertEquals("HTTP/1.1 201 Created\r\n\r\n", created.toString());
    }

    /** A URL with no path asks for "/". */
    @Test
    public void urlWithoutPathRequestsRoot() throws Exception
    {
        // A URL with no path still produces "/" in the request line.
        assertEquals("GET / HTTP/1.1", new HttpRequestHeader(new URL("http://example.com")).toString().split("\r\n")[0]);
        // The query is found even though no path comes before it.
        assertEquals("x=1", new HttpRequestHeader(new URL("http://example.com?x=1")).getQueryString());
    }

    /** A folded continuation line extends the field it follows. */
    @Test
    public void foldedLinesExtendValue()
    {
        String fields = "X-Long: part one\r\n\tpart two\r\nX-Next: n\r\n\r\n";
        // The tab-indented line is joined to the previous value with a single space.
        assertEquals("part one part two",
            new HttpRequestHeader(new StringReader("GET / HTTP/1.1\r\n" + fields)).getField("X-Long"));
        HttpResponseHeader resp = new HttpResponseHeader(new StringReader("HTTP/1.1 200 OK\r\n" + fields));
        // The response looks up field names without regard to case.
        assertEquals("part one part two", resp.getField("x-long"));
        assertEquals("n", resp.getField("X-Next"));
    }

    /** Header lines end in CRLF, as HTTP requires. */
    @Test
    public void linesEndInCrlf() throws Exception
    {
        // Parsing and printing reproduce the CRLF line ends and the blank line that ends the
        // header.
        assertEquals("GET / HTTP/1.1\r\nHost: h\r\nX: y\r\n\r\n", new HttpRequestHeader(
            new StringReader("GET / HTTP/1.1\r\nHost: h\r\nX: y\r\n\r\n")).toString());
        assertEquals("HTTP/1.1 200 OK\r\nX: y\r\n\r\n",
            new HttpResponseHeader(new StringReader("HTTP/1.1 200 OK\r\nX: y\r\n\r\n")).toString());
    }

    /** A date set on another thread is written in GMT too. */
    @Test
    public void datesInGmtOnAnyThread() throws Exception
    {
        // Builds one header on this thread first, so the one built on the new thread is not the
        // class's first use.
        new HttpResponseHeader();
        // The one-element array lets the anonymous Runnable hand its result back, since a captured
        // local must be effectively final.
        final HttpResponseHeader[] resp = new HttpResponseHeader[1];
        Thread thread = new Thread(new Runnable() {
            public void run() { resp[0] = new HttpResponseHeader().setLastModified(new Date(0)); }
        });
        thread.start();
        // join waits until the header is built and makes the write visible before it is read.
        thread.join();
        // Date(0) is the Unix epoch, so the GMT form must show exactly midnight.
        assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", resp[0].getField("Last-Modified"));
    }
}
