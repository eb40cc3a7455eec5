package com.pelbetor.seattle.service.servicestation;

import com.pelbetor.seattle.util.net.AmgnSocketHandler;
import com.pelbetor.seattle.util.net.AmgnSocketHandlerFactory;

/**
 * Implementation of an AmgnSocketHandlerFactory that will handle a request for the ServiceStation.
 */
public class RequestHandlerFactory implements AmgnSocketHandlerFactory {

	/**
	 * @see AmgnSocketHandlerFactory#createSocketHandler()
	 * @return a RequestHandler.
	 */
	public AmgnSocketHandler createSocketHandler() {
		return new RequestHandler();
	}
}
