package com.pelbetor.seattle.util;

/**
 * Thrown when an assertion fails.
 */

public class AssertionFailedError extends Error {
	
    /**
     * Constructs a AssertionFailedError.
     */
    public AssertionFailedError () {
    }
    
    /**
     * Constructs a AssertionFailedError with a message.
     *
     * @param message String
     */
    public AssertionFailedError (String message) {
        // Extends Error, not Exception, so catch (Exception) handlers let it through.
        super(message);
    }
    
}
