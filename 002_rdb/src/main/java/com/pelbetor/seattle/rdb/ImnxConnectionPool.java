package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.exception.ExceptionUtil;
import com.pelbetor.seattle.rdb.exception.NoAvailableConnectionException;
import com.pelbetor.seattle.rdb.exception.RDBException;
import com.pelbetor.seattle.rdb.exception.RDBRuntimeException;
import com.pelbetor.seattle.rdb.oracle.ImnxOraConnectionPool;
import com.pelbetor.seattle.util.AmgnStringBuilder;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.DebugLevel;
import com.pelbetor.seattle.util.MapUtil;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.ThreadUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of a JDBC ConnectionPool. Database vendor specific
 * implementations supply the connections via makeConnection().
 * <p>
 * This pool implementation may be used when using RDB objects or when dealing
 * directly with Connection.
 */
public
abstract class ImnxConnectionPool extends RDBDataSource
{
    private String                                  mName;
    private PoolSettings                            mPoolSettings;
    private Map<ImnxRDBConnection, PooledConnectionHandler> mConnectionHandlerMap;

    private int                                    mTurnstileCounter = 0;
    private int                                    mAvailableConnectionCount = 0;
    private int                                    mReservedConnectionCount = 0;

    private Reaper                                 mReaper;
    private Thread                                 mReaperThread;

    private static final Debug                      debug = Debug.getInstance();

    private static Collection<String>                sExcludedBorrowerPackages = new ArrayList<String>();

    static
    {
        // don't blame the pool for connection leaks
        sExcludedBorrowerPackages.add(ImnxConnectionPool.class.getPackage().getName());
        sExcludedBorrowerPackages.add(ImnxOraConnectionPool.class.getPackage().getName());
    }


    /**
     * Constructs a Pool with the specified minimum and maximum number of connections.
     * <p>
     * @param minConns no. of connections to start with
     * @param maxConns if all connections used, throws exception upon connection request
     */
    protected
    ImnxConnectionPool(int minConns, int maxConns)
    {
        this.mPoolSettings = new PoolSettings();
        this.mPoolSettings.setMinConnections(minConns);
        this.mPoolSettings.setMaxConnections(maxConns);
    }


    /**
     * Constructs a Pool with the specified minimum and maximum number of connections and the specified
     * login timeout.
     * <p>
     * @param   minConns  no. of connections to start with
     * @param   maxConns  if all connections used, throws exception upon connection request
     * @param   loginTimeout  login timeout in seconds
     */
    protected
    ImnxConnectionPool(int minConns,
                       int maxConns,
                       int loginTimeout)
    {
        this(minConns, maxConns);
        this.setLoginTimeout(loginTimeout);
    }


    /**
     * Constructs a ImnxConnectionPool object using the specified pool settings.
     * <p>
     * @param settings  ImnxConnectionPool pool settings (null is OK)
     */
    protected
    ImnxConnectionPool(PoolSettings settings)
    {
        // A null settings object falls back to the defaults, and the login timeout is always taken
        // from the settings.
        this.mPoolSettings = (null == settings) ? new PoolSettings() : settings;
        this.setLoginTimeout(this.mPoolSettings.getLoginTimeout());
    }


    /**
     * Sets the default length of time to wait for a database connection to become available (in the case
     * where all connections in the pool are checked out and the maximum connections has been reached) before
     * throwing an exception back to the calling client. The default of course only applies to newly created
     * connection pool items.
     * <p>
     * @param   timeoutSec  length of time to wait for a database connection to become available before
     *                      throwing a NoAvailableConnectionException back to the caller
     */
    public static
    void
    setDefaultConnectionAvailabilityTimeout(int timeoutSec)
    {
        PoolSettings.setDefaultConnectionAvailabilityTimeoutSec(timeoutSec);
    }


