package com.pelbetor.seattle.rdb.oracle;

import com.pelbetor.seattle.rdb.LobSource;
import com.pelbetor.seattle.rdb.RDBColumnName;
import com.pelbetor.seattle.rdb.RDBTableName;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.exception.RDBException;
import com.pelbetor.seattle.rdb.sqlclause.SQLQuery;
import com.pelbetor.seattle.rdb.sqlclause.SQLUpdate;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLClobColumn;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLColumnDataException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Subclass for Oracle requiring use of some Oracle Specific stuff. 
 */
public class OracleBlobColumn extends SQLClobColumn {
	/**
	 * The insert writes this in place of the data so the row gets a writable locator; the bytes
	 * follow in doDelayedUpdate.
	 */
	private static final String EMPTY_BLOB = "empty_blob()";
	private static final String nl = System.getProperty("line.separator");

	public OracleBlobColumn(String inName, short inLength) {
		super(inName, inLength);
	}

	public OracleBlobColumn(String inName, boolean inIsKey,
			boolean inNullOK) {
		super(inName, inIsKey, inNullOK);
	}

	/**
	 * Every non-null value is written through a delayed update.
	 */
	public boolean shouldDelayUpdate(Object inObj) {
		if (inObj == null)
			return false;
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
	
	public static void doDelayedUpdate(
		Connection inConn,
		String inColumn,
		LobSource inSrc, // source of data
		String inTable,
		String inIdColName,
		Object inSpecialId)
		throws SQLException {
			RDBTableName tn				= new RDBTableName(inTable);
			RDBColumnName cn			= new RDBColumnName(tn, inColumn);
			RDBColumnName sqlIdColName 	= new RDBColumnName(tn, inIdColName);
			
			doDelayedUpdate(inConn, cn, inSrc, tn, sqlIdColName, inSpecialId);
	}
	
	/**
	 * Streams inSrc into the LOB of the row where inIdColName equals inSpecialId. String keys are
	 * quoted; other keys go into the SQL in their toString form.
	 */
	public static void doDelayedUpdate(
		Connection inConn,				// connection to use
		RDBColumnName inColumn,	// column to insert lob data into
		LobSource inSrc, 				// source of data
		RDBTableName inTable,		// name of table
		RDBColumnName inIdColName,		// column on which to search/update
		Object inSpecialId) 	// value to match in the above clause
		throws SQLException {

		// select the row by the key column; if it exists and its blob is null,
		// put an empty_blob() there so a blob locator can be written to
		SQLQuery query = new SQLQuery();
		query.addSelect(inColumn);
		query.addFromTable(inTable);
		query.addWhereClause(	inIdColName + 
				" = " +
    		((inSpecialId instanceof String)?
    				SQLUtil.quoteString(inSpecialId.toString()):
    				inSpecialId));

		ResultSet rs = null;
		try {
			rs = SQLUtil.executeQuery(inConn, query.toSQL());
			// A null LOB has no locator to stream into, so it is first set to empty_blob(). If no
			// row matches, nothing changes here and the locked select below throws.
			if (rs.next() &&	null == rs.getBlob(inColumn.getName())) {
				insertEmptyBlob(inConn, inColumn, inTable, inIdColName, inSpecialId);
			}
		} finally {
			SQLUtil.closeResources(rs);
		}

			SQLQuery lockQuery = new SQLQuery();
			lockQuery.addSelect(inColumn);
			lockQuery.addFromTable(inTable);
			lockQuery.addWhereClause(	inIdColName + 
    		" = " +
    		((inSpecialId instanceof String)?
    				SQLUtil.quoteString(inSpecialId.toString()):
    				inSpecialId));
			// The LOB is written through a locator from a row locked FOR UPDATE. The lock lasts
			// until the caller's transaction ends.
			lockQuery.addForUpdate();
			
			InputStream inputStream = null;
			Blob blob = null;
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
				blob = rs.getBlob(inColumn.getName());
				
				if (null == blob) {
					throw new SQLException("Unable to get Blob via rs.getBlob()?!");
				}
				
				os			= blob.setBinaryStream(1L);
				// Copies in chunks of 1048576 bytes. The running count goes to the length check
				// after the copy.
				byte[] buf = new byte[1048576]; // 1M
				int readBytes = -1;
	
				while (	(readBytes = inputStream.read(buf))	!= -1		) {
					os.write(buf, 0, readBytes);
					numBytesWritten		+= readBytes;
				}
			} catch (IOException e) {
				throw new RDBException(
						"Couldn't write data for column '" + 
						inColumn +
						"'" + " to database!", 
						e);
			} finally {
				try {
				// The LOB stream is closed, which flushes it, before its result set is closed.
				// Close failures are ignored.
				if (os != null) os.close();
				if (inputStream != null) inputStream.close();
				} catch (IOException ignore) {
				}
				SQLUtil.closeResources(rs);
			}
		
			OracleUtil.validateLobInsertLength(	inConn,
					numBytesWritten,
					inColumn.toString(),
					inTable.toString(),
					inIdColName.toString(),
					inSpecialId);							
	}
	
	/**
	 * Always answers empty_blob() and ignores inValue; the data arrives through the delayed
	 * update.
	 */
	protected String getSpecificSQLString(Object inValue) throws SQLColumnDataException
	{
		// the data itself is written later through the delayed update
		return EMPTY_BLOB;			
	}
	
	/**
	 * Sets the given column to an empty blob in the row matching the given key.
	 *  	  
	 * @param	inConn
	 * @param	inColumn
	 * @param	inTable
	 * @param	inIdColName
	 * @param	inSpecialId
	 */
	private static void insertEmptyBlob(
			Connection  inConn,
			RDBColumnName inColumn, // column to insert lob data into
			RDBTableName inTable,
			RDBColumnName inIdColName,
			Object inSpecialId) throws SQLException
	{
		SQLUpdate update = new SQLUpdate();
		update.setTable(inTable);
   	update.addSetClause(inColumn + "=" + EMPTY_BLOB);
		update.addWhereClause(	inIdColName + 
						"=" +
						((inSpecialId instanceof String)?
							SQLUtil.quoteString(inSpecialId.toString()):
							inSpecialId));
		long result = SQLUtil.executeUpdate(inConn, update.toSQL());
		// Exactly one row must change, so both zero and several matching rows fail.
		if (result != 1) {
			throw new SQLException("No rows found where " + inIdColName + " = " + inSpecialId + ".");
		}
	}	
}
