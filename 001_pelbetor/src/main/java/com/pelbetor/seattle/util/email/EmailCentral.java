package com.pelbetor.seattle.util.email;

import com.pelbetor.seattle.exception.InvalidDataException;
import com.pelbetor.seattle.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

/**
 * This class is the central email class. A concrete email factory will be
 * returned to facilitate the creation of custom email implementations.
 */
public class EmailCentral
{

    // the default email factory
    private static EmailFactory sEmailFactory = new UnixEmailFactory();

    /**
     * This method is the mechanism to set custom email implementations.
     * 
     * @param emailFactory concrete instance of email factory as per your system
     *            email application.
     * 
     * @see EmailFactory
     */
    public static void setEmailFactory(final EmailFactory emailFactory)
    {
        // Rejecting null means createEmail never calls through a null factory set by this method.
        if (null == emailFactory)
        {
            throw new InvalidDataException("The email factory cannot be set to null!");
        }

        sEmailFactory = emailFactory;
    }

    /**
     * Gets the email factory being used by EmailCentral.
     * 
     * @return The email factory.
     */
    public static EmailFactory getEmailFactory()
    {
        return sEmailFactory;
    }

    /**
     * Creates an email object.
     * 
     * @return an instance of the email object used for the system.
     */
    public static Email createEmail()
    {
        // Each call uses whichever factory was set last; until then it is UnixEmailFactory.
        return sEmailFactory.createEmail();
    }

    /**
     * Gets the MX records of the company mail domain.
     * 
     * @return List of MXRecord objects.
     * 
     * @throws EmailException If a naming exception occurs.
     */
    public static List<MXRecord> getPelbetorMXMailhosts() throws EmailException
    {
        try
        {
            // This asks DNS, through the JNDI dns provider, for only the MX attribute of the mail
            // domain.
            final Attributes attrs = new InitialDirContext().getAttributes("dns:/corp.example", new String[] { "MX" });
            final Attribute attrMX = attrs.get("MX");
            final List<MXRecord> mxList = new ArrayList<MXRecord>(attrMX.size());

            for (int i = 0; i < attrMX.size(); i++)
            {
                // Each MX value reads "priority host". Example: "10 mx1.corp.example." splits into
                // "10" and "mx1.corp.example.", giving priority 10.
                final String[] parts = attrMX.get(i).toString().split("\\s+");

                // A priority that is not an integer makes parseInt throw NumberFormatException,
                // which is not wrapped below.
                mxList.add(new MXRecord(StringUtil.removeSuffix(parts[1], "\\."), Integer.parseInt(parts[0])));
            }

            // sort the records in priority order -- 0 will be the highest priority...
            Collections.sort(mxList);

            // None of these records are flagged user-specified, so the sort above orders them by
            // ascending priority number only.
            return mxList;
        }
        catch (final NamingException e)
        {
            // Only NamingException is wrapped; runtime errors from parsing propagate unchanged.
            throw new EmailException("Problem getting Example Corp mailhosts!", e);
        }
    }
}
