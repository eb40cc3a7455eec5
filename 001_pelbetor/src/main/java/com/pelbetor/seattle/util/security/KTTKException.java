/*
 * Unchecked exception that KTTK throws when its credentials file cannot be read or has no entry
 * for a host.
 */
package com.pelbetor.seattle.util.security;

public class KTTKException extends RuntimeException {
    public KTTKException (String message) {
        super(message);
    }
    
    public KTTKException (Throwable cause) {
        super(cause);
    }

    public KTTKException (String message, Throwable cause) {
        super(message, cause);
    }
}
