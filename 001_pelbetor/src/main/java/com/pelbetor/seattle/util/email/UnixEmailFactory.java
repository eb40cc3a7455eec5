package com.pelbetor.seattle.util.email;

/**
 * The Email factory class returns an instance of the Email
 * implementation you require. This UnixEmailFactory class should be suitable
 * for most Unix or Linux systems.
 */
public class UnixEmailFactory implements EmailFactory
{
    /**
     * Returns an instance of a Email implementation. Simply implement the
     * Email interface (the UnixEmail class uses the sendmail command), and
     * attach this factory with your implementation to make your
     * implementation the one used by EmailCentral.
     * 
     * @see Email
     * @see UnixEmail
     * @see EmailFactory
     * 
     * @return instance of Email
     */
    public Email createEmail()
    {
        // A new UnixEmail is created on each call, so emails never share recipients, body or
        // attachments.
        return new UnixEmail();
    }
}
