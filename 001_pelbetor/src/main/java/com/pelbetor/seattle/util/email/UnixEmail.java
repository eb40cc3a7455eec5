package com.pelbetor.seattle.util.email;

import com.pelbetor.seattle.util.AmgnStringBuilder;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.ExecCmd;
import com.pelbetor.seattle.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Default bioinformatics email implementation for UNIX platforms.
 */
public class UnixEmail extends AbstractEmail
{
    /**
     * List of attachments.
     */
    private List<String> mAttachments = new ArrayList<String>(4);

    /**
     * On most systems the sendmail program is here.
     */
    private static final String SENDMAIL_LINUX          = "/usr/sbin/sendmail";
    private static final String SENDMAIL_MACOSX         = "/usr/sbin/sendmail";
    private static final String SENDMAIL_SUN            = "/usr/lib/sendmail";

    /**
     * This is the path to the program that performs the UUENCODE functionality.
     */
    protected static final String UUENCODE_PROGRAM_LINUX    = "/usr/bin/uuencode";
    protected static final String UUENCODE_PROGRAM_MACOSX   = "/usr/bin/uuencode";
    protected static final String UUENCODE_PROGRAM_SGI      = "/usr/bsd/uuencode";
    protected static final String UUENCODE_PROGRAM_SUN      = "/usr/bin/uuencode";

    private static Debug debug = Debug.getInstance();

    // Supported operating systems.
    private static final String OS_IRIX = "Irix";
    private static final String OS_SUNOS = "SunOS";
    private static final String OS_MACOSX = "Mac OS X";

    /**
     * Creates an email object.
     */
    public UnixEmail()
    {
        super();
    }

    /**
     * Creates an email object and sets the recipient, subject and body of this email.
     * 
     * @param recipient Recipient of this email.
     * @param subject Subject of this email.
     * @param body Body/text of this email.
     */
    public UnixEmail(final String recipient, final String subject, final String body)
    {
        // addRecipient ignores a blank recipient, so this can produce an email with no To address.
        this();
        addRecipient(recipient);
        setSubject(subject);
        setBody(body);
    }

    /**
     * Creates an email object and sets the recipients, subject and body of this email.
     * 
     * @param recipients Recipients of this email.
     * @param subject Subject of this email.
     * @param body Body/text of this email.
     */
    public UnixEmail(final List<String> recipients, final String subject, final String body)
    {
        this();
        // setRecipients replaces rather than appends, so a null list leaves no recipients.
        setRecipients(recipients);
        setSubject(subject);
        setBody(body);
    }

    /**
     * One or more attachments to the email.
     * 
     * @param file An attachment to be added to this email.  The "name" is the same as the full path of the file.
     */
    @Override
    public void addAttachment(final File file)
    {
        addAttachment(file, null);
    }

    /**
     * One or more attachments to the email.
     * 
     * @param file An attachment to be added to this email.
     * @param name The name of this attachment.  If null, the name is derived from the file path.
     */
    @Override
    public void addAttachment(final File file, final String name)
    {
        // These throw without a throws clause, so EmailException is unchecked.
        if (null == file)
        {
            throw new EmailException("'null' File object sent to addAttachment().");
        }
        else if (!file.exists())
        {
            throw new EmailException("The file '" + file.getPath() + "' does not exist.");
        }
        else if (!file.canRead())
        {
            throw new EmailException("The file '" + file.getPath() + "' is not readable.");
        }

        // The file is uuencoded now, not at send time. Later edits to the file do not reach the
        // message, and an encoding failure surfaces here.
        mAttachments.add(encodeAttachment(file, name));
    }