    /**
     * Gets the default length of time to wait for a database connection to become available (in the case
     * where all connections in the pool are checked out and the maximum connections has been reached) before
     * throwing an exception back to the calling client.
     * <p>
     * @return the length of time to wait for a database connection to become available before throwing a
     *         NoAvailableConnectionException back to the caller.
     */
    public static
    int
    getDefaultConnectionAvailabilityTimeout()
    {
        return (PoolSettings.getDefaultConnectionAvailabilityTimeoutSec());
    }


    /**
     * Sets the maximum number of seconds to wait if in the case where all connections in the pool
     * are checked out and the maximum connections has been reached, a call to getConnection() is
     * issued.
     * <p>
     * @param timeoutSec  number of seconds to wait for an available connection
     */
    public
    void
    setConnectionAvailabilityTimeout(int timeoutSec)
    {
        this.mPoolSettings.setConnectionAvailabilityTimeoutSec(timeoutSec);
    } // setConnectionAvailabilityTimeout()


    /**
     * The maximum number of seconds to wait if in the case where all connections in the pool
     * are checked out and the maximum connections has been reached, a call to getConnection() is
     * issued.
     *
     * @return the number of seconds to wait for an available connection
     */
    public
    int
    getConnectionAvailabilityTimeout()
    {
        return (this.mPoolSettings.getConnectionAvailabilityTimeoutSec());
    }


    /**
     * Sets it so that calls to createStatement, prepareStatement, prepareCall will contact the DB to ensure
     * connection is currently alive (may hurt performance). The setting is applied to the existing
     * connections and to connections created afterwards.
     * <p>
     * @param check if true, the DB will be checked on creations
     */
    public synchronized
    void
    setCheckConnectionOnStatementCreation(boolean check)
    {
        this.mPoolSettings.setCheckConnectionOnStatementCreation(check);

        // The setting is stored for future connections and also pushed to every existing one,
        // including those currently checked out.
        if (MapUtil.isSet(this.mConnectionHandlerMap))
        {
            final Collection<ImnxRDBConnection> connections = this.mConnectionHandlerMap.keySet();

            for (ImnxRDBConnection conn : connections)
            {
                conn.setCheckConnectionOnStatementCreation(check);
            }
        }
    } // setCheckConnectionOnStatementCreation()

    public
    boolean
    checkConnectionOnStatementCreation()
    {
        return (this.mPoolSettings.checkConnectionOnStatementCreation());
    }

    // --------------------------------------------
    // RDBDataSource required methods
    // --------------------------------------------

    /*
     * (non-Javadoc)
     *
     * @see com.pelbetor.seattle.rdb.RDBDataSource#getConnection()
     */
    @Override
    public
    ImnxRDBConnection getConnection()
        throws SQLException, NoAvailableConnectionException
    {
        return (this.getConnection(this.getConnectionAvailabilityTimeout()));
    }


    /**
     * Retrieves a pooled Connection.
     *
     * @param timeOutSeconds  number of seconds to keep trying before giving up
     * @return the Connection object
     */
    public
    ImnxRDBConnection getConnection(int timeOutSeconds)
        throws SQLException, NoAvailableConnectionException
    {
        // The borrower is captured once, before any retry, so every attempt records the same
        // caller; frames from the pools' packages are skipped so the caller outside them is recorded
        // as the borrower.
        final com.pelbetor.seattle.exception.StackTraceElement borrower = ExceptionUtil.getStackTraceElementForCallingPackage(sExcludedBorrowerPackages);
        long startTime = System.currentTimeMillis();

        // keep trying until we receive a connection or time runs out...
        while (true)
        {
            try
            {
                return (this.innerGetConnection(borrower));
            }
            catch (NoAvailableConnectionException e)
            {
                // only exit while looping if we've hit the timeout
                long elapsedTimeSec = (System.currentTimeMillis() - startTime) / 1000;

                // Elapsed time is truncated to whole seconds, so a timeout of 0 gives up after the
                // first failed attempt, and a timeout of 5 allows roughly ten attempts spaced 500
                // ms apart.
                if (elapsedTimeSec >= timeOutSeconds)
                {
                    throw e;
                }

                // sleep 1/2 second and try again...
                ThreadUtil.sleep(500);
            }
            catch (SQLException e)
            {
                long elapsedTimeSec = (System.currentTimeMillis() - startTime) / 1000;

                // Failures to create a connection are retried on the same schedule as an exhausted
                // pool, and the last exception is the one rethrown.
                if (elapsedTimeSec >= timeOutSeconds)
                {
                    // if we had a problem connecting to the database, re-throw the exception
                    throw e;
                }

                ThreadUtil.sleep(500);
            }
        }
    } // getConnection()


