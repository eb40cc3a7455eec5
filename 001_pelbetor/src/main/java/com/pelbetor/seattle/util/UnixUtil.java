/*
 * Runs Unix commands to get the current user name and group list, read a file's group, and change
 * a file's group or permissions. Each call builds a command line, single-quoting its arguments
 * through shellQuote, and passes it to runCommand. runCommand runs the line through ExecCmd and
 * throws ExecCmdException, carrying stderr, on a nonzero exit status. Callers then parse stdout.
 */
package com.pelbetor.seattle.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UnixUtil
{
    private static final Debug debug = Debug.getInstance();
    private static final String WHOAMI_CMD = "whoami";
    private static final String CHGRP_CMD = "chgrp";
    private static final String CHMOD_CMD = "chmod";
    private static final String GROUPS_CMD = "groups";

    public static String whoami() throws ExecCmdException
    {
        return runCommand(WHOAMI_CMD).getSTDOUT().trim();
    }

    public static void chgrp(String groupName, String path) throws ExecCmdException
    {
        chgrp(groupName, new File(path));
    }

    public static void chgrp(String groupName, File file) throws ExecCmdException
    {
        try
        {
            runCommand("chgrp" + " " + shellQuote(groupName) + " "+ shellQuote(file.getPath()));
        }
        catch (ExecCmdException e)
        {
            // A failure containing "not permitted" is forgiven only when ls already shows the file
            // in the requested group; any other failure, or a different group, is rethrown.
            if (e.getMessage().indexOf("not permitted") < 0 || !getGroup(file).equals(groupName))
            {
                throw e;
            }
        }
    }

    public static void chmod(String permissions, String path) throws ExecCmdException
    {
        runCommand("chmod" + " " + shellQuote(permissions) + " " + shellQuote(path));
    }

    public static void chmod(String permissions, File file) throws ExecCmdException
    {
        chmod(permissions, file.getAbsolutePath());
    }

    public static String getGroup(File file) throws ExecCmdException
    {
        List<String> permissions = new ArrayList<String>();
        String permString = runCommand("ls -ld " + shellQuote(file.getPath())).getSTDOUT();

        // the group is the fourth column of "ls -ld" output
        String[] splitPerms = permString.split("\\s+");
        // Throws ArrayIndexOutOfBoundsException if the output has fewer than four
        // whitespace-separated fields.
        return splitPerms[3];
    }

    public static List<String> getGroups() throws ExecCmdException
    {
        List<String> retval = new ArrayList<String>();
        // Each whitespace-separated token of the output becomes one entry of the list.
        String[] myGroups = runCommand(GROUPS_CMD).getSTDOUT().split("\\s+");
        for(String group : myGroups)
        {
            retval.add(group);
        }
        return retval;
    }

    private static String shellQuote(String arg)
    {
        // Turns each embedded single quote into '\'' (close the quote, escaped quote, reopen), so
        // it's becomes 'it'\''s'.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    private static final ExecCmd runCommand(String cmd)
        throws ExecCmdException
    {
        debug.msg("Command: " + cmd);
        ExecCmd execCmd = new ExecCmd(cmd);
        // Any nonzero exit status counts as failure, even when stdout was produced.
        if(execCmd.run() != 0)
        {
            throw new ExecCmdException(StringUtil.singleQuote(cmd) + " failed: " +
                execCmd.getSTDERR());
        }
        return execCmd;
    }
}
