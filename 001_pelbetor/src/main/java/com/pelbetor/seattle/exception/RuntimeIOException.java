package com.pelbetor.seattle.exception;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Wraps an IOException in a RuntimeException, so we don't have to epxlicitly 
 * catch it or add "throws" to all our method signatures.
 * 
 *
 */
public class RuntimeIOException extends RuntimeException {
    /**
     * Set only by the IOException constructor. When it is set, the message, localized message,
     * toString and every printed trace come from it instead of from this exception.
     */
    private IOException mIOException;

    /**
     * Constructor that matches that of {@link java.lang.RuntimeException}.
     * 
     * @param message  the message for this exception.
     * 
     * @see java.lang.RuntimeException#RuntimeException(java.lang.String)
     */
    public RuntimeIOException(String message) {
        super(message);
    }

    /**
     * Constructor that matches that of {@link java.lang.RuntimeException}.
     * 
     * @param message  the message for this exception.
     * @param cause    the source of this throwable.
     * 
     * @see java.lang.RuntimeException#RuntimeException(java.lang.String, java.lang.Throwable)
     */
    public RuntimeIOException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor that matches that of {@link java.lang.RuntimeException}.
     * 
     * @param cause    the source of this throwable.
     * 
     * @see java.lang.RuntimeException#RuntimeException(java.lang.Throwable)
     */
    public RuntimeIOException(Throwable cause) {
        // Overload resolution matters here. An argument whose static type is IOException selects
        // the IOException constructor instead. An IOException held in a Throwable reference
        // arrives here and becomes an ordinary cause.
        super(cause);
    }
    
    /**
     * RuntimeIOException that wraps an underlying IOException.
     *
     * @param ioException the IOException to wrap.
     */
    public RuntimeIOException(IOException ioException) {
        // Uses the no-argument super constructor, so getCause() returns null and the wrapped
        // exception is reachable only through the overridden methods.
        mIOException = ioException;
    }

    @Override
    public String getLocalizedMessage() {
        String localizedMessage = null;
        if (null != mIOException) {
            localizedMessage = mIOException.getLocalizedMessage();
        }
        else {
            localizedMessage = super.getLocalizedMessage();
        }
        return localizedMessage;
    }
    
    @Override
    public String getMessage() {
        String message = null;
        if (null != mIOException) {
            message = mIOException.getMessage();
        }
        else {
            message = super.getMessage();
        }
        return message;
    }

    @Override
    public void printStackTrace() {
        // Prints only the wrapped exception's trace. The frames where this wrapper was thrown do
        // not appear.
        if (null != mIOException) {
            mIOException.printStackTrace();
        }
        else {
            super.printStackTrace();
        }
    }

    @Override
    public void printStackTrace(PrintStream s) {
        if (null != mIOException) {
            mIOException.printStackTrace(s);
        }
        else {
            super.printStackTrace(s);
        }
    }
    
    @Override
    public void printStackTrace(PrintWriter s) {
        if (null != mIOException) {
            mIOException.printStackTrace(s);
        }
        else {
            super.printStackTrace(s);
        }
    }
    
    /**
     * Reports the wrapped exception's class name, for example "java.io.IOException: disk full",
     * not this class.
     */
    @Override
    public String toString() {
        String message = null;
        if (null != mIOException) {
            message = mIOException.toString();
        }
        else {
            message = super.toString();
        }
        return message;
    }
}