    /**
     * Releases the ImnxRDBConnection previously returned by one of the getConnection() methods.
     * <p>
     * @param conn  the ImnxRDBConnection to be returned to the pool of available connections
     * @throws RDBException
     */
    public synchronized
    void
    releaseConnection(ImnxRDBConnection conn)
        throws RDBException
    {
        if (null == conn)
        {
            throw new RDBException("Tried to release a null connection!?");
        }

        // A null connection, or one this pool did not create, is rejected with an RDBException. A
        // second release of the same connection fails in the handler instead.
        if (MapUtil.isSet(this.mConnectionHandlerMap) &&
            this.mConnectionHandlerMap.containsKey(conn))
        {
            PooledConnectionHandler connectionHandler = this.mConnectionHandlerMap.get(conn);

            connectionHandler.releaseConn();
        }
        else
        {
            throw new RDBException("Tried to release a connection that isn't a member of this pool!");
        }
    }


    @Override
    public
    void finalize() throws Throwable
    {
       // cleanup here...
        try
        {
            // Any failure during cleanup is swallowed, so that super.finalize() still runs.
            this.closeAllConnections();
        }
        catch (Throwable throwable)
        {
            // do nothing...
        }
        super.finalize();
    } // finalize()


    /**
     * Closes all connections managed by this object.
     *
     * @throws SQLException if any connections cannot be closed.
     */
    public synchronized
    void closeAllConnections()
        throws SQLException
    {
        // If closing one connection throws, the remaining connections are not closed and the map
        // is not cleared.
        if (MapUtil.isSet(this.mConnectionHandlerMap))
        {
            final Collection<PooledConnectionHandler> connHandlers = this.mConnectionHandlerMap.values();

            for (PooledConnectionHandler poolConn : connHandlers)
            {
                poolConn.closeConn();
            }

            this.mConnectionHandlerMap.clear();
            this.mAvailableConnectionCount = 0;
            this.mReservedConnectionCount = 0;
        }
    } // closeAllConnections()


    /**
     * Minimum no. of pooled connections to start out with
     */
    public
    int getMinConnections()
    {
        return (this.mPoolSettings.getMinConnections());
    }


    /**
     * Maximum no. of pooled connections managed by this pool
     */
    public
    int getMaxConnections()
    {
        return (this.mPoolSettings.getMaxConnections());
    }


    /**
     * No. of seconds that can pass since last returning a connection before
     * it is eligible to be *pruned* (culled) from the pool by the reaper thread.
     * <p>
     * @param secs  time in seconds
     */
    public
    void setMaxIdleTimeInSecs(int secs)
    {
        this.mPoolSettings.setMaxIdleTimeInSecs(secs);
    }


    /**
     * Cull sleep frequency (in seconds)
     *
     */
    public
    void setReaperFrequencyInSecs(int secs)
    {
        this.mPoolSettings.setReaperFrequencyInSecs(secs);

        if (this.mReaper != null)
        {
            // The reaper stores its own copy of the frequency, so both the settings and the
            // running reaper must be updated.
            this.mReaper.setFrequencyInSecs(secs);

            // wake up sleeping thread
            this.mReaperThread.interrupt();
        }
    }


    /**
     * No. of unused connections/duplicate logins
     *
     * @return the number of available connections
     */
    public
    int numAvailableConnections()
    {
        return (this.mAvailableConnectionCount);
    } // numAvailableConnections()


