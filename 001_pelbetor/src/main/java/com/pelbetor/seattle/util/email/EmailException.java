package com.pelbetor.seattle.util.email;

/**
 * Unchecked: a problem composing or sending an email.
 */
public class EmailException extends RuntimeException
{
    public EmailException(String message)
    {
        super(message);
    }

    public EmailException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
