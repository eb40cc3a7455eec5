package com.pelbetor.seattle.util.email;

/**
 * Factory interface that returns the implementation of the Email.
 */
public interface EmailFactory
{
    /**
     * Gets an email object.
     * 
     * @return The email object.
     */
    Email createEmail();
}
