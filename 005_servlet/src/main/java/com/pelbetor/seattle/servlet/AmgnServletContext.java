package com.pelbetor.seattle.servlet;

import com.pelbetor.seattle.security.ldap.LDAPClient;
import com.pelbetor.seattle.servlet.mock.MockServletContext;
import com.pelbetor.seattle.util.PelbetorUser;
import com.pelbetor.seattle.util.AppMode;
import com.pelbetor.seattle.util.DateUtil;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.DebugLevel;
import com.pelbetor.seattle.util.StringUtil;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Wraps a ServletContext, passes every standard ServletContext call to it, and holds application
 * settings read from the context init parameters when a real context is given.
 */
public class AmgnServletContext implements ServletContext
{
  private ServletContext mServletContext;
  private AppMode mAppMode;
  private String mDebug;
  private DebugLevel mDebugLevel;
  private String mBuildDateString;
  private Date mBuildDate;
  private File mFileUploadRootDir;
  private String mPrimaryContactUID;
  private PelbetorUser mPrimaryContact;
  private String mOfflineUserUID;
  /**
   * Starts true, so usage logging stays on unless AppUsageLoggingEnabled is set; any set value
   * other than "true" (ignoring case) turns it off.
   */
  private boolean mAppUsageLogging = true;
  private boolean mUseBatchSystem;
  private String mBatchSystemHostLogin;
  private String mBatchSystemQueue;
  private Set<String> mErrorEmailRecipients = new HashSet<String>();
  private File mAppSpaceDir;
  private String mJsLibsHost;
  
  // Context parameters.
  private static final String CONTEXT_APP_MODE                  = "AppMode";
  private static final String CONTEXT_DEBUG                     = "Debug";
  private static final String CONTEXT_DEBUG_LEVEL               = "DebugLevel";
  private static final String CONTEXT_BUILD_DATE                = "BuildDate";
  private static final String CONTEXT_PRIMARY_SUPPORT_LOGIN     = "PrimarySupportLogin";
  private static final String CONTEXT_EMAIL_ON_ERROR_LIST       = "EmailOnErrorList";
  private static final String CONTEXT_FILE_UPLOAD_ROOT_DIR      = "FileUploadDir";
  private static final String CONTEXT_USER_SPACE_ROOT_DIR       = "UserSpaceDir";
  private static final String CONTEXT_APP_SPACE_ROOT_DIR       = "AppSpaceDir";
  private static final String CONTEXT_OFFLINE_USER_UID          = "OfflineUserUID";
  private static final String CONTEXT_APP_USAGE_LOGGING_ENABLED = "AppUsageLoggingEnabled";
  private static final String CONTEXT_USE_BATCH_SYSTEM          = "UseBatchSystem";
  private static final String CONTEXT_BATCH_SYSTEM_HOST_LOGIN   = "BatchSystemHostLogin";
  private static final String CONTEXT_BATCH_SYSTEM_QUEUE        = "BatchSystemQueue";
  private static final String CONTEXT_JS_LIBS_HOST              = "JsLibsHost";

  private static Debug debug = Debug.getInstance();
  
  
  /**
   * Uses a mock context and imports no settings, so every setting stays at its field default until
   * a setter is called.
   */
  public AmgnServletContext()
  {
    mServletContext = new MockServletContext();
  }
  
  
  public AmgnServletContext(ServletContext servletContext)
  {
    if (servletContext != null)
    {
      mServletContext = servletContext;
      // Settings are read only from a real context; the mock path below leaves them all unset.
      importContextXmlSettings(servletContext);
    }
    else
    {
      // We need a context. Since none was passed in, use a mock one.
      mServletContext = new MockServletContext();
    }
  }
  

  /**
   * Returns the application mode.
   * @return The application mode.
   */
  public AppMode getAppMode() { return mAppMode; }
  
  /**
   * Returns an array of the names of the classes and packages for which debug messages should
   * be printed.
   * @return An array of the names of the classes and packages for which debug messages should
   * be printed.
   */
  public String[] getClassesAndPackagesToDebug()
  {
    // Returns null, not an empty array, when the Debug parameter is unset or blank.
    String[] classes = null;
    if (StringUtil.isSet(mDebug))
    {
      // Splits on runs of whitespace, commas and semicolons: "a.B, c;d" gives {"a.B", "c", "d"}. A
      // leading separator yields an empty first element.
      classes = mDebug.split("[\\s,;]+");
    }
    return classes;
  }
  
