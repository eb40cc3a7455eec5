package com.pelbetor.seattle.rdb.oracle;

import com.pelbetor.seattle.rdb.ImnxRDBConnection;
import com.pelbetor.seattle.rdb.RDBSchema;
import com.pelbetor.seattle.rdb.RDBServer;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.exception.RDBException;
import com.pelbetor.seattle.rdb.exception.UnknownServerException;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.security.KTTKEntry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import oracle.jdbc.OracleConnection;

/**
 * An Oracle connection that remembers the schema it should be using and keeps a prepared check
 * query for isDead().
 */
public class ImnxOraConnection extends ImnxRDBConnection {
    
  private RDBSchema               mSchema;
  /**
   * Prepared on first use by isDead() and cleared by init(). close() closes it only when the
   * connection is not pooled.
   */
  private PreparedStatement       mConnCheck; 
  /**
   * Login timeout in seconds, used by the constructors that take none.
   */
  private static int              DEFAULT_LOGIN_TIMEOUT = 120;
  private static final Debug      debug   = Debug.getInstance();
  
    /**
     * Constructor which will connect to the specified 
   * username on the specified server.
   * @param username Login username
   * @param password Login password
   * @param serverName Short, general name for DB server 
   * @throws SQLException
   * @throws UnknownServerException
     */
    public ImnxOraConnection(String username, String password,
        String serverName) throws SQLException, UnknownServerException {
      this(username, password, serverName, DEFAULT_LOGIN_TIMEOUT);
    }
    
    /**
     * Constructor which will connect to the specified 
   * username on the specified server.
   * @param username Login username
   * @param password Login password
   * @param server Server to connect to
   * @throws SQLException
   * @throws UnknownServerException
     */
    public ImnxOraConnection(String username, String password,
        RDBServer server) throws SQLException, UnknownServerException {
      this(username, password, server, DEFAULT_LOGIN_TIMEOUT);
    }

    /**
     * Constructor which will connect to the specified 
   * username on the specified server.
   * @param username
   * @param password
   * @param serverName
   * @param loginTimeout in seconds
   * @throws SQLException
   * @throws UnknownServerException
     */
    public ImnxOraConnection(String username, String password,
        String serverName, int loginTimeout) throws SQLException, UnknownServerException {
        super(username, password, serverName, "", loginTimeout);
    }
  
    /**
     * Constructor which will connect to the specified 
     * username on the specified server.
     * @param username
     * @param password
     * @param server
     * @param loginTimeout in second
     * @throws SQLException
     * @throws UnknownServerException
     */
    public ImnxOraConnection(String username, String password, 
        RDBServer server, int loginTimeout) 
      throws SQLException, UnknownServerException {      
      super(username, password, server, "", loginTimeout);
    }

    public ImnxOraConnection(String user, String password, String server, 
        String schema) throws SQLException, UnknownServerException {
        this(user, password, RDBServer.getByName(server), new RDBSchema(schema));
    }
  
    public ImnxOraConnection(String username, String password, String serverName,
      String schemaName, int loginTimeout) throws SQLException,
      UnknownServerException {
    this(username, password, RDBServer.getByName(serverName), new RDBSchema(
        schemaName), loginTimeout);
  }
    
    public ImnxOraConnection(String user, String password, RDBServer server, 
        RDBSchema schema) throws SQLException, UnknownServerException {  
       this(user, password, server, schema, DEFAULT_LOGIN_TIMEOUT);
    }
    
    public ImnxOraConnection(String user, String password, RDBServer server, 
        RDBSchema schema, int loginTimeout) throws SQLException, UnknownServerException {  
        super(user, password, server, "", loginTimeout);
        // A null schema leaves the session's schema unchanged.
        setSchema(schema);
     }
    
    public ImnxOraConnection(KTTKEntry kttk, RDBServer server) 
    throws SQLException, UnknownServerException {
      this(kttk.getLogin(), kttk.getPassword(), server);
    }
    
