package com.pelbetor.seattle.util.email;

import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.net.NetUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Abstract class that represents an email.
 */
public abstract class AbstractEmail implements Email
{
    /**
     * List of recipients for this email.
     */
    private List<String>        mRecipients   = new ArrayList<String>(5);

    /**
     * List of CC recipients for this email.
     */
    private List<String>        mCCRecipients = new ArrayList<String>(5);

    /**
     * List of BCC recipients for this email.
     */
    private List<String>        mBCCRecipients = new ArrayList<String>(5);

    /**
     * Email address of the sender.
     */
    private String              mFrom;

    /**
     * Subject for this email.
     */
    private String              mSubject      = "";

    /**
     * Body of this email.
     */
    private StringBuilder       mBody         = new StringBuilder();

    /**
     * Flag for whether this email should be in HTML format.
     */
    private boolean             mHtmlMode     = false;

    /**
     * Adds an email recipient.
     * 
     * @param recipient The email recipient.
     */
    @Override
    public void addRecipient(final String recipient)
    {
        // Null or blank addresses are dropped without error. This lets the array overloads pass
        // every element through here without checking each one first.
        if (StringUtil.isSet(recipient))
        {
            mRecipients.add(recipient);
        }
    }

    /**
     * Adds all recipients in a collection of email recipients.
     * 
     * @param recipients The email recipients.
     */
    @Override
    public void addRecipients(final Collection<String> recipients)
    {
        // The collection is added whole once CollectionUtil.isSet passes; its entries are not
        // checked one by one the way array entries are.
        if (CollectionUtil.isSet(recipients))
        {
            mRecipients.addAll(recipients);
        }
    }

    /**
     * Adds all recipients in an array of email recipients.
     * 
     * @param recipients The email recipients.
     */
    @Override
    public void addRecipients(final String[] recipients)
    {
        // A null array does nothing. Each element goes through addRecipient, so blank elements are
        // skipped.
        if (null != recipients)
        {
            for (String recipient : recipients)
            {
                addRecipient(recipient);
            }
        }
    }

    /**
     * Sets the recipients of this email replacing any that may previously have been set.
     * 
     * @param recipients The recipients.
     */
    @Override
    public void setRecipients(final Collection<String> recipients)
    {
        // Clearing first gives replace semantics, so a null or empty argument leaves no
        // recipients.
        mRecipients.clear();
        addRecipients(recipients);
    }

    /**
     * Sets the recipients of this email replacing any that may previously have been set.
     * 
     * @param recipients The recipients.
     */
    @Override
    public void setRecipients(final String[] recipients)
    {
        mRecipients.clear();
        addRecipients(recipients);
    }

    /**
     * Gets a list of email recipients.
     * 
     * @return List of strings containing email recipients.
     */
    @Override
    public Collection<String> getRecipients()
    {
        // This returns the live list, not a copy, so a caller that modifies it changes who
        // receives this email.
        return mRecipients;
    }

    /**
     * Adds a CC recipient.
     * 
     * @param recipient The CC recipient to add.
     */
    @Override
    public void addCCRecipient(final String recipient)
    {
        if (StringUtil.isSet(recipient))
        {
            mCCRecipients.add(recipient);            
        }
    }

    /**
     * Adds all CC recipients in a collection of CC recipients.
     * 
     * @param recipients The CC recipients.
     */
    @Override
    public void addCCRecipients(final Collection<String> recipients)
    {
        // The same rules as the To recipients apply: the collection is added whole, while array
        // elements are filtered singly.
        if (CollectionUtil.isSet(recipients))
        {
            mCCRecipients.addAll(recipients);
        }
    }

    /**
     * Adds all CC recipients in an array of CC recipients.
     * 
     * @param recipients The CC recipients.
     */
    @Override
    public void addCCRecipients(final String[] recipients)
    {
        if (null != recipients)
        {
            for (String recipient : recipients)
            {
                addCCRecipient(recipient);
            }
        }
    }

    /**
     * Sets the CC recipients of this email replacing any that may previously have been set.
     * 
     * @param recipients The CC recipients.
     */
    @Override
    public void setCCRecipients(final Collection<String> recipients)
    {
        // Clearing first gives replace semantics, as with the To recipients.
        mCCRecipients.clear();
        addCCRecipients(recipients);
    }

