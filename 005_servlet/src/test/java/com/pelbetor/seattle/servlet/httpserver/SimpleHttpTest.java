/*
 * Tests that feed raw HTTP bytes through SimpleHttpRequest and check what it parses: the method,
 * headers, query, form and multipart parameters, the request URL, the context path and the
 * session. A session made by one request is found again by a later request that sends its id in a
 * JSESSIONID cookie, so sessions outlive the request object that created them. SimpleHttpResponse
 * is checked by writing it to a byte stream and reading back the status line, headers, cookies and
 * body. The last tests cover encodeURL and MockServletInputStream.readLine.
 */
package com.pelbetor.seattle.servlet.httpserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.SocketTimeoutException;
import java.util.Collections;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import com.pelbetor.seattle.servlet.mock.MockHttpServletRequest;
import com.pelbetor.seattle.servlet.mock.MockServletInputStream;

import org.junit.Test;

/** A raw request parsed by SimpleHttpRequest, and a response written by SimpleHttpResponse. */
public class SimpleHttpTest {

	/**
	 * ISO-8859-1 maps each char to one byte, so a test string can spell out exact bytes, and its
	 * length() equals the byte count sent as Content-Length.
	 */
	private static SimpleHttpRequest parse(String raw) throws Exception {
		return new SimpleHttpRequest(new ByteArrayInputStream(raw.getBytes("ISO-8859-1")));
	}

	@Test
	public void parsesARawGetWithItsHeadersParametersAndSession() throws Exception {
		// The name value is percent-encoded UTF-8 and decodes to "Jürgen". In "a+b%26c" the plus
		// becomes a space and %26 becomes '&' only after the pairs are split, so the encoded '&'
		// does not start a new pair. The repeated q keeps both of its values in order.
		SimpleHttpRequest get = parse("GET /app/page/x?name=J%C3%BCrgen&q=a+b%26c&q=2 HTTP/1.1\r\n"
			+ "Host: localhost:8080\r\nUser-Agent: test\r\n\r\n");
		assertEquals("GET", get.getMethod());
		// Header names are matched without regard to case.
		assertEquals("test", get.getHeader("user-agent"));
		assertEquals(Collections.list(get.getHeaders("User-Agent")).toString(), "[test]");
		// An absent header gives an empty enumeration, not null.
		assertFalse(get.getHeaders("X-Absent").hasMoreElements());
		assertEquals("J\u00fcrgen", get.getParameter("name"));
		assertArrayEquals(new String[] {"a b&c", "2"}, get.getParameterValues("q"));
		// The URL is built from the Host header and the path; the query string is left out.
		assertEquals("http://localhost:8080/app/page/x", get.getRequestURL().toString());
		assertEquals("/app/page/x", get.getRequestURI());
		assertEquals("/app", get.getContextPath());
		// The context path is the first path segment, so a request for "/" has the empty context
		// path.
		assertEquals("", parse("GET /?x=1 HTTP/1.1\r\nHost: h\r\n\r\n").getContextPath());
		// "q=" gives an empty value, not null, and "t=a=b" is split only at its first '=', which
		// keeps "a=b" whole.
		SimpleHttpRequest empty = parse("GET /f?q=&t=a=b HTTP/1.1\r\nHost: h\r\n\r\n");
		assertArrayEquals(new String[] {"", "a=b"}, new String[] {empty.getParameter("q"), empty.getParameter("t")});

		HttpSession session = get.getSession();
		session.setAttribute("k", "v");
		assertTrue(session.isNew());
		// The session id is picked out of a Cookie header that holds several cookies separated by
		// "; ".
		SimpleHttpRequest again = parse("GET /app/page HTTP/1.1\r\nHost: localhost:8080\r\n"
			+ "Cookie: a=1; JSESSIONID=" + session.getId() + "\r\n\r\n");
		assertSame(session, again.getSession(false));
		// isNew was true on the first request and turns false once a later request has found the
		// session.
		assertFalse(session.isNew());
		assertEquals("v", again.getSession().getAttribute("k"));
		// With no session cookie, getSession(false) gives null and creates no session.
		assertEquals(null, parse("GET / HTTP/1.1\r\nHost: h\r\n\r\n").getSession(false));
	}

