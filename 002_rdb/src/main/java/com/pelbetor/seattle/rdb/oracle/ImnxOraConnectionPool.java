package com.pelbetor.seattle.rdb.oracle;

import com.pelbetor.seattle.rdb.ImnxConnectionPool;
import com.pelbetor.seattle.rdb.ImnxRDBConnection;
import com.pelbetor.seattle.rdb.RDBSchema;
import com.pelbetor.seattle.rdb.RDBServer;
import com.pelbetor.seattle.rdb.exception.NoAvailableConnectionException;
import com.pelbetor.seattle.rdb.exception.UnknownServerException;
import com.pelbetor.seattle.util.StringUtil;

import java.sql.SQLException;

/**
 * ConnectionPool to pool ImnxOraConnections.
 *
 */
public class ImnxOraConnectionPool extends ImnxConnectionPool {

    /**
     * Constructs a new ImnxOraConnectionPool pool which will pool connections for the
     * specified server with the specified default username and password.  The specific 
     * integer attributes passed in become the defaults for the pool.
     * 
     * @param username Default user to use to login to the database.
     * @param password Default password to use to login to the database.
     * @param serverName Name of the default server to login to.
     * @param minConnections How many connections to make upon initialization.
     * @param maxConnections How many connections to maintain in the pool as a maximum.
     * @throws SQLException
     */
    public ImnxOraConnectionPool(String username, String password, 
        String serverName, int minConnections, int maxConnections) throws SQLException, UnknownServerException {
        // Every shorter constructor builds an OraclePoolSettings from its integers and ends in the
        // settings-based constructor. The cast turns the chained setters' result back into
        // OraclePoolSettings for that call. This one passes no schema.
        this(username, password, RDBServer.getByName(serverName), 
              (RDBSchema)null, 
              (OraclePoolSettings)new OraclePoolSettings().setMinConnections(minConnections).setMaxConnections(maxConnections));
    }
    
    /**
     * Constructs a new ImnxOraConnectionPool pool which will pool connections for the
     * specified server with the specified default username and password.  The specific 
     * integer settings passed in become the defaults for the pool.
     * 
     * @param username Default user to use to login to the database.
     * @param password Default password to use to login to the database.
     * @param server Default server to login to.
     * @param minConnections How many connections to make upon initialization.
     * @param maxConnections How many connections to maintain in the pool as a maximum.
     * @throws SQLException
     */
    public ImnxOraConnectionPool(String username, String password, RDBServer server, 
        int minConnections, int maxConnections) throws SQLException, UnknownServerException {
      // No schema is given, so pooled connections keep whatever schema they log in with.
      this(username, password, server, 
           (RDBSchema)null, 
           (OraclePoolSettings)new OraclePoolSettings().setMinConnections(minConnections).setMaxConnections(maxConnections));
        
    }

    /**
     * Constructs a new ImnxOraConnectionPool pool which will pool connections for the
     * specified server with the specified default username and password.  The specific 
     * integer settings passed in become the defaults for the pool.
     * 
     * @param username Default user to use to login to the database.
     * @param password Default password to use to login to the database.
     * @param serverName Name of the default server to login to.
     * @param schema Default schema to use for connections in this pool (optional, will be ignored if null or empty).
     * @param minConnections How many connections to make upon initialization.
     * @param maxConnections How many connections to maintain in the pool as a maximum.
     * @throws SQLException
     */
    public ImnxOraConnectionPool(String username, String password, String serverName, 
                                   String schema, int minConnections, int maxConnections) throws SQLException, UnknownServerException {
        // A null or empty schema name becomes a null schema, and then makeConnection() sets no
        // schema on new connections.
        this(username, password, RDBServer.getByName(serverName), 
              StringUtil.isSet(schema) ? new RDBSchema(schema) : null, 
              (OraclePoolSettings)new OraclePoolSettings().setMinConnections(minConnections).setMaxConnections(maxConnections));
    }
    
    /**
     * Constructs a new ImnxOraConnectionPool pool which will pool connections for the
     * specified server with the specified default username and password.  The specific 
     * integer settings passed in become the defaults for the pool.
     * 
     * @param username Default user to use to login to the database.
     * @param password Default password to use to login to the database.
     * @param server Default server to login to.
     * @param schema Default schema to use for connections in this pool (optional, may be null).
     * @param minConnections How many connections to make upon initialization.
     * @param maxConnections How many connections to maintain in the pool as a maximum.
     * @throws SQLException
     */
    public ImnxOraConnectionPool(String username, String password, RDBServer server, 
                                   RDBSchema schema, int minConnections, int maxConnections) 
    throws SQLException, UnknownServerException {
      // A null schema is passed through as is and means no schema is set.
      this(username, password, server, schema, 
           (OraclePoolSettings)new OraclePoolSettings().setMinConnections(minConnections).setMaxConnections(maxConnections));
    }
    
