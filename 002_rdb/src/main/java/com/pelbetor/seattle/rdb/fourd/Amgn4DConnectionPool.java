/*
 * Pool of Amgn4DConnection objects: the constructors store the credentials and the named server
 * and then call initialize(), and makeConnection() builds each new connection from those stored
 * values and the pool's login timeout.
 */
package com.pelbetor.seattle.rdb.fourd;

import com.pelbetor.seattle.rdb.ImnxConnectionPool;
import com.pelbetor.seattle.rdb.ImnxRDBConnection;
import com.pelbetor.seattle.rdb.RDBServer;
import com.pelbetor.seattle.rdb.exception.UnknownServerException;

import java.sql.SQLException;

public class Amgn4DConnectionPool extends ImnxConnectionPool {

    public Amgn4DConnectionPool(String username, String password, String server,
            int minSize, int maxSize) throws SQLException, UnknownServerException {
        // With no timeout given, the default login timeout of ImnxRDBConnection is used.
        this(username, password, server, minSize, maxSize,
                ImnxRDBConnection.getDefaultLoginTimeoutInSeconds());
    }

    public Amgn4DConnectionPool(String username, String password, String server,
            int minSize, int maxSize, int timeoutInSecs) throws SQLException,
            UnknownServerException {
        super(minSize, maxSize, timeoutInSecs);
        this.setUsername(username);
        this.setPassword(password);
        this.setServer(RDBServer.getByName(server));
        // Username, password and server are all set before initialize(), since makeConnection()
        // reads all three.
        initialize();
    }

    @Override
    protected ImnxRDBConnection makeConnection() throws UnknownServerException, SQLException {
        return new Amgn4DConnection(this.getUsername(), this.getPassword(), this.getServer().getName(),
                this.getLoginTimeout());
    }

}