    /**
     * No. of connections in use/reserved
     * <p>
     * includes duplicate logins
     *
     * @return the number of connections in use
     */
    public
    int numReservedConnections()
    {
        return (this.mReservedConnectionCount);
    } // numReservedConnections()


    /**
     * Sets the name of the connection using this pool
     * that will be used when composing the connection pool reaper thread name.
     *
     * @param connectionName human-readable name to associate with this connection
     */
    public
    void setName(String connectionName)
    {
        this.mName = connectionName;
    } // setName()


    /**
     * Generate a connection pool status report.
     *
     * @return the pool status report
     */
    @Override
    public
    String toString()
    {
        return (this.getPoolStatusReport());
    } // toString()


    /**
     * Generate a connection pool status report.
     *
     * @return the pool status report
     */
    public synchronized
    String getPoolStatusReport()
    {
        AmgnStringBuilder buf = new AmgnStringBuilder();

        if (StringUtil.isSet(this.getUsername()))
        {
            buf.appendln(this.getUsername() + "@" + this.getServer().getName());
        }
        else if (StringUtil.isSet(this.getKttkEntryName()))
        {
            buf.appendln("KTTK entry: " + this.getKttkEntryName());
            buf.appendln("    Server: " + this.getServer().getName());
        }

        if (this.getSchema() != null)
        {
            buf.appendln("    Schema: " + this.getSchema().getName());
        }

        if (null != this.getDatabase())
        {
            buf.appendln("  Database: " + this.getDatabase());
        }

        buf.appendln("Min/Max # of connections: " + this.mPoolSettings.getMinConnections() + "/" +
                     this.mPoolSettings.getMaxConnections());
        buf.appendln("# of connection requests: " + this.mTurnstileCounter);
        buf.appendln("Max connection idle time: " + this.mPoolSettings.getMaxIdleTimeInSecs() + " sec");
        buf.appendln("   Available connections: " + this.numAvailableConnections());
        buf.appendln("      Connections in use: " + this.numReservedConnections());

        if (MapUtil.isSet(this.mConnectionHandlerMap))
        {
            PooledConnectionHandler handler                = null;
            long            idle;
            long            inTransaction;
            int             index                   = 1;

            buf.appendln("Connection details:");

            for (final Map.Entry<ImnxRDBConnection, PooledConnectionHandler> entry : this.mConnectionHandlerMap.entrySet())
            {
                handler = entry.getValue();

                buf.append(index + ". ");

                if (handler.isAvailable())
                {
                    idle = handler.getIdleTimeInMillis();
                    // Times under one second are shown in milliseconds and longer ones in
                    // truncated seconds, so 1999 ms reads as "1 sec".
                    buf.appendln("Idle time: " + ((idle < 1000L) ? (idle + " msec") : ((idle / 1000L) + " sec")));
                }
                else
                {
                    inTransaction = handler.getTimeInUseInMillis();
                    buf.appendln("Borrower: " + handler.getBorrower() + "  (" +
                                 ((inTransaction < 1000L) ? (inTransaction + " msec") : ((inTransaction / 1000L) + " sec")) + ")");
                }

                index++;
            } // for
        } // if

        buf.appendln("");

        return (buf.toString());
    } // getPoolStatusReport()


    /**
     * Sets whether the pooled connections will include leak checker proxies or not
     *
     * @param enable whether the pool is configured for leak detection or not
     */
    public synchronized
    void setLeakDetection(boolean enable)
    {
        // only if we're changing the setting do we need to tweak the connections...
        if (this.mPoolSettings.checkForLeaks() != enable)
        {
            // The new setting is stored first, so connections created afterwards pick it up.
            // Existing connections, if the pool has made any yet, are then switched one by one.
            this.mPoolSettings.setLeakDetection(enable);

            if (MapUtil.isSet(this.mConnectionHandlerMap))
            {
                for (ImnxRDBConnection conn : this.mConnectionHandlerMap.keySet())
                {
                    conn.setLeakDetection(enable);
                }
            }
        }
    } // setLeakDetection