    /**
     * Constructs a new ImnxOraConnectionPool pool which will pool connections for the
     * specified server with the specified default username and password.  The specific 
     * integer attributes passed in become the defaults for the pool.
     * 
     * @param username Default user to use to login to the database.
     * @param password Default password to use to login to the database.
     * @param serverName Name of the default server to login to.
     * @param minConnections How many connections to make upon initialization.
     * @param maxConnections How many connections to maintain in the pool as a maximum.
     * @param connectionTimeout login timeout in seconds
     * @throws SQLException
     */
    public ImnxOraConnectionPool(String username, String password, String serverName, 
        int minConnections, int maxConnections, int connectionTimeout) throws SQLException, UnknownServerException {
        // connectionTimeout becomes the pool's login timeout in seconds, which makeConnection()
        // hands to every new ImnxOraConnection.
        this(username, password, RDBServer.getByName(serverName), 
              (RDBSchema)null, 
              (OraclePoolSettings)new OraclePoolSettings().setMinConnections(minConnections).setMaxConnections(maxConnections)
              .setLoginTimeout(connectionTimeout));
    }
    
    /**
     * Constructs a new ImnxOraConnectionPool pool which will pool connections for the
     * specified server with the specified default username and password.  The specific 
     * integer settings passed in become the defaults for the pool.
     * 
     * @param username Default user to use to login to the database.
     * @param password Default password to use to login to the database.
     * @param server Default server to login to.
     * @param minConnections How many connections to make upon initialization.
     * @param maxConnections How many connections to maintain in the pool as a maximum.
     * @param loginTimeout in second   
     * @throws SQLException
     */
    public ImnxOraConnectionPool(String username, String password, RDBServer server, 
        int minConnections, int maxConnections, int loginTimeout) throws SQLException, UnknownServerException {
      this(username, password, server, 
           (RDBSchema)null, 
           (OraclePoolSettings)new OraclePoolSettings().setMinConnections(minConnections).setMaxConnections(maxConnections)
           .setLoginTimeout(loginTimeout));
        
    }

    /**
     * Constructs a new ImnxOraConnectionPool pool which will pool connections for the
     * specified server with the specified default username and password.  The specific 
     * integer settings passed in become the defaults for the pool.
     * 
     * @param username Default user to use to login to the database.
     * @param password Default password to use to login to the database.
     * @param serverName Name of the default server to login to.
     * @param schema Default schema to use for connections in this pool (optional, will be ignored if null or empty).
     * @param minConnections How many connections to make upon initialization.
     * @param maxConnections How many connections to maintain in the pool as a maximum.
     * @param loginTimeout in second 
     * @throws SQLException
     */
    public ImnxOraConnectionPool(String username, String password, String serverName, 
                                   String schema, int minConnections, int maxConnections, int loginTimeout) throws SQLException, UnknownServerException {
        // Same as the schema-name constructor above, with a login timeout in seconds added to the
        // settings.
        this(username, password, RDBServer.getByName(serverName), 
              StringUtil.isSet(schema) ? new RDBSchema(schema) : null, 
              (OraclePoolSettings)new OraclePoolSettings().setMinConnections(minConnections).setMaxConnections(maxConnections)
              .setLoginTimeout(loginTimeout));
    }
    
    /**
     * Constructs a new ImnxOraConnectionPool pool which will pool connections for the
     * specified server with the specified default username and password.  The specific 
     * integer settings passed in become the defaults for the pool.
     * 
     * @param username Default user to use to login to the database.
     * @param password Default password to use to login to the database.
     * @param server Default server to login to.
     * @param schema Default schema to use for connections in this pool (optional, may be null).
     * @param minConnections How many connections to make upon initialization.
     * @param maxConnections How many connections to maintain in the pool as a maximum.
     * @param loginTimeout in second   
     * @throws SQLException
     */
    public ImnxOraConnectionPool(String username, String password, RDBServer server, 
            RDBSchema schema, int minConnections, int maxConnections, int loginTimeout) 
    throws SQLException, UnknownServerException {
      this(username, password, server, schema, 
           (OraclePoolSettings)new OraclePoolSettings().setMinConnections(minConnections).setMaxConnections(maxConnections)
           .setLoginTimeout(loginTimeout));
    }

    /**
     * Constructs a new ImnxOraConnectionPool pool which will pool connections for the
     * specified server with the specified default username and password.  Use the specified
     * settings for various defaults for the pool.
     * 
     * @param username Default user to use to login to the database.
     * @param password Default password to use to login to the database.
     * @param server Default server to login to.
     * @param schema Default schema to use for connections in this pool (optional, should be null if not present).
     * @param settings Initial settings that defines defaults to use internally.
     * @throws SQLException
     */
    public ImnxOraConnectionPool(String username, String password, RDBServer server, 
                                   RDBSchema schema, OraclePoolSettings settings) throws SQLException, UnknownServerException {

      // Settings go to the superclass first. Username, password, schema and server must all be set
      // before initialize(), because the connections it opens (minConnections of them) are built
      // from these values by makeConnection().
      super(settings);
      
      setUsername(username);
      setPassword(password);
      setSchema(schema);
      setServer(server);
      initialize();
      
    }
    
