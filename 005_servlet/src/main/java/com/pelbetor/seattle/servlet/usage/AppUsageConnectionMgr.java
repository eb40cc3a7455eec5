/*
 * Hands out JDBC connections to the app usage database from one read-only and one read-write
 * DataSource held in static fields. Each connection getter rebuilds its source when it is missing
 * or expired: a JNDI lookup under java:comp/env is tried first, and only if that yields nothing
 * are KTTK credentials read to build an Oracle connection pool against the server parsed from the
 * service requestor's URL. Container-managed sources get creation time -1 and never expire, while
 * pools expire after the TTL. The have methods let callers probe setup, and destroy tears down any
 * pools built here.
 */
package com.pelbetor.seattle.servlet.usage;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.rdb.ImnxConnectionPool;
import com.pelbetor.seattle.rdb.RDBSchema;
import com.pelbetor.seattle.rdb.RDBServer;
import com.pelbetor.seattle.rdb.exception.RDBException;
import com.pelbetor.seattle.rdb.oracle.ImnxOraConnection;
import com.pelbetor.seattle.rdb.oracle.ImnxOraConnectionPool;
import com.pelbetor.seattle.rdb.oracle.OraclePoolSettings;
import com.pelbetor.seattle.service.BioinfoService;
import com.pelbetor.seattle.service.servicestation.ServiceRequestor;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.TimeSpan;
import com.pelbetor.seattle.util.security.KTTK;
import com.pelbetor.seattle.util.security.KTTKEntry;
import com.pelbetor.seattle.util.security.KTTKException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Manages read-only and read-write DataSources for the AppUsage database.
 * A container-managed DataSource is used when one is configured; otherwise
 * a connection pool is created from the KTTK login credentials.
 */
public class AppUsageConnectionMgr
{
	/*
	 * To use a container-managed DataSource, add a declaration like the following to your web.xml file:
	 * <resource-ref>
	 *   <res-ref-name>jdbc/app_usage</res-ref-name>
	 *   <res-type>javax.sql.DataSource</res-type>
	 *   <res-auth>Container</res-auth>
	 * </resource-ref> 
	 * and configure the datasource name using AppUsageConnectionMgr.setReadWriteDataSourceName()
	 * or AppUsageConnectionMgr.setReadOnlyDataSourceName().
	 */
	private static DataSource sReadOnlyDataSource = null;
	private static DataSource sReadWriteDataSource = null;
	
	private static int sRequestorTTLHours = 6;
	/**
	 * Six hours plus one minute, one minute past the requestor's TTL: 6 * 3,600,000 + 60,000 =
	 * 21,660,000 ms.
	 */
	private static long sDataSourceTTL = TimeSpan.HOUR.getMilliseconds() * sRequestorTTLHours + TimeSpan.MINUTE.getMilliseconds();
	/**
	 * Zero makes the next expiry check report expired; -1 marks a container-managed source that
	 * never expires.
	 */
	private static long sReadOnlyDataSourceCreationTime = 0l;
	private static long sReadWriteDataSourceCreationTime = 0l;
	
	// *Pool* connection settings
	private static int sMinConns = 0;
	/**
	 * Fed to every pool built here through getPoolSettings.
	 */
	private static int sMaxConns = 5;
	private static int sTimeout = 0;
	
	// read-write
	private static String sEditUser = null;
	private static String sEditPass = null;
	
	// read-only credentials
	private static String sROUser = null;
	private static String sROPass = null;
	/**
	 * Set only when readKTTK finds the read-only entry and never reset to false.
	 */
	private static boolean sHaveROLoginInfo = false;
	
	/**
	 * getRDBServer parses a JDBC URL from this requestor's base URL, so server changes are picked
	 * up when pools are rebuilt.
	 */
	private static ServiceRequestor sServerRequestor = new ServiceRequestor(BioinfoService.APP_USAGE).setTTL(TimeSpan.HOUR, sRequestorTTLHours);
	
	/**
	 * Last server parsed successfully; it is kept when a later lookup throws or yields null, and
	 * is null before the first success.
	 */
	private static RDBServer sServer;
	private static RDBSchema DEFAULT_SCHEMA = new RDBSchema("app_usage");
	
