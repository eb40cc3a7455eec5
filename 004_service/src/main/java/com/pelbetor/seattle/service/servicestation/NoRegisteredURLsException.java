package com.pelbetor.seattle.service.servicestation;

/**
 * This exception is thrown on encountering a request for a service for which no URLs are registered.
 */
public class NoRegisteredURLsException extends ServiceStationException {
	/** @see Exception */
	public NoRegisteredURLsException(String message) {
		super(message);
	}
	
	/** @see Exception */
	public NoRegisteredURLsException(Throwable cause) {
		super(cause);
	}
	
	/** @see Exception */
	public NoRegisteredURLsException(String message, Throwable cause) {
		super(message, cause);
	}	
}
