package com.pelbetor.seattle.exception;

/**
 * Class to encapsulate a single element of a stack trace.
 *
 */
public class StackTraceElement {
    /**
     * Package name, as cut from the class name during parsing.
     */
    private String mPackageName;
    private String mClassName;
    private String mMethodName;
    private int mLineNumber;
    
    /**
     * Protected constructor; instances are created from within this package.
     * 
     * @param stackTraceLine  the string version of the stack trace element
     *     that this object represents.
     */
    protected StackTraceElement(String stackTraceLine) {
        // Expects one line as printed by printStackTrace, for example "\tat
        // com.x.Foo.bar(Foo.java:42)". A null line throws NullPointerException.
        parseStackTraceLine(stackTraceLine);
    }
    
    /**
     * Get the package name for the class represented by this stack trace element.
     * 
     * @return the package name for the class represented by this stack trace element.
     */
    public String getPackageName() {
        return mPackageName;
    }
    
    /**
     * Get the class name for the class represented by this stack trace element.
     * 
     * @return the class name for the class represented by this stack trace element.
     */
    public String getClassName() {
        return mClassName;
    }
    
    /**
     * Get the method name for the class represented by this stack trace element.
     * 
     * @return the method name for the class represented by this stack trace element.
     */
    public String getMethodName() {
        return mMethodName;
    }
    
    /**
     * Get the line number for the method represented by this stack trace element,
     * or -1 if the line isn't specified.
     * 
     * @return the line number for the method represented by this stack trace element.
     */
    public int getLineNumber() {
        return mLineNumber;
    }
    
    /**
     * Return a more intuitive String representation of this object.
     *
     * @return a String representation of this object.
     */
    public String toString() {
        // The class name already includes its package, so this gives "com.x.Foo.bar:42", or
        // "com.x.Foo.bar:-1" when the line is unknown.
        return   mClassName + "."
               + mMethodName + ":" + mLineNumber;
    }
    
    
    /**
     * Parse the given stack trace line into its component objects.
     * 
     * @param stackTraceLine  the line to parse.
     */
    private void parseStackTraceLine(String stackTraceLine) {
        // The text between "at " and "(" is the qualified method name, for example
        // "com.x.Foo.bar".
        String qualifiedMethodName =
            stackTraceLine.substring(  stackTraceLine.indexOf("at ") + 3
                                    , stackTraceLine.indexOf("(")        );
        
        int lastDot = qualifiedMethodName.lastIndexOf(".");
        // Everything before the last dot is the class, including its package ("com.x.Foo"). What
        // follows is the method ("bar").
        mClassName = qualifiedMethodName.substring(0, lastDot);
        mMethodName = qualifiedMethodName.substring(lastDot + 1);
        
        lastDot = mClassName.lastIndexOf(".");
        // The package is the class name up to its last dot, "com.x". A class with no package has
        // no dot, and its package is the empty name.
        mPackageName = (lastDot < 0) ? "" : mClassName.substring(0, lastDot);
        
        // Uses the first colon in the line. The number runs from after it to just before the
        // closing ")", so "Foo.java:42)" gives 42. "(Native Method)" and "(Unknown Source)" have
        // no colon and give -1.
        int lastColon = stackTraceLine.indexOf(":");
        if (lastColon > 0) {
            mLineNumber = Integer.parseInt(
                              stackTraceLine.substring(  lastColon + 1
                                                       , stackTraceLine.length() - 1));
        }
        else {
            mLineNumber =-1;
        }
    }
}
