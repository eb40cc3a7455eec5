package com.pelbetor.seattle.exception;

/**
 * Thrown when a method is called on an object, but that method isn't currently
 * implemented.
 *
 */
public class UnimplementedMethodException extends RuntimeException {
    /**
     * Unchecked. With no argument, the message is null.
     */
    public UnimplementedMethodException() {
        super();
    }

    public UnimplementedMethodException(String message) {
        super(message);
    }
}