    /**
     * Stops the Reaper thread.
     */
    public
    void destroy()
    {
        if (this.mReaper != null)
        {
            this.mReaper.stop();

            // wake up sleeping thread
            this.mReaperThread.interrupt();
        }
    } // destroy()


    protected
    void initialize()
        throws SQLException
    {
        // The map is created before the minimum connections are opened, because
        // makePooledConnection adds each one to it.
        this.mConnectionHandlerMap = new HashMap<ImnxRDBConnection, PooledConnectionHandler>();

        for (int idx = 0; idx < this.mPoolSettings.getMinConnections(); idx++)
        {
            this.makePooledConnection();
        }

        // start the reaper thread
        this.mReaper = new Reaper(this.mPoolSettings.getReaperFrequencyInSecs());
        this.mReaperThread = new Thread(this.mReaper);
        this.mReaperThread.setName(this.composeReaperThreadName());
        // As a daemon thread, the reaper does not keep the JVM alive, and it runs at low priority.
        this.mReaperThread.setDaemon(true);
        this.mReaperThread.setPriority(2);
        this.mReaperThread.start();
    } // initialize()


    /**
     * Gets the pool settings for the connection pool
     */
    protected
    PoolSettings getPoolSettings()
    {
        return(this.mPoolSettings);
    }


    protected abstract
    ImnxRDBConnection makeConnection()
        throws SQLException;


    protected synchronized
    Collection<ImnxRDBConnection> getConnections()
    {
        // This returns the map's live key set rather than a copy, so later pool changes show
        // through it, and the caller's iteration is not protected by the pool lock.
        return (this.mConnectionHandlerMap.keySet());
    }


    /**
     * NOTE: Very important this is synchronized to prevent culling while we're in the middle of
     *       trying to hand out a connection.
     *
     * @throws SQLException if a problem occurs while attempting to close one of the superfluous connections
     */
    protected synchronized
    void cullSuperfluousConnections()
        throws SQLException
    {
        PooledConnectionHandler handler  = null;
        // Keys are copied because entries are removed while looping. Culling stops as soon as the
        // pool is down to the minimum size, and connections that are checked out are never culled.
        ArrayList<ImnxRDBConnection> connectionList = new ArrayList<ImnxRDBConnection>(this.mConnectionHandlerMap.keySet());

        for (ImnxRDBConnection conn : connectionList)
        {
            if (this.atMinimumConnections())
            {
                debug.msg(DebugLevel.VERBOSE, "Reached the minimum number of conns");

                break;
            }

            handler = this.mConnectionHandlerMap.get(conn);

            // Only connections that have been idle longer than the limit are closed. One that has
            // never been borrowed ages from its creation time.
            if (handler.isAvailable() &&
                (handler.getIdleTimeInSecs() > this.mPoolSettings.getMaxIdleTimeInSecs()))
            {
                handler.closeConn();
                this.mConnectionHandlerMap.remove(conn);
                this.mAvailableConnectionCount--;
            }
        }

        if (debug.isDebugOn())
        {
            debug.msg(DebugLevel.VERBOSE, "Culled connections (Avail: " + this.mAvailableConnectionCount +
                      "  In Use: " + this.mReservedConnectionCount + ")");
        }
    } // cullSuperfluousConnections()


    /**
     * Behaves the same as releaseConnection, with the same rejections for null and foreign
     * connections.
     */
    protected synchronized
    void returnConnection(ImnxRDBConnection conn)
        throws SQLException
    {
        if (null == conn)
        {
            throw new RDBException("Tried to release a null connection!?");
        }

        if (MapUtil.isSet(this.mConnectionHandlerMap) &&
            this.mConnectionHandlerMap.containsKey(conn))
        {
            PooledConnectionHandler connectionHandler = this.mConnectionHandlerMap.get(conn);

            connectionHandler.releaseConn();
        }
        else
        {
            throw new RDBException("Tried to release a connection that isn't a member of this pool!");
        }
    } // returnConnection()


