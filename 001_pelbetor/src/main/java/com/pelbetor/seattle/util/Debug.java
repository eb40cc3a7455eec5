package com.pelbetor.seattle.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Class to provide debugging support for development and testing.  Debug is typically used as follows:
 *
 * <pre>
 * Debug debug = Debug.getInstance(); // Always use the static getInstance method to ensure that
 *                                    //  we are always using the singleton instance.
 *
 * debug.enable();                    // Enable debugging for this run of the application
 *
 * if(debug.isDebugOn()) {            // Don't perform potentially expensive formatting of
 *                                    //  debug messages if the messages won't actually be shown
 *    debug.msg("Starting loop.");    // Note that the string passed to debug.msg is NOT a format
 *                                    //  string.
 *
 *    debug.msg(DebugLevel.MINIMAL,   // One can also provide a "debugging level" which will cause
 *              "This a debug msg."); //  the message to be displayed only if it is at or below
 *                                    //  the enabled debugging level.  The predefined levels
 *                                    //  'OFF', 'MINIMAL', 'DEFAULT' and 'VERBOSE' are defined in
 *                                    //  the DebugLevel enum.
 * }
 *
 * long startTime = System.currentTimeMillis();
 * // ... Code to time here...
 * debug.timingMsg("Step 1", startTime); // Will cause a message such as "Step 1 took: 2.3
 *                                    //  seconds" to be shown in the debugging output.
 *
 * long start = System.currentTimeMillis();
 * // ... Code to time here...
 * long end = System.currentTimeMillis();
 * debug.timingMsg("Verifying", start, end); // Alternatively provide both the start and end times.
 *
 * // Globally changing debugging activity for an application...
 * debug.enable(DebugLevel.VERBOSE);
 * debug.disable();
 * </pre>
 */
public class Debug {

    private static final String nl                     = StringUtil.newLine;
    private static final Debug  sInstance              = new Debug();

    private static final DebugLevel DEFAULT_DEBUG_LEVEL      = DebugLevel.DEFAULT; // When using the 'enable()'
                                                                                  //  method, use this level.
    private static SimpleDateFormat sDateFormat             = new SimpleDateFormat("MMM dd HH:mm:ss");
    private static SimpleDateFormat sMillisecondsDateFormat = new SimpleDateFormat("MMM dd HH:mm:ss.SSS");

    private static boolean          TYPE_ENABLE             = true;
    private static boolean          TYPE_DISABLE            = false;

    private DebugLevel              mDefaultLevel           = DebugLevel.DEFAULT;

    /**
     * A class that uses the Java security manager to generate a context so that we can easily
     * find out the class that called Debug's msg method.
     */
    private final ClassContext sContext = new ClassContext();

    private boolean         mIsDebugOn           = false;
    private List<Mask>      mMaskList            = new ArrayList<Mask>();
    private boolean         mGlobalEnabled       = false;

    private boolean         mPrintClassName      = true;
    private boolean         mUseFullClassName    = true;
    private PrintWriter     err                  = new PrintWriter(System.err);

    /**
     * Hashtable to store where to send the output for each debugging level.  Key is a
     * DebugLevel and the value is a PrintWriter.
     */
    private final Hashtable<DebugLevel, PrintWriter> mLevelDestination = new Hashtable<DebugLevel, PrintWriter>();

    private LogFile mLogFile;
    private PrintWriter mFileWriter;

    private boolean                                  mUseDate;
    private boolean                                  mDisplayMilliseconds;
    private boolean                                  mDisplayThreadName;
    private boolean                                  mHTMLMode;

    /**
     * The instantiation of Debug.  Singleton, so use the static getInstance method.
     */
    private Debug() {
        // Always put every level in here to prevent nulls errors!
        mLevelDestination.put(DebugLevel.OFF, err);
        mLevelDestination.put(DebugLevel.MINIMAL, err);
        mLevelDestination.put(DebugLevel.DEFAULT, err);
        mLevelDestination.put(DebugLevel.VERBOSE, err);

        mUseDate             = false; // Useful to get timing info
        mDisplayMilliseconds = false; // If true, but mUseDate is false, then no effect.
        mDisplayThreadName   = false; // Useful to find out who called debug.msg from which thread.
        mHTMLMode            = false;
        disable();      // Make certain that debugging isn't turned on by default.
    }

