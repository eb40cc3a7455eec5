package com.pelbetor.seattle.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Sends an email with the system's Mail program.  Attachments are uuencoded and appended
 * to the end of the body.
 */

public class Email {

    private List    mRecipients     = new Vector(5);
    private List    mCCRecipients   = new Vector(5);
    private List    mBCCRecipients  = new Vector(5);
    private String  mSubject        = "";
    private String  mBody           = "";
    private List    mAttachments    = new Vector();

    protected static final String MAIL_PROGRAM_LINUX    = "/usr/bin/Mail";
    protected static final String MAIL_PROGRAM_MACOSX   = "/usr/bin/Mail";
    protected static final String MAIL_PROGRAM_SGI      = "/usr/sbin/Mail";
    protected static final String MAIL_PROGRAM_SUN      = "/usr/ucb/Mail";
    protected static final String UUENCODE_PROGRAM_LINUX  = "/usr/bin/uuencode";
    protected static final String UUENCODE_PROGRAM_MACOSX = "/usr/bin/uuencode";
    protected static final String UUENCODE_PROGRAM_SGI    = "/usr/bsd/uuencode";
    protected static final String UUENCODE_PROGRAM_SUN    = "/usr/bin/uuencode";

    private static Debug debug = Debug.getInstance();

    private static final String CC_OPTION   = "-c";
    private static final String BCC_OPTION  = "-b";
    private static final String SPACE       = " ";
    private static final String COMMA       = ",";
    private static final String OS_IRIX     = "Irix";
    private static final String OS_SUNOS    = "SunOS";
    private static final String OS_MACOSX   = "Mac OS X";
    /**
     * Constructor with no args.
     */
    public Email() {
    }

    /**
     * Constructor that allows you to send a quick email all in one step.
     * @param recipient  A single recipient to send the email to.
     * @param subject    The subject of the email.
     * @param body       The body of the email that will contain the text in the email.
     */
    public Email(String recipient, String subject, String body) {
        mRecipients.add(recipient);
        mSubject = subject;
        mBody = body;
    }

    /**
     * Constructor that allows you to send a quick email all in one step.
     * @param recipients A list of recipients to send the email to.
     * @param subject    The subject of the email.
     * @param body       The body of the email that will contain the text in the email.
     */
    public Email(List recipients, String subject, String body) {
        mRecipients.addAll(recipients);
        mSubject = subject;
        mBody = body;
    }

    /**
     * Adds an attachment.  The file is uuencoded immediately and the result is kept
     * until the send() method is called.  Attachments are always put at the end of the email.
     * @param file       The file handle to the attachment.
     * @param fileName   The name you want the recipient to see (doesn't have to be the same
     *                   as the file's name on the server).
     */
    public void addAttachment(File file, String fileName) {
        // Is this a valid file?
        if(null == file) {
            // Puke if null file sent in
            throw new RuntimeException("'null' File object sent to addAttachment().");
        } else if(!file.exists()) {
            // Puke if the file does not exist
            throw new RuntimeException("The file '" + file.getPath() + "' does not exist.");
        } else if(!file.canRead()) {
            // Puke if the file is not readable
            throw new RuntimeException("The file '" + file.getPath() + "' is not readable.");
        }

        // Capture the uuencoded data to a string so we can later push it out to stdin correctly.
        mAttachments.add(encodeAttachment(file, fileName));
    }

    /**
     * Adds an attachment that will go to the user under the file's path.
     * Attachments are always put at the end of the email.
     * @param file       The file handle to the attachment.
     */
    public void addAttachment(File file) {
        addAttachment(file, null);
    }


    public void addRecipient(String recipient) {
        mRecipients.add(recipient);
    }

    public void addRecipients(List recipients) {
        mRecipients.addAll(recipients);
    }

    public void addCCRecipient(String recipient) {
        mCCRecipients.add(recipient);
    }

    public void addCCRecipients(List recipients) {
        mCCRecipients.addAll(recipients);
    }

    public void addBCCRecipient(String recipient) {
        mBCCRecipients.add(recipient);
    }