    private synchronized
    ImnxRDBConnection innerGetConnection(com.pelbetor.seattle.exception.StackTraceElement borrower)
        throws SQLException
    {
        ImnxRDBConnection imnxConvConn = null;
        PooledConnectionHandler handler  = null;

        // if we haven't initialized yet, do so...
        if (null == this.mConnectionHandlerMap)
        {
            // Initialization happens lazily on the first request, under the pool lock. It creates
            // the minimum connections and starts the reaper.
            this.initialize();
        }

        // iterate over a copy, since invalid connections are removed from the map while looping
        for (ImnxRDBConnection conn : new ArrayList<ImnxRDBConnection>(this.mConnectionHandlerMap.keySet()))
        {
            handler = this.mConnectionHandlerMap.get(conn);

            if (handler.isAvailable())
            {
                boolean connectionOK = true;

                try
                {
                    imnxConvConn = handler.checkoutConnection(borrower);
                }
                catch (Throwable throwable)
                {
                    // this connection isn't valid, so remove it from the pool
                    connectionOK = false;
                    try
                    {
                        handler.closeConn();
                    }
                    finally
                    {
                        this.mConnectionHandlerMap.remove(conn);
                        this.mAvailableConnectionCount--;
                    }
                }

                if (connectionOK)
                {
                    break;
                }
            }
        }

        // no available connection in pool, create new
        if (null == imnxConvConn)
        {
            // The size counts both idle and checked-out connections. With a maximum of 10 and 10
            // entries, the request fails here even if another thread is about to release one.
            if (this.mConnectionHandlerMap.size() == this.mPoolSettings.getMaxConnections())
            {
                throw (new NoAvailableConnectionException());
            }

            handler = this.makePooledConnection();
            try
            {
                imnxConvConn     = handler.checkoutConnection(borrower);
            }
            catch (SQLException e)
            {
                this.mConnectionHandlerMap.remove(handler.mConn);
                this.mAvailableConnectionCount--;
                try
                {
                    handler.closeConn();
                }
                catch (SQLException closeException)
                {
                    closeException.printStackTrace();
                }
                throw e;
            }
        }

        this.mTurnstileCounter++;
        // A newly made connection was already counted as available by makePooledConnection, so
        // decrementing here is correct on both paths.
        this.mAvailableConnectionCount--;
        this.mReservedConnectionCount++;

        if (debug.isDebugOn())
        {
            debug.msg("Connection being given out from the pool. (Avail: " + this.mAvailableConnectionCount +
                      "  In Use: " + this.mReservedConnectionCount + ")");
        }

        return (imnxConvConn);
    } // innerGetConnection()


    /**
     * Determines if the pool is at its minimum # of connections.
     */
    private
    boolean atMinimumConnections()
    {
        // The pool counts as at its minimum when it holds no more than the configured minimum
        // number of connections.
        return ((MapUtil.isSet(this.mConnectionHandlerMap)) &&
                (this.mConnectionHandlerMap.size() <= this.mPoolSettings.getMinConnections()));
    } // atMinimumConnections()


    /**
     * create a new connection within the pool
     *
     * @return the pooled connection handler object
     * @throws SQLException if there is a problem creating a new connection
     */
    private
    PooledConnectionHandler makePooledConnection()
        throws SQLException
    {
        ImnxRDBConnection conn        = this.makeConnection();

        conn.setPool(this);
        conn.setCheckConnectionOnStatementCreation(this.mPoolSettings.checkConnectionOnStatementCreation());

        // Leak detection is only ever switched on here, since new connections are assumed to start
        // with it off.
        if (this.mPoolSettings.checkForLeaks())
        {
            conn.setLeakDetection(true);
        }

        // if member variable for session initialization SQL has been set, execute on each connection
        // created...
        if (StringUtil.isSet(this.mPoolSettings.getSessionInitSQL()))
        {
            try
            {
                SQLUtil.execute(conn, this.mPoolSettings.getSessionInitSQL());
            }
            catch (SQLException e)
            {
                // Not yet handed out, so it is closed for real instead of returned to this pool.
                conn.setPool(null);
                conn.close();
                throw e;
            }
        }

        // wrap this meta-information around the connection and
        // add to list of available connections
        PooledConnectionHandler connHandler = new PooledConnectionHandler(conn);
        this.mConnectionHandlerMap.put(conn, connHandler);
        this.mAvailableConnectionCount++;

        return (connHandler);
    } // makePooledConnection()