    /**
     * Returns the only instance of Debug.
     * @return  Singleton Debug object.
     */
    public static Debug getInstance() {
        return sInstance;
    }

    /**
     * Runtime enable of debugging for all classes at the default debug level.
     */
    public void enable() {
        enable(DEFAULT_DEBUG_LEVEL);
    }

    /**
     * Runtime enable of debugging for all classes, clearing any registered masks.
     * In this mode, debug.msg displays debug messages of the designated levels and below.
     * @param level The debug level to enable debugging at.
     */
    public synchronized void enable(DebugLevel level) {
        mIsDebugOn      = true;
        mGlobalEnabled  = true;
        mMaskList.clear();
        mDefaultLevel   = level;
        msg("Global Debug enabled at level " + level);
    }

    /**
     * Turns ON debugging for any class whose fully qualified name equals the maskString, or
     * is an inner class or subpackage member of it.  It is typically used to turn on debugging
     * for just your code with the usual java packaging standard.
     * @param maskString The fully qualified class or package name to enable debugging for.
     */
    public void enable(String maskString) {
        enable(maskString, mDefaultLevel);
    }

    /**
     * Turns ON debugging for any class whose fully qualified name equals the maskString, or
     * is an inner class or subpackage member of it.
     * @param maskString The fully qualified class or package name to enable debugging for.
     * @param level The level of debugging to turn on for the mask
     */
    public synchronized void enable(String maskString, DebugLevel level) {
        mMaskList.add(new EnableMask(maskString, level));
        mIsDebugOn = true;
    }

    /**
     * Turns ON debugging for class <code>clazz</code>.  Code example:<br>
     * <code>debug.enable(this.getClass());</code>
     * @param clazz The name of the class that debug.msg is called in.
     */
    public void enable(Class clazz) {
        // Don't throw a NPE for a null class.
        if(clazz != null) {
            enable(clazz, mDefaultLevel);
        }
    }

    /**
     * Turns ON debugging for class <code>clazz</code> at level <code>level</code>.<br>
     * Code example:<br>
     * <code>debug.enable(this.getClass(), DebugLevel.VERBOSE);</code>
     * @param clazz The name of the class that debug.msg is called in.
     * @param level The debug level to set for the class
     */
    public synchronized void enable(Class clazz, DebugLevel level) {
        mMaskList.add(new EnableMask(clazz.getName(), level));
        mIsDebugOn = true;
    }

    /**
     * Turns ON debugging for the package and all of it's subpackages.
     * @param pkg Package to enable debugging for.
     */
    public synchronized void enablePackage(String pkg) {
        enablePackage(pkg, DEFAULT_DEBUG_LEVEL);
    }

    /**
     * Turns ON debugging for the package and all of it's subpackages at the designated debug
     * level <code>level</code>.
     * @param pkg Package to enable debugging for.
     */
    public synchronized void enablePackage(String pkg, DebugLevel level) {
        mMaskList.add(new EnableMask(pkg, level));
        mIsDebugOn = true;
    }

    /**
     * Turns ON debugging for the package and all of it's subpackages.
     * @param p Package to enable debugging for.
     */
    public synchronized void enable(Package p) {
        enable(p, DEFAULT_DEBUG_LEVEL);
    }

    /**
     * Turns ON debugging for the package and all of it's subpackages at the designated
     * level <code>level</code>.
     * @param p Package to enable debugging for.
     */
    public synchronized void enable(Package p, DebugLevel level) {
        mMaskList.add(new EnableMask(p.getName(), level));
        mIsDebugOn = true;
    }

