package com.pelbetor.seattle.util;

import com.pelbetor.seattle.exception.ExceptionUtil;
import com.pelbetor.seattle.util.email.Email;
import com.pelbetor.seattle.util.email.UnixEmail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * <p/>
 * Java Class that facilitates writing to a log file, managing the log
 * file size limit, and emailing exceptions logs to an administrator.
 */
public class Log
{
    // Store log file location
    private File mLogFile = null;


    // Unix group name that have write permission to the log file.  This is a necessary
    // parameter so that log files can be written to from different applications
    private String mGroupName = null;

    // List of email address to send failure notices to
    private List mEmailList = null;

    // Subject line for failure notices
    private String mEmailSubjectLine;

    // List of exception types (by class name) to omit from emailed exception log
    private List mNonEmailedExceptionTypes;

    // Size limit of current log before archiving old file over
    private long mSizeLimit;

//------------------- Constructors ----------------------------------------------------------------------

    public Log()
    {
        // With no file, entries are dropped, but exception emails are still sent and the subject
        // omits the path.
        this((File) null);
    }

    public Log(String inLogFilePath)
    {
        // A null path makes new File throw NullPointerException.
        this(new File(inLogFilePath));
    }

    /**
     * 1048576 bytes is 1024 * 1024. No group is set on this path, so a missing file is created on
     * first write with default permissions.
     */
    public Log(File inLogFile)
    {
        // Set the default size limit to 1 MB
        this.mSizeLimit = 1048576L;

        initialize(inLogFile);
    }


    public Log(String inLogFile, String inGroupName)
    {
        this(new File(inLogFile), inGroupName);
    }

    public Log(File inLogFile, String inGroupName)
    {
        // Set the default size limit to 1 MB
        this.mSizeLimit = 1048576L;

        // Set the group name to assign log file to if it needs to be created
        this.mGroupName = inGroupName;

        // With a group, a missing file is created here and given chgrp and g+w, so other
        // applications in that group can append. An IOException becomes a RuntimeException that
        // carries only its text.
        initialize(inLogFile);
    }

//------------------- Public Methods --------------------------------------------------------------------

    /**
     * Sets the list of email addresses on who to notify whenever an error occurs
     */
    public void setEmailOnErrorList(List inList)
    {
        // The caller's list is stored as given, so later changes to it change who is notified.
        this.mEmailList = inList;
    }

    /**
     * Adds a new address to the email notification list for this error log class
     */
    public void addRecipientToEmailOnErrorList(String inEmailAddress)
    {
        if (null == mEmailList)
        {
            mEmailList = new ArrayList(1);
        }
        mEmailList.add(inEmailAddress);
    }

    /**
     * Returns email addresses that will be notified when an exception occurs
     */
    public List getEmailOnErrorList()
    {
        return mEmailList;
    }


    /**
     * Sets the subject line of any emails that this class sends
     */
    public void setEmailSubjectLine(String inLine)
    {
        this.mEmailSubjectLine = inLine;
    }

    /**
     * Gets the subject line of any emails that this class sends
     */
    public String getEmailSubjectLine()
    {
        return mEmailSubjectLine;
    }


    /**
     * Sets the size limit for the log file
     */
    public void setRolloverSize(long inSize)
    {
        this.mSizeLimit = inSize;
    }


    /**
     * Gets the size limit for the log file
     */
    public long getRolloverSize()
    {
        return mSizeLimit;
    }


    /**
     * Forces a rollover of the log file, even if the file has not met it's size limit
     */
    public void forceRollover()
    {
        // Requires a file; after the no-argument constructor this throws NullPointerException.
        // Re-initializing resets the subject line to its default, which discards any value set
        // with setEmailSubjectLine.
        String logFilePath = mLogFile.getAbsolutePath();

        // rename old log file
        mLogFile.renameTo(new File(logFilePath + ".old"));

        // Re-initialize the logging utility
        initialize(new File(logFilePath));
    }

    /**
     * Logs the plain text entry into the log file
     */
    public void addEntry(String inEntry)
    {
        // Insure that string coming in
        // that is a multi-line string has
        // the new line character replaced
        // with a space character instead.
        inEntry = StringUtil.replace(inEntry, "\n", " ");

        // Flattening newlines keeps each entry on one dated line. Exception entries skip this, so
        // stack traces keep their line breaks.
        writeEntryToFile(inEntry);
    }


    /**
     * Logs the Throwable to the log file along with the stacktrace
     */
    public void addException(Throwable inThrowable)
    {
        addException(null, inThrowable);
    }


    /**
     * Logs the message about an exception to the log file along with
     * the Throwable stacktrace.
     */
    public void addException(String inMessage, Throwable inThrowable)
    {
        // The message goes on its own line before the stack trace, and the same text is both
        // logged and emailed.
        String entry = (inMessage != null ? inMessage + "\n" : "") + ExceptionUtil.getStackTrace(inThrowable);

        // Write to the log file
        writeEntryToFile(entry);

        // If this exception class type is not included in the exception types to not email
        // or if no exception types have been added to omit, then go ahead an email exception
        if (!exceptionCanBeIgnored(inThrowable))
        {
            // Send the exception notice via email
            sendExceptionEmail(entry);
        }
    }