    /**
     * Sends the email.
     * 
     * @throws EmailException If there is a problem with the email.
     */
    @Override
    public void send() throws EmailException
    {
        final String boundaryString = "_boundary_";

        final AmgnStringBuilder text = new AmgnStringBuilder();

        // sendmail -t takes the recipients from the To, Cc and Bcc headers, which is why Bcc is
        // written into the message text.
        text.appendln("From:" + getFrom());
        text.appendln("To:" + StringUtil.join(getRecipients(), ", "));
        text.appendln("Cc:" + StringUtil.join(getCCRecipients(), ", "));
        text.appendln("Bcc:" + StringUtil.join(getBCCRecipients(), ", "));
        text.appendln("Subject: " + getSubject());
        text.appendln("Mime-Version:1.0");
        // The boundary declared here must match every "--Message-Boundary-" line below, including
        // the closing one.
        text.appendln("Content-Type:Multipart/mixed;boundary=Message-Boundary-" + boundaryString);
        text.appendln("");
        text.appendln("");
        text.appendln("--Message-Boundary-" + boundaryString);
        // The body is labelled US-ASCII and 7-bit, but getBody() is written as it is, without
        // conversion.
        text.appendln("Content-type:" + (isHtmlMode() ? "text/html" : "text/plain") + ";charset=US-ASCII");
        text.appendln("Content-transfer-encoding:7BIT");
        text.appendln("Content-Disposition:inline");
        text.appendln("");
        text.appendln("");
        text.appendln(getBody());

        // Attachments appear in the order they were added.
        if (CollectionUtil.isSet(mAttachments))
        {
            for (String attachmentData : mAttachments)
            {
                text.appendln("--Message-Boundary-" + boundaryString);
                text.appendln("Content-type:Application/Octet-Stream;type=Binary");
                text.appendln("Content-disposition:inline;");
                text.appendln("Content-transfer-encoding: X-UUencode");
                text.appendln("");
                text.appendln(attachmentData);
            }
        }

        // The trailing "--" marks the final boundary of the multipart message.
        text.appendln("--Message-Boundary-" + boundaryString + "--");

        // The whole message goes to sendmail on standard input. A nonzero exit becomes an
        // EmailException carrying its standard error.
        final ExecCmd cmd = new ExecCmd(getSendmailExe().getPath() + " -t");
        cmd.setSTDIN(text.toString());

        if (cmd.run() != 0)
        {
            throw new EmailException("'" + cmd.getCommand() + "' failed: " + cmd.getSTDERR());
        }
    }

    private static File getSendmailExe()
    {
        // os.name must match exactly. Any system not listed, Irix included, gets the Linux path.
        final String os = System.getProperty("os.name");
        debug.msg("OS: " + os);

        File f = new File(SENDMAIL_LINUX);

        if (os.equals(OS_SUNOS))
        {
            f = new File(SENDMAIL_SUN);
        }
        else if (os.equals(OS_MACOSX))
        {
            f = new File(SENDMAIL_MACOSX);
        }

        // The chosen path is checked only for existence.
        if ((null != f) && f.exists())
        {
            return f;
        }
        throw new EmailException("The mail program '" + f + "' doesn't exist.  Abort? Retry? Ignore?");
    }

    private static File getUuencodeProgram()
    {
        final String os = System.getProperty("os.name");
        debug.msg("OS: " + os);

        File f = new File(UUENCODE_PROGRAM_LINUX);

        // Only here does Irix get its own path.
        if (os.equals(OS_IRIX))
        {
            f = new File(UUENCODE_PROGRAM_SGI);
        }
        else if (os.equals(OS_SUNOS))
        {
            f = new File(UUENCODE_PROGRAM_SUN);
        }
        else if (os.equals(OS_MACOSX))
        {
            f = new File(UUENCODE_PROGRAM_MACOSX);
        }

        if ((null != f) && f.exists())
        {
            return f;
        }
        throw new EmailException("The mail program '" + f + "' doesn't exist.  Abort? Retry? Ignore?");
    }

    private String encodeAttachment(final File file, String name)
    {
        debug.msg("uuencoding " + file.getPath());

        // Example: with no name, /tmp/report.txt is encoded under the name "/tmp/report.txt".
        if (!StringUtil.isSet(name))
        {
            // if no name was supplied, use the file path...
            name = file.getPath();
        }

        final List<String> command = new ArrayList<String>(4);
        command.add(getUuencodeProgram().getPath());
        command.add(file.getAbsolutePath());
        // uuencode would read a name starting with "-" as an option; "--" ends option parsing.
        if (name.startsWith("-"))
        {
            command.add("--");
        }
        command.add(name);

        try
        {
            // The argument list reaches the process directly with no shell, so spaces or shell
            // characters in paths need no quoting.
            final Process process = new ProcessBuilder(command).start();
            // Closing stdin signals that no input will come on it; uuencode reads the file named
            // in its arguments.
            process.getOutputStream().close();

            // stdout is read to its end before stderr is read at all.
            final String stdout = readStream(process.getInputStream());
            final String stderr = readStream(process.getErrorStream());

            if (process.waitFor() == 0)
            {
                return stdout;
            }

            throw new RuntimeException("'" + StringUtil.join(command, " ") + "' failed: " + stderr);
        }
        catch (final IOException e)
        {
            throw new RuntimeException("'" + StringUtil.join(command, " ") + "' failed: " + e.getMessage(), e);
        }
        catch (final InterruptedException e)
        {
            // The interrupt flag is restored before the exception is converted, so callers can
            // still detect the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException("'" + StringUtil.join(command, " ") + "' failed: " + e.getMessage(), e);
        }
    }

    private static String readStream(final InputStream in) throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        int n;
        try
        {
            while ((n = in.read(buf)) != -1)
            {
                out.write(buf, 0, n);
            }
        }
        finally
        {
            in.close();
        }
        // The bytes are decoded with the platform default charset.
        return out.toString();
    }
}