    public ImnxOraConnection(KTTKEntry kttk, RDBServer server, 
        RDBSchema schema) throws SQLException, UnknownServerException {
    this(kttk.getLogin(), kttk.getPassword(), server, schema);
  }
  
    public ImnxOraConnection(KTTKEntry kttk, RDBServer server, 
        RDBSchema schema, int loginTimeout) throws SQLException, UnknownServerException {
    this(kttk.getLogin(), kttk.getPassword(), server, schema, loginTimeout);
  }
    
    /**
     * Creates a ImnxOraConnection based on an existing connection.
     * @param connection a live OracleConnection
     */
    public ImnxOraConnection(Connection connection) {
        super(connection);
    }
    
    public static ImnxOraConnection getConnection(String user, 
        String password, String serverName) throws SQLException, 
        UnknownServerException {
        return new ImnxOraConnection(user, password, serverName);
    }
    
    @Override
    public void setSchema(RDBSchema schema) throws SQLException {
        // Null keeps the remembered schema, after getSchema_2() has checked it against the
        // session. A schema equal to the remembered one is not sent to the database again.
        if (null == schema)
            schema = getSchema_2();            
        else if (!schema.equals(mSchema))
            OracleUtil.setCurrentSchema(getConnection(), schema);

        mSchema = schema;
    }

    @Override
    public RDBSchema getSchema_2() throws SQLException {
        // The session's schema is always queried but only compared when a schema is remembered.
        // With none remembered, this returns null.
        RDBSchema    currentSchema = OracleUtil.getCurrentSchema(this);
        
        if (mSchema != null && !mSchema.equals(currentSchema))
            throw new RDBException("The schema is supposed to be set to '"+mSchema+
                                   "' but is currently set to '"+currentSchema+"'!!?");
        
        return mSchema;
    }

  @SuppressWarnings("resource")
  @Override
  public boolean tableExists(String tableName) throws SQLException {
    // Without a dot, the owner defaults to the remembered schema. When there is none, tables of
    // any owner visible to the user match.
    String          name, owner = mSchema != null ? mSchema.getName() : null, sep = ".";
    
    // "scott.emp" gives owner SCOTT and name EMP. Tokens after the second are ignored and empty
    // pieces are skipped, so ".emp" leaves no second token and nextToken() throws
    // NoSuchElementException.
    if (tableName.indexOf(sep) != -1) {
        StringTokenizer st = new StringTokenizer(tableName, sep);

        owner = st.nextToken();    
        name  = st.nextToken();
    } else
        name  = tableName;
    
    // single quotes are doubled so the names stay string literals
    StringBuilder   buf = new StringBuilder("SELECT table_name from all_tables WHERE "+
                              "table_name = '"+name.toUpperCase().replace("'", "''")+"'");
    
    // Oracle's data dictionary stores unquoted identifiers in upper case, which is why both names
    // are upper-cased before comparing. Quoted mixed-case names will not match.
    if (owner != null)
        buf.append(" AND owner = '"+owner.toUpperCase().replace("'", "''")+"'");

    ResultSet       rs = null;
    boolean         ret = false;
    
    try {
        rs = SQLUtil.executeQuery(this, buf.toString());

        // One row is enough; all_tables lists only tables this user can access.
        if (rs.next())
            ret = true;
    } finally {
        // Runs even when the query throws, so the result set is released on errors too.
        SQLUtil.closeResources(rs);
    }

    debug.msg("Table '"+tableName+"' "+(ret ? "exists" : "doesn't exist"));
    
    return ret;
  }