    /**
     * Disable debugging for class <code>clazz</code>.  Code example:<br>
     * <code>debug.disable(this.getClass());</code>
     * @param clazz The name of the class that debug.msg is called in.
     */
    public synchronized void disable(Class clazz) {
        if(clazz != null) {
            mMaskList.add(new DisableMask(clazz.getName()));
        }
    }

    /**
     * Disable debugging for the entire package <code>pkg</code>.  All subpackages inherit
     * the parent package's parameter.
     * @param pkg   Package
     */
    public synchronized void disable(Package pkg) {
        if(pkg != null) {
            mMaskList.add(new DisableMask(pkg.getName()));
        }
    }

    /**
     * Turn OFF debugging for any class whose fully qualified name equals the maskString, or
     * is an inner class or subpackage member of it.
     * @param maskString The fully qualified class or package name to disable debugging for.
     */
    public synchronized void disable(String maskString) {
        mMaskList.add(new DisableMask(maskString));
    }

    /**
     * Disable ALL debugging.  This will scrub any previous enablings of debugging.
     */
    public synchronized void disable() {
        mMaskList.clear();
        mIsDebugOn = false;
        mGlobalEnabled = false;
    }

    /**
     * @return Whether debug shows the current thread's name with each call to msg().
     */
    public boolean displayThreadName() {
        return mDisplayThreadName;
    }

    /**
     * Tells debug to show a name with each call to msg() that identifies the current thread.
     * Useful for UIs or servlets that handle multiple requests at one time.
     * @param show  An indication if debug should show the thread name or not.
     */
    public void displayThreadName(boolean show) {
        mDisplayThreadName = show;
    }

    /**
     * Has debug show the date along with each call to msg()
     */
    public void enableUseDate() {
        mUseDate = true;
    }

    public void disableUseDate() {
        mUseDate = false;
    }

    public void enableMillisecondsDisplay() {
        mDisplayMilliseconds = true;
    }

    public void disableMillisecondsDisplay() {
        mDisplayMilliseconds = false;
    }

    /**
     * Has no effect; output is always flushed on every call to msg.
     */
    public void enableFlush() {

    }

    /**
     * Has no effect; output is always flushed on every call to msg.
     */
    public void disableFlush() {
    }

    /**
     * Have debug wrap each call to msg with "&lt;pre&gt;" and "&lt;/pre&gt;" tags so they go to a Web browser
     * with nice formatting.
     */
    public void enableHTMLMode() {
        mHTMLMode = true;
    }

    public void disableHTMLMode() {
        mHTMLMode = false;
    }

    /**
     * Have debug show the full class name for each call to msg()
     */
    public void enableFullClassName() {
        mUseFullClassName = true;
    }

    public void disableFullClassName() {
        mUseFullClassName = false;
    }

    /**
     * @param logFile Where to send debug text.  Overrides other output destination settings.
     */
    public void setLogFile(LogFile logFile) {
        mLogFile = logFile;
    }

    public LogFile getLogFile() {
        return mLogFile;
    }

    public void setDestination(File file) throws FileNotFoundException {
        PrintStream ps = new PrintStream(new FileOutputStream(file));
        PrintWriter pw = new PrintWriter(ps);
        for(DebugLevel level : mLevelDestination.keySet()) {
            mLevelDestination.put(level, pw);
        }
        if(mFileWriter != null) {
            mFileWriter.close();
        }
        mFileWriter = pw;
    }

    public void setDestination(DebugLevel level, File file) throws FileNotFoundException {
        PrintStream ps = new PrintStream(new FileOutputStream(file));
        PrintWriter pw = new PrintWriter(ps);
        mLevelDestination.put(level, pw);
    }

    public void setDestination(PrintStream stream) {
        setDestination(new PrintWriter(stream));
    }

    public void setDestination(PrintWriter writer) {
        for(DebugLevel level : mLevelDestination.keySet()) {
            setDestination(level, writer);
        }
    }

    private void setDestination(DebugLevel level, PrintWriter writer) {
        mLevelDestination.put(level, writer);
    }

