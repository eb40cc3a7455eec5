package com.pelbetor.seattle.exception;

import com.pelbetor.seattle.util.CollectionUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;

/**
 * Utility methods to manage exceptions and stack traces.
 *
 */
public class ExceptionUtil {
    /**
     * Get a string representation of the given throwable that's of
     * the form "[classname]: [message]", e.g.,
     * java.lang.ExceptionInInitializerError: Something went wrong...
     */
    public static String getMessagePlusClassname(Throwable throwable) {
        // A null message appears as the text "null", for example "java.lang.IllegalStateException:
        // null".
        return throwable.getClass().getName() + ": " + throwable.getMessage();
    }
    
    /**
     * Get the stack trace of the given throwable as a string.
     */
    public static String getStackTrace(Throwable throwable) {
        // The trace is built in memory. StringWriter.close declares IOException, which is why the
        // empty catch follows.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        printWriter.close();
        try {
            stringWriter.close();
        }
        catch (IOException e) {
            // Suppress any IOExceptions.
        }
        return stringWriter.toString();
    }

    /**
     * Get the stack trace for the given throwabvle, and strip out everything
     * up through and including the message.
     */
    public static String getStackTraceMinusMessage(Throwable throwable) {
        // Get the stack trace as a string.
        String stackTrace = ExceptionUtil.getStackTrace(throwable);
        
        // Get the exception message (or the class name, if no
        // message was provided).
        String message = throwable.getMessage();
        // printStackTrace starts its first line with the class name, so the class name serves as
        // the marker when there is no message.
        if (null == message) {
            message = throwable.getClass().getName();
        } else {
            message = ": " + message;
        }
        
        // Strip the message, and everything up to it, from the stack trace.
        if (stackTrace.indexOf(message) >= 0) {
            // Keeps only what follows the first occurrence of the marker. The result therefore
            // starts with the line break that ended the first line. For "java.lang.Throwable\n\tat
            // a.B.c(B.java:5)" the result is "\n\tat a.B.c(B.java:5)".
            stackTrace = stackTrace.substring(stackTrace.indexOf(message) + message.length());
        }
        
        return stackTrace;
    }
    
    /**
     * Get the stack trace element that represents the code that called the
     * calling method.
     */
    public static StackTraceElement getCallingStackTraceElement() {
        // Get the current stack trace, and skip over the exception message.
        String stackTrace = getStackTraceMinusMessage(new Throwable());

        // Get a BufferedReader for the stack trace.
        BufferedReader in = new BufferedReader(new StringReader(stackTrace));
        
        // Read in the lines that represent the current method (4 calls deep in the
        // stack).
        try {
            try {
                // The first readLine returns the empty rest of the message line. The second
                // returns this method's frame and the third returns its caller's frame. The fourth
                // line is the frame that called that caller.
                in.readLine();
                in.readLine();
                in.readLine();
                String callingLine = in.readLine();
                // Now we should be sitting on the calling method.
                return new StackTraceElement(callingLine);
            }
            finally {
                if (null != in) {
                    in.close();                    
                }
            }
        }
        catch (IOException ioe) {
            // readLine and close declare IOException, so it is rethrown unchecked.
            throw new RuntimeException(
                "Error while trying to parse the stack trace!", ioe);
        }
    }

    /**
     * Get the stack trace element that represents the class that called the
     * current class.
     * 
     * @return the StackTraceElement that represents the class that called
     *     the current class.
     */
    public static StackTraceElement getStackTraceElementForCallingClass() {
        // Get the current stack trace, and skip over the exception message.
        String stackTrace = getStackTraceMinusMessage(new Throwable());

        // Get a BufferedReader for the stack trace.
        BufferedReader in = new BufferedReader(new StringReader(stackTrace));
        
        try {
            StackTraceElement callerStackTraceElement = null;
            try {
                // In this method, we read in the line that represents the method
                // that we're in (two calls deep in the stack) and reference it
                // as the current class.
                
                // Parse the current stack trace line to get the current class.
                in.readLine();
                // Skips the empty rest of the message line and this method's frame. currentLine is
                // then the frame of the caller whose own caller is wanted.
                in.readLine();
                String currentLine = in.readLine();
                StackTraceElement currentStackTraceElement =
                    new StackTraceElement(currentLine);
                String currentClass = currentStackTraceElement.getClassName();

                // We now read through the stack trace to find the first
                // stack trace element whose class doesn't match the
                // current method's class.  We use each stack trace element to
                // initialize a StackTraceElement object (note that InnerClasses and
                // the like might throw this off, since they might have the
                // same package and class as the parent, while they aren't
                // the same at all -- so we compare packagenames and class names
                // together as a safety measure.

                // Initialize the callerStackTraceElement to the
                // current stack trace element.
                callerStackTraceElement = currentStackTraceElement;
                
                // Read through the calling line to find a line whose class
                // doesn't match the current class.
                String stackElement = currentLine;
                // The class check comes first, so no further line is read once a frame from
                // another class is found. Class names include the package, and an inner class such
                // as Outer$Inner counts as a different class from Outer. If the trace runs out,
                // the last frame parsed is returned, and it may still belong to currentClass.
                while (   currentClass.equals(callerStackTraceElement.getClassName())
                       && null != (stackElement = in.readLine())                    ) {
                    callerStackTraceElement = new StackTraceElement(stackElement);
                }
            }
            finally {
                if (null != in) {
                    in.close();                    
                }
            }
            return callerStackTraceElement;
        }
        catch (IOException ioe) {
            throw new RuntimeException(
                "Error while trying to parse the stack trace!", ioe);
        }
    }