    /**
     * Sets the CC recipients of this email replacing any that may previously have been set.
     * 
     * @param recipients The CC recipients.
     */
    @Override
    public void setCCRecipients(final String[] recipients)
    {
        mCCRecipients.clear();
        addCCRecipients(recipients);
    }

    /**
     * Gets a list of CC recipients.
     * 
     * @return List of strings containing CC recipients.
     */
    @Override
    public Collection<String> getCCRecipients()
    {
        // This returns the live CC list, not a copy.
        return mCCRecipients;
    }

    /**
     * Adds a BCC recipient.
     * 
     * @param recipient The BCC recipient to add.
     */
    @Override
    public void addBCCRecipient(final String recipient)
    {
        if (StringUtil.isSet(recipient))
        {
            mBCCRecipients.add(recipient);            
        }
    }

    /**
     * Adds all BCC recipients in a collection of BCC recipients.
     * 
     * @param recipients The BCC recipients.
     */
    @Override
    public void addBCCRecipients(final Collection<String> recipients)
    {
        if (CollectionUtil.isSet(recipients))
        {
            mBCCRecipients.addAll(recipients);
        }
    }

    /**
     * Adds all BCC recipients in an array of BCC recipients.
     * 
     * @param recipients The BCC recipients.
     */
    @Override
    public void addBCCRecipients(final String[] recipients)
    {
        if (null != recipients)
        {
            for (String recipient : recipients)
            {
                addBCCRecipient(recipient);
            }
        }
    }

    /**
     * Sets the BCC recipients of this email replacing any that may previously have been set.
     * 
     * @param recipients The BCC recipients.
     */
    @Override
    public void setBCCRecipients(final Collection<String> recipients)
    {
        mBCCRecipients.clear();
        addBCCRecipients(recipients);
    }

    /**
     * Sets the BCC recipients of this email replacing any that may previously have been set.
     * 
     * @param recipients The BCC recipients.
     */
    @Override
    public void setBCCRecipients(final String[] recipients)
    {
        mBCCRecipients.clear();
        addBCCRecipients(recipients);
    }

    /**
     * Gets a list of BCC recipients.
     * 
     * @return List of strings containing BCC recipients.
     */
    @Override
    public Collection<String> getBCCRecipients()
    {
        // This returns the live BCC list, not a copy.
        return mBCCRecipients;
    }

    /**
     * Sets the email address of the sender of this email.
     * 
     * @param from Email address of the sender.
     */
    @Override
    public void setFrom(final String from)
    {
        mFrom = from;
    }

    /**
     * Gets the email address of the sender of this email.
     * 
     * @return Email address of the sender.
     */
    @Override
    public String getFrom()
    {
        if (!StringUtil.isSet(mFrom))
        {
            mFrom = System.getProperty("user.name") + "@" + NetUtil.getCanonicalLocalHostname();
        }

        return mFrom;
    }

    /**
     * Sets the subject line for this email.
     * 
     * @param subject The subject.
     */
    @Override
    public void setSubject(final String subject)
    {
        mSubject = subject;
    }

    /**
     * Gets the subject line of this email.
     * 
     * @return The subject line.
     */
    @Override
    public String getSubject()
    {
        return mSubject;
    }

    /**
     * Sets the "body" (text) of this email replacing any that may have previously been added.
     * 
     * @param body The email body/text.
     */
    @Override
    public void setBody(final String body)
    {
        // Truncating to zero clears the old text. The new text then goes through appendToBody, so
        // both paths treat their input the same way.
        mBody.setLength(0);
        appendToBody(body);
    }

    /**
     * Appends the string to the email body/text.
     * 
     * @param s The string to append to the email body/text.
     */
    @Override
    public void appendToBody(final String s)
    {
        // StringBuilder appends a null argument as the four characters "null".
        mBody.append(s);
    }

    /**
     * Gets the email body/text.
     * 
     * @return The email body/text.
     */
    @Override
    public String getBody()
    {
        // A new String is built on each call; the buffer stays open for later appends.
        return mBody.toString();
    }

    /**
     * Sets the HTML mode for this email.
     * 
     * @param b True if the email appears as HTML, otherwise false.
     */
    @Override
    public void setHtmlMode(final boolean b)
    {
        mHtmlMode = b;
    }

    /**
     * Gets the HTML mode for this email.
     * 
     * @return True if the email appears as HTML, otherwise false.
     */
    @Override
    public boolean isHtmlMode()
    {
        return mHtmlMode;
    }
}
