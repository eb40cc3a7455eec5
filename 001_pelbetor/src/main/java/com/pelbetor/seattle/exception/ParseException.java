package com.pelbetor.seattle.exception;

/**
 * Unchecked: thrown when text can't be parsed.
 */
public class ParseException extends RuntimeException {
    public ParseException(String message) {
        super(message);
    }

    public ParseException(Throwable cause) {
        super(cause);
    }
}