    /**
     * Get the stack trace element that represents the package that called 
     * the current package.
     * 
     * @return the StackTraceElement that represents the package that called
     *     the current package.
     */
    public static StackTraceElement getStackTraceElementForCallingPackage() {
        // Passing null means no package is excluded.
        return getStackTraceElementForCallingPackage(null);
    }

    /**
     * Get the stack trace element that represents the package that called 
     * the current package.  The caller may specify a set of package names
     * to exclude when looking for the calling class.
     * 
     * @param packagesToExclude the set of package names to exclude in
     *     this search.  If this parameter is null or empty, nothing
     *     will be excluded.
     * @return the StackTraceElement that represents the package that called
     *     the current package.
     */
    public static StackTraceElement getStackTraceElementForCallingPackage(
            Collection<String> packagesToExclude                           ) {
        // Get the current stack trace, and skip over the exception message.
        String stackTrace = getStackTraceMinusMessage(new Throwable());

        // Get a BufferedReader for the stack trace.
        BufferedReader in = new BufferedReader(new StringReader(stackTrace));
        
        try {
            try {
                // In this method, we read in the line that represents the method
                // that we're in (two calls deep in the stack) and reference it
                // as the current class.
                
                // Parse the current stack trace line to get the current class.
                in.readLine();
                in.readLine();
                // When this method is reached through the no-argument overload, this frame is
                // still inside this class. The loop below moves past such frames.
                String currentLine = in.readLine();
                StackTraceElement currentStackTraceElement =
                    new StackTraceElement(currentLine);
                // Skip any frames that are still inside this class.
                while ( currentStackTraceElement.getClassName().equals( ExceptionUtil.class.getName() ) ) {
                	// Moves past every frame of this class, so that currentPackage belongs to the
                	// first caller outside it.
                	currentStackTraceElement =
                        new StackTraceElement(in.readLine());
                }
                
                String currentPackage = currentStackTraceElement.getPackageName();

                // We now read through the stack trace to find the first
                // stack trace element whose package doesn't match the
                // current method's package and isn't excluded.
                StackTraceElement callerStackTraceElement = currentStackTraceElement;
                
                // Read through the following lines to find a line whose package
                // doesn't match the current package and isn't excluded.
                String stackElement;
                // Keeps reading while the frame is in the starting package or in an excluded
                // package, and stops at the first frame that is in neither. If the lines run out,
                // the last frame parsed is returned.
                while (   (   currentPackage.equals(callerStackTraceElement.getPackageName())
                           || stackTraceElementIsExcluded(
                                  callerStackTraceElement, packagesToExclude))
                       && null != (stackElement = in.readLine())                    ) {
                    callerStackTraceElement = new StackTraceElement(stackElement);
                }
                return callerStackTraceElement;
            }
            finally {
                if (null != in) {
                    in.close();                    
                }
            }
        }
        catch (IOException ioe) {
            throw new RuntimeException(
                "Error while trying to parse the stack trace!", ioe);
        }
    }
    
    /**
     * Helper method for determining if the current package has been
     * excluded in this search.
     * 
     * @param packagesToExclude the set of package names to exclude in
     *     this search.  If this parameter is null or empty, nothing
     *     will be excluded.
     * @return true if the current package has been excluded; false if
     *     it shouldn't be excluded.
     */
    private static synchronized boolean stackTraceElementIsExcluded(
                                             StackTraceElement el,
                                             Collection<String> packagesToExclude ) {
        // Initialize the return value.
        boolean isExcluded = false;
        
        // Check for packagesToExclude.
        if (CollectionUtil.isSet(packagesToExclude)) {
            // Check each of the packages in the packagesToExclude set.
            String packageName = el.getPackageName();
            // Compares whole package names, ignoring case. Excluding "com.x" does not exclude
            // "com.x.y".
            for (String pkg : packagesToExclude) {
                // Check if the current stackTraceElement's package 
                // matches the excluded package name.
                if (packageName.equalsIgnoreCase(pkg)) {
                    // Flip the isExcluded flag.
                    isExcluded = true;
                    
                    // Break this loop and return.
                    break;
                }
            }
            
        }
        return isExcluded;
    }
}
