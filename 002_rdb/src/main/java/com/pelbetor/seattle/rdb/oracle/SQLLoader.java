/*
 * Builds and runs an Oracle sqlldr command, locally through ExecCmd or on another host through
 * ExecSSH, then reads the log sqlldr wrote to count loaded and rejected rows. Callers set a
 * control file, which is required, plus optional data, log and bad files, credentials given
 * directly or through a KTTK key, and an optional execution host, then call load. load runs
 * crossCheck, composes a csh-style command string that sets ORACLE_HOME, PATH, LD_LIBRARY_PATH and
 * ORACLE_SID before calling sqlldr, runs it, and hands off to parseLogFile. The inner
 * LogFileExaminer sums counts for four summary phrases, and load fails unless all four appear and
 * no rows were rejected.
 */
package com.pelbetor.seattle.rdb.oracle;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.rdb.RDBServer;
import com.pelbetor.seattle.rdb.exception.RDBException;
import com.pelbetor.seattle.security.ssh.ExecSSH;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.ExecCmd;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.security.KTTK;
import com.pelbetor.seattle.util.security.KTTKEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class SQLLoader {
    private File mControlFile;

    private File mDataFile;

    private File mBadFile;

    private File mLogFile;

    private String mAdditionalCmdLineOptions;

    /**
     * When set, crossCheck replaces mUser and mPass with the entry's login and password at the
     * start of each load, overriding values given to the constructor.
     */
    private String mKttkKey;

    private String mUser;

    private String mPass;

    private RDBServer mServer;

    /**
     * A non-empty value makes load run the command through ExecSSH on this host; null or empty
     * runs it locally.
     */
    private String mExecutionHost;

    private String mRemoteUser;

    private File mOracleHome;

    /**
     * Stays -1 until parseLogFile stores a count; it is set even when that parse then throws.
     */
    private int mRowsLoaded = -1;

    private int mRowsFailed = -1;

    private static final String CONTROL_SUFFIX = ".ctl";

    private static final String LOG_SUFFIX = ".log";

    private static final String BAD_SUFFIX = ".bad";

    private static final String NL = StringUtil.newLine;

    private static final Debug debug = Debug.getInstance();

    public SQLLoader(RDBServer serv) {
        mServer = serv;
    }

    public SQLLoader(RDBServer serv, String user, String pass) {
        this(serv);
        mUser = user;
        mPass = pass;
    }

    public SQLLoader(RDBServer serv, KTTKEntry kttkEntry) {
        this(serv, kttkEntry.getLogin(), kttkEntry.getPassword());
    }

    public void setOracleHome(String oracleHome) {
        setOracleHome((oracleHome != null) ? new File(oracleHome) : null);
    }

    public void setOracleHome(File oracleHome) {
        mOracleHome = oracleHome;
    }

    /**
     * Falls back lazily to OracleUtil.getDefaultOracleHome. The existence checks run only when no
     * execution host is set, because otherwise the paths refer to the remote machine.
     * getSqlldrExecutable calls back into this method, which then returns at once because
     * mOracleHome is already assigned.
     */
    public File getOracleHome() throws RDBException {
        if (null == mOracleHome) {
            mOracleHome = OracleUtil.getDefaultOracleHome();
            if (mExecutionHost == null) {
                // do a check to make sure that the specified oracle home is good
                if (!mOracleHome.exists()) {
                    throw new RDBException("Couldn't locate ORACLE_HOME " + sq(mOracleHome.getPath()) + "!");
                }
                if (!getSqlldrExecutable().exists()) {
                    throw new RDBException(getSqlldrExecutable() + " doesn't exist!");
                }
            }
        }
        return mOracleHome;
    }

    public SQLLoader setKttkKey(String kttkKey) {
        mKttkKey = kttkKey;
        return this;
    }

    public void setControlFile(File controlFile) {
        mControlFile = controlFile;
    }

    public File getControlFile() {
        return mControlFile;
    }

    public void setDataFile(File dataFile) {
        mDataFile = dataFile;
    }

    public File getDataFile() {
        return mDataFile;
    }

    public void setLogFile(File logFile) {
        mLogFile = logFile;
    }

    /**
     * Without an explicit log file the name is derived from the control file, e.g.
     * /data/orders.ctl gives /data/orders.log. A control file not ending in .ctl makes this throw
     * ProgrammingException.
     */
    public File getLogFile() {
        if (null != mLogFile) {
            return mLogFile;
        }
        return createLogFileFromControlFile();
    }

    public void setBadFile(File badFile) {
        mBadFile = badFile;
    }

    /**
     * Derived the same way as the log file, e.g. /data/orders.ctl gives /data/orders.bad.
     */
    public File getBadFile() {
        if (null != mBadFile) {
            return mBadFile;
        }
        return createBadFileFromControlFile();
    }

    public void setAdditionalCmdLineOptions(String additionalActions) {
        mAdditionalCmdLineOptions = additionalActions;
    }

    public void setExecutionHost(String executionHost) {
        setExecutionHost(executionHost, null);
    }

    public void setExecutionHost(String executionHost, String remoteUser) {
        mExecutionHost = executionHost;
        mRemoteUser = remoteUser;
    }

    /**
     * Returns the rows-loaded count parsed from the log. It throws SQLException when the exit
     * status is anything but 0 or -1, when the log lacks one of the summary phrases, or when any
     * row was rejected.
     */
    public int load() throws SQLException {
        crossCheck();
        String cmd = composeSqlldrCommand();
        if (StringUtil.isSet(mExecutionHost)) {
            try {
                // Probes for ExecSSH up front, so a missing class surfaces as the RuntimeException
                // below with a hint about the jars to include.
                Class.forName("com.pelbetor.seattle.security.ssh.ExecSSH");
                ExecSSH ssh = new ExecSSH(cmd);
                ssh.setHost(mExecutionHost);
                if (StringUtil.isSet(mRemoteUser)) {
                    ssh.setUser(mRemoteUser);
                }
                int returnValue = ssh.run();
                // 0 = no failure; -1 is not treated as a failure either
                if (returnValue != 0 && returnValue != -1) {
                    // The command goes through maskPassword before it is put in the message, so
                    // the USERID password is not echoed.
                    throw new SQLException("The sqlldr command " + sq(maskPassword(cmd)) + " failed with a return value of " +
                        returnValue + "." + NL + "See log file " + getLogFile() + NL + "stdout: " +
                        ssh.getSTDOUT() + NL);
                }
            }
            catch (ClassNotFoundException e) {
                throw new RuntimeException("Couldn't find the ExecSSH class! Be sure to include awa-security and the " +
                    "necessary underlying jars.");
            }
            catch (NoClassDefFoundError e) {
                throw new RuntimeException("Couldn't find the ExecSSH class! Be sure to include awa-security and the " +
                    "necessary underlying jars.");
            }
        } else {
            ExecCmd runCmd = new ExecCmd(cmd);
            int returnValue = runCmd.run();
            // 0 = no failure; -1 is not treated as a failure either
            if (returnValue != 0 && returnValue != -1) {
                throw new SQLException("The sqlldr command " + sq(maskPassword(cmd)) + " failed with a return value of " +
                    returnValue + "." + NL + "See log file '" + getLogFile() + "'" + NL +
                    "stderr: " + runCmd.getSTDERR() + NL + "stdout: " + runCmd.getSTDOUT() + NL);
            }
        }
        // Even after a zero exit status, the result still depends on the log, so rejected rows
        // make this throw.
        return parseLogFile();
    }

    public int getNumRowsLoaded() {
        return mRowsLoaded;
    }

    public int getNumRowsFailed() {
        return mRowsFailed;
    }

    /**
     * TODO: Need to be smart about composing a better report How
     * about we keep track of all the lines we parsed something out of then,
     * if we're missing data (or if we're missing lines), we print out every
     * line we did parse, in order that they appeared in the log file, AND print
     * out the lines we're missing.
     */
    int parseLogFile() throws SQLException {
        BufferedReader reader = null;
        try {
            // The file read here is the one passed to sqlldr as LOG= by composeSqlldrCommand,
            // since both come from getLogFile.
            reader = new BufferedReader(new FileReader(getLogFile()));
            String line;
            LogFileExaminer examiner = new LogFileExaminer();
            while ((line = reader.readLine()) != null) {
                // Every line is examined, so the counts of all tables in the log are summed.
                examiner.examineLine(line);
            }
            // The counts are stored before the checks below, so getNumRowsLoaded and
            // getNumRowsFailed reflect the log even when this method throws.
            mRowsLoaded = examiner.getNumRowsLoaded();
            mRowsFailed = examiner.getNumRowsFailed();
            if (!examiner.doneParsing()) {
                throw new SQLException("Couldn't find all the necessary lines when parsing " + sq(getLogFile().getPath()) + NL +
                        examiner.composeReport());
            }
            if (mRowsFailed != 0) {
                throw new SQLException("Some rows failed loading " + NL + examiner.composeReport());
            }
        }
        catch (Exception e) {
            // Every exception, including the SQLExceptions thrown just above, is rewrapped with
            // its toString, so the caller's message carries the original class name and message.
            throw new SQLException(e.toString());
        }
        finally {
            if (null != reader) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                    throw new SQLException(e.toString());
                }
            }
        }
        return getNumRowsLoaded();
    }

    /**
     * Must run before composeSqlldrCommand, because composeUserIdArg reads the mUser and mPass
     * values filled in here.
     */
    private void crossCheck() throws RDBException {
        // check the control file
        if (null == mControlFile) {
            throw new RDBException("No control file specified!");
        }
        // take the user/password from the kttk entry, if a key was given
        if (null != mKttkKey) {
            KTTKEntry kttkEntry = new KTTK().getEntry(mKttkKey);
            if (kttkEntry == null) {
                throw new ProgrammingException("no kttk entry exists for " + mKttkKey + " for SQLLoader to get " +
                        "its user/password from");
            }
            mUser = kttkEntry.getLogin();
            mPass = kttkEntry.getPassword();
        }
    }

    private File getSqlldrExecutable() throws RDBException {
        return new File(getOracleHome() + "/bin/sqlldr");
    }

    private String composeSqlldrCommand() throws RDBException {
        StringBuilder builder = new StringBuilder();
        // add on the ORACLE_HOME, PATH, LD_LIBRARY_PATH, and ORACLE_SID
        builder.append("setenv ORACLE_HOME " + getOracleHome() + "; ");
        // Uses csh syntax for appending to PATH, like the setenv lines, so the command assumes a
        // csh-style shell interprets it.
        builder.append("set PATH = ($PATH " + getOracleHome() + "/bin); ");
        builder.append("setenv LD_LIBRARY_PATH " + getOracleHome() + "/lib; ");
        // The server name serves both as ORACLE_SID and as the connect identifier in USERID.
        builder.append("setenv ORACLE_SID " + mServer.getName() + "; ");
        builder.append(getSqlldrExecutable().getPath());
        // Each argument helper supplies its own leading space, so the pieces are appended with no
        // separators.
        builder.append(composeUserIdArg());
        builder.append(composeSqlldrArg("CONTROL", mControlFile.getPath()));
        builder.append(composeSqlldrArg("LOG", getLogFile().getPath()));
        builder.append(composeSqlldrArg("BAD", getBadFile().getPath()));
        // DATA is added only when a data file was set.
        if (null != mDataFile) {
            builder.append(composeSqlldrArg("DATA", mDataFile.getPath()));
        }
        // Extra options are appended verbatim after all other arguments.
        if (StringUtil.isSet(mAdditionalCmdLineOptions)) {
            builder.append(" " + mAdditionalCmdLineOptions);
        }
        // Only the logged text is masked; the returned string, which is what runs, keeps the real
        // password.
        debug.msg("SQLLoader cmd: '" + maskPassword(builder.toString()) + "'");
        return builder.toString();
    }

    // hides the password of the USERID argument in text meant for logs and messages
    private String maskPassword(String cmd) {
        // With no password there is nothing to hide, and the text is returned unchanged.
        if (mPass == null || mPass.isEmpty()) {
            return cmd;
        }
        return cmd.replace("/" + mPass + "@", "/****@");
    }

    private String composeSqlldrArg(String key, String value) {
        // Produces a space, the key, an equals sign and the value wrapped by
        // StringUtil.singleQuote.
        return " " + key + "=" + sq(value);
    }

    private String composeUserIdArg() {
        String retVal = null;
        // With no user set, a lone "/" follows the executable instead of a USERID argument.
        if (mUser == null) {
            retVal = " /";
        } else {
            // Joins user, password and server name as user/pass@server inside one quoted USERID
            // value.
            retVal = composeSqlldrArg("USERID", mUser + "/" + mPass + "@" + mServer.getName());
        }
        return retVal;
    }

    private File createLogFileFromControlFile() {
        if (!mControlFile.getName().endsWith(CONTROL_SUFFIX)) {
            throw new ProgrammingException("The control file " + sq(mControlFile.getPath()) + " doesn't " +
                    "end with " + sq(CONTROL_SUFFIX));
        }
        // Strips the four-character ".ctl" and appends ".log", e.g. load.ctl becomes load.log in
        // the control file's directory. For a bare name with no parent, File resolves the result
        // against the current directory.
        String logFileName = mControlFile.getName().substring(0,
                mControlFile.getName().length() - CONTROL_SUFFIX.length()) + LOG_SUFFIX;
        return new File(mControlFile.getParent(), logFileName);
    }

    private File createBadFileFromControlFile() {
        if (!mControlFile.getName().endsWith(CONTROL_SUFFIX)) {
            throw new ProgrammingException("The control file " + sq(mControlFile.getPath()) + " doesn't " +
                    "end with " + sq(CONTROL_SUFFIX));
        }
        // Same derivation as the log name with ".bad", e.g. load.ctl becomes load.bad.
        String badFileName = mControlFile.getName().substring(0,
                mControlFile.getName().length() - CONTROL_SUFFIX.length()) + BAD_SUFFIX;
        return new File(mControlFile.getParent(), badFileName);
    }

    private static String sq(String name) {
        return StringUtil.singleQuote(name);
    }

    /**
     * Looks for the four sqlldr summary phrases in the log and sums the first-token counts of
     * each; mParseValues runs parallel to mParseClauses, with null meaning the phrase was not seen
     * yet.
     */
    private class LogFileExaminer {
        private static final String SUCCESS_LOADING = "successfully loaded";

        private static final String FAILURE_DATA_ERRORS = "not loaded due to data errors";

        private static final String FAILURE_WHEN_CLAUSES = "not loaded because all WHEN clauses were failed";

        private static final String FAILURE_NULL_FIELDS = "not loaded because all fields were null";

        private List<String> mParseClauses;

        private List<Integer> mParseValues;

        public LogFileExaminer() {
            mParseClauses = new ArrayList<String>();
            mParseValues = new ArrayList<Integer>();
            mParseClauses.add(SUCCESS_LOADING);
            mParseValues.add(null);
            mParseClauses.add(FAILURE_DATA_ERRORS);
            mParseValues.add(null);
            mParseClauses.add(FAILURE_WHEN_CLAUSES);
            mParseValues.add(null);
            mParseClauses.add(FAILURE_NULL_FIELDS);
            mParseValues.add(null);
        }

        /**
         * Tests the line against every phrase, so a line matching none is ignored. A line such as
         * "12 Rows successfully loaded." adds 12 at index 0.
         */
        public void examineLine(String line) {
            // essentially this does nothing, or it finds the data structure that this line
            // matches and it parses the first token as an integer and adds it to the count in the
            // same place in mParseValues.
            for (int i = 0; i < mParseClauses.size(); i++) {
                String key = mParseClauses.get(i);
                // A later line that holds the same phrase adds to the earlier count.
                if (line.indexOf(key) != -1) {
                    // add the integer portion of the line to this attribute
                    Integer previous = mParseValues.get(i);
                    Integer parsed = parseIntegerFromLine(line, key);
                    // The first match replaces the null; later matches add to it, e.g. two tables
                    // with 5 and 7 rows loaded give 12.
                    mParseValues.set(i, (null == previous) ? parsed : Integer.valueOf(previous + parsed));
                }
            }
        }

        /**
         * True only when each of the four phrases has matched at least one line.
         */
        public boolean doneParsing() {
            // basically this returns true if there are no nulls in mParseValues
            for (Integer value : mParseValues) {
                if (null == value) {
                    return false;
                }
            }
            // anyhow, we made it through without finding any nulls, so we're done!
            return true;
        }

        /**
         * Index 0 is SUCCESS_LOADING and indices 1 to 3 are the failure phrases, following the
         * constructor's order, so reordering those adds would change these sums.
         */
        public int getNumRowsLoaded() {
            return getInt(0);
        }

        public int getNumRowsFailed() {
            return getInt(1) + getInt(2) + getInt(3);
        }

        private int getInt(int index) {
            Integer ret = mParseValues.get(index);
            // A phrase never seen counts as zero, so the totals can be read even when doneParsing
            // is false.
            if (null == ret) {
                return 0;
            }
            return ret;
        }

        /**
         * Used only in exception messages: one line per found phrase with its total, then the
         * quoted phrases that never matched.
         */
        public String composeReport() {
            // need to note the values and where they came from in addition to which lines weren't parsed from
            List<String> parsedList = new ArrayList<String>();
            List<String> missedList = new ArrayList<String>();
            for (int i = 0; i < mParseValues.size(); i++) {
                Integer value = mParseValues.get(i);
                if (null == value) {
                    missedList.add(sq(mParseClauses.get(i)));
                } else {
                    parsedList.add("Parsed " + value + " from " + mParseClauses.get(i));
                }
            }
            return StringUtil.generateSeparatedList(parsedList, NL) + NL + "Couldn't find lines with these strings: " +
                StringUtil.generateSeparatedList(missedList, ", ");
        }

        private Integer parseIntegerFromLine(String line, String key) {
            Integer value = null;
            // The line contains a non-empty phrase, so after trimming it has at least one token
            // and nextToken cannot run out.
            StringTokenizer tok = new StringTokenizer(line.trim());
            try {
                value = new Integer(tok.nextToken());
            }
            catch (NumberFormatException e) {
                // A matching line that does not start with an integer stops the parse;
                // parseLogFile rewraps this as a SQLException.
                throw new ProgrammingException("Expected an integer as the first item in the line " + sq(line) + NL +
                        " that contained the string " + sq(key));
            }
            return value;
        }
    }
}
