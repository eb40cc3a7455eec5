package com.pelbetor.seattle.exception;

/**
 * Unchecked: an error whose message is fit to show a user.
 */
public class UserException extends RuntimeException {
    public UserException(String message) {
        super(message);
    }
}