  /**
   * Returns the debugging level.
   * @return The debugging level.
   */
  public DebugLevel getDebugLevel() { return mDebugLevel; }
  
  /**
   * Returns the raw string representation of the application build date.
   * @return The raw string representation of the application build date.
   */
  public String getBuildDateString() { return mBuildDateString; }
  
  /**
   * Returns the {@code Date} of the application build.
   * @return The {@code Date} of the application build.
   */
  public Date getBuildDate() { return mBuildDate; }
  
  /**
   * Returns the user ID of the default primary contact for issues and problems with any of the
   * applications.
   * @return The user ID of the default primary contact for issues and problems with any of the
   * applications.
   */
  public String getPrimaryContactUID() { return mPrimaryContactUID; }
  
  /**
   * Returns the default primary contact for problems with any of the applications.
   * @return The default primary contact for problems with any of the applications.
   */
  public PelbetorUser getPrimaryContact()
  {
    // The contact is looked up lazily and cached. Until a lookup returns a non-null user, each
    // call looks it up again. With no UID set this always returns null.
    if (null == mPrimaryContact && StringUtil.isSet(mPrimaryContactUID))
    {
      if (getAppMode() == AppMode.OFFLINE)
      {
        // Offline mode skips LDAP and stamps the configured UID onto the offline mock user.
        mPrimaryContact = ServletUtil.getOfflineMockUser();
        mPrimaryContact.setUID(mPrimaryContactUID);
      }
      else
      {
        mPrimaryContact = (new LDAPClient()).getPelbetorUser(mPrimaryContactUID);
      }
    }
    return mPrimaryContact;
  }
  
  /**
   * Returns the root directory for uploaded files.
   * @return The root directory for uploaded files.
   */
  public File getFileUploadRootDir() { return mFileUploadRootDir; }
  
  /**
   * Returns the user id of the user whose credentials are to be used when working offline.
   * @return The user id of the user whose credentials are to be used when working offline.
   */
  public String getOfflineUserUID() { return mOfflineUserUID; }

  /**
   * Returns a list of users who are to be emailed when a server error occurs.
   * @return A list of users who are to be emailed when a server error occurs.
   */
  public Collection<String> getEmailOnErrorList()
  {
    // Returns the live set, so changes made by a caller change the recipients held here.
    return mErrorEmailRecipients;
  }
  
  /**
   * Returns {@literal true} if application usage logging (which involves logging every call
   * made to a servlet) should be enabled.
   * @return {@literal true} if application usage logging (which involves logging every call
   * made to a servlet) should be enabled.
   */
  public boolean getAppUsageLoggingEnabled() { return mAppUsageLogging; }
  
  /**
   * Returns {@literal true} if the batch processing system should be used to run jobs in parallel
   * when a computation requires running a number of separate jobs.
   * @return {@literal true} if the batch processing system should be used to run jobs in parallel
   * when a computation requires running a number of separate jobs.
   */
  public boolean getUseBatchSystem() { return mUseBatchSystem; }
  
  /**
   * Returns the net login ID of the host machine of the batch system.
   * @return The net login ID of the host machine of the batch system.
   */
  public String getBatchSystemHostLogin() { return mBatchSystemHostLogin; }
  
  /**
   * Returns the name of the queue to be used when jobs are submitted to the batch system.
   * @return The name of the queue to be used when jobs are submitted to the batch system.
   */
  public String getBatchSystemQueue() { return mBatchSystemQueue; }
  
  /**
   * Returns the domain name of the server hosting the common JavaScript libraries.
   * @return The domain name of the server hosting the common JavaScript libraries.
   */
  public String getJsLibsHost() { return mJsLibsHost; }
  
  /**
   * Returns the directory where application files are kept.
   * @return The directory where application files are kept.
   */
  public File getAppSpaceDir() { return mAppSpaceDir; }
  
  
  // =========================
  // All the delegated methods
  // =========================
  @Override
  public Object getAttribute(String name) { return mServletContext.getAttribute(name); }

