/*
 * Checks that ServiceStationXMLHandler reads a ServiceStation document from a stream. It reads the
 * request type and mode, each service's URLs with their mode and static flag, and an error
 * message. Bad documents must raise ServiceStationException. Inline documents go through parse;
 * one test reads a sample file instead.
 */
package com.pelbetor.seattle.service.servicestation;

import com.pelbetor.seattle.service.ServiceLocation;
import com.pelbetor.seattle.service.ServiceMode;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class ServiceStationXMLHandlerTest {

	/**
	 * Encodes the string as UTF-8 bytes, so the handler always sees a byte stream, as it would
	 * from a file or socket.
	 */
	private static ServiceStationXMLHandler parse(String xml) throws Exception {
		return new ServiceStationXMLHandler(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void readsSampleBootstrapFile() throws Exception {
		// The relative path is resolved against the working directory, so this test only finds the
		// sample when run from the module folder.
		try (InputStream in = new FileInputStream("samples/bootstrap.xml")) {
			ServiceStationXMLHandler handler = new ServiceStationXMLHandler(in);
			assertEquals("register URL", handler.getRequestType());
			assertEquals("http://localhost:8080/seqfinder/SeqFinder", handler.getURLForService("SEQ_FINDER").toString());
			// A service the file does not name gives null rather than an exception.
			assertNull(handler.getURLForService("APP_USAGE"));
		}
	}

	/** Mode and static attributes, unescaped and trimmed text, several URLs in order, errors. */
	@Test
	public void readsAttributesAndContent() throws Exception {
		ServiceStationXMLHandler handler = parse(
			"<ServiceStationRequest type='register URL' mode='TEST'><Service name='S'>"
			+ "<URL mode='TEST' static='1'> http://h/a?x=1&amp;y=2 </URL><URL>http://h/b</URL>"
			+ "</Service></ServiceStationRequest>");
		assertEquals(ServiceMode.TEST, handler.getRequestMode());
		Map<String, java.util.Collection<ServiceLocation>> map = handler.getServiceURLMap();
		Iterator<ServiceLocation> it = map.get("S").iterator();
		ServiceLocation first = it.next();
		assertEquals("http://h/a?x=1&y=2", first.getURL());
		assertEquals("S", first.getServiceString());
		assertEquals(ServiceMode.TEST, first.getServiceMode());
		assertTrue(first.getIsStatic());
		ServiceLocation second = it.next();
		assertEquals("http://h/b", second.getURL());
		// A URL element with no mode or static attribute is expected to come out as PRODUCTION and
		// not static.
		assertEquals(ServiceMode.PRODUCTION, second.getServiceMode());
		assertFalse(second.getIsStatic());

		assertEquals("none for S", parse("<ServiceStationResponse><Error> none for S </Error></ServiceStationResponse>")
			.getError());
	}

	@Test
	public void rejectsBadDocuments() throws Exception {
		// The first document carries the mode value "LIVE", which the handler must reject; the
		// second is never closed. Only ServiceStationException is caught, so any other exception
		// also fails the test.
		for (String xml : new String[] {"<ServiceStationRequest><Service name='S'><URL mode='LIVE'>u</URL>"
										+ "</Service></ServiceStationRequest>", "<ServiceStationRequest>"}) {
			try {
				parse(xml);
				// The failing document is the message, so a report shows which input was accepted.
				fail(xml);
			} catch (ServiceStationException e) {
				// expected
			}
		}
	}
}
