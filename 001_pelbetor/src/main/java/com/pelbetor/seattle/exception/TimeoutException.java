package com.pelbetor.seattle.exception;

/**
 * Thrown when we've waited more than the acceptablez amount of time for something.
 *
 */
public class TimeoutException extends RuntimeException {
    /**
     * Unchecked. Each constructor passes its arguments unchanged to RuntimeException.
     */
    public TimeoutException() {
        super();
    }

    public TimeoutException(Throwable cause) {
        super(cause);
    }

    public TimeoutException(String message) {
        super(message);
    }

    public TimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