    public void addBCCRecipients(List recipients) {
        mBCCRecipients.addAll(recipients);
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public void appendToBody(String body) {
        mBody = mBody + body;
    }

    public String getBody() {
        return mBody;
    }

    /**
     * Sends the Email.
     */
    public void send() throws Exception {

        List arguments = new ArrayList();

        // Program to handle the command
        arguments.add(getMailProgram().getAbsolutePath());

        // Subject for the email
        arguments.add("-s");
        // csh takes no \" inside double quotes, so a quote closes them, adds \" and reopens them.
        String escapedSubject = StringUtil.replace(mSubject, "\"", "\"\\\"\"");

        // Explicitly surround value with double quotes in case it contains special characters.
        arguments.add("\"" + escapedSubject + "\"");

        // Do CC's and BCC's
        addListOfRecipients(arguments, CC_OPTION, mCCRecipients);
        addListOfRecipients(arguments, BCC_OPTION, mBCCRecipients);
        addListOfRecipients(arguments, mRecipients);

        String commandLine = StringUtil.generateSeparatedList(arguments, SPACE);
        ExecCmd mailer = new ExecCmd(commandLine);
        mailer.setSTDIN(composeStdin());

        if(mailer.run() != 0) {
            throw new RuntimeException("'" + mailer.getCommand() + "' failed: " + mailer.getSTDERR());
        }
    }

    /**
     * Creates the string for stdin that was composed of the body and the attachments.
     * @return the text to push into the mail program's stdin.
     */
    private String composeStdin() throws Exception {
        String stdinString = null;

        // Make certain the body isn't null.
        if(!StringUtil.isSet(mBody)) {
            mBody = "";
        }

        // Start with the body.
        StringBuffer newText = new StringBuffer(mBody);

        // Add each attachment that may have been encoded to the end, each on a new line.
        for(String attachmentText : (List<String>) mAttachments) {
            newText.append(StringUtil.newLine).append(attachmentText);
        }

        stdinString = newText.toString();
        if(!StringUtil.isSet(stdinString)) {
            stdinString = null;     // No need for the stdin if there's no text.
        }
        return stdinString;
    }

    private void addListOfRecipients(List arguments, List recipients) {
        addListOfRecipients(arguments, null, recipients);
    }
    /**
     * We're using ExecCmd to run Mail with whatever arguments we were given for
     * the command line.  This will package them up properly.
     */
    private void addListOfRecipients(List arguments, String optionName, List recipients) {
        if(recipients.size() > 0) {
            if(StringUtil.isSet(optionName)) {
                arguments.add(optionName);
            }

            List thinList = new ArrayList(recipients);
            arguments.add(StringUtil.generateSeparatedList(thinList, COMMA));
        }
    }

    /**
     * Determines what flavor of mailer to use on the users behalf.
     *
     * To test this use the Java 'System.properties' command like so:
     *
     *   System.out.println(System.getProperty("os.name"));
     *
     */
    private static File getMailProgram() {

        String os = System.getProperty("os.name");
        debug.msg("OS: " + os);

        File mailProgram = new File(MAIL_PROGRAM_LINUX);

        if(os.equals(OS_IRIX)) {
            mailProgram = new File(MAIL_PROGRAM_SGI);
        } else if(os.equals(OS_SUNOS)) {
            mailProgram = new File(MAIL_PROGRAM_SUN);
        } else if(os.equals(OS_MACOSX)) {
            mailProgram = new File(MAIL_PROGRAM_MACOSX);
        }

        if((null != mailProgram) && mailProgram.exists()) {
            return mailProgram;
        } else {
            throw new RuntimeException("The mail program '" + mailProgram + "' doesn't exist.  Abort? Retry? Ignore?");
        }
    }

    /**
     * Determines what flavor of uuencode program to use on the users behalf.
     */
    private static File getUuencodeProgram() {

        String os = System.getProperty("os.name");
        debug.msg("OS: " + os);

        File uuencodeProgram = new File(UUENCODE_PROGRAM_LINUX);

        if(os.equals(OS_IRIX)) {
            uuencodeProgram = new File(UUENCODE_PROGRAM_SGI);
        } else if(os.equals(OS_SUNOS)) {
            uuencodeProgram = new File(UUENCODE_PROGRAM_SUN);
        } else if(os.equals(OS_MACOSX)) {
            uuencodeProgram = new File(UUENCODE_PROGRAM_MACOSX);
        }

        if((null != uuencodeProgram) && uuencodeProgram.exists()) {
            return uuencodeProgram;
        } else {
            throw new RuntimeException("The mail program '" + uuencodeProgram + "' doesn't exist.  Abort? Retry? Ignore?");
        }
    }

    /**
     * Encodes the file with uuencode for later sending to the process.
     * @param file      The file to encode.
     * @param fileName  The name that the file will appear with on the user's side.
     * @return The file, uuencoded as a string.
     */
    private String encodeAttachment(File file, String fileName) {
        debug.msg("uuencoding " + file.getPath());

        // If they didn't provide a fileName to use, then use the file's path.
        if(!StringUtil.isSet(fileName)) {
            fileName = file.getPath();
        }

        String command = getUuencodeProgram() + " " + file.getPath() + " " + fileName;
        ExecCmd encoder = new ExecCmd(command);

        if(encoder.run() != 0) {
            throw new RuntimeException("'" + command + "' failed: " + encoder.getSTDERR());
        }

        return encoder.getSTDOUT();
    }
}
