package com.pelbetor.seattle.exception;

/**
 * Runtime exception that keeps its own cause and prints it after its own
 * stack trace.
 * 
 */
public class ChainedException extends RuntimeException {
    /**
     * Holds the cause in this field instead of Throwable's own cause slot. getCause and initCause
     * touch only this field, so initCause may be called more than once.
     */
    private Throwable mCause = null;

    public ChainedException() {
        super();
    }

    public ChainedException(String message) {
        super(message);
    }

    /**
     * The message is cause.toString(). A null cause throws NullPointerException here.
     */
    public ChainedException(Throwable cause) {
        super(cause.toString());
        initCause(cause);
    }

    public ChainedException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }

    public Throwable getCause() {
        return mCause;
    }

    public Throwable initCause(Throwable cause) {
        mCause = cause;
        return this;
    }
}
