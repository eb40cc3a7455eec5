package com.pelbetor.seattle.rdb.oracle;

import com.pelbetor.seattle.rdb.LobSource;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.exception.RDBException;
import com.pelbetor.seattle.rdb.sqlclause.SQLQuery;
import com.pelbetor.seattle.rdb.sqlclause.SQLUpdate;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLClobColumn;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLColumnDataException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.CLOB;

/**
 * Oracle specific CLOB column; long values are written through Oracle's CLOB class.
 */
public class OracleClobColumn extends SQLClobColumn {
	/** Empty CLOB */
	private static final String EMPTY_CLOB = "empty_clob()";

	/**
	 * Longest string value written inline; longer values use a delayed update.
	 */
	private static final int sLengthThreshold = 4000;

	private static final String nl = System.getProperty("line.separator");

	public OracleClobColumn(String inName, short inLength) {
		super(inName, inLength);
	}

	public OracleClobColumn(String inName, boolean inIsKey,
			boolean inNullOK) {
		super(inName, inIsKey, inNullOK);
	}

	/**
	 * Override base class and define oracle specific behavior 
	 */
	public boolean shouldDelayUpdate(Object inObj) {
		//this function knows about Strings and when to use an empty_clob 
		//it also knows about null values
		String value = inObj == null ? 
						null :
						inObj.toString();
		// A value of exactly 4000 characters is still written inline; 4001 or more is delayed.
		// Null is never delayed.
		if (value == null || value.length() <= sLengthThreshold)
			return false;
		else
			return true;
	}

	public void doDelayedUpdate(
		Connection inConn,
		Object inObj,
		String inTable,
		String inId,
		Object inSpecialId)
		throws SQLException {
			doDelayedUpdate(inConn, LobSource.getLobSourceFromObject(inObj), inTable, inId, inSpecialId);
	}
	
	public void doDelayedUpdate(
		Connection inConn,	// connection to use
		LobSource inSrc, // source of data
		String inTable,
		String inId,
		Object inSpecialId)
		throws SQLException {
			doDelayedUpdate(inConn, this.getName(), inSrc, inTable, inId, inSpecialId);
	}
	
