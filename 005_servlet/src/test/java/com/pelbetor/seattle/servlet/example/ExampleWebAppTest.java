/*
 * Runs the example web application and a ServiceStation in one JVM and uses them over real HTTP.
 * startServers starts ServiceStation first, which sets the client host and port properties, then
 * Jetty on a free port whose base URL every request uses. fetch opens a connection and sends an
 * optional body; text requires status 200 and reads the body as UTF-8; read drains and closes a
 * stream. The tests cover GET and form parameters, a multipart upload, the error page and its
 * images, and registration with ServiceStation.
 */
package com.pelbetor.seattle.servlet.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelbetor.seattle.service.BioinfoService;
import com.pelbetor.seattle.service.ServiceMode;
import com.pelbetor.seattle.service.servicestation.ServiceRequestor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mortbay.jetty.Server;

/** The example web application in Jetty 6, used as a browser or curl would use it. */
public class ExampleWebAppTest {

	/**
	 * Shared by all tests; set once in startServers and stopped in stopServers.
	 */
	private static Server sServer;
	/**
	 * Has no trailing slash, so every path passed to fetch starts with "/".
	 */
	private static String sBase;

	@BeforeClass
	public static void startServers() throws Exception {
		ExampleServer.startServiceStation();
		sServer = ExampleServer.start(0, "/example");
		sBase = "http://localhost:" + ExampleServer.getPort(sServer);
	}

	@AfterClass
	public static void stopServers() throws Exception {
		// Jetty stops before ServiceStation, whose stop also clears the host and port properties.
		sServer.stop();
		ExampleServer.stopServiceStation();
	}

	@Test
	public void getAndPostReachDispatchAsTheOfflineUser() throws Exception {
		String get = text(fetch("/a/b?x=1&y=p%20q&y=r", null, null));
		// y appears twice: %20 must decode to a space and the two values must come back joined in
		// query order. No cookie is sent, and the user jdoe is still expected.
		assertTrue(get, get.startsWith("GET /a/b\nuser: jdoe\nparam x: 1\nparam y: p q, r\n"));
		// The body is ASCII, so getBytes' default charset leaves it unchanged. The server must
		// decode %C3%BC as UTF-8 to produce ü.
		String post = text(fetch("/form", "application/x-www-form-urlencoded", "name=J%C3%BCrgen".getBytes()));
		assertTrue(post, post.startsWith("POST /form\nuser: jdoe\nparam name: J\u00fcrgen\n"));
	}

	@Test
	public void multipartPostSavesTheFileUnderTheUploadDir() throws Exception {
		String boundary = "----b0undary";
		// The file part ends with the CRLF before the closing boundary, so the saved content is
		// expected without that CRLF: "line one\nline two".
		String body = "--" + boundary + "\r\n"
			+ "Content-Disposition: form-data; name=\"title\"\r\n\r\nMy upload\r\n"
			+ "--" + boundary + "\r\n"
			+ "Content-Disposition: form-data; name=\"data\"; filename=\"notes.txt\"\r\n"
			+ "Content-Type: text/plain\r\n\r\nline one\nline two\r\n"
			+ "--" + boundary + "--\r\n";
		String answer = text(fetch("/up?q=1", "multipart/form-data; boundary=" + boundary, body.getBytes()));
		// Captures the saved path and byte count from the "file data:" line; \S+ only matches a
		// path without spaces.
		Matcher file = Pattern.compile("file data: (\\S+) \\((\\d+) bytes\\)").matcher(answer);
		assertTrue(answer, file.find());
		File saved = new File(file.group(1));
		try {
			assertEquals("line one\nline two", new String(Files.readAllBytes(saved.toPath())));
			assertTrue(answer, answer.contains("param q: 1\nparam title: My upload\n"));
		} finally {
			// Removes the saved file and then its folder; File.delete removes the folder only once
			// it is empty.
			saved.delete();
			saved.getParentFile().delete();
		}
	}

	@Test
	public void anExceptionInDispatchGivesTheErrorPageWhoseImagesLoad() throws Exception {
		// The query decodes to "Disk <full>", with + as a space, and the page must show it escaped
		// as &lt; and &gt;.
		HttpURLConnection page = fetch("/page?fail=Disk+%3Cfull%3E", null, null);
		String html = text(page);
		assertTrue(html, html.contains("<pre style='font-size:9pt;'>\nDisk &lt;full&gt;\n"));
		assertTrue(html, html.contains("<span id='stacktrace' style='display:none'>java.lang.IllegalStateException"));
		// Matches single-quoted src and background attributes. Each match is resolved against the
		// page URL, fetched, and must be served as image/gif starting with "GIF89a".
		Matcher images = Pattern.compile("(?:src|background)\\s*=\\s*'([^']+)'").matcher(html);
		int count = 0;
		while (images.find()) {
			HttpURLConnection image = (HttpURLConnection)new URL(page.getURL(), images.group(1)).openConnection();
			assertEquals(images.group(1), "image/gif", image.getContentType());
			assertArrayEquals("GIF89a".getBytes(), Arrays.copyOf(read(image.getInputStream()), 6));
			count++;
		}
		// Exactly four image references are expected on the page.
		assertEquals("background, twist and the two twists of the script", 4, count);
	}

	/**
	 * The timeout is the only bound on the polling loop below, which has no limit of its own.
	 */
	@Test(timeout = 20000)
	public void registerTestRegistersTheServletWithServiceStation() throws Exception {
		assertEquals(200, fetch("/svc?register=test", null, null).getResponseCode());
		// The loop retries every 200 ms until SEQ_FINDER has a TEST-mode URL, ignoring
		// RuntimeExceptions thrown while the registration has not yet arrived.
		ServiceRequestor requestor = new ServiceRequestor(BioinfoService.SEQ_FINDER).setMode(ServiceMode.TEST).useStrictErrorMode(false);
		Collection<String> urls = null;
		while (urls == null || urls.isEmpty()) {
			Thread.sleep(200);
			try {
				urls = requestor.getBaseURLs();
			} catch (RuntimeException notYet) {
			}
		}
		// The registered base URL is the server base plus the request path "/svc", without the
		// query.
		assertEquals("[" + sBase + "/svc]", urls.toString());
	}

	private static HttpURLConnection fetch(String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection)new URL(sBase + path).openConnection();
		// These timeouts keep a hung server from blocking a test indefinitely.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		if (body != null) {
			// setDoOutput(true) turns the request into a POST; without a body the connection stays
			// a GET.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		// A GET is not sent until the caller asks for the response code or a stream.
		return connection;
	}

	private static String text(HttpURLConnection connection) throws Exception {
		// Checking the status first means a non-200 reply fails with its code rather than an
		// IOException from getInputStream.
		assertEquals(200, connection.getResponseCode());
		return new String(read(connection.getInputStream()), StandardCharsets.UTF_8);
	}

	private static byte[] read(InputStream in) throws Exception {
		try (InputStream input = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Copies the whole stream; try-with-resources closes it even if the copy fails.
			input.transferTo(bytes);
			return bytes.toByteArray();
		}
	}
}