    /**
     * Adds an exception type to the list of types that will be omitted
     * from the emailed exception log.
     */
    public void addNonEmailedExceptionType(Class inType)
    {
        if (null == mNonEmailedExceptionTypes)
        {
            mNonEmailedExceptionTypes = new ArrayList();
        }
        // Types are stored by class name and matched exactly, so subclasses of an added type are
        // still emailed.
        mNonEmailedExceptionTypes.add(inType.getName());
    }


//------------------- Private Utility Methods ---------------------------------------------------------------

    /**
     * This method determines if a particular exception has been added to the
     * list of exception types that will not be generated in the exception email log.
     */
    private boolean exceptionCanBeIgnored(Throwable inThrowable)
    {
        boolean retValue = false;
        if (mNonEmailedExceptionTypes != null)
        {
            for (Iterator iterator = mNonEmailedExceptionTypes.iterator(); iterator.hasNext();)
            {
                String throwableType = (String) iterator.next();
                if (inThrowable.getClass().getName().equals(throwableType))
                {
                    retValue = true;
                    break;
                }
            }
        }
        return (retValue);
    }


    /**
     * This method will perform the necessary log file validation checking. If the log has
     * not been created yet, it will be created using the group name to assign group permissions
     * to it.
     */
    private void initialize(File inLogFile)
    {
        // The file is created here only when a group name is set. The default subject ends with
        // the host name, which may be empty.
        this.mLogFile = inLogFile;

        // If the log file does not exist, then try to create it using input group name
        // if that is available
        if ((mLogFile != null) && (!mLogFile.exists()) && mGroupName != null)
        {
            try
            {
                // Create the log file
                mLogFile.createNewFile();

                // Change the log file permissions
                changeFilePermissions();
            }
            catch (IOException e)
            {
                throw new RuntimeException(e.toString());
            }
        }

        // Create the default email subject line
        mEmailSubjectLine = "Java Error Logged" + ((mLogFile != null) ? " to " + mLogFile.getPath() : "") + " on " + getLocalHostname();
    }


    /**
     * Writes the exception entry to the log file.
     */
    private synchronized void writeEntryToFile(String inLogEntry)
    {
        // Check if log file was sucessfully initialized and opened
        if (mLogFile != null)
        {
            // Rollover log to old version if needed
            rolloverIfNecessary();

            // Set up the date stamp
            Date today = new java.util.Date();

            PrintStream printStream = null;
            // The file is reopened in append mode for each entry and closed in finally. If it
            // cannot be opened, the entry is dropped without an error.
            try
            {
                // Open a print stream to the log file to add the new exception too
                printStream = new PrintStream(new FileOutputStream(mLogFile.getAbsolutePath(), true));

                // Write the log entry to the log file
                printStream.println(today + ":  " + inLogEntry);
            }
            catch (FileNotFoundException e)
            {

            }
            finally
            {
                if (printStream != null)
                {
                    printStream.close();
                }
            }
        }
    }

    /**
     * Checks the log file size against the limit and if the file is over the
     * limit will rollover the log file to the "old" version and start a new
     * log file.
     */
    private void rolloverIfNecessary()
    {
        // Get the curent log file size and check to see if it exceeded the limit
        long fileLength = mLogFile.length();
        // The check runs before each write, so the file can pass the limit by one entry. For
        // example, with a limit of 1048576 and a file at 1048570 bytes, a 100-byte entry leaves
        // 1048670 bytes, and the file rolls over on the next write. Rolling over also resets the
        // subject line.
        if (fileLength > mSizeLimit)
        {
            String logFilePath = mLogFile.getAbsolutePath();

            // rename old log file
            mLogFile.renameTo(new File(logFilePath + ".old"));

            // Re-initialize the logging utility
            initialize(new File(logFilePath));
        }
    }


    /**
     * Assigns the saved log file to the input group name and adds
     * group write permission
     */
    private void changeFilePermissions()
            throws ExecCmdException
    {
        // Change group assignment for log file
        UnixUtil.chgrp(mGroupName, mLogFile.getAbsolutePath());

        // Add group write permission to the log file
        UnixUtil.chmod("g+w", mLogFile.getAbsolutePath());
    }


    /**
     * Sends an email containing the exception details to the email list that
     * has been set on this class using the setEmailOnErrorList(List) method. The email list
     * should contain all email addresses of individuals that should be notified in the
     * event that an exception occurs.
     */
    private void sendExceptionEmail(String inEntry)
    {
        // If no email recipients have been added to this class,
        // then do not continue with the email.
        if ((mEmailList != null) && (mEmailList.size() > 0))
        {
            // Create email object
            Email logMessage = new UnixEmail();

            // Add all the emails currently set in the email address list
            logMessage.addRecipients(mEmailList);

            // Set the logged message email subject line
            logMessage.setSubject(mEmailSubjectLine);

            Date today = new java.util.Date();

            // Set the email message body
            logMessage.setBody(today + ":\n\n" + inEntry);
            // Send failures are swallowed, so logging an exception never throws because of email.
            try
            {
                // Send the email
                logMessage.send();
            }
            catch (Exception e)
            {
                // If for some reason we are not able to send the email, there is 
                // nothing this class can do about it.
            }
        }
    }


    /**
     * Retrieves the local host name for the current server. If the host name
     * cannot be resolved, an empty String is returned.
     */
    private static String getLocalHostname()
    {
        // Create an empty string to hold host name
        String hostname = "";

        // If the name cannot be resolved, the subject ends in "on " with nothing after it.
        try
        {
            // Retrieve host name
            hostname = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
        }

        // Return host name
        return hostname;
    }
}
