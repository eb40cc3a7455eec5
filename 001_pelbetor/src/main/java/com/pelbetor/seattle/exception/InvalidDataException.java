package com.pelbetor.seattle.exception;

/**
 * Thrown when data contains one or more invalid fields or values.
 *
 */
public class InvalidDataException extends RuntimeException {
    /**
     * With only a cause, the message becomes cause.toString(), or null when the cause is null.
     */
    public InvalidDataException(Throwable cause) {
        super(cause);
    }

    public InvalidDataException(String message) {
        super(message);
    }

    public InvalidDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