	// kttk keys for the app usage db
	private static final String KTTK_EDIT_KEY = "app_usage";
	private static final String KTTK_RO_KEY = "app_usage_ro";
	
	private static String sDataSourceName = "jdbc/app_usage"; // edit
	private static String sRO_DataSourceName = "jdbc/app_usage_ro"; // read-only
	
	private static int sReadWriteInitializationAttempts = 0;
	private static int sReadOnlyInitializationAttempts = 0;
	
	/**
	 * Runs on each new pool session via setSessionInitSQL.
	 */
	private static final String sSessionInitSQL = "ALTER SESSION SET query_rewrite_integrity=STALE_TOLERATED";
	
	private static Debug debug = Debug.getInstance();
	
	public static void setReadWriteUsername(String user)
	{
		sEditUser = user;
	}

	public static void setReadWritePassword(String pass)
	{
		sEditPass = pass;
	}

	public static void setReadWriteDataSourceName(String dataSourceName)
	{
		sDataSourceName = dataSourceName;
	}
	
	public static String getReadWriteDataSourceName()
	{
		return sDataSourceName;
	}
	
	public static void setReadOnlyDataSourceName(String dataSourceName)
	{
		sRO_DataSourceName = dataSourceName;
	}
	
	public static String getReadOnlyDataSourceName()
	{
		return sRO_DataSourceName;
	}
	
	public static boolean haveReadWriteDataSource()
	{
		// Only five attempts are ever made, since the counter is never reset; after that this
		// returns false without retrying. A SQLException from initialization is swallowed here.
		if(null == sReadWriteDataSource && sReadWriteInitializationAttempts < 5)
		{
			sReadWriteInitializationAttempts++;
			try
			{
				initializeReadWriteDataSource();
			}
			catch (SQLException e)
			{
				// ignore
			}
		}
		return (sReadWriteDataSource != null);
	}
	
	public static boolean haveReadOnlyDataSource()
	{
		if(null == sReadOnlyDataSource && sReadOnlyInitializationAttempts < 5)
		{
			sReadOnlyInitializationAttempts++;
			try
			{
				initializeReadOnlyDataSource();
			}
			catch (SQLException e)
			{
				// ignore
			}
		}
		return (sReadOnlyDataSource != null);
	}
	
