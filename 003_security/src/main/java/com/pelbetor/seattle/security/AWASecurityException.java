/*
 * Unchecked exception thrown by the DSA key and signature code in this package, carrying a
 * message, an underlying cause or both.
 */
package com.pelbetor.seattle.security;

public class AWASecurityException extends RuntimeException {

    public AWASecurityException(String message) {
        super(message);
    }

    public AWASecurityException(Throwable cause) {
        super(cause);
    }

    public AWASecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
