package com.pelbetor.seattle.servlet.example;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.webapp.WebAppContext;

/**
 * Starts the example web application (the "example" folder on the test class path, with its
 * WEB-INF/web.xml) in embedded Jetty 6, at the root context of http://localhost:PORT/.
 * Usage: ExampleServer [PORT], 8080 by default; 0 takes a free port.
 */
public class ExampleServer {

	public static Server start(int port) throws Exception {
		return start(port, null);
	}

	/** overrideDescriptor: a web.xml whose settings are laid over WEB-INF/web.xml's, or null. */
	public static Server start(int port, String overrideDescriptor) throws Exception {
		Server server = new Server();
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setHost("localhost");
		connector.setPort(port);
		server.addConnector(connector);
		WebAppContext webApp = new WebAppContext(ExampleServer.class.getResource("/example").toString(), "/");
		webApp.setOverrideDescriptor(overrideDescriptor);
		server.setHandler(webApp);
		server.setStopAtShutdown(true);
		server.start();
		return server;
	}

	/** The port the server listens on, after start. */
	public static int getPort(Server server) {
		return server.getConnectors()[0].getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("The example web application is at http://localhost:" + getPort(server) + "/");
		server.join();
	}
}
