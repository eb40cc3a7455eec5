package com.pelbetor.seattle.exception;

/**
 * Thrown when an unexpected condition is encountered that isn't fatal to 
 * the normal continued operation of the system.
 *
 */
public class NonFatalException extends RuntimeException {
    /**
     * Unchecked. The cause-only constructor takes its message from cause.toString().
     */
    public NonFatalException(String message) {
        super(message);
    }

    public NonFatalException(Throwable cause) {
        super(cause);
    }

    public NonFatalException(String message, Throwable cause) {
        super(message, cause);
    }
}