	public static RDBServer getRDBServer()
	{
		try
		{
			// A failed parse or null result falls through to the cached sServer.
			RDBServer server = RDBServer.valueFromJDBCUrl(sServerRequestor.getBaseURL());
			
			if(server != null)
			{
				sServer = server;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return sServer;
	}
	
	public static RDBSchema getSchema()
	{
		return DEFAULT_SCHEMA;
	}
	
	public static String getDatabase() 
	{
		return DEFAULT_SCHEMA.getName(); 
	}
	
	public static Connection getConnection(String login, String passwd) throws SQLException 
	{
		// Opens a separate unpooled connection with the given credentials, outside both
		// DataSources.
		return new ImnxOraConnection(login, passwd, getRDBServer(), getSchema());
	}
	
	/***
	 * Provides a read-only connection.
	 */
	public static Connection getReadOnlyConnection() throws SQLException
	{
		Connection connection = null;
		
		// Locks the same monitor as the static synchronized initializeReadOnlyDataSource, so the
		// expiry check and rebuild happen as one step; the connection itself is taken after the
		// lock is released.
		synchronized(AppUsageConnectionMgr.class)
		{
			if(null == sReadOnlyDataSource || readOnlyDataSourceHasExpired())
			{
				initializeReadOnlyDataSource();
			}
		}
		
		if(sReadOnlyDataSource != null)
		{
			connection = sReadOnlyDataSource.getConnection();
		}
		
		return connection;
	}
	
	/***
	 * Provides a read-write connection.
	 * 
	 */
	public static Connection getInsertConnection() throws SQLException
	{
		Connection connection = null;
		
		// Unlike the read-only path, this check and rebuild run without holding the class lock.
		if(null == sReadWriteDataSource || readWriteDataSourceHasExpired())
		{
			initializeReadWriteDataSource();
		}
		
		if(sReadWriteDataSource != null)
		{
			// The source can still be null here when pool creation hit an RDBException, and then
			// this method returns null.
			connection = sReadWriteDataSource.getConnection();
		}
		
		return connection;
	}
	
	public static void expireCachedServerInfo()
	{
		// Zero makes both expiry checks true, so the next getter call rebuilds; this also applies
		// to container-managed sources, whose -1 is overwritten.
		sReadWriteDataSourceCreationTime = 0l;
		sReadOnlyDataSourceCreationTime = 0l;
	}
	
	public static void destroy()
	{
		// close read-only connection pool
		if(sReadOnlyDataSource != null && sReadOnlyDataSource instanceof ImnxConnectionPool)
		{
			((ImnxConnectionPool) sReadOnlyDataSource).destroy();
		}
		
		// close read-write connection pool
		if(sReadWriteDataSource != null && sReadWriteDataSource instanceof ImnxConnectionPool)
		{
			((ImnxConnectionPool) sReadWriteDataSource).destroy();
		}
	}
	
	private static boolean readOnlyDataSourceHasExpired()
	{
		boolean expired = false;
		// A negative creation time means no expiry. Example: a pool created at 1,000,000 expires
		// once the clock passes 1,000,000 + 21,660,000 = 22,660,000.
		if(sReadOnlyDataSourceCreationTime >= 0l)
		{
			if(System.currentTimeMillis() > sReadOnlyDataSourceCreationTime + sDataSourceTTL)
			{
				expired = true;
			}
		}
		return expired;
	}
	
	private static boolean readWriteDataSourceHasExpired()
	{
		boolean expired = false;
		if(sReadWriteDataSourceCreationTime >= 0l)
		{
			if(System.currentTimeMillis() > sReadWriteDataSourceCreationTime + sDataSourceTTL)
			{
				expired = true;
			}
		}
		return expired;
	}
	
	private static DataSource getContainerManagedDataSource(String dataSourceName)
	{
		DataSource dataSource = null;
		Context initContext = null;
		Context envContext = null;
		
		try
		{
			initContext = new InitialContext();
			// Names are resolved relative to java:comp/env, so jdbc/app_usage is looked up as
			// java:comp/env/jdbc/app_usage; any lookup failure leaves dataSource null, which makes
			// the caller fall back to a KTTK pool.
			envContext  = (Context)initContext.lookup("java:comp/env");
			dataSource = (DataSource)envContext.lookup(dataSourceName);
		}
		catch(Exception e)
		{
			// swallow
		}
		finally
		{
			// The environment context is closed before its parent; closeContext ignores null and
			// close errors.
			closeContext(envContext);
			closeContext(initContext);
		}
		
		return dataSource;
	}
	
	private static void closeContext(Context context)
	{
		if(context != null)
		{
			try
			{
				context.close();
			}
			catch(Exception e)
			{
				// swallow
			}
		}
	}
	
	/***
	 * Initializes a ConnectionPool that uses read-only credentials.
	 */
	private static synchronized void initializeReadOnlyDataSource() throws SQLException
	{
		// release any previous data source
		if(sReadOnlyDataSource != null)
		{
			// Only pools built here are closed; a container-managed source is just dropped.
			if(sReadOnlyDataSource instanceof ImnxConnectionPool)
			{
				((ImnxConnectionPool) sReadOnlyDataSource).closeAllConnections();
			}
			sReadOnlyDataSource = null;
		}
		
		// try to acquire a container-managed resource first
		sReadOnlyDataSource = getContainerManagedDataSource(sRO_DataSourceName);
		
		if(null == sReadOnlyDataSource)
		{
			// look for read-only credentials
			readKTTK();
	
			if(!sHaveROLoginInfo)
			{
				throw new ProgrammingException("Can't create an AppUsage DataSource! There is no login info for kttk entry " + KTTK_RO_KEY + " and no container-managed DataSource is configured!");
			}
			else
			{
				try
				{
					// On RDBException the source stays null and the timestamps are zeroed, so the
					// next getter call retries instead of throwing.
					initializeReadOnlyPool();
				}
				catch(RDBException e)
				{
					// expire cached server info
					expireCachedServerInfo();
				}
			}
		}
		else
		{
			// -1 keeps readOnlyDataSourceHasExpired from ever reporting this source as expired.
			sReadOnlyDataSourceCreationTime = -1l;
		}
	}
	
	/***
	 * Initializes a ConnectionPool that uses read-write credentials.
	 */
	private static void initializeReadWriteDataSource() throws SQLException
	{
		// release any previous data source
		if(sReadWriteDataSource != null)
		{
			if(sReadWriteDataSource instanceof ImnxConnectionPool)
			{
				((ImnxConnectionPool) sReadWriteDataSource).closeAllConnections();
			}
			sReadWriteDataSource = null;
		}
		
		// try to acquire a container-managed resource first
		sReadWriteDataSource = getContainerManagedDataSource(sDataSourceName);
		
		if(null == sReadWriteDataSource)
		{
			// look for edit credentials
			readKTTK();
	
			// Credentials may come from the setters, but readKTTK overwrites them whenever the
			// edit entry exists.
			if(!haveEditLoginInfo())
			{
				throw new ProgrammingException("Can't create an AppUsage DataSource! There is no login info for kttk entry " + KTTK_EDIT_KEY + " and no container-managed DataSource is configured!");
			}
			else
			{
				try
				{
					initializeReadWritePool();
				}
				catch(RDBException e)
				{
					// expire cached server info
					expireCachedServerInfo();
				}
			}
		}
		else
		{
			// -1 keeps readWriteDataSourceHasExpired from ever reporting this source as expired.
			sReadWriteDataSourceCreationTime = -1l;
		}
	}
	
	/***
	 * @return true if both the edit login and password are set
	 */
	private static boolean haveEditLoginInfo()
	{
		return (StringUtil.isSet(sEditUser) && StringUtil.isSet(sEditPass));
	}
	
	/**
	 * Uses the KTTK to figure out the AppUsage database login credentials.
	 */
	private static void readKTTK()
	{
		KTTK kttk = new KTTK();
		
		// edit credentials
		try
		{
			// A missing entry or a KTTKException leaves the current fields unchanged.
			KTTKEntry entry = kttk.getEntry(KTTK_EDIT_KEY);
			if (entry != null)
			{
				sEditUser = entry.getLogin();
				sEditPass = entry.getPassword();
			}
		}
		catch (KTTKException e)
		{
			// ignore it
		}
		
		// read-only credentials
		try
		{
			KTTKEntry entry = kttk.getEntry(KTTK_RO_KEY);
			if (entry != null)
			{
				sROUser = entry.getLogin();
				sROPass = entry.getPassword();

				// The flag is raised only after both fields are assigned from the entry.
				sHaveROLoginInfo = true;
			}
		}
		catch (KTTKException e)
		{
			// ignore it
		}
	}
	
	/***
	 * Builds the OraclePoolSettings from sMinConns, sMaxConns and sTimeout.
	 */
	private static OraclePoolSettings getPoolSettings()
	{
		// Populate connection pool settings
		OraclePoolSettings settings = new OraclePoolSettings();
		// Builds the settings by chaining the setters, including the session SQL run on each new
		// session.
		settings.setMinConnections(sMinConns)
			    .setMaxConnections(sMaxConns)
				.setSessionInitSQL(sSessionInitSQL)
				.setLoginTimeout(sTimeout);
		
		return settings;
	}
	
	/**
	 * Initializes the ImnxOraConnectionPool for read-only access.
	 */
	private static void initializeReadOnlyPool() throws SQLException
	{
		debug.msg("Initializing read-only DataSource.");
		// The server is resolved again for every pool build. The creation time is recorded only
		// after the constructor returns, so a failing constructor leaves the earlier time in
		// place.
		sReadOnlyDataSource = new ImnxOraConnectionPool(sROUser, sROPass, getRDBServer(), getSchema(), getPoolSettings());
		sReadOnlyDataSourceCreationTime = System.currentTimeMillis(); 
	}
	
	/**
	 * Initializes the ImnxOraConnectionPool for edit access.
	 */
	private static void initializeReadWritePool() throws SQLException
	{
		debug.msg("Initializing read-write DataSource.");
		// Same as the read-only pool, but with the edit credentials, and the read-write creation
		// time is the one updated.
		sReadWriteDataSource = new ImnxOraConnectionPool(sEditUser, sEditPass, getRDBServer(), getSchema(), getPoolSettings());
		sReadWriteDataSourceCreationTime = System.currentTimeMillis();
	}
}
