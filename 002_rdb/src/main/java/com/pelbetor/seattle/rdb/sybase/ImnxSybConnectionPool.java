/*
 * Connection pool that makes ImnxSybConnection instances. The constructors size the base pool,
 * resolve the server name to an RDBServer on the base, and keep the database, user and password in
 * this class's own fields. makeConnection builds each connection from those fields, the server's
 * name and the base login timeout.
 */
package com.pelbetor.seattle.rdb.sybase;

import com.pelbetor.seattle.rdb.ImnxConnectionPool;
import com.pelbetor.seattle.rdb.ImnxRDBConnection;
import com.pelbetor.seattle.rdb.RDBServer;
import com.pelbetor.seattle.rdb.exception.UnknownServerException;

import java.sql.SQLException;

public class ImnxSybConnectionPool extends ImnxConnectionPool {

	/**
	 * Held here rather than on the base pool, and read only by makeConnection.
	 */
	private String mDatabase;
	private String mUser; 
	private String mPassword;
	
	public ImnxSybConnectionPool(String username, String password, String server, 
			String database, int minSize, int maxSize) 
			throws SQLException, UnknownServerException {
		super(minSize, maxSize);
		setServer(RDBServer.getByName(server));
		mDatabase = database;
		mUser = username;
		mPassword = password;
	}
	
	public ImnxSybConnectionPool(String username, String password, String server, 
			String database, int minSize, int maxSize, int sybaseLoginTimeoutInMillis) 
			throws SQLException, UnknownServerException {
		// The timeout goes to the base pool, and makeConnection passes getLoginTimeout() to the
		// connection's timeout argument.
		super(minSize, maxSize, sybaseLoginTimeoutInMillis);
		setServer(RDBServer.getByName(server));
		mDatabase = database;
		mUser = username;
		mPassword = password;
	}
	
	public ImnxSybConnectionPool(String username, String password, String server, 
			String database, int minSize, int maxSize, int sybaseLoginTimeoutInMillis, 
			int maxIdleTimeInSecs, int reaperDelayFrequencyInSecs) 
			throws SQLException, UnknownServerException {
		// Builds the pool through the timeout constructor, then sets the maximum idle time and
		// reaper frequency on the base.
		this(username, password, server, database, minSize, maxSize, sybaseLoginTimeoutInMillis);
		setMaxIdleTimeInSecs(maxIdleTimeInSecs);
		setReaperFrequencyInSecs(reaperDelayFrequencyInSecs);
	}
	
	@Override
	protected ImnxRDBConnection makeConnection() throws UnknownServerException, SQLException {
		// The server is passed by name, because this ImnxSybConnection constructor takes a server
		// name, not an RDBServer.
		return new ImnxSybConnection(mUser, mPassword, getServer().getName(), mDatabase, getLoginTimeout());
	}
	
}
