package com.pelbetor.seattle.rdb.sqlserver;

import com.pelbetor.seattle.exception.UnimplementedMethodException;
import com.pelbetor.seattle.rdb.ImnxRDBConnection;
import com.pelbetor.seattle.rdb.RDBSchema;
import com.pelbetor.seattle.rdb.RDBServer;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.exception.UnknownServerException;
import com.pelbetor.seattle.util.Debug;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * Connection to a SQL Server DB.
 */

public class AmgnSQLServerConnection extends ImnxRDBConnection {

    private static int DEFAULT_LOGIN_TIMEOUT = 30;

    private static final Debug debug = Debug.getInstance();

    public AmgnSQLServerConnection(String username, String password, RDBServer server)
            throws SQLException, UnknownServerException {
        this(username, password, server, null, DEFAULT_LOGIN_TIMEOUT);
    }

    public AmgnSQLServerConnection(String username, String password, RDBServer server,
            String database) throws SQLException, UnknownServerException {
        this(username, password, server, database, DEFAULT_LOGIN_TIMEOUT);
    }

    public AmgnSQLServerConnection(String username, String password, RDBServer server,
            int timeoutInSecs) throws SQLException, UnknownServerException {
        super(username, password, server, null, timeoutInSecs);
    }

    public AmgnSQLServerConnection(String username, String password, RDBServer server,
            String database, int timeoutInSecs) throws SQLException, UnknownServerException {
        super(username, password, server, database, timeoutInSecs);
    }

    public AmgnSQLServerConnection(Connection jdbcConnection) {
        super(jdbcConnection);
    }

    @Override
    public boolean tableExists(String tableName) throws SQLException {
        String dbSep = ".";
        String table = null;
        String db = null;
        if (tableName.indexOf(dbSep) != -1) {
            StringTokenizer strToke = new StringTokenizer(tableName, dbSep);
            db = strToke.nextToken();
            table = strToke.nextToken();

        } else {
            table = tableName;
        }
        StringBuffer qry = new StringBuffer("SELECT TABLE_NAME\n" + "FROM INFORMATION_SCHEMA.TABLES\n"
                + "WHERE TABLE_NAME = " + "'" + table.toUpperCase().replace("'", "''") + "'");

        if (db != null) {
            qry.append(" AND TABLE_CATALOG = '" + db.toUpperCase().replace("'", "''") + "'");
        }

        boolean exists = false;
        ResultSet rs = null;
        try {
            rs = SQLUtil.executeQuery(this, qry.toString());
            if (rs.next()) {
                exists = true;
            }
        } finally {
            SQLUtil.closeResources(rs);
        }
        debug.msg("Table '" + tableName + "' " + (exists ? "exists" : "doesn't exist"));
        return exists;
    }

    /**
     * Retrieves whether an Index exists on the database.
     *
     * @param indexName name of the index
     * @return boolean boolean value specifying whether or not the Index exists.
     * @throws SQLException  if a DatabaseAccessError occurs
     * @throws UnimplementedMethodException  if method has not been implemented
     */

    @Override
    public boolean indexExists(String indexName) throws SQLException {
        throw new UnimplementedMethodException();
    }

    /**
     * Retrieves whether this connection is established or not.
     *
     * @return boolean value specifying whether this connection
     * has been established.
     * @throws SQLException  if a DatabaseAccessError occurs
     */
    @Override
    public boolean isDead() throws SQLException {
        //This is not surefire but it will be known when other db commands fail anyway
        return this.getConnectionWithoutChecking().isClosed();
    }

    @Override
    public void setSchema(RDBSchema schema) throws SQLException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public RDBSchema getSchema_2() throws SQLException {
    	throw new UnsupportedOperationException();
    }
}
