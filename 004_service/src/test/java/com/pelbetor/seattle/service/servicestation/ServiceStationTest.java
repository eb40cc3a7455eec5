package com.pelbetor.seattle.service.servicestation;

import com.pelbetor.seattle.service.BioinfoService;
import com.pelbetor.seattle.service.ServiceLocation;
import com.pelbetor.seattle.service.ServiceMode;
import com.pelbetor.seattle.service.link.AuthenticationLink;
import com.pelbetor.seattle.service.link.CorporateLDAPLink;
import com.pelbetor.seattle.service.link.SeqFinderLink;
import com.pelbetor.seattle.util.TimeSpan;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Runs a ServiceStation on a free loopback port, started from its command line with the sample
 * bootstrap file, and points the clients at it with the servicestation.* system properties.
 */
public class ServiceStationTest {

	private static final String BOOTSTRAP_URL = "http://localhost:8080/seqfinder/SeqFinder";
	private static int sPort;

	@BeforeClass
	public static void startStation() throws Exception {
		sPort = freePort();
		System.setProperty(ServiceStationConnection.HOST_PROPERTY, "localhost");
		System.setProperty(ServiceStationConnection.PORT_PROPERTY, String.valueOf(sPort));
		Thread station = new Thread(() -> ServiceStation.getInstance().start(new String[] {
			"-port", String.valueOf(sPort), "-bootstrap", "samples/bootstrap.xml"}));
		station.setDaemon(true);
		station.start();
		// Waits for the listener with a plain socket, so that no half-made client connection is
		// left for the station to wait on.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			try (Socket socket = new Socket("localhost", sPort)) {
				socket.setSoTimeout(10000);
				socket.getOutputStream().write(
					ServiceStationXML.getServiceStationRequestTag(ServiceStationXML.DATA_DUMP).toXML().getBytes("UTF-8"));
				socket.shutdownOutput();
				socket.getInputStream().readAllBytes();
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	@AfterClass
	public static void stopStation() {
		ServiceStation.getInstance().shutdown();
		System.clearProperty(ServiceStationConnection.HOST_PROPERTY);
		System.clearProperty(ServiceStationConnection.PORT_PROPERTY);
	}

	@After
	public void clearAlternate() {
		System.clearProperty(ServiceStationConnection.ALTERNATE_HOST_PROPERTY);
		System.setProperty(ServiceStationConnection.HOST_PROPERTY, "localhost");
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Register two URLs, get one, get both, unregister one, data dump. */
	@Test
	public void registersLooksUpUnregistersAndDumps() throws Exception {
		String first = "http://localhost:9001/usage?a=1&b=2";
		String second = "http://localhost:9002/usage";
		ServiceRegistrar thread = new ServiceRegistrar(BioinfoService.APP_USAGE, first);
		thread.start();
		new ServiceRegistrar(BioinfoService.APP_USAGE, second).register();

		ServiceRequestor requestor = new ServiceRequestor(BioinfoService.APP_USAGE).useStrictErrorMode(false);
		long deadline = System.currentTimeMillis() + 10000;
		while (requestor.getBaseURLs().size() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertEquals(new HashSet<String>(Arrays.asList(first, second)), new HashSet<String>(requestor.getBaseURLs()));
		assertTrue(Arrays.asList(first, second).contains(requestor.getBaseURL()));

		// An interrupted registrar thread unregisters its URL and ends. It is interrupted once it has
		// told both station connections: a send waiting for its connector takes an interrupt as the
		// connector's.
		deadline = System.currentTimeMillis() + 10000;
		while (!sleepsBetweenRounds(thread) && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		thread.interrupt();
		thread.join(10000);
		assertFalse(thread.isAlive());
		assertEquals(Arrays.asList(second), requestor.getBaseURLs());

		String dump = requestor.getXMLOfAllServiceURLs();
		Map<String, Collection<ServiceLocation>> services =
			new ServiceStationXMLHandler(new ByteArrayInputStream(dump.getBytes("UTF-8"))).getServiceURLMap();
		assertEquals(second, services.get("APP_USAGE").iterator().next().getURL());
		assertEquals(1, services.get("APP_USAGE").size());
		assertEquals(BOOTSTRAP_URL, services.get("SEQ_FINDER").iterator().next().getURL());
	}

	private static boolean sleepsBetweenRounds(Thread registrar) {
		for (StackTraceElement frame : registrar.getStackTrace()) {
			if (!frame.getClassName().equals(Thread.class.getName())) {
				return frame.getClassName().equals(ServiceRegistrar.class.getName());
			}
		}
		return false;
	}

	/** The links resolve their URLs through the running station. */
	@Test
	public void linksResolveThroughStation() {
		assertEquals(BOOTSTRAP_URL + "?Acc=P1&RepositoryList=SEQpository&RepositoryList=Entrez",
					 new SeqFinderLink().getLinkForSeqId("P1").toString());

		new ServiceRegistrar(BioinfoService.SITEMINDER_AUTH_BOUNCE, "http://localhost:9100/bounce").register();
		assertEquals("http://localhost:9100/bounce?TARGET=http%3A%2F%2Fapp%2Fpage%3Fx%3D1",
					 new AuthenticationLink().getLink("http://app/page?x=1").toString());

		new ServiceRegistrar(BioinfoService.CORPORATE_LDAP, "ldap://localhost:10389").register();
		new ServiceRegistrar(BioinfoService.CORPORATE_LDAPS, "ldaps://localhost:10636").register();
		CorporateLDAPLink ldap = new CorporateLDAPLink();
		assertEquals(Arrays.asList("ldap://localhost:10389"), ldap.getLinks());
		assertEquals(Arrays.asList("ldaps://localhost:10636"), ldap.getLDAPSLinks());
	}

	/**
	 * A service with no URL is reported as such, and not as a failure of the alternate station
	 * that is tried after it.
	 */
	@Test
	public void unregisteredServiceReportsNoURL() {
		System.setProperty(ServiceStationConnection.ALTERNATE_HOST_PROPERTY, "[no-such-station]");
		try {
			new ServiceRequestor(BioinfoService.SITEMINDER_SERVICE_LOGOFF).useStrictErrorMode(false).getBaseURL();
			fail();
		} catch (NoRegisteredURLsException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(
				"No PRODUCTION URLs currently registered for service 'SITEMINDER_SERVICE_LOGOFF'"));
		}
	}

	/**
	 * A request that the default station cannot take goes to the alternate one. The default host
	 * is one the resolver rejects at once, without a name server.
	 */
	@Test
	public void failsOverToAlternateStation() {
		System.setProperty(ServiceStationConnection.HOST_PROPERTY, "[no-such-station]");
		System.setProperty(ServiceStationConnection.ALTERNATE_HOST_PROPERTY, "localhost");
		assertTrue(new ServiceRequestor().getXMLOfAllServiceURLs().contains(BOOTSTRAP_URL));
	}

	/** A registrar still tells the alternate station when the default one cannot be reached. */
	@Test
	public void registersWithAlternateWhenDefaultIsDown() {
		System.setProperty(ServiceStationConnection.HOST_PROPERTY, "[no-such-station]");
		System.setProperty(ServiceStationConnection.ALTERNATE_HOST_PROPERTY, "localhost");
		String url = "http://localhost:9300/bounce";
		try {
			new ServiceRegistrar(BioinfoService.SITEMINDER_SERVICE_AUTH_BOUNCE, url).register();
			fail();
		} catch (ServiceStationException expected) {
		}
		assertTrue(new ServiceRequestor().getXMLOfAllServiceURLs().contains(url));
	}

	/** A failed look-up returns the last URL fetched, whatever its age; nothing cached throws. */
	@Test
	public void requestorFallsBackToCache() throws Exception {
		BioinfoService service = BioinfoService.SITEMINDER_USER_DETECT;
		String url = "http://localhost:9200/detect";
		ServiceRegistrar registrar = new ServiceRegistrar(service, url);
		registrar.register();
		assertEquals(url, new ServiceRequestor(service).getBaseURL());
		registrar.unregister();

		// Fresh: served from the cache without asking the station.
		assertEquals(url, new ServiceRequestor(service).getBaseURL());
		// Expired: the station has no URL now, so the cached one comes back.
		Thread.sleep(5);
		ServiceRequestor expired = new ServiceRequestor(service).setTTL(TimeSpan.MILLISECOND, 1)
			.useStrictErrorMode(false);
		assertEquals(url, expired.getBaseURL());
		assertEquals(Arrays.asList(url), expired.getBaseURLs());
	}

	/** Requests the station cannot act on come back as errors. */
	@Test
	public void rejectsMalformedRequests() {
		ServiceRequest request = new ServiceRequest(new ServiceStationConnection("localhost", sPort));
		String[][] cases = {
			{"<ServiceStationRequest type='register URL'><Bogus/></ServiceStationRequest>",
			 "Found a 'Bogus' tag where a 'Service' tag should have been!"},
			{"<ServiceStationRequest type='fetch'/>", "'fetch' is not a recognized request type."},
			{"<ServiceStationRequest/>", "No request type specified!"},
			{"<Request type='get URL'/>", "Invalid request for ServiceStation: 'Request'."},
		};
		for (String[] c : cases) {
			try {
				request.execute(c[0]);
				fail(c[0]);
			} catch (ServiceStationException e) {
				assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains(c[1]));
			}
		}
	}

	/**
	 * Locations that have not checked in for the delisting time are dropped unless static; live
	 * locations come before static ones, and the mode filters.
	 */
	@Test
	public void delistsExpiredLocations() {
		String service = "DELISTING";
		BigGiantHead.registerServiceLocation(stale("http://stale", false));
		BigGiantHead.registerServiceLocation(stale("http://static", true));
		BigGiantHead.registerServiceLocation(new ServiceLocation(service, "http://test", ServiceMode.TEST));
		BigGiantHead.registerServiceLocation(new ServiceLocation(service, "http://live", ServiceMode.PRODUCTION));

		assertEquals(Arrays.asList("http://live", "http://static"),
					 BigGiantHead.getURLsForService(service, ServiceMode.PRODUCTION));
		assertEquals("http://test", BigGiantHead.getURLForService(service, ServiceMode.TEST));
		List<ServiceLocation> left = BigGiantHead.getServiceMap().get(service);
		assertEquals(3, left.size());
	}

	private static ServiceLocation stale(String url, boolean isStatic) {
		ServiceLocation location = new ServiceLocation("DELISTING", url, ServiceMode.PRODUCTION) {
			@Override
			public long getLastRefreshTime() {
				return 0;
			}
		};
		location.setIsStatic(isStatic);
		return location;
	}

	/** shutdown() from another thread makes start() return. */
	@Test
	public void shutdownEndsStart() throws Exception {
		final ServiceStation other = new ServiceStation();
		final int port = freePort();
		Thread thread = new Thread(() -> other.start(new String[] {"-port", String.valueOf(port)}));
		thread.setDaemon(true);
		thread.start();
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			try (Socket socket = new Socket("localhost", port)) {
				break;
			} catch (IOException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
		other.shutdown();
		thread.join(10000);
		assertFalse(thread.isAlive());
	}
}