    /**
     * Composes the name of the connection pool reaper thread.
     *
     * @return the name
     */
    private
    String composeReaperThreadName()
    {
        final StringBuilder buf = new StringBuilder();

        if (StringUtil.isSet(this.mName))
        {
            buf.append(this.mName + " ");
        }

        // The name falls back from schema to server SID to a fixed label, and always ends with "
        // Unused Conn Reaper".
        if (this.getSchema() != null)
        {
            buf.append(this.getSchema());
        }
        else if (null != this.getServer().getSID())
        {
            buf.append(this.getServer().getSID());
        }
        else
        {
            buf.append("ImnxConnectionPool");
        }

        buf.append(" Unused Conn Reaper");

        return (buf.toString());
    } // composeReaperThreadName()


    /**
     * Adjusts the available/in-use counts when a connection is released. Synchronized on the pool
     * so the adjustment doesn't interleave with other pool operations.
     */
    private synchronized
    void adjustCountsForRelease()
    {
        this.mAvailableConnectionCount++;
        this.mReservedConnectionCount--;
    } // adjustCountsForRelease()


    private
    class PooledConnectionHandler
    {
        private ImnxRDBConnection                    mConn;
        private boolean                       mAvailable       = true;
        private Long                          mCheckoutTime;
        private Long                          mIdleStartTime;
        private com.pelbetor.seattle.exception.StackTraceElement mBorrower;

        public
        PooledConnectionHandler(ImnxRDBConnection conn)
        {
            this.mConn = conn;
            // Idle time starts at creation, so a connection that is never borrowed still becomes
            // eligible for culling.
            this.mIdleStartTime = new Long(System.currentTimeMillis());
        }


        public
        void setCheckConnectionOnStatementCreation(boolean check)
        {
            this.mConn.setCheckConnectionOnStatementCreation(check);
        }


        public
        com.pelbetor.seattle.exception.StackTraceElement getBorrower()
        {
            return (this.mBorrower);
        }


        public
        boolean isAvailable()
        {
            return (this.mAvailable);
        }


        public
        long getTimeInUseInMillis()
        {
            long timeInUse = 0L;

            if (!this.isAvailable())
            {
                // The time in use is measured only while the connection is checked out, and is 0
                // otherwise.
                timeInUse = (System.currentTimeMillis() - this.mCheckoutTime.longValue());
            }

            return (timeInUse);
        } // getTimeInUseInMillis()


        public
        long getIdleTimeInMillis()
        {
            long idleTime = 0L;

            if (this.isAvailable())
            {
                idleTime = (System.currentTimeMillis() - this.mIdleStartTime.longValue());
            }

            return (idleTime);
        } // getIdleTimeInMillis()


        /**
         * Calculates the idle time of this pooled connection.
         * <p>
         * @return the number of seconds this connection has been unused
         */
        public
        long getIdleTimeInSecs()
        {
            // Idle time is truncated to whole seconds and is 0 while the connection is checked
            // out. For example, 2999 ms becomes 2 s. Because culling uses "greater than", a 60 s
            // limit removes a connection only after at least 61000 ms idle.
            return ((long)((this.getIdleTimeInMillis() + .001) / 1000.0));
        }


        public
        ImnxRDBConnection checkoutConnection(com.pelbetor.seattle.exception.StackTraceElement borrower)
            throws SQLException
        {
            // The handler is marked in use before auto-commit is set. If setAutoCommit throws,
            // innerGetConnection closes and removes this handler.
            this.mCheckoutTime = new Long(System.currentTimeMillis());
            this.mAvailable               = false;
            this.mBorrower = borrower;
            this.mConn.setAutoCommit(true);

            return (this.mConn);
        } // checkoutConnection()