	@Test
	public void parsesARawMultipartPost() throws Exception {
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nMy notes\r\n"
			+ "--XyZ\r\nContent-Disposition: form-data; name=\"data\"; filename=\"n.txt\"\r\n"
			+ "Content-Type: text/plain\r\n\r\nline one\r\nline two\r\n--XyZ--\r\n";
		// The query parameter id and the multipart fields end up in one parameter set.
		SimpleHttpRequest post = parse("POST /app/up?id=7 HTTP/1.1\r\nHost: localhost\r\n"
			+ "Content-Type: multipart/form-data; boundary=XyZ\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
		assertEquals("POST", post.getMethod());
		assertEquals(body.length(), post.getContentLength());
		assertEquals("7", post.getParameter("id"));
		assertEquals("My notes", post.getParameter("title"));
		// The CRLF inside this text/plain part comes back as "\n".
		assertEquals("line one\nline two", post.getParameter("data"));
	}

	@Test
	public void writesStatusLineHeadersCookiesAndBody() throws Exception {
		SimpleHttpResponse response = new SimpleHttpResponse();
		response.setContentType("text/plain");
		response.setHeader("X-Test", "yes");
		Cookie cookie = new Cookie("sid", "abc");
		cookie.setPath("/");
		cookie.setMaxAge(60);
		response.addCookie(cookie);
		response.setSessionId("s1");
		response.getWriter().print("h\u00e9llo");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		response.writeToTarget(out);
		// Header lines end as the platform's lines do.
		String written = out.toString("UTF-8").replace("\r\n", "\n");
		// Content-Type follows the status line directly, and Date comes next.
		assertTrue(written, written.startsWith("HTTP/1.1 200 OK\nContent-Type: text/plain\nDate: "));
		// "héllo" has five chars, but é takes two bytes in UTF-8, so Content-Length is 6: the
		// writer encodes UTF-8 and the length counts bytes. The session cookie comes after the
		// other cookies, and Content-Length is the last header.
		assertTrue(written, written.endsWith("\nX-Test: yes\nSet-Cookie: sid=abc; Path=/; Max-Age=60\n"
			+ "Set-Cookie: JSESSIONID=s1\nContent-Length: 6\n\nh\u00e9llo"));

		SimpleHttpResponse redirect = new SimpleHttpResponse();
		redirect.sendRedirect("http://localhost/next");
		// getHeader gives the header text alone, so a redirect can be checked without writing a
		// body.
		String moved = redirect.getHeader().toString().replace("\r\n", "\n");
		assertTrue(moved, moved.startsWith("HTTP/1.1 307 "));
		assertTrue(moved, moved.contains("\nLocation: http://localhost/next\n"));
	}

	/** A binary file and a UTF-8 field come through byte for byte, also from a stream that stays open. */
	@Test
	public void readsAMultipartBodyByteForByte() throws Exception {
		byte[] file = {(byte) 0xFF, 0x41, (byte) 0x80, 0x42, (byte) 0xC3};
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nJ\u00c3\u00bcrgen\r\n"
			+ "--XyZ\r\nContent-Disposition: form-data; name=\"data\"; filename=\"b.bin\"\r\n\r\n"
			+ new String(file, "ISO-8859-1") + "\r\n--XyZ--\r\n";
		String raw = "POST /app/up HTTP/1.1\r\nHost: localhost\r\nContent-Type: multipart/form-data; boundary=XyZ\r\n"
			+ "Content-Length: " + body.length() + "\r\n\r\n" + body;
		// The value comes back as chars whose ISO-8859-1 bytes equal the file's bytes, so no
		// charset conversion touches the file.
		assertArrayEquals(file, parse(raw).getParameter("data").getBytes("ISO-8859-1"));
		// A read past the body fails, as a socket that stays open does at its timeout.
		SimpleHttpRequest open = new SimpleHttpRequest(new SequenceInputStream(
			new ByteArrayInputStream(raw.getBytes("ISO-8859-1")), new InputStream() {
				public int read() throws IOException {
					// Any read past the bytes of the request throws, so the parser has to stop at
					// Content-Length rather than read until the stream ends.
					throw new SocketTimeoutException();
				}
			}));
		assertArrayEquals(file, open.getParameter("data").getBytes("ISO-8859-1"));
		// The field's UTF-8 bytes were kept as they arrived; only decoding them as UTF-8 gives
		// back "Jürgen".
		assertEquals("J\u00fcrgen", new String(open.getParameter("name").getBytes("ISO-8859-1"), "UTF-8"));
	}

	/** The session travels in its cookie, so encodeURL gives the URL back as it was given. */
	@Test
	public void encodeURLLeavesTheURLAsGiven() {
		SimpleHttpResponse response = new SimpleHttpResponse();
		assertEquals("/app/page?x=1", response.encodeURL("/app/page?x=1"));
		assertEquals("/app/page?x=1", response.encodeUrl("/app/page?x=1"));
	}

	/** A mock stream made with no boundary reads line by line, CR or CRLF, and then gives -1. */
	@Test
	public void mockInputStreamWithNoBoundaryReadsToItsEnd() throws Exception {
		// The null second argument gives a stream with no boundary.
		MockServletInputStream in = new MockServletInputStream(new ByteArrayInputStream("a=1\r\nb=2\r\n".getBytes("ISO-8859-1")), null);
		byte[] line = new byte[16];
		// readLine gives the byte count without the line ending.
		assertEquals("a=1", new String(line, 0, in.readLine(line, 0, 16), "ISO-8859-1"));
		assertEquals("b=2", new String(line, 0, in.readLine(line, 0, 16), "ISO-8859-1"));
		assertEquals(-1, in.readLine(line, 0, 16));
		// After the end, each further call still gives -1.
		assertEquals(-1, in.readLine(line, 0, 16));
		in = new MockServletInputStream(new ByteArrayInputStream("a\rbc\r".getBytes("ISO-8859-1")), null);
		// A lone CR ends a line too.
		assertEquals("a", new String(line, 0, in.readLine(line, 0, 16), "ISO-8859-1"));
		assertEquals("bc", new String(line, 0, in.readLine(line, 0, 16), "ISO-8859-1"));
		assertEquals(-1, in.readLine(line, 0, 16));
		// This passes as long as readLine on a mock request with no body throws nothing.
		new MockHttpServletRequest("http://localhost/").getInputStream().readLine(line, 0, 16);
	}

	@Test
	public void formPostKeepsEqualsSignsInValues() throws Exception {
		String body = "data=YWJj==&n=1";
		SimpleHttpRequest post = parse("POST /app/f HTTP/1.1\r\nHost: h\r\n"
			+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
		// The value is split only at its first '=', so the trailing equals signs are kept.
		assertEquals("YWJj==", post.getParameter("data"));
		assertEquals("1", post.getParameter("n"));
	}
}
