package com.pelbetor.seattle.util;

/**
 * The exception signalling that something went wrong executing a command.
 */

public class ExecCmdException extends RuntimeException {
    public ExecCmdException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString().
     */
    public ExecCmdException(Throwable e) {
        super(e);
    }

    public ExecCmdException(String message, Throwable cause) {
        super(message, cause);
    }
}