    public void setDestination(DebugLevel level, PrintStream stream) {
        PrintWriter writer = new PrintWriter(stream);
        mLevelDestination.put(level, writer);
    }

    /**
     * Display a debug message.  Generally caller should compare msg text with condition on debug
     * being enabled so time is not spent creating un-needed debug text.  m is not a format
     * string.
     */
    public void msg(String m) {
        msg(DEFAULT_DEBUG_LEVEL, m);
    }

    synchronized public void msg(DebugLevel level, String m) {
        if(!isDebugOn(level)) return;

        StringBuilder buffer = new StringBuilder();
        if(isHTMLModeOn()) {
            buffer.append("<pre>");
        }

        if(isUseDateOn()) {
            String datestamp = null;
            if(isMillisecondsDisplayOn()) {
                datestamp = sMillisecondsDateFormat.format(new Date());
            } else {
                datestamp = sDateFormat.format(new Date());
            }
            buffer.append("[" + datestamp + "] ");
        }

        if(mDisplayThreadName) {
            String name = Thread.currentThread().getName();
            buffer.append("{" + name + "} ");
        }

        if (mPrintClassName) {
            String callingClassName = sContext.getCallingClassName();
            if(mUseFullClassName) {
                buffer.append(callingClassName);
            } else {
                buffer.append(callingClassName.substring(callingClassName.lastIndexOf('.') + 1));
            }
        }

        buffer.append(": " + m);

        if(isHTMLModeOn()) {
            buffer.append("</pre>");
        }
        write(level, buffer.toString());
    }

    /**
     * Write out some text (<code>text</code>) at a given debugging level (<code>level</code>).
     */
    private void write(DebugLevel level, String text) {

        if(mLogFile != null) {
            mLogFile.addEntry(text);
        } else {
            PrintWriter pw = mLevelDestination.get(level);
            pw.println(text);
            // Always flush so no output is lost if the process terminates.
            pw.flush();
        }
    }

    /**
     * Returns true/false depending on whether or not debugging (at the default level) is enabled.
     * @return boolean Returns 'true' if debug messages are enabled, 'false' if not.
     */
    public boolean isDebugOn() {
        return isDebugOn(DEFAULT_DEBUG_LEVEL);
    }

    /**
     * @param level The debug level to use as the threshold for determining if debugging is
     * currently enabled.
     * @return Returns 'true' if the current debug level is greater than or equal to the
     * level of the debugging message.  For this method, level is a target level, not a new
     * setting of the current debug level.
     */
    synchronized
    public boolean isDebugOn(DebugLevel level) {

        if(!mIsDebugOn) {
            // Debugging is globally off.
            return false;
        }

        if(noMasks()) {
            // Debugging is on at or below the current default level.
            if(level.atOrBelowLevel(mDefaultLevel)) {
                return true;
            } else {
                return false;
            }
        }

        String classname = sContext.getCallingClassName();
        if(isClassEnabled(classname, level)) {
            return true;
        }

        // Otherwise, debug is off for this class
        return false;
    }

    public boolean isUseDateOn() {
        return mUseDate;
    }

    public boolean isMillisecondsDisplayOn() {
        return mDisplayMilliseconds;
    }

    public boolean isFlushOn() {
        return true;
    }

    public boolean isHTMLModeOn() {
        return mHTMLMode;
    }

    /**
     * Determines how long an operation takes and displays this information in seconds.
     * This will display only when debug messages can be displayed.
     * @param label    A simple label naming the timed operation.
     * @param startTime    The starting value returned by System.currentTimeMillis()
     */
    public void timingMsg(String label, long startTime) {
        if(isDebugOn()) {
            long endTime = System.currentTimeMillis();
            timingMsg(label, startTime, endTime);
        }
    }