    /**
     * Fetches a connection from the connection pool, waiting at most
     * getConnectionAvailabilityTimeout() for one to become available.
     * @return Connection directly based on OracleConnection
     * @throws NoAvailableConnectionException thrown if no connection is available within
     * the connection availability timeout
     */
    @Override
    public ImnxOraConnection getConnection() throws SQLException, NoAvailableConnectionException {
        // The cast holds because makeConnection() only creates ImnxOraConnection objects. Waiting
        // is bounded by getConnectionAvailabilityTimeout().
        return (ImnxOraConnection)getConnection(getConnectionAvailabilityTimeout());
    }

    /**
     * Enables or disables implicit caching for all pooled connections.
     * Changes will also apply to future connections.
     * @param enabled
     * @return the object itself
     * @throws SQLException
     */
    public synchronized ImnxOraConnectionPool setImplicitCachingEnabled(boolean enabled) throws SQLException {
      // The setting is stored first so connections made later pick it up, then applied to each
      // existing connection under the pool's lock. If one connection throws, the setting stays
      // changed and only the connections before it were updated.
      getPoolSettings().setImplicitCachingEnabled(enabled);
      // Each pooled connection is cast to ImnxOraConnection, the only type makeConnection()
      // creates.
      for (ImnxRDBConnection conn : getConnections())
      {
        ((ImnxOraConnection)conn).setImplicitCachingEnabled(enabled);
      }
      return this;
    }
    /**
     * @return true if implicit caching is enabled
     */
    public boolean getImplicitCachingEnabled() {
        // Reads the pool setting, not a live connection, so it shows the last value set on the
        // pool.
        return getPoolSettings().getImplicitCachingEnabled();
    }

     /**
     * Enables or disables explicit caching for all pooled connections.
     * Changes will also apply to future connections.
     * @param enabled
     * @return the object itself
     * @throws SQLException
     */
    public synchronized ImnxOraConnectionPool setExplicitCachingEnabled(boolean enabled) throws SQLException {
      // Same order as implicit caching: the setting is stored first, then pushed to existing
      // connections. A failure part-way leaves later connections unchanged.
      getPoolSettings().setExplicitCachingEnabled(enabled);
      for (ImnxRDBConnection conn : getConnections())
      {
        ((ImnxOraConnection)conn).setExplicitCachingEnabled(enabled);
      }
      return this;
    }
    /**
     * @return true if explicit caching is enabled
     */
    public boolean getExplicitCachingEnabled() {
        return getPoolSettings().getExplicitCachingEnabled();
    }

    /**
     * Set the maximum number of statements that can be cached for all pooled connections.
     * Changes will also apply to future connections.
     * @param cacheSize
     * @return the object itself
     * @throws SQLException
     */
    public synchronized ImnxOraConnectionPool setStatementCacheSize(int cacheSize) throws SQLException {
      // The cache size is stored before being applied to existing connections, so connections made
      // later use it even if one update throws.
      getPoolSettings().setStatementCacheSize(cacheSize);
      for (ImnxRDBConnection conn : getConnections())
      {
        ((ImnxOraConnection)conn).setStatementCacheSize(cacheSize);
      }
      return this;
    }
    /**
     * @return return the current number of statements that can be cached
     */
    public int getStatementCacheSize() {
        // Reflects the pool setting, not the size reported by any single connection.
        return getPoolSettings().getStatementCacheSize();
    }
    
    @Override
    protected ImnxRDBConnection makeConnection() throws UnknownServerException, SQLException {
      // Each new connection gets the pool's credentials, server and login timeout in seconds.
      final ImnxOraConnection result = new ImnxOraConnection(getUsername(), getPassword(), getServer(), getLoginTimeout());
      // The schema is applied only when the pool has one; otherwise the session's schema is left
      // as connected.
      try {
        if (getSchema() != null) result.setSchema(getSchema());
        // Cache settings are copied from the pool so new connections match those already updated by
        // the pool setters.
        result.setStatementCacheSize(getStatementCacheSize());
        result.setImplicitCachingEnabled(getImplicitCachingEnabled());
        result.setExplicitCachingEnabled(getExplicitCachingEnabled());
      } catch (SQLException e) {
        try {
          result.close();
        } catch (Exception closeEx) {
          e.addSuppressed(closeEx);
        }
        throw e;
      }
      return result;
    }
    
    @Override
    protected OraclePoolSettings getPoolSettings() {
      // The cast holds because every constructor ends by passing an OraclePoolSettings to super().
      return (OraclePoolSettings)super.getPoolSettings();
    }
    

}
