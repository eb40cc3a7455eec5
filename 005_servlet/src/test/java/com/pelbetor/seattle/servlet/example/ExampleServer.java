package com.pelbetor.seattle.servlet.example;

import com.pelbetor.seattle.service.servicestation.ServiceRequestor;
import com.pelbetor.seattle.service.servicestation.ServiceStation;
import com.pelbetor.seattle.service.servicestation.ServiceStationConnection;

import java.net.ServerSocket;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.webapp.WebAppContext;

/**
 * Starts a web application folder from the test class path (WEB-INF/web.xml inside it), by
 * default the example's "/example", in embedded Jetty 6 at the root context of
 * http://localhost:PORT/.
 * Usage: ExampleServer [PORT [FOLDER [OVERRIDE]]]; PORT is 8080 by default, and 0 takes a free
 * port; OVERRIDE is a web.xml file laid over the folder's.
 */
public class ExampleServer {

	public static Server start(int port, String webapp) throws Exception {
		return start(port, webapp, null);
	}

	/** overrideDescriptor: a web.xml whose settings are laid over WEB-INF/web.xml's, or null. */
	public static Server start(int port, String webapp, String overrideDescriptor) throws Exception {
		// The upload root of the example's web.xml; a folder of its own, so no working directory
		// lies under it.
		new java.io.File("/tmp/example-uploads").mkdirs();
		Server server = new Server();
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setHost("localhost");
		connector.setPort(port);
		server.addConnector(connector);
		WebAppContext webAppContext = new WebAppContext(ExampleServer.class.getResource(webapp).toString(), "/");
		webAppContext.setOverrideDescriptor(overrideDescriptor);
		server.setHandler(webAppContext);
		server.setStopAtShutdown(true);
		server.start();
		return server;
	}

	/**
	 * Starts a ServiceStation on a free port of this machine, points this JVM's ServiceStation
	 * clients at it, and waits until it answers.
	 */
	public static void startServiceStation() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty(ServiceStationConnection.HOST_PROPERTY, "localhost");
		System.setProperty(ServiceStationConnection.PORT_PROPERTY, String.valueOf(port));
		Thread station = new Thread(() -> ServiceStation.getInstance().setPort(port).start());
		station.setDaemon(true);
		station.start();
		for (int tries = 100; ; tries--) {
			try {
				new ServiceRequestor().getXMLOfAllServiceURLs();
				return;
			}
			catch (RuntimeException notYet) {
				if (tries == 0) {
					throw notYet;
				}
				Thread.sleep(100);
			}
		}
	}

	public static void stopServiceStation() {
		ServiceStation.getInstance().shutdown();
		System.clearProperty(ServiceStationConnection.HOST_PROPERTY);
		System.clearProperty(ServiceStationConnection.PORT_PROPERTY);
	}

	/** The port the server listens on, after start. */
	public static int getPort(Server server) {
		return server.getConnectors()[0].getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "/example",
			args.length > 2 ? args[2] : null);
		System.out.println("The example web application is at http://localhost:" + getPort(server) + "/");
		server.join();
	}
}
