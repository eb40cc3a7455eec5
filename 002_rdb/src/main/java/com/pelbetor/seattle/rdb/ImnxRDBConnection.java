/*
 * Wraps a JDBC Connection held in mConn and forwards the java.sql.Connection methods to it, adding
 * reconnection, optional leak tracking and pool-aware closing. A subclass either wraps an existing
 * connection or looks up an RDBServer and opens one from a user, password, database and login
 * timeout through initialize and establishConnection. Before many calls, checkConnection asks the
 * subclass's isDead and, if the link is gone, reopens it with the stored credentials. If
 * auto-commit had been turned off, it then restores that setting and throws
 * PossibleTruncatedTransactionException. Statement factories wrap their results in Amgn types when
 * a LeakTracker is set, and close hands the object back to mPool when one is set.
 */
package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.rdb.exception.PossibleTruncatedTransactionException;
import com.pelbetor.seattle.rdb.exception.RDBException;
import com.pelbetor.seattle.rdb.exception.RDBRuntimeException;
import com.pelbetor.seattle.rdb.exception.UnknownServerException;
import com.pelbetor.seattle.rdb.leak.AmgnDatabaseMetaData;
import com.pelbetor.seattle.rdb.leak.AmgnPreparedStatement;
import com.pelbetor.seattle.rdb.leak.AmgnStatement;
import com.pelbetor.seattle.rdb.leak.LeakTracker;
import com.pelbetor.seattle.util.security.KTTKEntry;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public abstract class ImnxRDBConnection implements Connection, IPooledConnection
{
    /**
     * Login timeout in seconds used when a constructor is given none; it is also the starting
     * value of mLoginTimeoutInSeconds.
     */
    private static int DEFAULT_LOGIN_TIMEOUT = 30;
    
    /**
     * Credentials and database are kept so establishConnection can open a replacement connection;
     * mUser stays null for the wrapping constructor, which is how reinitializeConnection knows not
     * to reopen.
     */
    private String mUser;
    private String mPassword;
    private String mDatabase;
    private RDBServer mRDBServer;
    /**
     * The driver connection every delegating method uses; establishConnection replaces it on
     * reconnect, so an object obtained earlier from getConnection may no longer be the current
     * one.
     */
    private Connection mConn;
    private int mLoginTimeoutInSeconds = DEFAULT_LOGIN_TIMEOUT;
    /**
     * Set through setPool; when non-null, close and release return this object to the pool instead
     * of closing mConn.
     */
    private ImnxConnectionPool mPool;
    /**
     * Null unless setLeakDetection(true) was called; statement and metadata factories consult it
     * on each call.
     */
    private LeakTracker mLeakTracker;
    /**
     * Set only by a non-pooled close; once true, checkConnection returns at once, so a connection
     * the client closed is never reopened.
     */
    private boolean mClosedByClient = false;
    /**
     * Mirrors the last value passed to setAutoCommit, starting at true as a new JDBC connection
     * does by default; checkConnection reapplies a false value after a reconnect.
     */
    private boolean mAutoCommit = true; 
    /**
     * When false, most statement factories and nativeSQL skip checkConnection; the three overloads
     * taking just result set type and concurrency still check every time.
     */
    private boolean mCheckConnectionOnStatementCreation = true;
    
    /**
     * Wraps an already open connection: no server, credentials or database are stored, so
     * reinitializeConnection cannot reopen it, and the login timeout stays at the default.
     */
    public ImnxRDBConnection(Connection conn)
    {
        mConn = conn;
    }
    
    protected ImnxRDBConnection(String user, String password, String serverName,
            String database) throws SQLException, UnknownServerException
    {
       this(user, password, serverName, database, DEFAULT_LOGIN_TIMEOUT);
    }
    
    protected ImnxRDBConnection(String user, String password, String serverName,
                                String database, int loginTimeoutInSeconds) 
        throws SQLException, UnknownServerException
    {
        // The server is resolved by name first, so an unknown name fails with
        // UnknownServerException before any connection is attempted.
        RDBServer server = RDBServer.getByName(serverName);
        if (server == null)
            throw new UnknownServerException(serverName);
            
        initialize(user, password, server, database, loginTimeoutInSeconds);
    }
    
    protected ImnxRDBConnection(String user, String password, RDBServer server,
            String database) throws SQLException, UnknownServerException
    {
       this(user, password, server, database, DEFAULT_LOGIN_TIMEOUT);
    }
    
    protected ImnxRDBConnection(KTTKEntry ktkEntry, RDBServer server, 
        String database, int loginTimeoutInSeconds) throws SQLException, UnknownServerException
    {
        // Takes the login and password from the KTTKEntry, then behaves like the constructor that
        // is given them directly.
        this(ktkEntry.getLogin(), ktkEntry.getPassword(), server, database, loginTimeoutInSeconds);
    }
    
    protected ImnxRDBConnection(String user, String password, RDBServer server,
                                String database, int loginTimeoutInSeconds) 
    throws SQLException,  UnknownServerException
    {
        // A null server is rejected with RDBException before initialize, because
        // establishConnection needs it to open the connection.
        if(null == server)
            throw new RDBException("The server cannot be null!");
        
        initialize(user, password, server, database, loginTimeoutInSeconds);
    }
        
    private void initialize(String user, String password, RDBServer server,
                            String database, int loginTimeoutInSeconds)
        throws SQLException 
    {
        // Fields are set before establishConnection because it reads the server, user, password,
        // database and timeout to open mConn; a failure there propagates out of the constructor.
        mRDBServer = server;
        mUser = user;
        mPassword = password;
        mDatabase = database;

        setLoginTimeoutInSeconds(loginTimeoutInSeconds);
        
        establishConnection();
    }
    
    public Connection getConnection()
    {
        // Gives the current driver connection after a chance to reconnect; because the check runs
        // first, a dead connection with stored credentials yields the freshly opened object.
        try {
            checkConnection();
        } catch (SQLException e) {
            //Don't need to do anything with this because we return the connection anyway,
            //it is the callers responsibility to check for a valid connection
        }
        return mConn;
    }

    public String getDatabase()
    {
        return mDatabase;
    }

    public RDBServer getServer()
    {
        return mRDBServer;
    }

    public void setSchema(RDBSchema schema) throws SQLException {
        // Not supported by this base class; NoCloseConnection overrides both RDBSchema methods to
        // forward them.
        throw new UnsupportedOperationException();
    }

    public RDBSchema getSchema_2() throws SQLException {
        throw new UnsupportedOperationException();
    }
    
    public String getUsername()
    {
        return mUser;
    }

    public void setCheckConnectionOnStatementCreation(boolean option)
    {
        mCheckConnectionOnStatementCreation = option;
    }
    
    public boolean checkConnectionOnStatementCreation()
    {
        return mCheckConnectionOnStatementCreation;
    }
    
    public int getTableRowCount(String tableName) throws SQLException
    {
        int rowCount;

        // Counts rows by running select count(*) on the given name and reading column 1 of the
        // first row. The statement comes from mConn directly, so no reconnect check or leak
        // tracking applies, and finally closes it even when the query fails.
        String sql = "select count(*) from " + tableName;
        Statement stmt = mConn.createStatement();
        try
        {
            ResultSet rs = stmt.executeQuery(sql);
            rs.next();
            rowCount = rs.getInt(1);
            rs.close();
        }
        finally
        {
            stmt.close();
        }

        return rowCount;
    }  

    public boolean dropTable(String tableName) throws SQLException
    {
        // Returns false without issuing any SQL when the subclass's tableExists reports no such
        // table; otherwise it runs DROP TABLE on mConn through SQLUtil and returns true.
        if(tableExists(tableName))
        {
            String sql = "DROP TABLE " + tableName;
            SQLUtil.execute(mConn, sql);
            return true;
        }
        
        return false;
    }
    
    public boolean truncateTable(String tableName) throws SQLException
    {
        // Same pattern as dropTable, with TRUNCATE TABLE; a missing table gives false and no
        // statement.
        if(tableExists(tableName))
        {
            String sql = "TRUNCATE TABLE " + tableName;
            SQLUtil.execute(mConn, sql);
            return true;
        }
        
        return false;
    }
    
    public abstract boolean tableExists(String tableName) throws SQLException;

    public abstract boolean indexExists(String indexName) throws SQLException;

    /**
     * isDead decides when checkConnection reopens mConn; a true result on a working connection
     * makes it open a replacement.
     */
    public abstract boolean isDead() throws SQLException;

    
    // CONNECTION TIMEOUT
    public void setLoginTimeoutInSeconds(int seconds)
    {
        // Affects only later establishConnection calls, such as a reconnect; an already open mConn
        // keeps the timeout it was opened with.
        mLoginTimeoutInSeconds = seconds;
    }

    public int getLoginTimeoutInSeconds()
    {
        return mLoginTimeoutInSeconds;
    }

    public static int getDefaultLoginTimeoutInSeconds()
    {
        return DEFAULT_LOGIN_TIMEOUT;
    }

    // CONNECTION POOLING
    
    public void release() throws RDBRuntimeException 
       {
           // Returns this object to mPool when pooled and does nothing otherwise; a pool
           // SQLException is rethrown unchecked as RDBRuntimeException.
           if (mPool != null)
           {
            try
            {
                mPool.returnConnection(this);
            }
            catch (SQLException e)
            {
                // There was a problem releasing the connection back to the pool
                throw new RDBRuntimeException(e);
            }
           }
    }
    
    public void setLeakDetection(boolean enabled)
    {
        // A tracker is created only when none exists, so enabling twice keeps the first tracker
        // and its records; disabling drops it, and statements created afterwards are no longer
        // wrapped.
        if(enabled && null == mLeakTracker)
            mLeakTracker = new LeakTracker();
        else if(!enabled && mLeakTracker != null)
        {
            mLeakTracker = null;
        }
    }
        
    public Statement createStatement() throws SQLException
    {
        if(mCheckConnectionOnStatementCreation)
            checkConnection();
        
        Statement s = mConn.createStatement();
            
        // Wrapped only while a tracker exists; otherwise the driver's statement is returned as is.
        if (mLeakTracker != null)
            s = new AmgnStatement(s, mLeakTracker);
            
        return s;
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        if(mCheckConnectionOnStatementCreation)
            checkConnection();
        
        // Unlike the other prepareStatement overloads, this one always wraps in
        // AmgnPreparedStatement together with the SQL text, and attaches the tracker only when
        // leak detection is on.
        AmgnPreparedStatement s = new AmgnPreparedStatement(mConn.prepareStatement(sql), sql); 
        if (mLeakTracker != null)
        {
            s.setLeakTracker(mLeakTracker);
        }

        return s;
    }

    public CallableStatement prepareCall(String sql) throws SQLException
    {
        if(mCheckConnectionOnStatementCreation)
            checkConnection();
        
        // Callable statements are never wrapped, so the leak tracker does not see them.
        return mConn.prepareCall(sql);
    }

    public String nativeSQL(String sql) throws SQLException
    {
        if(mCheckConnectionOnStatementCreation)
            checkConnection();
        
        return mConn.nativeSQL(sql);
    }

    public boolean getAutoCommit() throws SQLException
    {
        return mConn.getAutoCommit();
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        // The driver is updated first, so if it throws, mAutoCommit keeps the previous value that
        // checkConnection would restore.
        mConn.setAutoCommit(autoCommit);
        mAutoCommit = autoCommit;
    }

    public void commit() throws SQLException
    {
        mConn.commit();
    }

    public void rollback() throws SQLException
    {
        mConn.rollback();
    }

    public void close() throws SQLException
    {
        // Pooled: the object goes back to mPool and mConn is not closed here. Non-pooled:
        // mClosedByClient is set before closing so checkConnection will not reopen it, and leaks
        // are checked only after mConn is closed.
        if (mPool != null) // PooledConnection classes
            mPool.returnConnection(this);
        else // Non-pooled ImnxRDBConnection
        {
            mClosedByClient = true;
            mConn.close();
            if (mLeakTracker != null)
                mLeakTracker.checkForLeaks();
        }
    }

    public boolean isClosed() throws SQLException
    {
        // Reports the driver's state rather than mClosedByClient, so a pooled object passed back
        // by close still reports whatever mConn says.
        return mConn.isClosed();
    }

    public DatabaseMetaData getMetaData() throws SQLException 
    {
        // Always checks the connection, regardless of mCheckConnectionOnStatementCreation, and
        // wraps the metadata only when a tracker is set.
        checkConnection();

        DatabaseMetaData ret = mConn.getMetaData();
        if (mLeakTracker != null)
            ret = new AmgnDatabaseMetaData(ret, mLeakTracker);
        return ret;
    }

    public void setReadOnly(boolean readOnly) throws SQLException 
    {
        checkConnection();

        mConn.setReadOnly(readOnly);
    }

    public boolean isReadOnly() throws SQLException 
    {
        checkConnection();

        return mConn.isReadOnly();
    }

    public void setCatalog(String catalog) throws SQLException 
    {
        checkConnection();

        mConn.setCatalog(catalog);
    }

    public String getCatalog() throws SQLException
    {
        checkConnection();

        return mConn.getCatalog();
    }
    
    /**
     * Hold the same values as the isolation constants of java.sql.Connection;
     * setTransactionIsolation passes its level straight to mConn.
     */
    public int TRANSACTION_NONE = 0;
    public int TRANSACTION_READ_UNCOMMITTED = 1;
    public int TRANSACTION_READ_COMMITTED = 2;
    public int TRANSACTION_REPEATABLE_READ = 4;
    public int TRANSACTION_SERIALIZABLE = 8;
    
    public void setTransactionIsolation(int level) throws SQLException 
    {
        checkConnection();

        mConn.setTransactionIsolation(level);
    }

    public int getTransactionIsolation() throws SQLException 
    {
        checkConnection();

        return mConn.getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException 
    {
        checkConnection();

        return mConn.getWarnings();
    }

    public void clearWarnings() throws SQLException 
    {
        checkConnection();

        mConn.clearWarnings();
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException 
    {
        // Checks the connection every time, even when mCheckConnectionOnStatementCreation is
        // false.
        checkConnection();

        Statement s = mConn.createStatement(resultSetType, resultSetConcurrency);
        if (mLeakTracker != null)
            s = new AmgnStatement(s, mLeakTracker);
            
        return s;
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException 
    {
        // Also checks unconditionally; the tracker-wrapped form uses the AmgnPreparedStatement
        // constructor that takes the tracker rather than the SQL text.
        checkConnection();

        PreparedStatement ret = mConn.prepareStatement(sql, resultSetType, resultSetConcurrency);
        if (mLeakTracker != null)
            ret = new AmgnPreparedStatement(ret, mLeakTracker);

        return ret;
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException 
    {
        checkConnection();

        return mConn.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    public Map<String,Class<?>> getTypeMap() throws SQLException 
    {
        checkConnection();

        return mConn.getTypeMap();
    }

    public void setTypeMap(Map map) throws SQLException 
    {
        checkConnection();

        mConn.setTypeMap(map);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException 
    {
    	if(mCheckConnectionOnStatementCreation)
        	checkConnection();

        Statement s = mConn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
        if (mLeakTracker != null)
            s = new AmgnStatement(s, mLeakTracker);

        return s;
    }

    public CallableStatement prepareCall(String sql, int resultSetType, 
                                         int resultSetConcurrency, int resultSetHoldability) 
                                         throws SQLException 
    {
    	if(mCheckConnectionOnStatementCreation)
        	checkConnection();

        return mConn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) 
    throws SQLException 
    {
    	if(mCheckConnectionOnStatementCreation)
        	checkConnection();

        PreparedStatement ret = mConn.prepareStatement(sql, autoGeneratedKeys);
        if (mLeakTracker != null)
            ret = new AmgnPreparedStatement(ret, mLeakTracker);

        return ret;
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException 
    {
    	if(mCheckConnectionOnStatementCreation)
        	checkConnection();

        PreparedStatement ret = mConn.prepareStatement(sql, columnIndexes);
        if (mLeakTracker != null)
            ret = new AmgnPreparedStatement(ret, mLeakTracker);

        return ret;
     }  

    public PreparedStatement prepareStatement(String sql, int resultSetType, 
                           int resultSetConcurrency, int resultSetHoldability) 
    throws SQLException 
    {
    	if(mCheckConnectionOnStatementCreation)
        	checkConnection();

        PreparedStatement ret = mConn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        if (mLeakTracker != null)
            ret = new AmgnPreparedStatement(ret, mLeakTracker);

        return ret;
        }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException 
    {	
        if (mCheckConnectionOnStatementCreation) 
        checkConnection();

        PreparedStatement ret = mConn.prepareStatement(sql, columnNames);
        if (mLeakTracker != null)
            ret = new AmgnPreparedStatement(ret, mLeakTracker);

        return ret;
    }

    
    public void releaseSavepoint(Savepoint savepoint) throws SQLException 
    {
        // Savepoint and holdability calls always check first, so after a reconnect with
        // auto-commit off they fail with PossibleTruncatedTransactionException instead of acting
        // on the new connection.
        checkConnection();

        mConn.releaseSavepoint(savepoint);
    }

    public void rollback(Savepoint savepoint) throws SQLException 
    {
        checkConnection();

        mConn.rollback(savepoint);
    }

    public void setHoldability(int holdability) throws SQLException 
    {
        checkConnection();

        mConn.setHoldability(holdability);
    }

    public int getHoldability() throws SQLException 
    {
        checkConnection();

        return mConn.getHoldability();
    }

    public Savepoint setSavepoint() throws SQLException 
    {
        checkConnection();

        return mConn.setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws SQLException 
    {
        checkConnection();

        return mConn.setSavepoint(name);
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException 
    {
        // From here to unwrap, calls go straight to mConn without checkConnection, so a dead
        // connection is not reopened by them.
        return mConn.createStruct(typeName, attributes);
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException 
    {
        return mConn.createArrayOf(typeName, elements);
    }

    public Properties getClientInfo() throws SQLException 
    {
        return mConn.getClientInfo();
    }

    public String getClientInfo(String name) throws SQLException 
    {
        return mConn.getClientInfo(name);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException 
    {
        mConn.setClientInfo(properties);
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException 
    {
        mConn.setClientInfo(name, value);
    }

    public boolean isValid(int timeout) throws SQLException 
    {
        return mConn.isValid(timeout);
    }

    public SQLXML createSQLXML() throws SQLException 
    {
        return mConn.createSQLXML();
    }

    public NClob createNClob() throws SQLException 
    {
        return mConn.createNClob();
    }

    public Blob createBlob() throws SQLException 
    {
        return mConn.createBlob();
    }

    public Clob createClob() throws SQLException 
    {
        return mConn.createClob();
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException 
    {
        // Both consult the driver connection, so they answer for mConn rather than for this
        // wrapper class.
        return mConn.isWrapperFor(iface);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException 
    {
        return mConn.unwrap(iface);
    }  
    
    protected Connection getConnectionWithoutChecking()
    {
        // Returns mConn without the reconnect attempt that getConnection makes; NoCloseConnection
        // uses it to inspect the object it wraps.
        return mConn;
    }

    protected void setDatabase(String db)
    {
        // Changes the database that a later reconnect opens; mConn itself is not switched.
        mDatabase = db;
    }

    /**
     * Call this to re-initialize a stale connection.  It will establish a new
     * connection using all the parameters that were passed to the object on
     * creation.  The username parameter will be checked for null to determine
     * if this is necessary.  If it is just left as null then reinitializing
     * returns without establishing a connection.
     * @throws SQLException
     */
    protected void reinitializeConnection() throws SQLException
    {
        if(mUser != null)
        {
            establishConnection();
        }
    }
    
    /**
     * Empty hook run after each establishConnection, including reconnects, so subclass setup done
     * here is reapplied to every new connection.
     */
    protected void init() throws SQLException
    {
      
    }
    
    protected void checkConnection() throws SQLException
    {
        if(mClosedByClient)
            return;
        
        // Example: after setAutoCommit(false) and a dropped link, isDead is true and a new mConn
        // is opened. Auto-commit is then set false on it, and the caller gets
        // PossibleTruncatedTransactionException. With auto-commit on, the reconnect is silent and
        // the call proceeds. Without a stored user nothing is reopened, but the same exception
        // rule applies.
        if(isDead())
        {
            reinitializeConnection();
            //Restore the autocommit setting on the new connection; a
            //transaction in progress may have been lost
            if(!mAutoCommit)
            {
                mConn.setAutoCommit(mAutoCommit);
            
                throw new PossibleTruncatedTransactionException
                (
                   "The database connection was reinitialized but there " +
                   "may have been a transaction in progress that was" +
                   " lost. AutoCommit has been reset to false.");
            }
        }
    }
    
    
    protected void setPool(ImnxConnectionPool pool)
    {
        // Switches close and release to pool-return behaviour; passing null makes close shut mConn
        // directly again.
        mPool = pool;
    }
    
    protected ImnxConnectionPool getPool()
    {
        return mPool;
    }
    
    private void establishConnection() throws SQLException, UnknownServerException
    {
        // The assignment happens only after getConnection returns, so a failure leaves the
        // previous mConn in place and skips init.
        mConn = mRDBServer.getConnection(mUser, mPassword, mDatabase, mLoginTimeoutInSeconds);
        init();
    }

    public void setSchema(String schema) throws SQLException
    {
        // Standard JDBC schema name, separate from the RDBSchema overload that this class rejects.
        checkConnection();

        mConn.setSchema(schema);
    }

    public String getSchema() throws SQLException
    {
        checkConnection();

        return mConn.getSchema();
    }

    public void abort(Executor executor) throws SQLException
    {
        // Forwarded without checkConnection, so aborting never triggers a reconnect.
        mConn.abort(executor);
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
    {
        checkConnection();

        mConn.setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws SQLException
    {
        checkConnection();

        return mConn.getNetworkTimeout();
    }
}
