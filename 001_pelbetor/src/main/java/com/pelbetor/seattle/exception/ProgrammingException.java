package com.pelbetor.seattle.exception;

/**
 * Thrown in cases where a programming assumption has been found to be not true.
 *
 */
public class ProgrammingException extends RuntimeException {
    /**
     * Unchecked. Each constructor passes its arguments unchanged to RuntimeException.
     */
    public ProgrammingException() {
        super();
    }

    public ProgrammingException(String message) {
        super(message);
    }

    public ProgrammingException(Throwable cause) {
        super(cause);
    }

    public ProgrammingException(String message, Throwable cause) {
        super(message, cause);
    }
}
