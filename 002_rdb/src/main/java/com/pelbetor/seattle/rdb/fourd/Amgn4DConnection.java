/*
 * Connects to a 4D database through ImnxRDBConnection, giving it no database name, and answers
 * table and liveness checks from JDBC metadata and the connection's closed state.
 */
package com.pelbetor.seattle.rdb.fourd;

import com.pelbetor.seattle.exception.UnimplementedMethodException;
import com.pelbetor.seattle.rdb.ImnxRDBConnection;
import com.pelbetor.seattle.rdb.exception.UnknownServerException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Connection to a 4D DB.
 */

public class Amgn4DConnection extends ImnxRDBConnection {

    public Amgn4DConnection(String username, String password, String server)
            throws SQLException, UnknownServerException {
        super(username, password, server, null);
    }

    public Amgn4DConnection(String username, String password, String server, int timeoutInSecs)
            throws SQLException, UnknownServerException {
        super(username, password, server, null, timeoutInSecs);
    }

    @Override
    public boolean tableExists(String tableName) throws SQLException {
        // Names are matched in upper case, so "item" finds a table stored as ITEM; null catalog,
        // schema and types search across all of them.
        ResultSet rs = getMetaData().getTables(null, null, tableName.toUpperCase(), null);
        try {
            return rs.next();
        } finally {
            // Closing in finally frees the metadata cursor even when next() throws.
            rs.close();
        }
    }

    @Override
    public boolean indexExists(String indexName) throws SQLException {
        throw new UnimplementedMethodException();
    }

    @Override
    public boolean isDead() throws SQLException {
        // A connection counts as dead once the underlying JDBC connection reports itself closed.
        return this.getConnectionWithoutChecking().isClosed();
    }
}
