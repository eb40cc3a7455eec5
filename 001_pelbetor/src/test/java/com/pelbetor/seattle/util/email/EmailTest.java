package com.pelbetor.seattle.util.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbetor.seattle.log.SimpleExceptionEmailFilter;
import com.pelbetor.seattle.util.ExecCmd;
import com.pelbetor.seattle.util.LogFile;
import com.pelbetor.seattle.util.PelbetorUser;
import com.pelbetor.seattle.util.io.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Mail goes to root on this machine; the local MTA (exim4 on Debian) delivers it to
 * /var/mail/mail, or to /var/mail/root where root may receive mail.
 */
public class EmailTest
{
    private static final File[] MAILBOXES = {new File("/var/mail/mail"), new File("/var/mail/root")};

    /** Waits up to 30 s for the message holding tag and returns it. */
    static String awaitMessage(String tag) throws Exception
    {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (File box : MAILBOXES) {
                String text = box.canRead() ? FileUtil.readFile(box) : "";
                int i = text.indexOf(tag);
                if (i >= 0) {
                    int j = text.indexOf("\nFrom ", i);
                    return text.substring(text.lastIndexOf("\nFrom ", i) + 1, j < 0 ? text.length() : j);
                }
            }
        }
        fail("No mail holding " + tag + " arrived");
        return null;
    }

    private static String tag(String what)
    {
        return what + "-" + System.nanoTime();
    }

    /** Sent through sendmail with a uuencoded attachment in its own part; the subject as given. */
    @Test
    public void sendWithAttachment() throws Exception
    {
        File file = File.createTempFile("attach", ".txt");
        FileUtil.writeToFile(file, "attached text\nline 2\n");
        String tag = tag("unix");
        Email email = EmailCentral.createEmail();
        email.addRecipient("root");
        email.setSubject("Report \"q\" " + tag);
        email.setBody("Body of the report.");
        email.addAttachment(file, "report.txt");
        email.send();
        file.delete();

        String msg = awaitMessage(tag);
        assertTrue(msg, msg.contains("\nSubject: Report \"q\" " + tag + "\n"));
        assertTrue(msg.contains("\n\nBody of the report.\n"));
        int begin = msg.indexOf("Content-transfer-encoding: X-UUencode\n\nbegin ");
        assertTrue(msg, begin > 0);
        String encoded = msg.substring(msg.indexOf("begin ", begin), msg.indexOf("\nend\n", begin) + 5);
        assertTrue(encoded.startsWith("begin 644 report.txt\n"));
        ExecCmd uudecode = new ExecCmd("uudecode -o /dev/stdout");
        uudecode.setSTDIN(encoded);
        assertEquals(0, uudecode.run());
        assertEquals("attached text\nline 2\n", uudecode.getSTDOUT());
    }

    /** The older Email goes through /usr/bin/Mail, under csh, with a quote in the subject. */
    @Test
    public void sendThroughMail() throws Exception
    {
        String tag = tag("mailx");
        new com.pelbetor.seattle.util.Email("root", "Old \"q\" " + tag, "Old body.").send();
        String msg = awaitMessage(tag);
        assertTrue(msg, msg.contains("\nSubject: Old \"q\" " + tag + "\n") && msg.contains("\n\nOld body."));
    }

    /** A logged exception that a filter matches is mailed to the filter's recipient. */
    @Test
    public void logFileMailsException() throws Exception
    {
        String tag = tag("log");
        PelbetorUser admin = new PelbetorUser();
        admin.setEmail("root");
        LogFile log = new LogFile(new PrintStream(new ByteArrayOutputStream()));
        log.setAppName("LogApp");
        log.addExceptionEmailFilter(new SimpleExceptionEmailFilter()
            .setPattern(Pattern.compile("log-\\d+")).addConditionalRecipient(admin));
        log.addException("in test", new IllegalStateException(tag));

        String msg = awaitMessage(tag);
        assertTrue(msg.contains("\nSubject: LogApp IllegalStateException logged on "));
        assertTrue(msg.contains("in test\njava.lang.IllegalStateException: " + tag));
    }
}
