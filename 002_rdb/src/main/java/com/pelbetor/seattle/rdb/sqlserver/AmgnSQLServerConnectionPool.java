/*
 * Connection pool whose connections are AmgnSQLServerConnection instances. Each constructor sizes
 * the base pool from min and max sizes, an optional login timeout, or a PoolSettings object. It
 * then stores the username, password, server and database on the base and calls initialize().
 * makeConnection builds each new connection from those stored values plus the base login timeout.
 */
package com.pelbetor.seattle.rdb.sqlserver;

import com.pelbetor.seattle.rdb.ImnxConnectionPool;
import com.pelbetor.seattle.rdb.ImnxRDBConnection;
import com.pelbetor.seattle.rdb.PoolSettings;
import com.pelbetor.seattle.rdb.RDBServer;
import com.pelbetor.seattle.rdb.exception.UnknownServerException;

import java.sql.SQLException;

public class AmgnSQLServerConnectionPool extends ImnxConnectionPool {

    public AmgnSQLServerConnectionPool(String username, String password, String server,
            String database, int minSize, int maxSize) throws SQLException,
            UnknownServerException {
        // The server name is resolved to an RDBServer first, and the object overload does the
        // rest.
        this(username, password, RDBServer.getByName(server), database, minSize, maxSize);
    }

    public AmgnSQLServerConnectionPool(String username, String password, RDBServer serverObj,
            String database, int minSize, int maxSize) throws SQLException,
            UnknownServerException {
        super(minSize, maxSize);
        this.setUsername(username);
        this.setPassword(password);
        this.setServer(serverObj);
        this.setDatabase(database);
        // initialize() runs last, once every value that makeConnection reads through the getters
        // has been stored.
        initialize();
    }

    public AmgnSQLServerConnectionPool(String username, String password, String server,
            String database, int minSize, int maxSize, int timeoutInSecs) throws SQLException,
            UnknownServerException {
        this(username, password, RDBServer.getByName(server), database, minSize, maxSize,
                timeoutInSecs);
    }

    public AmgnSQLServerConnectionPool(String username, String password, RDBServer serverObj,
            String database, int minSize, int maxSize, int timeoutInSecs) throws SQLException,
            UnknownServerException {
        // The timeout goes to the base pool, and makeConnection reads it back through
        // getLoginTimeout().
        super(minSize, maxSize, timeoutInSecs);
        this.setUsername(username);
        this.setPassword(password);
        this.setServer(serverObj);
        this.setDatabase(database);
        initialize();
    }

    /**
    	 * Constructor.
    	 *
    	 * @param username
    	 * @param password
    	 * @param serverObj
    	 * @param database
    	 * @param poolSettings must not be null.
    	 * @throws SQLException
    	 * @throws UnknownServerException
    	 */
    public AmgnSQLServerConnectionPool(String username, String password, RDBServer serverObj,
            String database, PoolSettings poolSettings) throws SQLException,
            UnknownServerException {
        super(poolSettings);
        this.setUsername(username);
        this.setPassword(password);
        this.setServer(serverObj);
        this.setDatabase(database);
        initialize();
    }

    @Override
    protected ImnxRDBConnection makeConnection() throws UnknownServerException, SQLException {
        // Every call opens a new connection with the credentials, server and database stored by
        // the constructor.
        return new AmgnSQLServerConnection(this.getUsername(), this.getPassword(), this.getServer(),
                this.getDatabase(), this.getLoginTimeout());
    }

}
