package com.pelbetor.seattle.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A class for running commands from within a Java app. Once a command is set, it
 * can be run over and over. Likewise, STDIN, the working directory, and the
 * timeout can be changed between executions.
 * <p/>
 * It is capable of retrieving any output (STDOUT and STDERR) sent by the command
 * being run, as well as its return value. In addition, the amount of time used
 * to execute the command can be retrieved.
 * <p/>
 * A command that fails to execute normally will result in an ExecCmdException
 * (a RuntimeException), e.g. when the execution takes longer than the
 * established timeout.
 * <p/>
 * STDOUT and STDERR of the process are drained on separate threads so the
 * process doesn't block while writing to one stream while the other is read.
 * Output can additionally be streamed to the streams set with
 * {@link #setStdoutStream(OutputStream)} and {@link #setStderrStream(OutputStream)}.
 */

@SuppressWarnings({"JavaDoc"})

public class ExecCmd {
    // mCmd and mCmdArray are never both set: each setCommand overload clears the other.
    private String mCmd, mSTDIN;
    private String[] mCmdArray;
    private File mWorkingDir;
    private String mSTDOUT, mSTDERR;
    // Null means no timeout.
    private Integer mTimeoutInSeconds;
    private int mExitValue;
    private long mExecutionTime;
    private String mShell;
    // Only one of mSTDIN and mStdinStream is set at a time; each setSTDIN overload clears the
    // other.
    private InputStream mStdinStream;
    private OutputStream mStdoutStream, mStderrStream;
    private List<String> mEnvVars;
    // Cleared by the process runner's finally block; run() keeps polling until it is false.
    private boolean mWaiting = true;
    private volatile boolean mAborted = false;
    private boolean mShowProgress = false;
    private PrintWriter mProgressWriter;
    private String mProgressString = ".";
    private int mProgressInterval = 20; // seconds

    private ProcessRunner mProcessRunner;
    private Thread mMainThread;
    private boolean mReuseThreads;

    private static int BUFFER_SIZE = 4096;
    private static Debug debug = Debug.getInstance();

    public ExecCmd() {
        // Use a C shell by default on Unix (assuming people have tcsh or csh installed).
        mShell = (OSType.current() == OSType.WINDOWS) ? null : "/bin/csh";
    }

    public ExecCmd(String command) {
        this();
        setCommand(command);
    }

    public ExecCmd(String cmdTokens[]) {
        this();
        setCommand(cmdTokens);
    }

    /**
     * Sets an environment variable for the exec'ed process. Note: The name cannot be null.
     *
     * @param name  the name of the environment variable
     * @param value the value of the environment variable
     */
    public void addEnvironmentVariable(String name, String value) {
        if (null == name) {
            throw new RuntimeException("The name of the environment variable to " +
                    "set for the exec'ed process cannot be null.");
        }
        // Once any variable is added, these entries become the process's whole environment rather
        // than adding to the inherited one.
        if (null == mEnvVars) {
            mEnvVars = new ArrayList<String>(10);
        }
        // A null value adds the bare name with no '=', e.g. "FOO" instead of "FOO=bar".
        mEnvVars.add(name + ((value != null) ? ("=" + value) : ""));
    }

    /**
     * Sets whether seperate threads should be reused or not. The method must be
     * called before any threads are created (i.e., before any execution method
     * is called). By default, no threads are reused.
     *
     * @param reuseThreads true if reuse threads, false if not
     * @return the executor object, so methods can be chained
     */
    public ExecCmd setReuseThreads(boolean reuseThreads) {
        // When false, each run starts a new runner thread and two reader threads, and quits all
        // three afterwards.
        mReuseThreads = reuseThreads;
        return this;
    }

    /**
     * Prints out progress as the command is executed. This is useful if the
     * command being executed is taking a long time.
     *
     * @param printWriter where the  progress will be printed
     * @param progressStr the character used to represent progress (e.g., ".")
     * @param interval    the interval between when the progress is printed, in seconds */
    public void showProgress(PrintWriter printWriter, String progressStr, int interval) {
        mShowProgress = true;
        mProgressWriter = printWriter;
        mProgressString = progressStr;
        mProgressInterval = interval;
    }

    public void setCommand(String command) {
        if (null == command) throw new ExecCmdException("The command cannot be null.");

        mCmd = command;
        mCmdArray = null;
    }

    public void setCommand(String cmdTokens[]) {
        if (null == cmdTokens) throw new ExecCmdException("The command cannot be null.");

        this.mCmdArray = cmdTokens;
        mCmd = null;
    }

    public String getCommand() {
        // Tokens are joined with single spaces, so quoting is lost, e.g. {"ls", "my dir"} gives
        // "ls my dir".
        return (mCmdArray != null) ? StringUtil.join(mCmdArray, " ") : mCmd;
    }

    /**
     * Sets the shell used to execute the command. Assuming the shell can be found, null
     * can be specified to indicate that the command shouldn't be run using a shell.
     *
     * @param shell the shell to use
     */
    public void setShell(String shell) {
        // Only checks that the file exists; null means the command runs without a shell.
        if ((shell != null) && (!new File(shell).exists()))
            throw new RuntimeException("The shell '" + shell + "' does not exist. " +
                    "Be sure to specify the full path.");
        mShell = shell;
    }

    public String getShell() {
        return mShell;
    }

    public void setSTDIN(String input) {
        mSTDIN = input;
        mStdinStream = null;
    }

    // The stream is consumed by the next run and then dropped, whereas a string is fed to every
    // run.
    public void setSTDIN(InputStream input) {
        mStdinStream = input;
        mSTDIN = null;
    }

    public void setWorkingDir(File workingDir) {
        this.mWorkingDir = workingDir;
    }

    public File getWorkingDir() {
        return mWorkingDir;
    }

    /**
     * Sets the timeout associated with the command's execution.
     *
     * @param timeout the timeout, in seconds
     */
    public void setTimeoutInSeconds(Integer timeout) {
        this.mTimeoutInSeconds = timeout;
    }

    public Integer getTimeoutInSeconds() {
        return mTimeoutInSeconds;
    }

    /**
     * Sets a stream to receive stdout data from the process. This way, the
     * stream returned from the process will be streamed directly to the
     * specified stream as it is read.
     *
     * @param outStream the stream where the process stdout stream will be
     *                  sent to
     */

    public void setStdoutStream(OutputStream outStream) {
        mStdoutStream = outStream;
    }

    /**
     * Sets a stream to receive stderr data from the process. This way, the
     * stream returned from the process will be streamed directly to the
     * specified stream as it is read.
     *
     * @param outStream the stream where the process stderr stream will be
     *                  sent to
     */

    public void setStderrStream(OutputStream outStream) {
        mStderrStream = outStream;
    }

    /**
     * Returns the text sent by the command to STDOUT.
     */

    public String getSTDOUT() {
        return mSTDOUT;
    }

    /**
     * Returns the text sent by the command to STDERR.
     */

    public String getSTDERR() {
        return mSTDERR;
    }

    /*Returns the execution time, in milliseconds.*/

    public long getExecutionTime() {
        return getExecutionTimeMillis();
    }

    /*Returns the execution time, in milliseconds.*/

    public long getExecutionTimeMillis() {
        return mExecutionTime;
    }

    /**
     * Returns the program's exit value (if it has been executed). In
     * general, a value of 0 indicates the program ran successfully; otherwise,
     * it failed.
     */

    public int getExitValue() {
        return mExitValue;
    }

    /**
     * Aborts the execution of the command, if it's currently executing.
     */
    public void abort() {
        debug.msg("Request to abort received.");
        mAborted = true;
    }

    /**
     * Executes the appropriate command using the specified arguments and
     * stores the result in this object.
     *
     * @return the exit value of this program
     * @throws ExecCmdException if anything goes wrong with the execution
     */
    public synchronized int run() throws ExecCmdException {
        // Validates the settings and clears the previous output before any thread is touched.
        preflight();

        mWaiting = true;
        mAborted = false;
        // Must be recorded before getProcessRunner, which registers this thread to be interrupted
        // when the runner finishes, cutting the one-second sleep short.
        mMainThread = Thread.currentThread();
        long startTime = System.currentTimeMillis();

        ProcessRunner runner = getProcessRunner();
        runner.executeNow();
        // Starting at 0 makes the first progress mark print on the first poll.
        long lastProgressTime = 0;
        while (mWaiting) {
            try {
                if (!mAborted) {
                    if (mShowProgress) {
                        // Print out a progress indicator at the appropriate time.
                        long now = System.currentTimeMillis();
                        // Uses whole seconds from integer division: with an interval of 20, the
                        // next mark prints once 21000 ms have passed.
                        if (((now - lastProgressTime) / 1000) > mProgressInterval) {
                            mProgressWriter.print(mProgressString);
                            mProgressWriter.flush();
                            lastProgressTime = now;
                        }
                    }
                    // Checked about once a second, so a timeout can fire up to roughly a second
                    // late.
                    if ((mTimeoutInSeconds != null) &&
                            ((System.currentTimeMillis() - startTime) > mTimeoutInSeconds * 1000)) {
                        mAborted = true;
                        runner.interrupt();
                        throw new ExecCmdException("The command timed-out after " + mTimeoutInSeconds + " sec.");
                    }
                    Thread.sleep(1000);
                } else { // The user requested an abort...
                    // The exit value stays as it was, because the runner skips waitFor after an
                    // abort.
                    runner.interrupt();
                    break;
                }
            } catch (InterruptedException e) {
                // Woken up by the process runner; re-check whether still waiting.
            }
        }
        long endTime = System.currentTimeMillis();

        // Wall-clock time from just before the runner is obtained until the wait ends, so it
        // includes thread startup.
        this.mExecutionTime = endTime - startTime;
        debug.timingMsg("Execution time for command: ", startTime, endTime);

        // An error raised on the runner thread surfaces here, wrapped, on the calling thread.
        if (runner.getException() != null) {
            throw new ExecCmdException("Trouble executing '" + getCommand() + "'!", runner.getException());
        } else {
            return mExitValue;
        }
    }

    /// INTERNAL METHODS

    /**
     * Performs tasks that need to be carried out before a process is created.
     */

    private void preflight() {
        // Runs on the calling thread, so bad settings fail before any thread or process is
        // created.
        if (null == getCommand())
            throw new ExecCmdException("No command to execute has been specified!");
        if ((getWorkingDir() != null) && (!getWorkingDir().exists()))
            throw new ExecCmdException("The specified working dir '" + getWorkingDir() + "' doesn't exist!");

        // Reset so a later failure does not leave the previous run's output visible.
        mSTDOUT = "";
        mSTDERR = "";
    }

    private ProcessRunner getProcessRunner() {
        ProcessRunner runner;
        if (mReuseThreads && (null != mProcessRunner)) {
            runner = mProcessRunner;
            // Make sure an existing one isn't still executing...
            while (runner.isExecuting()) {
                ExecCmd.debug.msg("ProcessRunner was still executing!!");
                // Repeats the interrupt until the earlier execution reports it has stopped.
                runner.interrupt();
            }
        } else {
            debug.msg("Starting process thread...");
            runner = new ProcessRunner();
            mProcessRunner = runner;
            // A reused runner keeps waking the thread registered here when it was created.
            runner.interruptOnCompletion(mMainThread);
            Thread processThread = new Thread(runner);
            // A caller thread named "main" yields "main_exec", and its readers "main_exec_out" and
            // "main_exec_err".
            processThread.setName(Thread.currentThread().getName() + "_exec");
            processThread.start();
        }
        return runner;
    }

    // Runs on its own thread: starts the process, feeds STDIN, drains STDOUT and STDERR through
    // two OutputStraws, then collects the exit value.
    private class ProcessRunner extends ReusableRunner {
        private Process mProcess;
        private OutputStraw mStdoutStraw, mStderrStraw;

        protected void innerRun() throws Throwable {
            OutputStraw stdoutStraw = null, stderrStraw = null;
            try {
                debug.msg("Executing '" + mCmd + "'...");
                startProcess();

                // Because Java's i/o doesn't provide a way to redirect an external
                // process stream to a given input stream, it is paramount that we
                // read from the stream produced by the invoked process.
                stdoutStraw = getStdoutStraw();
                // Process.getInputStream is the process's STDOUT, seen from Java as input.
                stdoutStraw.setProcessStream(mProcess.getInputStream());
                if (mStdoutStream != null) stdoutStraw.setOutputStream(mStdoutStream);
                stderrStraw = getStderrStraw();
                stderrStraw.setProcessStream(mProcess.getErrorStream());
                if (mStderrStream != null) stderrStraw.setOutputStream(mStderrStream);
                boolean waitingOnStraws = true, executedStraws = false;
                // Each reader interrupts this thread when it finishes, so the year-long sleep only
                // ends that way.
                while (waitingOnStraws) {
                    try {
                        if (!executedStraws) {
                            stdoutStraw.executeNow();
                            stderrStraw.executeNow();
                            executedStraws = true;
                            // STDIN is written in full and closed once the readers are running.
                            feedStdin();
                            debug.msg("Commencing to read STDOUT & STDERR...");
                        }
                        if (!stdoutStraw.isExecuting() && !stderrStraw.isExecuting()) {
                            waitingOnStraws = false;
                        } else {
                            Thread.sleep(TimeSpan.YEAR.getMilliseconds());
                        }
                    } catch (InterruptedException e) {
                        // Any other interrupt, such as a reader finishing, just re-checks both
                        // readers.
                        if (mAborted) break; // Abort requested...
                    }
                }

                // Read only after the wait loop, so the text is complete unless an abort broke the
                // loop early.
                mSTDOUT = stdoutStraw.getOutput();
                if (debug.isDebugOn() && (mSTDOUT.length() > 0))
                    debug.msg("STDOUT: '" + mSTDOUT + "'");
                mSTDERR = stderrStraw.getOutput();
                if (debug.isDebugOn() && (mSTDERR.length() > 0))
                    debug.msg("STDERR: '" + mSTDERR + "'");

                // After an abort the exit value is not collected and reader errors are not
                // rethrown.
                if (!mAborted) {
                    debug.msg(DebugLevel.VERBOSE, "Waiting for process to finish...");
                    // Reached only after both streams hit end of file. A reader's late interrupt
                    // must not cut the wait short; only an abort may.
                    while (true) {
                        try {
                            mExitValue = mProcess.waitFor();
                            break;
                        } catch (InterruptedException e) {
                            if (mAborted) throw e;
                        }
                    }
                    debug.msg("Exit value for command: " + mExitValue);

                    // A STDOUT read error takes precedence over a STDERR one.
                    if (stdoutStraw.getException() != null) throw stdoutStraw.getException();
                    if (stderrStraw.getException() != null) throw stderrStraw.getException();
                }
            } finally {
                // Runs on every path, including timeout, abort and errors, so the process is
                // killed if still running.
                if (mProcess != null) mProcess.destroy();
                if (!mReuseThreads) {
                    // If threads aren't going to be reused, go ahead and stop them.
                    if (stdoutStraw != null) stdoutStraw.quit();
                    if (stderrStraw != null) stderrStraw.quit();
                    quit();
                }
                // Set last, after cleanup, so run() stops waiting only once this runner is done.
                mWaiting = false;
            }
        }

        /**
         * Created once per runner and kept; it interrupts the runner thread, which calls this,
         * when it finishes reading.
         */
        private OutputStraw getStdoutStraw() {
            if (null == mStdoutStraw) {
                mStdoutStraw = new OutputStraw();
                mStdoutStraw.interruptOnCompletion(Thread.currentThread());
                Thread stdoutStrawThread = new Thread(mStdoutStraw);
                stdoutStrawThread.setName(Thread.currentThread().getName() + "_out");
                stdoutStrawThread.start();
            }
            return mStdoutStraw;
        }

        private OutputStraw getStderrStraw() {
            if (null == mStderrStraw) {
                mStderrStraw = new OutputStraw();
                mStderrStraw.interruptOnCompletion(Thread.currentThread());
                Thread stderrStrawThread = new Thread(mStderrStraw);
                stderrStrawThread.setName(Thread.currentThread().getName() + "_err");
                stderrStrawThread.start();
            }
            return mStderrStraw;
        }

        private void startProcess() throws Exception {
            // A token array is passed unchanged, without the shell, so no token is split or
            // interpreted. A string runs under the shell with -c or, without a shell, is split
            // on whitespace by Runtime.exec.
            if (mShell != null && mCmdArray == null)
                mProcess = Runtime.getRuntime().exec(getShellCommandArray(), getEnvVarArray(), getWorkingDir());
            else if (mCmdArray != null)
                mProcess = Runtime.getRuntime().exec(mCmdArray, getEnvVarArray(), getWorkingDir());
            else
                mProcess = Runtime.getRuntime().exec(mCmd, getEnvVarArray(), getWorkingDir());
        }

        private String[] getShellCommandArray() {
            // -c runs the command string and -f makes csh skip reading .cshrc; -f is passed only
            // to csh-style shells, since other shells read it differently. A token array never
            // comes here.
            if (mShell.endsWith("csh"))
                return new String[]{mShell, "-f", "-c", mCmd};
            return new String[]{mShell, "-c", mCmd};
        }

        /**
         * Null lets the process inherit this JVM's environment; a non-null array becomes its
         * entire environment.
         */
        private String[] getEnvVarArray() {
            // Set the user specified environment variables...
            String[] envVar = null;
            if (mEnvVars != null) {
                envVar = new String[mEnvVars.size()];
                for (int i = 0; i < mEnvVars.size(); i++) {
                    envVar[i] = mEnvVars.get(i);
                    debug.msg("SET ENV VAR: '" + envVar[i] + "'");
                }
            }
            return envVar;
        }

        private void feedStdin() throws IOException {
            OutputStream processOutputStream = mProcess.getOutputStream();

            // Process STDIN is always closed, even with no input, so a command reading it sees end
            // of input instead of waiting.
            if (mSTDIN != null) {
                PrintWriter input = new PrintWriter(processOutputStream);
                input.print(mSTDIN); // Pass the string into the process
                input.close();
                debug.msg("WROTE TO STDIN: '" + mSTDIN + "'");

            } else if (mStdinStream != null) {
                PrintWriter input = new PrintWriter(processOutputStream);
                // Input is copied as characters, decoded and re-encoded with the platform default
                // charset.
                InputStreamReader reader = new InputStreamReader(mStdinStream);
                char buf[] = new char[BUFFER_SIZE];
                int bytesRead;
                while ((bytesRead = reader.read(buf, 0, BUFFER_SIZE)) != -1)
                    input.write(buf, 0, bytesRead);
                input.close();
                mStdinStream = null; // So a subsequent run will not use it.
                debug.msg("Done piping into STDIN.");

            } else {
                processOutputStream.close();
            }
        }

        /**
         * Drains one process stream on its own thread, keeping a copy in memory and optionally
         * copying it to a caller stream.
         */
        private class OutputStraw extends ReusableRunner {
            private InputStream mInputStream;
            private StringBuilder mContentBuffer;
            private OutputStream mOutputStream;
            /**
             * 8 * 1024 = 8192 chars per read.
             */
            private int MAX_READ_SIZE = 8 * 1024; // 8k at a time

            public void setProcessStream(InputStream inStream) {
                mInputStream = inStream;
            }

            public void setOutputStream(OutputStream outStream) {
                mOutputStream = outStream;
            }

            /**
             * Valid only after innerRun has started; before that the buffer is null.
             */
            public String getOutput() {
                return mContentBuffer.toString();
            }

            protected void innerRun() throws Exception {
                InputStreamReader outputReader = null;
                try {
                    // A fresh buffer for each execution, so getOutput returns only the latest
                    // run's text.
                    mContentBuffer = new StringBuilder();
                    outputReader = new InputStreamReader(mInputStream);
                    char buf[] = new char[MAX_READ_SIZE];
                    int bytesRead;
                    while ((bytesRead = outputReader.read(buf, 0, MAX_READ_SIZE)) != -1) {
                        mContentBuffer.append(buf, 0, bytesRead);
                        if (mOutputStream != null) {
                            // Write stream contents out as chars; fewer problems encountered
                            // that way (rather than write out by bytes)...
                            byte[] outBytes = ((new String(buf, 0, bytesRead)).getBytes());
                            mOutputStream.write(outBytes, 0, outBytes.length);
                            // Flushed per chunk so the caller's stream sees output as it arrives.
                            mOutputStream.flush();
                        }
                    }
                } finally {
                    try {
                        if (outputReader != null) {
                            outputReader.close();
                        }
                    } catch (IOException ioe) {
                        // A close failure is recorded rather than thrown, and the process runner
                        // rethrows it after waitFor.
                        setException(new ExecCmdException(ioe));
                    }
                }
            }
        }
    }
}