  @Override
  public Enumeration getAttributeNames() { return mServletContext.getAttributeNames(); }

  @Override
  public ServletContext getContext(String uripath) { return mServletContext.getContext(uripath); }

  @Override
  public String getContextPath() { return mServletContext.getContextPath(); }

  @Override
  public String getInitParameter(String name) { return mServletContext.getInitParameter(name); }
  
  /**
   * Returns the values of the indicated initialization parameter, or an empty set if none are set.
   * @param name The name of the parameter.
   * @return The values of the indicated initialization parameter, or an empty set if none are set.
   */
  public Set<String> getInitParameterValues(String name)
  {
    // Never returns null. Tokens are split like the Debug list, blank tokens are dropped and
    // duplicates collapse: " x, y;;x" gives {"x", "y"}.
    Set<String> params = new HashSet<String>(10);
    String param = getInitParameter(name);
    if (StringUtil.isSet(param))
    {
      for (String value : param.split("[\\s\\,\\;]+"))
      {
        if (StringUtil.isSet(value))
        {
          params.add(value);
        }
      }
    }
    return params;
  }

  @Override
  public Enumeration getInitParameterNames() { return mServletContext.getInitParameterNames(); }

  @Override
  public int getMajorVersion() { return mServletContext.getMajorVersion(); }

  @Override
  public String getMimeType(String file) { return mServletContext.getMimeType(file); }

  @Override
  public int getMinorVersion() { return mServletContext.getMinorVersion(); }

  @Override
  public RequestDispatcher getNamedDispatcher(String name) { return mServletContext.getNamedDispatcher(name); }

  @Override
  public String getRealPath(String path) { return mServletContext.getRealPath(path); }

  @Override
  public RequestDispatcher getRequestDispatcher(String path) {  return mServletContext.getRequestDispatcher(path); }

  @Override
  public URL getResource(String path) throws MalformedURLException { return mServletContext.getResource(path); }

  @Override
  public InputStream getResourceAsStream(String path) { return mServletContext.getResourceAsStream(path); }

  @Override
  public Set getResourcePaths(String path) { return mServletContext.getResourcePaths(path); }

  @Override
  public String getServerInfo() { return mServletContext.getServerInfo(); }

  @Override
  public Servlet getServlet(String name) throws ServletException { return mServletContext.getServlet(name); }

  @Override
  public String getServletContextName() { return mServletContext.getServletContextName(); }

  @Override
  public Enumeration getServletNames() { return mServletContext.getServletNames(); }

  @Override
  public Enumeration getServlets() { return mServletContext.getServlets(); }

  @Override
  public void log(Exception e, String message) { mServletContext.log(e, message); }

  @Override
  public void log(String message) { mServletContext.log(message); }

  @Override
  public void log(String message, Throwable e) { mServletContext.log(message, e); }

  @Override
  public void removeAttribute(String name) { mServletContext.removeAttribute(name); }

  @Override
  public void setAttribute(String name, Object value) { mServletContext.setAttribute(name, value); }
  

  /**
   * Establishes the application mode. Once set, it cannot be changed to a different mode.
   * @param appMode The application mode.
   */
  protected void setAppMode(AppMode appMode)
  {
    // Setting the same mode again is allowed. Changing to a different mode throws.
    if (mAppMode != null && mAppMode != appMode)
    {
      throw new RuntimeException("Cannot set the app mode to " + appMode.getDisplayName() + ". It has already been set to " + mAppMode.getDisplayName());
    }
    // Logs only the first assignment, so repeated calls with the same mode stay silent.
    if (null == mAppMode)
    {
      debug.msg("AppMode set to " + StringUtil.singleQuote(appMode.name()) + ".");
    }
    mAppMode = appMode;
  }
  
  /**
   * Sets the primary contact user id.
   * @param userUID The user id of the primary contact.
   */
  protected void setPrimaryContactUID(String userUID)
  {
    mPrimaryContactUID = userUID;
  }
  
  /**
   * Sets the user ID of the user whose credentials are to be used when working offline.
   * @param userUID User ID of the user whose credentials are to be used when working offline.
   */
  protected void setOfflineUserUID(String userUID)
  {
    mOfflineUserUID = userUID;
  }
  
