package com.pelbetor.seattle.servlet.usage;

/**
 * The missing application name is kept apart from the message, so callers can read it without
 * parsing the text.
 */
class AppMissingException
        extends Exception
  {
    private String mAppName;

    /**
     * Create an AppMissingException with the specified
     * Application name that was not found.
     *
     * @param appName  the name of the application not found
     */
    public AppMissingException(String appName)
      {
        super("Don't know about application '" + appName + "'");
        mAppName = appName;
    }

    /**
    * Get the application name not found.
    *
    * @return the application name
    */
    public String getAppName()
      {
        return mAppName;
    }
}