	/**
	 * Streams inSrc into the CLOB of the row where inClauseVar equals inSpecialVal. String keys
	 * are quoted; other keys go into the SQL in their toString form.
	 */
	public static void doDelayedUpdate(
		Connection inConn,				// connection to use
		String inSqlDstColumn,		// column to insert lob data into
		LobSource inSrc, 				// source of data
		String inSqlSrcTable,		// name of table
		String inClauseVar,			// column on which to search/update
		Object inSpecialVal) 	// value to match in the above clause
		throws SQLException {

		// select the row by the key column; if it exists and its clob is null,
		// put an empty_clob() there so a clob locator can be written to
		ResultSet rs = null;
		SQLQuery query = new SQLQuery();
		query.addSelect(inSqlDstColumn);
		query.addFromTable(inSqlSrcTable);
		query.addWhereClause(	inClauseVar + 
				" = " +
    		((inSpecialVal instanceof String)?
    				SQLUtil.quoteString(inSpecialVal.toString()):
    				inSpecialVal));

		try {
			rs = SQLUtil.executeQuery(inConn, query.toSQL());
			// A null CLOB has no locator to stream into, so it is first set to empty_clob(). If no
			// row matches, nothing changes here and the locked select below throws.
			if (rs.next() &&
					null == rs.getClob(inSqlDstColumn)) {
				insertEmptyClob(inConn, inSqlDstColumn, inSqlSrcTable, inClauseVar, inSpecialVal);
			}
		} finally {
			SQLUtil.closeResources(rs);
		}

			SQLQuery lockQuery = new SQLQuery();
			lockQuery.addSelect(inSqlDstColumn);
			lockQuery.addFromTable(inSqlSrcTable);
			lockQuery.addWhereClause(	inClauseVar + 
    		" = " +
    		((inSpecialVal instanceof String)?
    				SQLUtil.quoteString(inSpecialVal.toString()):
    				inSpecialVal));
			// The CLOB is written through a locator from a row locked FOR UPDATE. The lock lasts
			// until the caller's transaction ends.
			lockQuery.addForUpdate();
			
			InputStream inputStream = null;
			rs = null;
	
			OutputStream os = null;
			long numBytesWritten = 0;
			
			try {
				inputStream = inSrc.getInputStream();
				
				rs = SQLUtil.executeQuery(inConn, lockQuery.toSQL());
				if (!rs.next()) {
					throw new SQLException(	"No row selected by SQL:" + nl + 
																'\'' + lockQuery + '\'');
				}
				// The cast needs the driver to return oracle.sql.CLOB; any other Clob class throws
				// ClassCastException.
				CLOB clob = (CLOB) (rs.getClob(inSqlDstColumn));
				
				if (null == clob) {
					throw new SQLException("Unable to get Clob via rs.getClob()?!");
				}
			
				// Data goes in through the ASCII stream, so numBytesWritten counts bytes read from
				// inSrc.
				os			= clob.getAsciiOutputStream();
				byte[] buf = new byte[1048576]; // 1M
				int readBytes = -1;
	
				while (	(readBytes = inputStream.read(buf))	!= -1		) {
					os.write(buf, 0, readBytes);
					numBytesWritten		+= readBytes;
				}
			} catch (IOException e) {
				throw new RDBException(
						"Couldn't write data for column '" + 
						inSqlDstColumn +
						"'" + " to database!", 
						e);
			} finally {
				try {
				// The CLOB stream is closed, which flushes it, before its result set is closed.
				// Close failures are ignored.
				if (os != null) os.close();
				if (inputStream != null) inputStream.close();
				} catch (IOException ignore) {
				}
				SQLUtil.closeResources(rs);
			}
		
			OracleUtil.validateLobInsertLength(	inConn,
					numBytesWritten,
					inSqlDstColumn,
					inSqlSrcTable,
					inClauseVar,
					inSpecialVal);							
	}
	

	/**
	 * Provides the implementation that knows how to convert a non-null Object
	 * into a SQL String for inserting this object into an Oracle Database
	 */
	protected String getSpecificSQLString(Object inValue) throws SQLColumnDataException
	{
		// inValue must be non-null or toString below throws. Values over the threshold become
		// empty_clob() and are filled in later.
		if (shouldDelayUpdate(inValue)) {
			return EMPTY_CLOB;
		}
		// For all other types of (relatively) short strings, we will just store a regular SQL string
		return "'" + SQLUtil.safeString(inValue.toString()) + "'";
	}
	
	/**
	 * Sets the given column to an empty clob in the row matching the given key.
	 *  	  
	 * @param	inConn
	 * @param	inSqlDstColumn
	 * @param	inSqlSrcTable
	 * @param	inClauseVar
	 * @param	inSpecialVal
	 */
	private static void insertEmptyClob(
			Connection  inConn,
			String inSqlDstColumn, // column to insert lob data into
			String inSqlSrcTable,
			String inClauseVar,
			Object inSpecialVal) throws SQLException
	{
		SQLUpdate update = new SQLUpdate();
		update.setTable(inSqlSrcTable);
   	update.addSetClause(inSqlDstColumn + "=" + EMPTY_CLOB);
		update.addWhereClause(	inClauseVar + 
						"=" +
						((inSpecialVal instanceof String)?
							SQLUtil.quoteString(inSpecialVal.toString()):
							inSpecialVal));
		long result = SQLUtil.executeUpdate(inConn, update.toSQL());
		// Exactly one row must change, so both zero and several matching rows fail.
		if (result != 1) {
			throw new SQLException("No rows found where " + inClauseVar + " = " + inSpecialVal + ".");
		}
	}	
}