  /**
   * Sets the root directory for location of files which users upload.
   * @param file The root directory for location of files which users upload.
   */
  protected void setFileUploadRootDir(File file)
  {
    mFileUploadRootDir = file;
    debug.msg("Set the file upload root dir to " + (file != null ? StringUtil.singleQuote(file.getPath()) : null));
  }
  
  /**
   * Adds an email address to the list of recipients who receive notices when server errors occur.
   * @param uid An email address.
   */
  protected void addErrorEmailRecipient(String uid)
  {
    // Blank ids are ignored, and because the recipients are a set, adding an id twice keeps one
    // copy.
    if (StringUtil.isSet(uid))
    {
      if (null == mErrorEmailRecipients)
      {
        mErrorEmailRecipients = new HashSet<String>();
      }
      if (!mErrorEmailRecipients.contains(uid))
      {
        mErrorEmailRecipients.add(uid);
      }
    }
  }
  
  /**
   * Establishes whether application usage should be logged.
   * @param flag {@literal true} if application usage should be logged and {@literal false} otherwise.
   */
  protected void setAppUsageLoggingEnabled(boolean flag) { mAppUsageLogging = flag; }
  
  /**
   * Establishes whether the batch system should be used.
   * @param flag {@literal true} if the batch system should be used and {@literal false} otherwise.
   */
  protected void setUseBatchSystem(boolean flag) { mUseBatchSystem = flag; }
  
  /**
   * Establishes the login for the host of the batch system.
   * @param login The login for the host of the batch system.
   */
  protected void setBatchSystemHostLogin(String login) { mBatchSystemHostLogin = login; }
  
  /**
   * Establishes the name of the queue to be used when submitting jobs to the batch system.
   * @param queue The name of the queue to be used when submitting jobs to the batch system.
   */
  protected void setBatchSystemQueue(String queue) { mBatchSystemQueue = queue; }
  
  /**
   * Establishes the domain name of the server hosting the common JavaScript libraries.
   * @param host Domain name of the server hosting the common JavaScript libraries.
   */
  protected void setJsLibsHost(String host) { mJsLibsHost = host; }
  