        public synchronized
        void releaseConn()
            throws RDBRuntimeException
        {
            // A second release is rejected before any state or count changes, so the counts cannot
            // drift from double releases.
            if (this.mAvailable)
            {
                throw new RDBRuntimeException("release() called multiple times!!");
            }

            // The connection is marked available and the counts are adjusted before sanitizing.
            // Even when sanitizing then throws, the connection is already back in the pool, rolled
            // back and in auto-commit mode.
            this.mIdleStartTime = new Long(System.currentTimeMillis());
            this.mBorrower = null;
            this.mAvailable = true;
            // This runs under the outer pool's lock, while releaseConn itself holds only this
            // handler's lock.
            adjustCountsForRelease();

            this.sanitizeConnection();
        } // releaseConn()


        public synchronized
        void closeConn()
            throws SQLException
        {
            this.mConn.setPool(null);
            this.mConn.close();
        } // closeConn()


        /**
         * Resets state of connection (from an SQLException) so that it is left in a state that
         * it could be reused later.
         *
         * @throws RDBRuntimeException
         */
        private
        void sanitizeConnection()
            throws RDBRuntimeException
        {
            boolean throwException = false;

            try
            {
                // Turning auto-commit on would commit work the borrower left uncommitted, so that
                // work is rolled back first. A failure here is taken to mean the borrower left
                // work uncommitted. The connection is rolled back and then reset.
                if (!this.mConn.getAutoCommit())
                {
                    this.mConn.rollback();
                }
                this.mConn.setAutoCommit(true);
            }

            // something put the connection in an uncommitted state...
            catch (SQLException lge)
            {
                throwException = true;

                try
                {
                    this.mConn.rollback();
                    this.mConn.setAutoCommit(true);
                }
                catch (SQLException ignored)
                {
                    // now we have a real problem on our hands...at least print out the stack trace
                    lge.printStackTrace();

                    try
                    {
                        this.mConn.setPool(null);
                        this.mConn.close();
                    }
                    catch (SQLException lle)
                    {
                        lle.printStackTrace();
                    }
                    finally
                    {
                        // Removal and the count decrement happen even when close fails, so a
                        // broken connection is never handed out again.
                        mConnectionHandlerMap.remove(mConn);
                        mAvailableConnectionCount--;
                    }

                    // don't pass on an exception since the pool connection has already been closed...
                    return;
                }
            }

            if (throwException)
            {
                throw new RDBRuntimeException("The connection was returned to the pool in an uncommitted state!");
            }
        } // sanitizeConnection()
    } // inner class PooledConnectionHandler


    private
    class Reaper implements Runnable
    {
        private int     mFrequencyInSecs;
        private boolean mRunning = true;

        public
        Reaper(int frequencyInSecs)
        {
            this.mFrequencyInSecs = frequencyInSecs;
        }


        public
        void setFrequencyInSecs(int seconds)
        {
            this.mFrequencyInSecs = seconds;
        }


        public
        void stop()
        {
            this.mRunning = false;
        }


        @Override
        public
        void run()
        {
            // The running flag is checked only between cycles. After stop(), at most one more
            // sleep-and-cull cycle can run unless the thread is interrupted.
            while (this.mRunning)
            {
                try
                {
                    // The frequency is read again before each sleep, so a change takes effect on
                    // the next cycle. Values of 2147484 seconds or more overflow the int
                    // millisecond product.
                    ThreadUtil.sleep(this.mFrequencyInSecs * 1000);

                    ImnxConnectionPool.this.cullSuperfluousConnections();
                }
                catch (Exception ex)
                {
                    // catch any unanticipated exceptions, so that thread is not ended
                    ex.printStackTrace();
                }
            }
        }
    } // inner class Reaper
} // class ImnxConnectionPool