    /**
     * Determines how long an operation takes and displays this information in seconds.
     * This will display only when debug messages can be displayed.
     * @param label        A simple label naming the timed operation.
     * @param startTime    The starting value returned by System.currentTimeMillis()
     * @param endTime      The ending value that represents System.currentTimeMillis() after the
     *          "work" to be benchmarked is concluded.
     */
    public void timingMsg(String label, long startTime, long endTime) {
        if(isDebugOn()) {
            double floatTime = (float)(endTime - startTime) / 1000.0;     // Convert to seconds
            msg(label + " took: " + floatTime + " seconds" + nl);
        }
    }

    /**
     * A simple interface to determine if ANY masks have been registered.
     * @return 'true' if no masks were registered
     */
    private boolean noMasks() {
        return (mMaskList.size() == 0);
    }

    /**
     * Checks that the masks so far registered indicate that the current class is programmatically
     * enabled or not.  A class matching no mask is enabled only under a global enable.
     * @param classname The name to be searched for as a mask.
     * @return 'true' if the string is active as a mask, 'false' otherwise.
     */
    synchronized
    private boolean isClassEnabled(String classname, DebugLevel level) {

        boolean currentClassIsEnabled = mGlobalEnabled && level.atOrBelowLevel(mDefaultLevel);

        for(int i = mMaskList.size() - 1; i >= 0; i--) {
            Mask mask = mMaskList.get(i);
            String maskString = mask.getMaskString();

            // Search for the mask string based on the following distinctly different cases:
            //  1.  We're looking for an inner classes (looking "outwards")
            //  2.  We're looking for ourselves ("this" exactly)
            //  3.  We're looking for a subpackage ("inwards") based on our class
            if(classname.equals(maskString) ||
               classname.startsWith(maskString + "$") ||
               classname.startsWith(maskString + ".")) {
                // Found the mask
                if(mask.getType() == TYPE_ENABLE) {
                    return level.atOrBelowLevel(mask.getDebugLevel());
                } else {
                    return false;
                }
            }
        }

        // After searching all the registered masks and not finding one that
        // matches the current class, use currentClassIsEnabled as the value.
        return currentClassIsEnabled;
    }

    /**
     * Internal class to automate getting the outer class name that is calling Debug.msg.
     * Uses the SecurityManager's getClassContext().
     */
    private class ClassContext extends SecurityManager {
        private static final String debugClassName = "com.pelbetor.seattle.util.Debug";
        public ClassContext() {
        }
        public String getCallingClassName() {
            Class[] callStack = getClassContext();

            // Start with 2.  The first two entries are this context class and Debug itself.
            for(int i = 2; i < callStack.length; i++) {
                String className = callStack[i].getName();
                if(!className.equals(debugClassName)) {
                    return className;
                }
            }

            // If we didn't find the caller's class, then throw an exception as we can
            // no longer guarantee the name of a class that is not us.
            throw new RuntimeException("Couldn't find the calling class on the class stack that wasn't 'com.pelbetor.seattle.util.Debug'");
        }
    }

    /**
     * "Registers" a class or package name with debug so that when a call to msg is made from a
     * class whose fully qualified name equals the mask string, or is an inner class or subpackage
     * member of it, the calling class will have debug information printed when the mask is enabled,
     * and will NOT have debug information printed when the mask is disabled.
     */
    private abstract class Mask {

        private boolean     mType;
        private String      mMaskString;
        private DebugLevel  mDebugLevel;

        public Mask(boolean type, String maskString, DebugLevel level) {
            mType = type;
            mMaskString = maskString;
            mDebugLevel = level;
        }

        public boolean getType() {
            return mType;
        }

        public String getMaskString() {
            return mMaskString;
        }

        public DebugLevel getDebugLevel() {
            return mDebugLevel;
        }
    }

    /**
     * A mask that causes a class to be enabled
     */
    private class EnableMask extends Mask {
        public EnableMask(String maskString, DebugLevel level) {
            super(TYPE_ENABLE, maskString, level);
        }
    }

    /**
     * A mask that causes a class to explicitly be disabled
     */
    private class DisableMask extends Mask {
        public DisableMask(String maskString) {
            super(TYPE_DISABLE, maskString, null);
        }
    }
}
