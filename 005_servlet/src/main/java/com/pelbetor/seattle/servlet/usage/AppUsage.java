package com.pelbetor.seattle.servlet.usage;

import com.pelbetor.seattle.exception.InvalidDataException;
import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.exception.RDBException;
import com.pelbetor.seattle.servlet.security.UserCookieFilter;
import com.pelbetor.seattle.servlet.usage.db.PageHit;
import com.pelbetor.seattle.servlet.usage.db.PageHitException;
import com.pelbetor.seattle.util.PelbetorUser;
import com.pelbetor.seattle.util.BlockingQueue;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Tracks requests to web sites.
 * Entries are put on a BlockingQueue when logged, and written to the
 * database asynchronously by the AppUsageLogger thread, outside of the
 * request/response cycle.
 *
 */
public class AppUsage
        implements Cloneable
  {
    private static final Debug debug =Debug.getInstance();
    private static final BlockingQueue<AppUsage> sLogThese = new BlockingQueue<AppUsage>();
    private static final String NL =StringUtil.newLine;
    private static AppUsageLogger sLogger;

    private PageHit mPageHit;

    /**
     * Create an AppUsage with the specified
     * application and user data, as well as the begin date.
     *
     * Normally, you should use the version of the constructor
     * with the HttpServletRequest field instead of this one.
     *
     * @param application  the application name
     * @param user         the user object
     * @param beginDate    the beginning date and time
     */
    public AppUsage(final String application, PelbetorUser user, Date beginDate)
      {
        // mPageHit is created inside the delegated constructor, so user data can only be set after
        // it returns. With no request, no request fields are filled.
        this(application, null, beginDate, null);
        setUserData(user);
    }


    /**
     * Create an AppUsage with the specified
     * application, HttpServletRequest, and begin date.
     *
     * @param application  the application name
     * @param request      the HttpServletRequest which contains data about the web page.
     * @param beginDate    the beginning date and time
     */
    public AppUsage(final String application, HttpServletRequest request, Date beginDate)
      {
        this(application, request, beginDate, null);
    }


   /**
    * Create an AppUsage with the specified application, request, begin date and exception.
    * @param application  the application name
    * @param request      the HttpServletRequest which contains data about the web page.
    * @param beginDate    the beginning date and time
    * @param t            any Throwable that was caught, or null
    */
   public AppUsage(final String application, HttpServletRequest request, Date beginDate, Throwable t)
     {
       // Checking without the lock avoids locking on every hit. initializeLogger checks again
       // under the lock.
       if (null == sLogger)
         {
           initializeLogger();
       } //** This will cause the logger thread to be started.


       // A failure here, such as a null begin date, is mailed and swallowed, so this step never
       // makes the constructor throw.
       try
         {
           fillPageHit(application, request, beginDate, t);
       }
        catch (Exception ex)
         {
           //**  There's a problem constructing the logging info object
          AppUsageUtil.mailException(ex, this, "Problem filling page hit info");
        }

    }


   /**
    * Get the current raw backlog size.
    *
    */
   public static int getBacklogSize()
     {
       return sLogThese.size();
    }

   /** Clone method. */
   @Override
   public synchronized AppUsage clone()
     {
       AppUsage au =null;

       try
         {
           au = (AppUsage) super.clone();
           // The page hit is copied as well, so the clone does not share its times or parameters
           // with the source.
           au.mPageHit = mPageHit.clone();
       }
       catch (CloneNotSupportedException cloneEx)
         {
           //**  Should never happen, since this class implements Cloneable.
           throw new ProgrammingException(cloneEx);
       } //** catch


       return au;
    }

   /**
    * Add parameters from the form data.
    *
    * @param name   the parameter name
    * @param value  the parameter value
    */
   public synchronized void addHitParam(String name, String value)
     {
       mPageHit.addParam(name, value);
    }

   /**
    * Set the begin time for this log entry.
    *
    * @param beginTime the hit's beginning date and time
    */
    public void setBeginTime(Date beginTime)
      {
       mPageHit.setBeginTime(beginTime);
    }

   /**
    * Set the end time for this log entry, and the duration if the begin time is known.
    *
    * @param endTime the hit's end date and time
    */
    public void setEndTime(Date endTime)
      {
       mPageHit.setEndTime(endTime);
       if ((endTime != null) && (mPageHit.getBeginTime() != null))
         {
          // The duration is end minus begin in milliseconds. For example, a begin at 10:00:00.000
          // and an end at 10:00:01.250 give 1250.
          mPageHit.setDurationMillis(new Integer((int) (endTime.getTime() - mPageHit.getBeginTime().getTime()) ));
      }

    }

   public void setServerHost(final String serverHost)
     {
       mPageHit.setServerHost(serverHost);
    }

    public void setClientHost(final String clientHost)
      {
       mPageHit.setClientHost(clientHost);
    }

    public void setRequestUrl(final String requestUrl)
      {
       mPageHit.setRequestUrl(requestUrl);
    }


    /**
     * Set any exception that occurred during the hit.
     */
    public void setException(Throwable thr)
      {
       mPageHit.setException(new PageHitException(thr));
    }

    public void setException(final String exMsg)
      {
       mPageHit.setException(new PageHitException(exMsg));
    }

    /**
     * Set user data from the PelbetorUser object.
     * If user is null, nothing is set.
     *
     * @param user  the user object
     */
    public void setUserData(PelbetorUser user)
      {
       if (user != null)
         {
           mPageHit.setUserName(user.getFullName() );
           mPageHit.setUserStaffId(user.getStaffId() );
           mPageHit.setUserDepartment(user.getDepartment() );
           mPageHit.setUserMgrCtrName(user.getMgrCtrName() );
           mPageHit.setUserLocation(user.getLocation() );
       } //** if

    }


    /**
     * Set user name.
     */
    public void setUserName(final String userName)
      {
       mPageHit.setUserName(userName);
    }

    /**
     * Set the user's department.
     *
     * @param userDepartment the user's department
     */
    public void setUserDepartment(final String userDepartment)
      {
       mPageHit.setUserDepartment(userDepartment);
    }

    /**
     * Queue the entry to be logged to the database. If the end time hasn't been set as yet,
     * it's set to "now."
     *
     * <p>
     * The database write is run asynchronously by the logger thread,
     * so it does not delay the current request.
     * </p>
     */
    public void log()
      {
        // An end time set earlier is kept. Otherwise the moment of queuing becomes the end time,
        // and the duration is derived from it.
        if (null == mPageHit.getEndTime() )
          {
           setEndTime(new Date() );
        }

        //** Add it to the logging queue.
        sLogThese.enqueue(this);

        // The queued object is this instance, not a copy, so changes made after log() can still
        // reach the database write.
        debug.msg("AppUsage entry added to the logging queue");
    }

    public static void destroy()
      {
        // Clearing sLogger lets the next constructor start a fresh logger thread.
        if (sLogger != null)
          {
            sLogger.shutdown();
            sLogger = null;
        }

        AppUsageConnectionMgr.destroy();

    }

    //**  Private methods
    private void fillPageHit(String applicationCanon,
                             HttpServletRequest request, Date beginDate, Throwable t)
      {
        if (null == beginDate)
          {
            // This is checked before mPageHit is created, so mPageHit is not replaced when the
            // date is null.
            throw new InvalidDataException("The AppUsage hit's begin date cannot be null!");
        }

        mPageHit = new PageHit();
        mPageHit.setApplication(applicationCanon);
        mPageHit.setBeginTime(beginDate);

        if (request != null)
          {
           mPageHit.setUserAgent(request.getHeader("User-Agent") );
           mPageHit.setClientHost(request.getRemoteHost() );
           mPageHit.setServerHost(request.getServerName() );
           mPageHit.setServerPort(new Integer(request.getServerPort() ));
           mPageHit.setRequestUrl(request.getRequestURL().toString() );

           setReferer(request.getHeader("Referer") );

           if (t != null)
             {
            setException(t);
        }

           //** Parameters
           //** There could be multiple selections for the same parameter.
           Map hmParameters = request.getParameterMap();

           hmParameters.keySet().iterator();
           String[] myParamValues;
           String keyStr;
           String valStr;


           for (String key : (Set<String>) hmParameters.keySet() )
             {

             // Each value is recorded as its own parameter under the repeated key. For example,
             // a=1&a=2 gives two entries named a.
             myParamValues = request.getParameterValues(key);

             //**  Multiple values are added one at a time, repeating the key
             for (String myParamValue : myParamValues)
               {
                 keyStr = key;
                 valStr = myParamValue;

                 //**  remove the clear text password from the value that is
                 //**  sent to the database.
                 if (keyStr.equalsIgnoreCase("password") )
                   {
                    // The key match ignores case, so "Password" and "PASSWORD" are masked too. The
                    // mask always has the same length.
                    valStr = "XXXXXX";
                }

                 addHitParam(keyStr, valStr);
             }

         }


           //** Add the user's data from the user cookie, if any.
           logUserInfo(request);
        }

    }


    /**
     * Set the user information from the request's user object.
     * The user could be null, so we have to test for that.
     *
     * @param request the servlet request.
     */
    private void logUserInfo(HttpServletRequest request )
      {
         // This uses the user object placed on the request by the filter. When there is none, no
         // user fields are set.
         PelbetorUser user = UserCookieFilter.getUserObject(request);

        if (user != null)
          {
           setUserData(user);
        }
    }


    /**
     * Set the referer, truncated to 255 characters.
     */
    private void setReferer(String referer)
      {
        mPageHit.setReferer(StringUtil.truncate(referer, 255) );
    }

    /**
     * Insert the PageHit VO into the database,
     * including the incremental parameters.
     * Database errors expire the cached server info and are rethrown, so the logger retries.
     *
     * @exception SQLException if there was a problem saving it to the database
     */
    synchronized void write()
                     throws SQLException
      {
       debug.msg("Writing usage to APP_USAGE...");

        //** Retrieve a database connection.
        Connection conn =null;

        try
          {
            conn = AppUsageConnectionMgr.getInsertConnection();
            mPageHit.insert(conn);
        }
        catch (RDBException ex)
          {
           AppUsageConnectionMgr.expireCachedServerInfo();
           throw ex;
       }
       catch (SQLException sqlEx)
         {
            AppUsageConnectionMgr.expireCachedServerInfo();
            throw sqlEx;
       }
       finally
         {
         // The connection is closed whether or not the insert succeeded.
         SQLUtil.closeResources(conn);

       } //**  try

    }

    /**
     * Create the logger and start its thread to log the queued entries.
     *
     * @see AppUsageLogger
     */
    private static synchronized void initializeLogger()
      {
        // This is checked again under the class lock, so two constructors racing past the first
        // check still start only one thread.
        if (null == sLogger)
          {
            Debug.getInstance().msg("Initializing AppUsageLogger...");

            sLogger = new AppUsageLogger(sLogThese);
            Thread runner = new Thread(sLogger);
            runner.setName("AppUsageLogger");
            // Priority 3 is below Thread.NORM_PRIORITY (5), so queued writes yield to request
            // threads.
            runner.setPriority(3);
            runner.start();
        } //** if
    }

    String getSummary()
      {
        // The summary ends with two blank lines.
        StringBuffer sb = new StringBuffer();
        if (null == mPageHit)
          {
            // Filling the page hit failed, so there is nothing to summarize.
            return "No page hit info." + NL + NL;
        }
        sb.append("Application: " + mPageHit.getApplication() + NL);
        sb.append("User: " + mPageHit.getUserName() + NL);
        sb.append("Begin Time: " + mPageHit.getBeginTime() + NL);
        sb.append(NL);
        sb.append(NL);

        return sb.toString();
    }
}