  @SuppressWarnings("resource")
  @Override
  public boolean indexExists(String indexName) throws SQLException {
    String          name, owner = mSchema != null ? mSchema.getName() : null, sep = ".";
    
    // Uses the same owner/name split and defaults as tableExists(), here applied to all_indexes.
    if (indexName.indexOf(sep) != -1) {
        StringTokenizer st = new StringTokenizer(indexName, sep);

        owner = st.nextToken();    
        name  = st.nextToken();
    } else
        name  = indexName;
    
    // single quotes are doubled so the names stay string literals
    StringBuilder   buf = new StringBuilder("SELECT index_name from all_indexes WHERE "+
                              "index_name = '"+name.toUpperCase().replace("'", "''")+"'");
    
    if (owner != null)
        buf.append(" AND owner = '"+owner.toUpperCase().replace("'", "''")+"'");

    ResultSet       rs = null;
    boolean         ret = false;
    
    try {
        rs = SQLUtil.executeQuery(this, buf.toString());

        if (rs.next())
            ret = true;
    } finally {
        SQLUtil.closeResources(rs);
    }
    
    debug.msg("Index '"+indexName+"' "+(ret ? "exists" : "doesn't exist"));
    
    return ret;
  }


    @Override
    public void close() throws SQLException {
        // A pooled connection keeps its check statement. Only an unpooled one closes it before the
        // underlying connection is closed.
        if (null==getPool() && mConnCheck!=null) {
            mConnCheck.close();
        }
        super.close();
    }

    @Override
    public boolean isDead() throws SQLException {
        ResultSet rs = null;
        try {
            // Prepared once on the underlying connection and reused by later checks. DUAL always
            // has exactly one row, so the query is a minimal round trip.
            if (null==mConnCheck) {
                mConnCheck = getConnectionWithoutChecking().prepareStatement("SELECT NULL FROM DUAL");
            }
            rs = mConnCheck.executeQuery();
        } catch (SQLException se) {
            System.err.println("The connection appears to be dead: "+se.getMessage());
            return true;
        }
      finally {
        if (rs != null) {
          // An exception from closing the result set is not caught here and leaves the method.
          rs.close();
        }
      }
        return false;
    }

    /**
     * Enables/disables implicit caching
     * @param enabled
     * @throws SQLException 
     */
    public ImnxOraConnection setImplicitCachingEnabled(boolean enabled) throws SQLException {
        ((OracleConnection)getConnectionWithoutChecking()).setImplicitCachingEnabled(enabled);
        // Returns this so settings calls can be chained.
        return this;
    }

    /**
     * @return true if implicit caching is enabled
     * @throws SQLException 
     */
    public boolean getImplicitCachingEnabled() throws SQLException {
        // These caching methods cast the underlying connection to OracleConnection, so they throw
        // ClassCastException for a connection from another driver.
        return ((OracleConnection)getConnectionWithoutChecking()).getImplicitCachingEnabled();
    }

    /**
     * Enables/disables explicit caching
     * @param enabled
     * @throws SQLException 
     */
    public ImnxOraConnection setExplicitCachingEnabled(boolean enabled) throws SQLException {
        ((OracleConnection)getConnectionWithoutChecking()).setExplicitCachingEnabled(enabled);
        return this;
    }

    /**
     * @return true if explicit caching is enabled
     * @throws SQLException 
     */
    public boolean getExplicitCachingEnabled() throws SQLException {
        return ((OracleConnection)getConnectionWithoutChecking()).getExplicitCachingEnabled();
    }

    /**
     * Set the maximum number of statements that can be cached
     * @param cacheSize
     * @throws SQLException 
     */
    public ImnxOraConnection setStatementCacheSize(int cacheSize) throws SQLException {
        ((OracleConnection)getConnectionWithoutChecking()).setStatementCacheSize(cacheSize);
        return this;
    }

    /**
     * @return the current number of statements that can be cached
     * @throws SQLException 
     */
    public int getStatementCacheSize() throws SQLException {
        return ((OracleConnection)getConnectionWithoutChecking()).getStatementCacheSize();
    }

    @Override
    protected void init() throws SQLException {
        // Reapplies the remembered schema to the underlying connection. With none remembered, the
        // session's schema is left alone.
        if (mSchema != null)
            OracleUtil.setCurrentSchema(getConnectionWithoutChecking(), mSchema);

        // Drops the check statement so the next isDead() prepares a fresh one on the current
        // underlying connection.
        mConnCheck = null;
    }     
}
