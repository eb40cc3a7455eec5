package com.pelbetor.seattle.exception;

/**
 * Thrown when there is no open queue to put an item in.
 *
 */
public class ClosedQueueException extends RuntimeException {
    /**
     * Unchecked. Each constructor passes its arguments unchanged to RuntimeException.
     */
    public ClosedQueueException() {
        super();
    }

    public ClosedQueueException(Throwable cause) {
        super(cause);
    }

    public ClosedQueueException(String message, Throwable cause) {
        super(message, cause);
    }
}
