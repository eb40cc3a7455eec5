package com.pelbetor.seattle.rdb.sybase;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.ExecCmd;
import com.pelbetor.seattle.util.StringUtil;

/**
 * Handles sybase bulk load, using the bcp command.
 */


public class BCPLoader {

    private static final String SPACE = " ";
    private static final String NL = StringUtil.newLine;


    // Some defaults
    private static final String DEFAULT_FIELD_SEPARATOR = "\t";
    private static final String DEFAULT_RECORD_SEPARATOR = NL;
    private static final int DEFAULT_BULK_LOAD_SIZE = 1000;
    private static final int DEFAULT_TEXT_SIZE = 1000000000;


    //
    // Parameters for command
    //
    private String mTablename;
    private String mFilename;
    private String mUser;
    private String mPassword;
    private String mServer;
    private String mDatabase;
    private String mFieldSeparator = DEFAULT_FIELD_SEPARATOR;
    private String mRecordSeparator = DEFAULT_RECORD_SEPARATOR;
    private int mBulkLoadSize = DEFAULT_BULK_LOAD_SIZE;
    private int mTextSize = DEFAULT_TEXT_SIZE;
    private Integer mTimeout = null;

    private String mErrors;


    /**
     * If set, setTimeoutInSeconds is called on the ExecCmd.
     * @param timeout
     */
    public void setTimeout(Integer timeout) {
        mTimeout = timeout;
    }

    public Integer getTimeout() {
        return mTimeout;
    }

    /**
     * @param textSize the mTextSize to set
     */
    public void setTextSize(int textSize) {
        this.mTextSize = textSize;
    }

    public String getErrors() {
        return mErrors;
    }

    /**
     * @param fieldSeparator the mFieldSeparator to set
     */
    public void setFieldSeparator(String fieldSeparator) {
        this.mFieldSeparator = fieldSeparator;
    }

    /**
     * @param recordSeparator the mRecordSeparator to set
     */
    public void setRecordSeparator(String recordSeparator) {
        this.mRecordSeparator = recordSeparator;
    }

    /**
     * @param database the mDatabase to set
     */
    public void setDatabase(String database) {
        this.mDatabase = database;
    }

    /**
     * @param server the mServer to set
     */
    public void setServer(String server) {
        this.mServer = server;
    }

    /**
     * @param password the mPassword to set
     */
    public void setPassword(String password) {
        this.mPassword = password;
    }

    /**
     * @param user the mUser to set
     */
    public void setUser(String user) {
        this.mUser = user;
    }

    /**
     * @param filename the mFilename to set
     */
    public void setFilename(String filename) {
        this.mFilename = filename;
    }

    /**
     * @param tablename the mTablename to set
     */
    public void setTablename(String tablename) {
        this.mTablename = tablename;
    }

    public int getBulkLoadSize() {
        return mBulkLoadSize;
    }

    public void setBulkLoadSize(int mBulkLoadSize) {
        this.mBulkLoadSize = mBulkLoadSize;
    }

    public boolean load() throws ProgrammingException {

        checkParam(mTablename, "tablename");
        checkParam(mFilename, "filename"); // one could actually interpret this as "filename and path"
        checkParam(mUser, "user");
        checkParam(mPassword, "password");
        checkParam(mServer, "server");
        checkParam(mDatabase, "database");

        return runLoad();
    }

    private boolean runLoad() {
        mErrors = null;

        String cmd = composeCommand();

        ExecCmd execCmd = new ExecCmd(cmd);
        if (mTimeout != null) {
            execCmd.setTimeoutInSeconds(mTimeout);
        }
        int ret = execCmd.run();
        if (ret != 0) {
            mErrors = execCmd.getSTDERR();
        }
        return (ret == 0);
    }

    private String composeCommand() {
        StringBuilder sb = new StringBuilder();
        sb.append("bcp")

        .append(SPACE).append(quote(mDatabase + ".." + mTablename))
        .append(" in").append(SPACE).append(quote(mFilename))
        .append(composeOption("-S", quote(mServer)))
        .append(composeOption("-U", quote(mUser)))
        .append(composeOption("-P", quote(mPassword)))
        .append(composeOption("-b", String.valueOf(mBulkLoadSize)))
        .append(composeOption("-T", String.valueOf(mTextSize)))
        .append(composeOption("-t", composeSeparator(mFieldSeparator)))
        .append(composeOption("-r", composeSeparator(mRecordSeparator)))
        .append(" -c")
        ;
        return sb.toString();
    }

    private String composeOption(String opt, String val) {
        return SPACE + opt + SPACE + val;
    }

    // single quotes keep a value with spaces together as one argument
    private String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    // bcp reads \t, \n and \r in a terminator as tab, newline and return; the single quotes keep the
    // shell off the rest
    private String composeSeparator(String separator) {
        return "'" + separator.replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r") + "'";
    }

    private void checkParam(String value, String fieldName) {
        if (value == null) {
            throw new ProgrammingException("Must set param " + fieldName + " for load() to work");
        }
    }


    public static void main(String[] args) {

        Debug.getInstance().enable();

        BCPLoader loader = new BCPLoader();
        loader.setTablename("t");
        loader.setFilename("t.bcp");
        loader.setUser("module_tester");
        loader.setPassword("PASSWORD_PLACEHOLDER");
        loader.setServer("DEVEL");
        loader.setDatabase("module_test");

        loader.load();
    }

}
