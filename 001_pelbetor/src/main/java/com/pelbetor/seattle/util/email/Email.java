package com.pelbetor.seattle.util.email;

import java.io.File;
import java.util.Collection;

/**
 * Interface that represents an email.
 */
public interface Email
{
    /**
     * One or more attachments to be added to this email.  
     * 
     * @param file An attachment to be added to this email.
     * @param name The name of this attachment.
     */
    void addAttachment(final File file, final String name);

    /**
     * One or more attachments to be added to this email.  The "name" defaults to the 
     * path of the file.
     * 
     * @param file An attachment to be added to this email.
     */
    void addAttachment(final File file);

    /**
     * One or more recipients of this email.
     * 
     * @param recipient A recipient of this email.
     */
    void addRecipient(final String recipient);

    /**
     * One or more recipients of this email, supplied as a collection.
     * 
     * @param recipients A collection of email recipients.
     */
    void addRecipients(final Collection<String> recipients);

    /**
     * One or more recipients of this email, supplied as an array.
     * 
     * @param recipients An array of email recipients.
     */
    void addRecipients(final String[] recipients);

    /**
     * Sets the recipients of this email replacing any that may previously have been set.
     * 
     * @param recipients The recipients.
     */
    void setRecipients(final Collection<String> recipients);

    /**
     * Sets the recipients of this email replacing any that may previously have been set.
     * 
     * @param recipients The recipients.
     */
    void setRecipients(final String[] recipients);

    /**
     * Gets a list of email recipients.
     * 
     * @return List of strings containing email recipients.
     */
    Collection<String> getRecipients();

    /**
     * Adds a CC recipient.
     * 
     * @param recipient The CC recipient to add.
     */
    void addCCRecipient(final String recipient);

    /**
     * Adds all CC recipients in a collection of CC recipients.
     * 
     * @param recipients The CC recipients.
     */
    void addCCRecipients(final Collection<String> recipients);

    /**
     * Adds all CC recipients in an array of CC recipients.
     * 
     * @param recipients The CC recipients.
     */
    void addCCRecipients(final String[] recipients);

    /**
     * Sets the CC recipients of this email replacing any that may previously have been set.
     * 
     * @param recipients The CC recipients.
     */
    void setCCRecipients(final Collection<String> recipients);

    /**
     * Sets the CC recipients of this email replacing any that may previously have been set.
     * 
     * @param recipients The CC recipients.
     */
    void setCCRecipients(final String[] recipients);

    /**
     * Gets a list of CC recipients.
     * 
     * @return List of strings containing CC recipients.
     */
    Collection<String> getCCRecipients();

    /**
     * Adds a BCC recipient.
     * 
     * @param recipient The BCC recipient to add.
     */
    void addBCCRecipient(final String recipient);

    /**
     * Adds all BCC recipients in a collection of BCC recipients.
     * 
     * @param recipients The BCC recipients.
     */
    void addBCCRecipients(final Collection<String> recipients);

    /**
     * Adds all BCC recipients in an array of BCC recipients.
     * 
     * @param recipients The BCC recipients.
     */
    void addBCCRecipients(final String[] recipients);

    /**
     * Sets the BCC recipients of this email replacing any that may previously have been set.
     * 
     * @param recipients The BCC recipients.
     */
    void setBCCRecipients(final Collection<String> recipients);

    /**
     * Sets the BCC recipients of this email replacing any that may previously have been set.
     * 
     * @param recipients The BCC recipients.
     */
    void setBCCRecipients(final String[] recipients);

    /**
     * Gets a list of BCC recipients.
     * 
     * @return List of strings containing BCC recipients.
     */
    Collection<String> getBCCRecipients();

    /**
     * Sets the sender of this email.
     * 
     * @param from The sender.
     */
    void setFrom(final String from);

    /**
     * Gets the sender of this email.
     * 
     * @return The sender.
     */
    String getFrom();

    /**
     * Sets the subject line for this email.
     * 
     * @param subject The subject.
     */
    void setSubject(final String subject);

    /**
     * Gets the subject line of this email.
     * 
     * @return The subject line.
     */
    String getSubject();

    /**
     * Sets the "body" (text) of this email replacing any that may have previously been added.
     * 
     * @param body The email body/text.
     */
    void setBody(final String body);

    /**
     * Appends the string to the email body/text.
     * 
     * @param s The string to append to the email body/text.
     */
    void appendToBody(final String s);

    /**
     * Gets the email body/text.
     * 
     * @return The email body/text.
     */
    String getBody();

    /**
     * Sets the HTML mode for this email.
     * 
     * @param b True if the email appears as HTML, otherwise false.
     */
    void setHtmlMode(final boolean b);

    /**
     * Gets the HTML mode for this email.
     * 
     * @return True if the email appears as HTML, otherwise false.
     */
    boolean isHtmlMode();

    /**
     * Sends this email.
     * 
     * @throws EmailException If there is a problem with our email.
     */
    void send() throws EmailException;

    /**
     * Default mailhost.
     */
    final static String PELBETOR_SMTP_HOST       = "mailhost.corp.example";

    /**
     * Default email address for Bioinformatics.
     */
    final static String BIOINFO_EMAIL         = "svc-bioinfo@corp.example";

    /**
     * Helpdesk email address.
     */
    final static String PELBETOR_HELPDESK_EMAIL  = "servicedesk@vendor.example";
}
