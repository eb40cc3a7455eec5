package com.pelbetor.seattle.exception;

/**
 * Thrown when not enough input has been supplied.
 *
 */
public class InsufficientInputException extends RuntimeException {
    /**
     * Unchecked. Each constructor passes its arguments unchanged to RuntimeException.
     */
    public InsufficientInputException() {
        super();
    }

    public InsufficientInputException(String message) {
        super(message);
    }

    public InsufficientInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
