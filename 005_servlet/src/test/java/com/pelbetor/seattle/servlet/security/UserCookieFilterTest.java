package com.pelbetor.seattle.servlet.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mortbay.jetty.Server;

import com.pelbetor.seattle.security.DSAKeyGenerator;
import com.pelbetor.seattle.service.BioinfoService;
import com.pelbetor.seattle.service.servicestation.ServiceRegistrar;
import com.pelbetor.seattle.servlet.example.ExampleServer;
import com.pelbetor.seattle.servlet.mock.MockHttpServletRequest;
import com.pelbetor.seattle.util.PelbetorUser;
import com.pelbetor.stubs.siteminder.SiteMinderStandIn;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * UserCookieFilter in the running example web application with SiteMinder (the stand-in)
 * and LDAP (UnboundID's in-memory server, loaded from 003's people.ldif), their
 * URLs handed out by a ServiceStation. The application is asked for as app.corp.example, the
 * domain the filter requires: the client sends each such request to Jetty on loopback as to an
 * HTTP proxy, so the host name is in the request line and the Host header and needs no resolving.
 * (The offline flow is ExampleWebAppTest's: its requests reach the servlet as the offline user.)
 */
public class UserCookieFilterTest {
	@ClassRule
	public static TemporaryFolder sTemp = new TemporaryFolder();

	private static InMemoryDirectoryServer sLDAP;
	private static SiteMinderStandIn sSiteMinder;
	private static Server sServer;
	private static Proxy sJetty;
	private static String sApp;
	private static String sSignIn;

	@BeforeClass
	public static void startHosts() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=Enterprise,dc=Pelbetor,dc=com");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP", InetAddress.getLoopbackAddress(), 0, null));
		sLDAP = new InMemoryDirectoryServer(config);
		sLDAP.importFromLDIF(true, new File("../003_security/src/test/resources/com/pelbetor/seattle/security/ldap/people.ldif"));
		sLDAP.startListening();
		sSiteMinder = new SiteMinderStandIn(0).addUser("jdoe", "doe-pass");

		ExampleServer.startServiceStation();
		String siteMinder = "http://localhost:" + sSiteMinder.getPort();
		sSignIn = siteMinder + "/login";
		new ServiceRegistrar(BioinfoService.SITEMINDER_AUTH_BOUNCE, sSignIn).register();
		new ServiceRegistrar(BioinfoService.SITEMINDER_USER_DETECT, siteMinder + "/userdetect").register();
		new ServiceRegistrar(BioinfoService.SITEMINDER_LOGOFF, siteMinder + "/logoff").register();
		new ServiceRegistrar(BioinfoService.CORPORATE_LDAP, "ldap://localhost:" + sLDAP.getListenPort()).register();

		// The example application's web.xml, with the application online and the filter's key_dir
		// laid over it.
		File keyDir = sTemp.newFolder("keys");
		new DSAKeyGenerator().generateKeyFiles(new File(keyDir, "DSAKey").getPath());
		File online = sTemp.newFile("online.xml");
		Files.writeString(online.toPath(), "<web-app xmlns='http://java.sun.com/xml/ns/javaee' version='2.5'>\n"
			+ "  <context-param><param-name>AppMode</param-name><param-value>TEST</param-value></context-param>\n"
			+ "  <filter><filter-name>UserCookieFilter</filter-name>\n"
			+ "    <init-param><param-name>key_dir</param-name><param-value>" + keyDir + "</param-value></init-param>\n"
			+ "  </filter>\n</web-app>\n");
		sServer = ExampleServer.start(0, "/example", online.getPath());
		int port = ExampleServer.getPort(sServer);
		sJetty = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", port));
		sApp = "http://app.corp.example:" + port;
	}

	@AfterClass
	public static void stopHosts() throws Exception {
		sServer.stop();
		sSiteMinder.stop();
		sLDAP.shutDown(true);
		ExampleServer.stopServiceStation();
	}

	/** A GET that follows no redirect; cookies as a Cookie header, or null; login for HTTP Basic, or null. */
	private static HttpURLConnection get(String url, String cookies, String login) throws Exception {
		HttpURLConnection connection = open(url, cookies, login);
		connection.getResponseCode();
		return connection;
	}

	private static HttpURLConnection open(String url, String cookies, String login) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(
			url.startsWith(sApp) ? sJetty : Proxy.NO_PROXY);
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		if (cookies != null) {
			connection.setRequestProperty("Cookie", cookies);
		}
		if (login != null) {
			connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
		}
		return connection;
	}

	/** The Set-Cookie header for the cookie of this name, or null. */
	private static String setCookie(HttpURLConnection connection, String name) {
		for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
			if (connection.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")
				&& connection.getHeaderField(i).startsWith(name + "=")) {
				return connection.getHeaderField(i);
			}
		}
		return null;
	}

	/** "name=value" of a Set-Cookie header, as a browser sends it back. */
	private static String cookie(String setCookie) {
		return setCookie.split(";")[0];
	}

	private static String text(HttpURLConnection connection) throws Exception {
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return bytes.toString(StandardCharsets.UTF_8);
		}
	}

	/** Signs in as jdoe at the stand-in from the page the filter sent the browser to; gives its SMSESSION cookie. */
	private static String signIn(String signInPage) throws Exception {
		HttpURLConnection siteMinder = get(signInPage, null, "jdoe:doe-pass");
		assertEquals(302, siteMinder.getResponseCode());
		return cookie(setCookie(siteMinder, "SMSESSION"));
	}

	@Test
	public void requestWithoutCookiesIsSentToSiteMinder() throws Exception {
		HttpURLConnection page = get(sApp + "/p?x=1", null, null);
		assertEquals(302, page.getResponseCode());
		assertEquals(sSignIn + "?TARGET=" + URLEncoder.encode(sApp + "/p?x=1", StandardCharsets.UTF_8),
			page.getHeaderField("Location"));
		// Outside the domain, the filter answers with its error page instead.
		String outside = text(get("http://localhost:" + ExampleServer.getPort(sServer) + "/p", null, null));
		assertTrue(outside, outside.contains("Problem authenticating!"));
	}

	@Test
	public void siteMinderSessionGetsAUserCookieAndTheServletTheLDAPUser() throws Exception {
		String smSession = signIn(get(sApp + "/p", null, null).getHeaderField("Location"));
		HttpURLConnection page = get(sApp + "/p", smSession, null);
		String userCookie = setCookie(page, UserCookie.COOKIE_NAME);
		assertTrue(userCookie, userCookie.toLowerCase().contains("domain=.corp.example"));
		String text = text(page);
		assertTrue(text, text.contains("user: jdoe\n") && text.contains("name: Johnny Doe, staff id: 1001\n"));
	}

	@Test
	public void nextRequestIsServedFromTheSignedCookieAlone() throws Exception {
		String smSession = signIn(get(sApp + "/p", null, null).getHeaderField("Location"));
		String userCookie = cookie(setCookie(get(sApp + "/p", smSession, null), UserCookie.COOKIE_NAME));
		// A new session, and an SMSESSION that SiteMinder no longer knows: only its presence counts.
		HttpURLConnection page = get(sApp + "/q", userCookie + "; SMSESSION=expired", null);
		String text = text(page);
		assertTrue(text, text.contains("user: jdoe\n") && text.contains("staff id: 1001\n"));
		assertNull(setCookie(page, UserCookie.COOKIE_NAME));
	}

	@Test
	public void alteredCookieIsRefused() throws Exception {
		String smSession = signIn(get(sApp + "/p", null, null).getHeaderField("Location"));
		String userCookie = cookie(setCookie(get(sApp + "/p", smSession, null), UserCookie.COOKIE_NAME));
		String value = userCookie.substring(userCookie.indexOf('=') + 1).replace("\"", "");
		String text = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
		String altered = Base64.getEncoder().encodeToString(
			text.replace("^_^jdoe^_^", "^_^bboss^_^").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection page = get(sApp + "/q", UserCookie.COOKIE_NAME + "=\"" + altered + "\"; SMSESSION=expired", null);
		assertEquals(302, page.getResponseCode());
		assertTrue(page.getHeaderField("Location"), page.getHeaderField("Location").startsWith(sSignIn + "?TARGET="));
	}

	@Test
	public void logoutClearsTheCookie() throws Exception {
		String smSession = signIn(get(sApp + "/p", null, null).getHeaderField("Location"));
		String userCookie = cookie(setCookie(get(sApp + "/p", smSession, null), UserCookie.COOKIE_NAME));
		HttpURLConnection logout = get(sApp + "/p?logout=true&logoffURL=/bye", userCookie + "; " + smSession, null);
		assertEquals(302, logout.getResponseCode());
		String cleared = setCookie(logout, UserCookie.COOKIE_NAME).toLowerCase();
		assertTrue(cleared, cleared.contains("domain=.corp.example") && cleared.contains("expires=thu, 01-jan-1970"));
		String logoff = logout.getHeaderField("Location");
		assertEquals("http://localhost:" + sSiteMinder.getPort() + "/logoff?TARGET=%2Fbye", logoff);
		// SiteMinder's log-off marks SMSESSION, and the filter then sends the browser to sign in again.
		String loggedOff = cookie(setCookie(get(logoff, smSession, null), "SMSESSION"));
		assertEquals(302, get(sApp + "/p", loggedOff, null).getResponseCode());
	}

	/** A form posted without a sign-in reaches the servlet after it, through the session. */
	@Test
	public void postArgumentsAreKeptAcrossTheSignIn() throws Exception {
		HttpURLConnection post = open(sApp + "/form", null, null);
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write("a=1&b=x+y".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, post.getResponseCode());
		String session = cookie(setCookie(post, "JSESSIONID"));
		String signInPage = post.getHeaderField("Location");
		String target = sApp + "/form?arg_cache=";
		assertTrue(signInPage, signInPage.startsWith(sSignIn + "?TARGET=" + URLEncoder.encode(target, StandardCharsets.UTF_8)));
		HttpURLConnection siteMinder = get(signInPage, null, "jdoe:doe-pass");
		String back = siteMinder.getHeaderField("Location");
		assertTrue(back, back.startsWith(target));
		String text = text(get(back, session + "; " + cookie(setCookie(siteMinder, "SMSESSION")), null));
		assertTrue(text, text.startsWith("GET /form\nuser: jdoe\nparam a: 1\nparam arg_cache: ")
			&& text.contains("\nparam b: x y\n"));
	}

	/** The filter's headers also reach a request whose POST arguments it restored after the sign-in. */
	@Test
	public void headersAreAddedToARequestWithCachedArguments() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(sApp + "/form?arg_cache=9");
		request.getSession().setAttribute(AbstractUserCookieFilter.SESSION_USER, new PelbetorUser());
		request.getSession().setAttribute("ARG_CACHE_9", Collections.singletonMap("a", new String[] {"1"}));
		HttpServletRequest[] seen = new HttpServletRequest[1];
		new UserCookieFilter().addHeaderField("X-App", "reports").doFilter(request, null, (r, s) -> seen[0] = (HttpServletRequest) r);
		assertEquals("1 reports", seen[0].getParameter("a") + " " + seen[0].getHeader("X-App"));
	}
}
