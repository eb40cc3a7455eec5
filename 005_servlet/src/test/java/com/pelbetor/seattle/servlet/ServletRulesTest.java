/*
 * Thrower is a minimal servlet whose dispatch throws the exception named by its throw parameter.
 * page runs doGet with a MockHttpServletRequest into a SimpleHttpResponse and returns the body.
 * The tests check the error-page text for each exception type, that getInstance builds the calling
 * subclass when no instance is stored, that emitImage ignores only a broken pipe, that parameter
 * files must lie under the upload root, and that the error page still closes for one odd message.
 */
package com.pelbetor.seattle.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbetor.seattle.servlet.httpserver.SimpleHttpResponse;
import com.pelbetor.seattle.servlet.mock.MockHttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/** AbstractServlet's error branches outside a container, and the rules they rest on. */
public class ServletRulesTest {

	/** Throws what its "throw" parameter names. */
	public static class Thrower extends AbstractServlet {
		/**
		 * Calling getInstance through Thrower makes Thrower the calling class the second test
		 * expects.
		 */
		static AbstractServlet instance() { return getInstance(); }
		public String getServletURLBase() { return "/"; }
		public void initServlet() {}
		protected boolean shouldHitBeLogged(HttpServletRequest request) { return false; }
		public void dispatch(HttpServletRequest request, HttpServletResponse response) {
			// page always supplies this parameter; without it kind would be null and equals would
			// throw NullPointerException.
			String kind = request.getParameter("throw");
			if (kind.equals("expired")) throw new ExpiredSessionException();
			if (kind.equals("repeated")) throw new RepeatedException(new MissingRequiredParameterException("thrower", "id"));
			if (kind.equals("invalid")) throw new InvalidParameterValueException("thrower", "id", "x");
			// Any other value, such as "unknown", ends here.
			throw new UnknownParameterException("thrower", "zz");
		}
	}

	private static String page(AbstractServlet servlet, String kind) throws Exception {
		SimpleHttpResponse response = new SimpleHttpResponse();
		servlet.doGet(new MockHttpServletRequest("http://localhost/t?test=1&throw=" + kind), response);
		// The body bytes are decoded with the platform default charset.
		return new String(response.getContent());
	}

	@Test
	public void errorPagesShowTheMessagesOfTheServletExceptions() throws Exception {
		Thrower servlet = new Thrower();
		servlet.init();
		// The expected texts hold apostrophes escaped as &#39;, so the page must HTML-escape the
		// exception messages.
		assertTrue(page(servlet, "expired").contains("<pre style='font-size:9pt;'>\nYour session has expired.\n<img"));
		// The thrown RepeatedException wraps a MissingRequiredParameterException, and the page is
		// expected to show the inner message.
		assertTrue(page(servlet, "repeated").contains("\nMissing required parameter, &#39;id&#39;, (null) for servlet &#39;thrower&#39;.\n"));
		assertTrue(page(servlet, "invalid").contains("\nParameter, &#39;id&#39;, has an invalid value, &#39;x&#39; in servlet, &#39;thrower&#39;.\n"));
		assertTrue(page(servlet, "unknown").contains("\nUnknown parameter, &#39;zz&#39; for servlet &#39;thrower&#39;.\n"));
	}

	@Test
	public void getInstanceMakesTheCallingServletOutsideAContainer() throws Exception {
		// Reflection clears the private static sInstance so getInstance must create one. The
		// finally block restores the old value, so other tests keep whatever instance they had.
		Field instance = AbstractServlet.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		Object before = instance.get(null);
		instance.set(null, null);
		try {
			AbstractServlet servlet = Thrower.instance();
			assertEquals(Thrower.class, servlet.getClass());
			assertEquals("", servlet.getServletContext().getContextPath());
		} finally {
			instance.set(null, before);
		}
	}

	@Test
	public void emitImageIgnoresOnlyAClosedConnection() throws Exception {
		// A message containing "Broken pipe" must be swallowed, while any other IOException must
		// reach the caller with its message unchanged.
		ServletUtil.emitImage("a.gif", failing("java.io.IOException: Broken pipe"), new SimpleHttpResponse());
		try {
			ServletUtil.emitImage("a.gif", failing("No space left on device"), new SimpleHttpResponse());
			fail("other errors are rethrown");
		} catch (IOException expected) {
			assertEquals("No space left on device", expected.getMessage());
		}
	}

	@Test
	public void parameterFilesMustLieUnderTheUploadRoot() throws Exception {
		File root = Files.createTempDirectory("upload").toFile();
		try {
			// Example: with root /tmp/upload1, "in" lies under the root and is returned. "out"
			// climbs out through "..". "sibling" is /tmp/upload1x/f.txt, whose string starts with
			// the root's path but which is not inside it. Both must give null.
			SuperHttpServletRequest request = new SuperHttpServletRequest(new MockHttpServletRequest(
				"http://localhost/p?in=" + root + "/f.txt&out=" + root + "/../f.txt&sibling=" + root + "x/f.txt"), root);
			assertEquals(new File(root, "f.txt"), request.getParameterFile("in"));
			assertNull(request.getParameterFile("out"));
			assertNull(request.getParameterFile("sibling"));
		} finally {
			// No file is written under root, so the directory is empty and delete can remove it.
			root.delete();
		}
	}

	private static InputStream failing(final String message) {
		// Every read throws, so emitImage fails on its first read with the given message.
		return new InputStream() {
			public int read() throws IOException {
				throw new IOException(message);
			}
		};
	}

	@Test
	public void errorPageEndsForAMessageThatEndsInExceptionColon() throws Exception {
		SimpleHttpResponse response = new SimpleHttpResponse();
		// The message ends in "Exception:", and the page must still reach its closing html tag.
		new DefaultErrorPageMaker().writeResponse(new MockHttpServletRequest("http://localhost/t"), response,
			new RuntimeException("Wrapped Exception:"));
		assertTrue(new String(response.getContent()).contains("</html>"));
	}
}
