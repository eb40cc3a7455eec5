/*
 * Writes timestamped log entries to either a file or a PrintStream, and emails ERROR entries and
 * logged exceptions to configured recipients. The file rolls over to a .old copy once it reaches a
 * size limit. Each add call first passes atOrAboveThreshold. That check uses the default threshold
 * unless class or package masks exist; if they do, it finds the calling class from the stack and
 * applies the newest matching mask. Accepted entries go through writeEntry, and ERROR entries then
 * go through sendEmail, whose own failures are written back through writeEntry. Mask edits,
 * mask-based checks and writes are synchronized on the instance.
 */
package com.pelbetor.seattle.util;

import com.pelbetor.seattle.exception.ExceptionUtil;
import com.pelbetor.seattle.log.ExceptionEmailFilter;
import com.pelbetor.seattle.util.email.EmailCentral;
import com.pelbetor.seattle.util.io.FileUtil;
import com.pelbetor.seattle.util.net.NetUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LogFile {

    private File mFile;
    /**
     * Used only while mFile is null. The file constructors keep System.out here, but writeEntry
     * never prints to it once a file is set, because the file takes priority.
     */
    private PrintStream mPrintStream = sDefaultPrintStream;
    private LogLevel mDefaultLogLevel = sDefaultLogLevel;
    private String mGroupName;
    /**
     * Either null or a HashSet built from the caller's addresses, so duplicate addresses collapse
     * into one entry.
     */
    private Set<String> mErrorEmailRecipients;
    private String mErrorEmailSubjectLine;
    /**
     * Holds fully qualified class names. canExceptionBeIgnored compares them with the throwable's
     * exact runtime class, so subclasses of a listed type are still emailed.
     */
    private Set<String> mNonEmailedExceptionTypes;
    /**
     * Rollover threshold in bytes, 1024*1024 = 1,048,576 by default. It is checked before each
     * file write, so the file can pass it by the size of one entry.
     */
    private long mSizeLimit = 1024*1024;
    private String mAppName;
    private boolean mDisplayThreadName = false;

    /**
     * Masks are kept in the order added. isClassEnabled searches from the end, so the newest
     * matching mask wins even when an older one names the class more exactly.
     */
    private List<Mask> mMaskList = new ArrayList<Mask>(10);
    private List<ExceptionEmailFilter> mExceptionEmailFilters;

    private static LogLevel sDefaultLogLevel = LogLevel.DEFAULT;
    private static PrintStream sDefaultPrintStream = System.out;

    /**
     * A SecurityManager subclass used only for its protected getClassContext, which gives the
     * current call stack as an array of classes.
     */
    private final ClassContext sContext = new ClassContext();
    private static final String sThisClassName = LogFile.class.getName();

    private class ClassContext extends SecurityManager {

        public String getCallingClassName() {
            Class[] stack = getClassContext();

            // Index 0 holds this inner class and index 1 the LogFile method that called it. Index
            // 0 must be skipped explicitly because its name, LogFile$ClassContext, differs from
            // sThisClassName. The loop then passes over further LogFile frames, such as add, so
            // the first outside class is returned.
            for (int ii = 2; ii < stack.length; ii++) {
                String className = stack[ii].getName();

                if (!className.equals(sThisClassName)) {
                    return className;
                }
            }

            // Reached only when every frame from index 2 on belongs to LogFile.
            throw new RuntimeException("Couldn't find the calling class on the class stack that wasn't '" + sThisClassName + "'");
        }
    }

    /**
     * With no file set, entries go to System.out, and ERROR entries are redirected to System.err.
     */
    public LogFile() {
        initialize(null);
    }

    public LogFile(File parent, String child) {
        initialize(new File(parent, child));
    }

    public LogFile(String pathname) {
        initialize(new File(pathname));
    }

    public LogFile(String parent, String child) {
        initialize(new File(parent, child));
    }

    /**
     * Skips initialize, so mFile stays null and every entry goes to printStream. Passing null
     * makes writeEntry drop entries silently.
     */
    public LogFile(PrintStream printStream) {
        mPrintStream = printStream;
    }

    public LogFile setDefaultThreshold(LogLevel logLevel) {
        // Null is rejected because every default-threshold comparison reads this value's level
        // number.
        if (null == logLevel) {
            throw new RuntimeException("The LogLevel threshold for a LogFile cannot be set to null!");
        }

        mDefaultLogLevel = logLevel;
        return this;
    }

    public LogLevel getDefaultThreshold() {
        return mDefaultLogLevel;
    }

    public void chgrp(String group) throws IOException {
        // The group is stored first so that later rollovers, through initialize, recreate the file
        // with it. IOException is thrown when createNewFile reports that it could not create the
        // file.
        mGroupName = group;

        if (mFile != null) {
            if (!exists()) {
                boolean ok = mFile.createNewFile();

                if (!ok) {
                    throw new IOException("The file " + StringUtil.singleQuote(mFile.getPath()) + " couldn't be created!");
                }
            }

            changeFilePermissions();
        }
    }

    public void setErrorEmailRecipients(Collection<String> emailAddresses) {
        mErrorEmailRecipients = null;

        // A collection that CollectionUtil.isSet rejects leaves the field null. Otherwise the
        // addresses are copied into a new set.
        if (CollectionUtil.isSet(emailAddresses)) {
            mErrorEmailRecipients = new HashSet<String>(emailAddresses);
        }
    }

    public void addErrorEmailRecipient(String emailAddress) {
        if (null == mErrorEmailRecipients) {
            // The set is created on first use; a repeated address is stored once.
            mErrorEmailRecipients = new HashSet<String>(3);
        }

        mErrorEmailRecipients.add(emailAddress);
    }

    public Collection<String> getErrorEmailRecipients() {
        return mErrorEmailRecipients;
    }

    public void setErrorEmailSubjectLine(String aErrorEmailSubjectLine) {
        mErrorEmailSubjectLine = aErrorEmailSubjectLine;
    }

    public String getErrorEmailSubjectLine() {
        return mErrorEmailSubjectLine;
    }

    /**
     * Adds an email filter to be applied when a LogLevel.ERROR event occurs for an exception.
     * @param aFilter the filter to apply when testing to see if the recipients should
     * be modified or expanded for a particular Exception that is logged.
     * @return this object to allow for additional chaining of commands.
     */
    public LogFile addExceptionEmailFilter(ExceptionEmailFilter aFilter) {
        // Null filters are ignored, and the list is created on the first real filter.
        if (aFilter != null) {
            if (null == mExceptionEmailFilters) {
                mExceptionEmailFilters = new ArrayList<ExceptionEmailFilter>(10);
            }

            mExceptionEmailFilters.add(aFilter);
        }

        return this;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public String getAppName() {
        if (null == mAppName) {
            // Filled once from the main class's simple name and then kept. sendEmail uses it in
            // default subject lines.
            mAppName = ClassUtil.getMainClassSimpleName();
        }

        return mAppName;
    }

    /**
     * When we reach this many bytes, rename the existing file and open a new one.
     * @param aSizeLimitInBytes the file size that triggers a rollover
     */
    public void setRolloverSize(long aSizeLimitInBytes) {
        // A limit of zero or less makes rolloverIfNecessary roll over before every write.
        mSizeLimit = aSizeLimitInBytes;
    }

    public long getRolloverSize() {
        return mSizeLimit;
    }

    public void rollover() {
        if (mFile != null) {
            // Renames the current file to its absolute path plus .old, then points back at the
            // original path. initialize recreates the file at once only when a group name is set.
            String path = mFile.getAbsolutePath();
            File oldFile = new File(path + ".old");
            mFile.renameTo(oldFile);
            initialize(new File(path));
        }
    }

    public void addNonEmailedExceptionType(Class aClass) {
        if (null == mNonEmailedExceptionTypes) {
            mNonEmailedExceptionTypes = new HashSet<String>(3);
        }

        // Only the class name is stored, so matching is by exact runtime class.
        mNonEmailedExceptionTypes.add(aClass.getName());
    }

    public boolean getDisplayThreadName() {
        return mDisplayThreadName;
    }

    public void setDisplayThreadName(boolean aDisplayThreadName) {
        mDisplayThreadName = aDisplayThreadName;
    }

    public void add(String message) {
        add(LogLevel.DEFAULT, message);
    }

    /**
     * Writes only when atOrAboveThreshold accepts the level for the calling class. An accepted
     * ERROR entry is also mailed to the default recipients, with no exception filters applied.
     */
    public void add(LogLevel logLevel, String message) {
        if (atOrAboveThreshold(logLevel)) {
            writeEntry(logLevel, message);

            if (logLevel == LogLevel.ERROR) {
                sendEmail(message);
            }
        }
    }

    /**
     * Just like {@link #add(String)}.
     * @param message
     */
    public void addEntry(String message) {
        add(LogLevel.DEFAULT, message);
    }

    public void addException(Throwable cause) {
        addException(null, cause);
    }

    public void addException(String routineIdentification, Throwable cause) {
        // Unlike add, this checks only the default threshold and ignores masks. ERROR is 25, so
        // under the default DEFAULT (15) exceptions are written; only a threshold of OFF (30)
        // suppresses them.
        if (LogLevel.ERROR.atOrAboveLevel(mDefaultLogLevel)) {
            String details = "";

            if (routineIdentification != null) {
                details += routineIdentification + "\n";
            }

            // The text is the optional routine line followed by the stack trace. The same text
            // becomes the email body.
            details += ExceptionUtil.getStackTrace(cause);
            writeEntry(LogLevel.ERROR, details);

            // Exceptions of ignored types are still written to the log, just not mailed.
            if (!canExceptionBeIgnored(cause)) {
                // Let's add all of our default error email recipients but then check for any
                // exception specific email recipients that can be included in what we're going
                // to mail out.
                Set<String> allRecipients = mErrorEmailRecipients;

                if (CollectionUtil.isSet(mExceptionEmailFilters)) {
                    // The defaults are copied so that filters add to a per-call set and never
                    // change mErrorEmailRecipients.
                    allRecipients = allRecipients != null ? new HashSet<String>(allRecipients) : new HashSet<String>();

                    for (ExceptionEmailFilter filter : mExceptionEmailFilters) {
                        if (filter.accept(cause)) {
                            // The filters can also opt to add to or change the overall list
                            // by also including a list of additional users that the email
                            // should be sent to.
                            if (CollectionUtil.isSet(filter.getConditionalRecipients())) {
                                for (PelbetorUser user : filter.getConditionalRecipients()) {
                                    allRecipients.add(user.getEmail());
                                }
                            }
                        }
                    }
                }

                // allRecipients can still be null when there are no defaults and no filters;
                // sendEmail mails only when CollectionUtil.isSet accepts it.
                sendEmail(allRecipients, details, cause);
            }
        }
    }

    /**
     * This and the File wrappers below return false, null or 0, or do nothing, when no file is
     * set, as with a PrintStream log.
     */
    public boolean canRead() {
        boolean result = false;

        if (mFile != null) {
            result = mFile.canRead();
        }

        return result;
    }

    public boolean canWrite() {
        boolean result = false;

        if (mFile != null) {
            result = mFile.canWrite();
        }

        return result;
    }

    public void delete() {
        if (mFile != null) {
            mFile.delete();
        }
    }

    public void deleteOnExit() {
        if (mFile != null) {
            mFile.deleteOnExit();
        }
    }

    public boolean exists() {
        boolean result = false;

        if (mFile != null) {
            result = mFile.exists();
        }

        return result;
    }

    public File getAbsoluteFile() {
        File file = null;

        if (mFile != null) {
            file = mFile.getAbsoluteFile();
        }

        return file;
    }

    public String getAbsolutePath() {
        String pathname = null;

        if (mFile != null) {
            pathname = mFile.getAbsolutePath();
        }

        return pathname;
    }

    public String getName() {
        String simpleName = null;

        if (mFile != null) {
            simpleName = mFile.getName();
        }

        return simpleName;
    }

    public File getParentFile() {
        File parentFile = null;

        if (mFile != null) {
            parentFile = mFile.getParentFile();
        }

        return parentFile;
    }

    public long lastModified() {
        long lastModifiedTimeInMs = 0;

        if (mFile != null) {
            lastModifiedTimeInMs = mFile.lastModified();
        }

        return lastModifiedTimeInMs;
    }

    public long length() {
        long size = 0;

        if (mFile != null) {
            size = mFile.length();
        }

        return size;
    }

    public void renameTo(File newFile) {
        if (mFile != null) {
            mFile.renameTo(newFile);
        }
    }

    public synchronized void setThreshold(Class aClass, LogLevel logLevel) {
        if (aClass != null) {
            // Appends rather than replaces. Calling it twice for one class leaves two masks, and
            // the newer one decides.
            mMaskList.add(new Mask(aClass.getName(), logLevel));
        }
    }

    public synchronized void setThreshold(Package aPackage, LogLevel logLevel) {
        if (aPackage != null) {
            mMaskList.add(new Mask(aPackage.getName(), logLevel));
        }
    }

    public synchronized void disableThreshold(Class aClass) {
        if (aClass != null) {
            // Removes every mask with exactly this name. Masks for enclosing packages still apply
            // to the class.
            disableThreshold(aClass.getName());
        }
    }

    public synchronized void disableThreshold(Package aPackage) {
        if (aPackage != null) {
            disableThreshold(aPackage.getName());
        }
    }

    private void initialize(File aFile) {
        // Called from the constructors before any setter, where mGroupName is still null, so file
        // creation and permission changes here happen only on later rollovers. An IOException is
        // rethrown as a RuntimeException that carries only its message.
        mFile = aFile;

        if (mFile != null) {
            if (!mFile.exists()) {
                if (mGroupName != null) {
                    try {
                        mFile.createNewFile();
                        changeFilePermissions();
                    }
                    catch (IOException e) {
                        throw new RuntimeException(e.toString());
                    }
                }
            }
        }
    }

    private synchronized boolean atOrAboveThreshold(LogLevel logLevel) {
        boolean result = false;

        // With no masks, the stack is never walked. Example: with the default DEFAULT (15),
        // add(INFO, ...) gives 10 < 15, so nothing is written.
        if (noMasks()) {
            // Nobody has set any masks on this class so just go by the default.
            result = logLevel.atOrAboveLevel(mDefaultLogLevel);
        }
        else if (isClassEnabled(sContext.getCallingClassName(), logLevel)) {
            // Masks have been set, so check whether the calling class is enabled.
            result = true;
        }

        return result;
    }

    private synchronized void writeEntry(LogLevel logLevel, String message) {
        if (mFile != null || mPrintStream != null) {
            String xtra = "";

            if (logLevel != LogLevel.DEFAULT) {
                xtra = " " + logLevel.toString();
            }

            String threadName = "";

            if (mDisplayThreadName) {
                threadName = " {" + Thread.currentThread().getName() + "}";
            }

            Date date = new Date();
            // Example: an ERROR entry with thread names on reads as the date, " ERROR: {main}",
            // two spaces and the message, then a newline. DEFAULT entries carry no level tag.
            String entry = String.format("%s%s:%s  %s\n", date, xtra, threadName, message);

            if (mFile != null) {
                //
                // File Log...
                //
                rolloverIfNecessary();

                try {
                    FileUtil.appendToFile(mFile, entry);
                }
                catch (IOException e) {
                    // Sucks that we can't write it out but there isn't anything
                    // more we can do about it here.
                }
            }
            else if (mPrintStream != null) {
                //
                // PrintStream Log...  There are times when we don't want to write anything but
                // just want to do it silently.  The easiest way to handle this is to pass
                // in either null or a PrintWriter that discards all the entries.
                //
                PrintStream printStream = mPrintStream;

                // If we're writing error entries, write them to standard err.
                if (printStream == System.out && logLevel == LogLevel.ERROR) {
                    // Only the exact System.out stream is redirected; any other stream gets ERROR
                    // entries as well.
                    printStream = System.err;
                }

                //
                // The stream may have been closed elsewhere; don't let that propagate.
                //
                try {
                    printStream.print(entry);
                }
                catch (Throwable e) {
                    // Try not to barf.
                }
            }
        }
    }

    private void changeFilePermissions() throws ExecCmdException {
        // Sets the file's group to mGroupName, then adds group write permission.
        UnixUtil.chgrp(mGroupName, mFile);
        UnixUtil.chmod("g+w", mFile);
    }

    private void rolloverIfNecessary() {
        // File.length() is 0 for a missing file, so a missing file rolls over only when the limit
        // is 0 or less.
        if (mFile.length() >= mSizeLimit) {
            rollover();
        }
    }

    private boolean canExceptionBeIgnored(Throwable aThrowable) {
        boolean ignore = false;

        if (mNonEmailedExceptionTypes != null) {
            for (String className : mNonEmailedExceptionTypes) {
                if (   aThrowable.getClass().getName().equals(className)) {
                    ignore = true;
                    break;
                }
            }
        }

        return ignore;
    }

    private void sendEmail(String details) {
        // Used by add for ERROR entries: default recipients only, and no exception, so the built
        // subject says Error.
        sendEmail(mErrorEmailRecipients, details, null);
    }

    private void sendEmail(Collection<String> aRecipientList, String details, Throwable cause) {
        if (CollectionUtil.isSet(aRecipientList)) {
            com.pelbetor.seattle.util.email.Email email = EmailCentral.createEmail();
            email.addRecipients(aRecipientList);

            String subjectLine = mErrorEmailSubjectLine;

            // A set subject line is used as is. Otherwise the subject is built from the app name,
            // the exception's simple name or "Error", and the host; for example, app Server with
            // an IOException gives "Server IOException logged on " plus the local host name.
            if (!StringUtil.isSet(subjectLine)) {
                StringBuilder buf = new StringBuilder(getAppName());
                buf.append(" ");

                if (cause != null) {
                    buf.append(cause.getClass().getSimpleName());
                }
                else {
                    buf.append("Error");
                }

                buf.append(" logged on " + NetUtil.getLocalHostname());
                subjectLine = buf.toString();
            }

            email.setSubject(subjectLine);

            Date date = new Date();
            email.setBody(date + ":\n\n" + details);

            try {
                email.send();
            }
            catch (Exception exception) {
                // Send failures go through writeEntry instead of add, so they are never mailed
                // themselves and cannot loop back here.
                writeEntry(LogLevel.ERROR, ExceptionUtil.getStackTrace(exception));
            }
        }
    }

    private boolean noMasks() {
        return mMaskList.size() == 0;
    }

    private synchronized boolean isClassEnabled(String classname, LogLevel logLevel) {
        // Walks the masks newest first and returns the verdict of the first one whose name equals
        // the class, or is followed in it by '$' or '.'. For example, mask com.a matches com.a.B
        // and com.a$Inner but not com.ab. If nothing matches, the default threshold decides.
        for ( int idx = mMaskList.size() - 1;  idx >= 0;  idx-- ) {
            Mask mask = mMaskList.get(idx);
            String mask_str = mask.getMaskString();

            if (mask_str.equals(classname) ||
                classname.startsWith(mask_str + '$') ||
                classname.startsWith(mask_str + '.')) {

                return logLevel.atOrAboveLevel(mask.getLevel());
            }
        }

        return logLevel.atOrAboveLevel(mDefaultLogLevel);
    }

	private void disableThreshold(String name) {
		if ( CollectionUtil.isSet(mMaskList) ) {
			for ( int idx = 0;  idx < mMaskList.size();  idx++ ) {
				Mask mask = mMaskList.get(idx);
				if ( mask.getMaskString().equals(name) ) {
					// idx is stepped back because later masks shift left after a removal;
					// otherwise the mask right after a removed one would be skipped. Only the
					// synchronized public overloads call this method.
					mMaskList.remove(idx--);
				}
			}
		}
	}

    /**
     * Pairs a class or package name with its threshold. Both values are set only in the
     * constructor.
     */
    private class Mask  {
    	private String mMaskString;
    	private LogLevel mLevel;

    	public Mask(String name, LogLevel level) {
    		mMaskString = name;
    		mLevel = level;
    	}

    	public String getMaskString() {
    		return mMaskString;
    	}

    	public LogLevel getLevel() {
    		return mLevel;
    	}
    }
}
