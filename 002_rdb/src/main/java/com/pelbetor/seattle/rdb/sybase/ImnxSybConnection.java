package com.pelbetor.seattle.rdb.sybase;

import com.pelbetor.seattle.exception.UnimplementedMethodException;
import com.pelbetor.seattle.rdb.ImnxRDBConnection;
import com.pelbetor.seattle.rdb.RDBSchema;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.exception.UnknownServerException;
import com.pelbetor.seattle.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;

/**
 * Connection to a sybase db.
 */

public class ImnxSybConnection extends ImnxRDBConnection {

	private final static Debug debug = Debug.getInstance();
	private final static String newline = System.getProperty("line.separator");
	
	
	public ImnxSybConnection(String username, String password, 
			String serverName, String databaseName) 
			throws SQLException, UnknownServerException {
		super(username, password, serverName, databaseName);
	}

	public ImnxSybConnection(String username, String password, 
			String serverName, String databaseName, int sybaseLoginTimeoutInMillis) 
			throws SQLException, UnknownServerException {
		super(username, password, serverName, databaseName, sybaseLoginTimeoutInMillis);
	}
	public static ImnxSybConnection getConnection(String username, String password, String serverName, String databaseName) 
			throws SQLException, UnknownServerException {
		return new ImnxSybConnection(username, password, serverName, databaseName);
	}

	public ImnxSybConnection(Connection jdbcConnection) {
		super(jdbcConnection);
	}

	public void useDatabase(String databaseName) throws SQLException {
		String qry = "use " + databaseName;
		debug.msg("useDatabase SQL: " + newline + qry);
		SQLUtil.execute(this, qry);
		setDatabase(databaseName);
	}


	/**
	 * Get the name of the current database.
	 */
	public String currentDatabase() throws SQLException {
		String db = null;

		ResultSet rs = null;
		try {
			rs = SQLUtil.executeQuery(this, "select db_name()");
			rs.next();
			db = rs.getString(1);
			debug.msg("Current db is: " + db);
		} finally {
			SQLUtil.closeResources(rs);
		}

		return db;
	}
	
	@Override
	public void setSchema(RDBSchema schema) throws SQLException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public RDBSchema getSchema_2() throws SQLException {
	    throw new UnsupportedOperationException();
	}

	/**
	 * Returns true if the given database exists in the sybase db server
	 */
	public boolean databaseExists(String database) throws SQLException {
		boolean exists = false;
		for (String db : (List<String>) getDatabaseList()) {
			if (db.equals(database)) {
				exists = true;
				break;
			}
		}
		return exists;
	}

	/**
	 * Gets list of databases.
	 */
	public List getDatabaseList() throws SQLException {
		List databases = new ArrayList();

		String qry = "select name from master..sysdatabases";
		ResultSet rs = null;
		try {
			rs = SQLUtil.executeQuery(this, qry);
			while (rs.next()) {
				databases.add(rs.getString(1));
			}

		} finally {
			SQLUtil.closeResources(rs);
		}
		return databases;
	}

	/**
	 * 'checkpoint' current db
	 */
	public void checkpointDatabase() throws SQLException {
		String qry = "checkpoint";
		SQLUtil.execute(this, qry);
	}

	/**
	 * Load the given database from file.
	 * Afterwards the previously current database is selected again.
	 */
	public void loadDatabase(String database, String file) 
	throws SQLException, FileNotFoundException {

		if (!(new File(file)).exists()) throw new FileNotFoundException(file);

		String currDb = null;
		try {
			currDb = currentDatabase();
			//load database will only run from 'master'
			this.useDatabase("master");

			debug.msg("Getting ready to load database");

			String qry2 = "load database " + database + " from '" + file.replace("'", "''") + "'";

			try {
				SQLUtil.execute(this, qry2);
			} catch (SQLWarning w) {
				debug.msg("Warnings from load database: " + w);
			}

			debug.msg("Getting ready to online database");
			qry2 = "online database " + database;
			SQLUtil.execute(this, qry2);

		} catch (SQLException e) {
			debug.msg("Error from load database: " + e);
			throw new SQLException("Database may be loaded incompletely and require manual intervention." +
					newline + "Error: " + e);

		} finally {
			// restore db
			if (currDb != null) this.useDatabase(currDb);
		}

	}

	
	/**
	 * Returns whether or not a table exists in the database.
	 *
	 * @param  tableName tableName
	 * @return boolean boolean value specifying whether or not the table exists.
	 *
	 */
	@Override
	public boolean tableExists(String tableName) throws SQLException {
		boolean exists = false;

		ResultSet rs = null;
		try {
			rs = SQLUtil.executeQuery(this, "select name from sysobjects where name = " +
					"'" + tableName.replace("'", "''") + "' and type in ('S','U')");
			if (rs.next()) {
				exists = true;
			}
		} finally {
			SQLUtil.closeResources(rs);
		}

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
		return isClosed();
	}

	/**
	 * Selects the configured database and raises the text size limit.
	 */
	@Override
	protected void init() throws SQLException {
		this.useDatabase(getDatabase());
		SQLUtil.execute(this, "set textsize 2147483647");
	}
}
