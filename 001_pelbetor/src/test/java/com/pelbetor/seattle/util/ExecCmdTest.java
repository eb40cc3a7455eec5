package com.pelbetor.seattle.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ExecCmdTest
{
    /** Commands run under csh with STDIN fed, STDOUT and STDERR kept; the runner is reused. */
    @Test
    public void runsUnderCsh() throws Exception
    {
        ExecCmd cmd = new ExecCmd("setenv GREETING hello; tr a-z A-Z; echo $GREETING; echo oops > /dev/stderr");
        cmd.setReuseThreads(true);
        cmd.setSTDIN("input\n");
        assertEquals(0, cmd.run());
        assertEquals("INPUT\nhello\n", cmd.getSTDOUT());
        assertEquals("oops\n", cmd.getSTDERR());

        cmd.setCommand("pwd");
        cmd.setWorkingDir(new File("/tmp"));
        assertEquals(0, cmd.run());
        assertEquals("/tmp\n", cmd.getSTDOUT());
        assertEquals(System.getProperty("user.name"), UnixUtil.whoami());
    }

    /** A nonzero exit is returned, a timeout and a failing UnixUtil command throw. */
    @Test
    public void failuresReported() throws Exception
    {
        assertEquals(3, new ExecCmd("exit 3").run());
        ExecCmd slow = new ExecCmd("sleep 20");
        slow.setTimeoutInSeconds(1);
        long start = System.currentTimeMillis();
        try { slow.run(); fail(); } catch (ExecCmdException e) { }
        assertTrue(System.currentTimeMillis() - start < 10000);
        try {
            UnixUtil.chmod("g+w", "/nonexistent/file");
            fail();
        } catch (ExecCmdException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("failed: chmod: cannot access"));
        }
    }

    /** A failing command reports its exit status on every run, however the readers finish. */
    @Test
    public void exitStatusNeverLost()
    {
        for (int i = 0; i < 200; i++) {
            ExecCmd cmd = new ExecCmd(new String[] {"sh", "-c", "exit 2"});
            cmd.setShell(null);
            assertEquals(2, cmd.run());
        }
    }

    /** The tokens of an array reach the command as they are, spaces and shell characters too. */
    @Test
    public void tokensPassedAsGiven()
    {
        ExecCmd cmd = new ExecCmd(new String[] {"echo", "a  b;", "$HOME"});
        assertEquals(0, cmd.run());
        assertEquals("a  b; $HOME\n", cmd.getSTDOUT());
    }

    /** A directory's group is its own, not a column of its listing. */
    @Test
    public void groupOfDirectory() throws Exception
    {
        File dir = Files.createTempDirectory("grp").toFile();
        File file = File.createTempFile("grp", null);
        assertEquals(UnixUtil.getGroup(file), UnixUtil.getGroup(dir));
        file.delete();
        dir.delete();
    }

    /** A filter given more STDIN than a pipe holds echoes it all back instead of hanging. */
    @Test
    public void largeStdinThroughFilter()
    {
        StringBuilder input = new StringBuilder();
        for (int i = 0; i < 20000; i++) input.append("line ").append(i).append('\n');
        ExecCmd cmd = new ExecCmd("cat");
        cmd.setSTDIN(input.toString());
        cmd.setTimeoutInSeconds(10);
        assertEquals(0, cmd.run());
        assertEquals(input.toString(), cmd.getSTDOUT());
    }
}