  /**
   * Sets the directory where application files are kept.
   * @param dir The directory where application files are kept.
   */
  protected void setAppSpaceDir(File dir) { mAppSpaceDir = dir; }  

  
  /**
   * Loads information from the special parameters in the context.xml file.
   * @param servletContext The current servlet context.
   */
  private void importContextXmlSettings(ServletContext servletContext)
  {
    // The raw string is kept even if parsing fails. Parsing tries "yyyy.MM.dd HH:mm" first, then
    // the Date.toString() layout. On failure the trace is printed and getBuildDate() stays null.
    mBuildDateString = servletContext.getInitParameter(CONTEXT_BUILD_DATE);
    if (StringUtil.isSet(mBuildDateString))
    {
      List<DateFormat> formats = new ArrayList<DateFormat>(2);
      formats.add(new SimpleDateFormat("yyyy.MM.dd HH:mm"));
      formats.add(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy"));
      try
      {
        mBuildDate = DateUtil.parse(mBuildDateString, formats);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    mDebug = servletContext.getInitParameter(CONTEXT_DEBUG);

    String debugLevel = servletContext.getInitParameter(CONTEXT_DEBUG_LEVEL);
    if (StringUtil.isSet(debugLevel))
    {
      // An unrecognised level leaves the debug level null. Matching ignores case because the value
      // is upper-cased before valueOf.
      mDebugLevel = null;
      try
      {
        mDebugLevel = DebugLevel.valueOf(debugLevel.toUpperCase());
      }
      catch (Exception e)
      {
        System.out.println("Unable to assign an AppMode from the string " + StringUtil.singleQuote(debugLevel));
      }
    }

    String primarySupportLogin = servletContext.getInitParameter(CONTEXT_PRIMARY_SUPPORT_LOGIN);
    if (StringUtil.isSet(primarySupportLogin))
    {
      setPrimaryContactUID(primarySupportLogin);
    }
    
    String offlineUserUID = servletContext.getInitParameter(CONTEXT_OFFLINE_USER_UID);
    if (StringUtil.isSet(offlineUserUID))
    {
      setOfflineUserUID(offlineUserUID);
    }

    String emailList = servletContext.getInitParameter(CONTEXT_EMAIL_ON_ERROR_LIST);
    if (StringUtil.isSet(emailList))
    {
      // Each token goes through addErrorEmailRecipient, which drops blanks and duplicates.
      for (String email : emailList.split("[\\s,;]+"))
      {
        if (StringUtil.isSet(email))
        {
          addErrorEmailRecipient(email);
        }
      }
    }
    
    String fileUploadRootDir = servletContext.getInitParameter(CONTEXT_FILE_UPLOAD_ROOT_DIR);
    if (StringUtil.isSet(fileUploadRootDir))
    {
      setFileUploadRootDir(new File(fileUploadRootDir));
    }
    
    String userSpaceRootDir = servletContext.getInitParameter(CONTEXT_USER_SPACE_ROOT_DIR);
    if (StringUtil.isSet(userSpaceRootDir))
    {
      // The user space root is stored statically on UserSpace, not on this instance, so it applies
      // to every context.
      UserSpace.setUserDirRoot(new File(userSpaceRootDir));
    }

    String appSpaceRootDir = servletContext.getInitParameter(CONTEXT_APP_SPACE_ROOT_DIR);
    if (StringUtil.isSet(appSpaceRootDir))
    {
      setAppSpaceDir(new File(appSpaceRootDir));
    }

    String logUsage = servletContext.getInitParameter(CONTEXT_APP_USAGE_LOGGING_ENABLED);
    if (StringUtil.isSet(logUsage))
    {
      // Only "true" (ignoring case) enables logging. Any other non-blank value disables it,
      // overriding the default of true.
      setAppUsageLoggingEnabled(Boolean.parseBoolean(logUsage));
    }

    String useBatchSystem = servletContext.getInitParameter(CONTEXT_USE_BATCH_SYSTEM);
    if (StringUtil.isSet(useBatchSystem))
    {
      setUseBatchSystem(Boolean.parseBoolean(useBatchSystem));
    }

    String batchSystemHostLogin = servletContext.getInitParameter(CONTEXT_BATCH_SYSTEM_HOST_LOGIN);
    if (StringUtil.isSet(batchSystemHostLogin))
    {
      setBatchSystemHostLogin(batchSystemHostLogin);
    }

    String batchSystemQueue = servletContext.getInitParameter(CONTEXT_BATCH_SYSTEM_QUEUE);
    if (StringUtil.isSet(batchSystemQueue))
    {
      setBatchSystemQueue(batchSystemQueue);
    }

    String jsLibsHost = servletContext.getInitParameter(CONTEXT_JS_LIBS_HOST);
    if (StringUtil.isSet(jsLibsHost))
    {
      setJsLibsHost(jsLibsHost);
    }

    // Accepts the AppMode names in any case, plus the long forms production, test and development.
    // Any other value is printed and the mode is left unset.
    String appMode = servletContext.getInitParameter(CONTEXT_APP_MODE);
    if (StringUtil.isSet(appMode))
    {
      AppMode appModeParam = null;
      try
      {
        appModeParam = AppMode.valueOf(appMode.toUpperCase());
      }
      catch (Exception e)
      {
        // This can be thrown if the parameter isn't an exact match of AppMode.name(). The long
        // names 'production', 'test' and 'development' are also accepted for the AppMode
        // entries 'PROD', 'TEST' and 'DEV', so set the value manually when possible.
        if (appMode.equalsIgnoreCase("production"))
        {
          appModeParam = AppMode.PROD;
        }
        else if (appMode.equalsIgnoreCase("test"))
        {
          appModeParam = AppMode.TEST;
        }
        else if (appMode.equalsIgnoreCase("development"))
        {
          appModeParam = AppMode.DEV;
        }
        else
        {
          System.out.println("Unable to assign an AppMode from the string " + StringUtil.singleQuote(appMode));
        }
      }
      // Only a recognised value is applied, so getAppMode() stays null for an unknown or missing
      // parameter.
      if (appModeParam != null)
      {
        setAppMode(appModeParam);
      }
    }
  }
}
