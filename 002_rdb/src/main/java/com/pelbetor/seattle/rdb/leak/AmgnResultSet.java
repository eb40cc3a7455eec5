/*
 * Wraps a JDBC ResultSet so that its lifetime can be reported to a LeakTracker. The constructor
 * registers the inner set with track, and close closes the inner set and then reports that same
 * inner object through closeNotification. The only other method that adds behavior is
 * getStatement, which wraps the parent statement in an AmgnStatement sharing this tracker. Every
 * other ResultSet method forwards to the wrapped set with its arguments and return value
 * unchanged, so cursor position, column reads, pending updates and warnings all live in the
 * driver's object. The tracker is optional: when it is null, no registration or notification
 * happens. Both fields are assigned only in the constructor.
 */
package com.pelbetor.seattle.rdb.leak;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Use this object to access your results!
 * 
 */
public class AmgnResultSet implements ResultSet
{
	/**
	 * The driver's result set that every forwarded call goes to. It is also the object given to
	 * the tracker on construction and on close, so the tracker sees the inner set and never this
	 * wrapper.
	 */
	private ResultSet mResultSet;
	/**
	 * Optional tracker, also passed to any statement wrapper built by getStatement. It stays null
	 * when the constructor got null, and then close and getStatement do no tracking.
	 */
	private LeakTracker mLeakTracker;

	/**
	 * Wraps a result set and registers it with the given LeakTracker.
	 * 
	 * @param rs the result set to wrap
	 * @param lt the LeakTracker to register the result set with; may be null
	 */
	public AmgnResultSet(ResultSet rs, LeakTracker lt)
	{
		// The wrapped set is stored even when it is null. In that case every forwarded method,
		// close included, fails with a NullPointerException when it first uses the set.
		this.mResultSet = rs;

		// Registration happens only when a tracker is given, so a wrapper made without one is a
		// plain pass-through whose close reports to nobody.
		if (lt != null)
		{
			this.mLeakTracker = lt;
			// Registers the inner set rather than this wrapper, which matches the object later
			// passed to closeNotification. Both tracker calls therefore receive the same
			// reference.
			mLeakTracker.track(rs);
		}
	}

	/**
	 * Closes the underlying result set and notifies the LeakTracker, if any.
	 *
	 * @throws SQLException
	 */
	@Override
	public void close() throws SQLException
	{
		// The driver's close runs first. If it throws, the SQLException leaves before the tracker
		// check, so the tracker is not told. JDBC makes closing an already closed result set a
		// no-op, so calling close on this wrapper a second time still reaches closeNotification
		// again.
		mResultSet.close();

		if(mLeakTracker != null)
		{
			// Passes the same inner object that the constructor gave to track.
			mLeakTracker.closeNotification(mResultSet);
		}
	}

	/**
	 * Wraps the statement that produced this result set in a new AmgnStatement
	 * sharing this result set's LeakTracker.
	 *
	 * @return a new AmgnStatement around the underlying statement
	 * @throws SQLException
	 */
	@Override
	public Statement getStatement()
			throws SQLException
	{
		// Every call builds a fresh AmgnStatement, so two calls return objects that are not ==.
		// The new wrapper shares this tracker, which is null when none was given here. When the
		// driver returns null, as JDBC allows for result sets not produced by a statement, so
		// does this.
		Statement statement = mResultSet.getStatement();
		return statement == null ? null : new AmgnStatement(statement, mLeakTracker);
	}

	/**
	 * Returns the driver's concurrency constant, CONCUR_READ_ONLY or CONCUR_UPDATABLE. The update
	 * methods further down succeed only on an updatable set.
	 */
	@Override
	public int getConcurrency()
			throws SQLException
	{
		return mResultSet.getConcurrency();
	}

	/**
	 * Fetch hints live on the inner set and this wrapper keeps no copy, so values set through
	 * setFetchDirection or setFetchSize are read back from the driver.
	 */
	@Override
	public int getFetchDirection()
			throws SQLException
	{
		return mResultSet.getFetchDirection();
	}

	@Override
	public int getFetchSize()
			throws SQLException
	{
		return mResultSet.getFetchSize();
	}

	/**
	 * JDBC row numbers start at 1. A result of 0 means there is no current row, for example before
	 * the first call to next or after the last row.
	 */
	@Override
	public int getRow()
			throws SQLException
	{
		return mResultSet.getRow();
	}

	/**
	 * Reports whether the inner set is forward-only or scrollable. first, last, previous,
	 * absolute, relative, beforeFirst and afterLast below need a scrollable type; on a
	 * forward-only set the driver throws SQLException.
	 */
	@Override
	public int getType()
			throws SQLException
	{
		return mResultSet.getType();
	}

	@Override
	public void afterLast()
			throws SQLException
	{
		mResultSet.afterLast();
	}

	@Override
	public void beforeFirst()
			throws SQLException
	{
		mResultSet.beforeFirst();
	}

	/**
	 * Discards the update values made on the current row of the inner set, provided updateRow has
	 * not yet been called for that row.
	 */
	@Override
	public void cancelRowUpdates()
			throws SQLException
	{
		mResultSet.cancelRowUpdates();
	}

	@Override
	public void clearWarnings()
			throws SQLException
	{
		mResultSet.clearWarnings();
	}

	/**
	 * Deletes the current row through the driver. The cursor that rowDeleted and the getters then
	 * see is the inner set's cursor.
	 */
	@Override
	public void deleteRow()
			throws SQLException
	{
		mResultSet.deleteRow();
	}

	@Override
	public void insertRow()
			throws SQLException
	{
		mResultSet.insertRow();
	}

	@Override
	public void moveToCurrentRow()
			throws SQLException
	{
		mResultSet.moveToCurrentRow();
	}

	/**
	 * JDBC inserts in this order: moveToInsertRow, update calls for the columns, insertRow, then
	 * moveToCurrentRow to return to the row held before. All four steps act on the inner set's
	 * cursor.
	 */
	@Override
	public void moveToInsertRow()
			throws SQLException
	{
		mResultSet.moveToInsertRow();
	}

	@Override
	public void refreshRow()
			throws SQLException
	{
		mResultSet.refreshRow();
	}

	/**
	 * Sends the pending update values for the current row to the database. If the cursor moves
	 * before this call, JDBC discards those values.
	 */
	@Override
	public void updateRow()
			throws SQLException
	{
		mResultSet.updateRow();
	}

	@Override
	public boolean first()
			throws SQLException
	{
		return mResultSet.first();
	}

	@Override
	public boolean isAfterLast()
			throws SQLException
	{
		return mResultSet.isAfterLast();
	}

	@Override
	public boolean isBeforeFirst()
			throws SQLException
	{
		return mResultSet.isBeforeFirst();
	}

	@Override
	public boolean isFirst()
			throws SQLException
	{
		return mResultSet.isFirst();
	}

	@Override
	public boolean isLast()
			throws SQLException
	{
		return mResultSet.isLast();
	}

	@Override
	public boolean last()
			throws SQLException
	{
		return mResultSet.last();
	}

	/**
	 * The usual read loop drives the inner cursor directly. It returns false once the cursor
	 * passes the last row, and an empty result returns false on the first call.
	 */
	@Override
	public boolean next()
			throws SQLException
	{
		return mResultSet.next();
	}

	@Override
	public boolean previous()
			throws SQLException
	{
		return mResultSet.previous();
	}

	@Override
	public boolean rowDeleted()
			throws SQLException
	{
		return mResultSet.rowDeleted();
	}

	@Override
	public boolean rowInserted()
			throws SQLException
	{
		return mResultSet.rowInserted();
	}

	@Override
	public boolean rowUpdated()
			throws SQLException
	{
		return mResultSet.rowUpdated();
	}

	/**
	 * Refers to the last column read on the inner set. Because every getter here forwards, a
	 * getInt that returns 0 followed by a wasNull that returns true means the column held SQL
	 * NULL.
	 */
	@Override
	public boolean wasNull()
			throws SQLException
	{
		return mResultSet.wasNull();
	}

	/**
	 * Primitive getters return 0 (false for getBoolean) when the column is SQL NULL, so wasNull
	 * must be checked right after them to tell the two cases apart. Column indexes start at 1.
	 */
	@Override
	public byte getByte(int columnIndex)
			throws SQLException
	{
		return mResultSet.getByte(columnIndex);
	}

	@Override
	public double getDouble(int columnIndex)
			throws SQLException
	{
		return mResultSet.getDouble(columnIndex);
	}

	@Override
	public float getFloat(int columnIndex)
			throws SQLException
	{
		return mResultSet.getFloat(columnIndex);
	}

	@Override
	public int getInt(int columnIndex)
			throws SQLException
	{
		return mResultSet.getInt(columnIndex);
	}

	@Override
	public long getLong(int columnIndex)
			throws SQLException
	{
		return mResultSet.getLong(columnIndex);
	}

	@Override
	public short getShort(int columnIndex)
			throws SQLException
	{
		return mResultSet.getShort(columnIndex);
	}

	@Override
	public void setFetchDirection(int direction)
			throws SQLException
	{
		mResultSet.setFetchDirection(direction);
	}

	@Override
	public void setFetchSize(int rows)
			throws SQLException
	{
		mResultSet.setFetchSize(rows);
	}

	/**
	 * Column updates change only the current row or the insert row held by the inner set, until
	 * updateRow or insertRow is called.
	 */
	@Override
	public void updateNull(int columnIndex)
			throws SQLException
	{
		mResultSet.updateNull(columnIndex);
	}

	/**
	 * Positive numbers count from the start and negative numbers from the end, so absolute(1) is
	 * the first row and absolute(-1) the last. absolute(0) moves before the first row and returns
	 * false.
	 */
	@Override
	public boolean absolute(int row)
			throws SQLException
	{
		return mResultSet.absolute(row);
	}

	@Override
	public boolean getBoolean(int columnIndex)
			throws SQLException
	{
		return mResultSet.getBoolean(columnIndex);
	}

	/**
	 * Moves from the current row. From row 3, relative(2) lands on row 5 and relative(-1) on row
	 * 2. relative(0) stays on the same row.
	 */
	@Override
	public boolean relative(int rows)
			throws SQLException
	{
		return mResultSet.relative(rows);
	}

	/**
	 * The byte array comes straight from the driver; this wrapper neither copies nor checks it.
	 */
	@Override
	public byte[] getBytes(int columnIndex)
			throws SQLException
	{
		return mResultSet.getBytes(columnIndex);
	}

	@Override
	public void updateByte(int columnIndex, byte x)
			throws SQLException
	{
		mResultSet.updateByte(columnIndex, x);
	}

	@Override
	public void updateDouble(int columnIndex, double x)
			throws SQLException
	{
		mResultSet.updateDouble(columnIndex, x);
	}

	@Override
	public void updateFloat(int columnIndex, float x)
			throws SQLException
	{
		mResultSet.updateFloat(columnIndex, x);
	}

	@Override
	public void updateInt(int columnIndex, int x)
			throws SQLException
	{
		mResultSet.updateInt(columnIndex, x);
	}

	@Override
	public void updateLong(int columnIndex, long x)
			throws SQLException
	{
		mResultSet.updateLong(columnIndex, x);
	}

	@Override
	public void updateShort(int columnIndex, short x)
			throws SQLException
	{
		mResultSet.updateShort(columnIndex, x);
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x)
			throws SQLException
	{
		mResultSet.updateBoolean(columnIndex, x);
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x)
			throws SQLException
	{
		mResultSet.updateBytes(columnIndex, x);
	}

	/**
	 * Streams come from the driver and are not tracked here. Under JDBC, a stream column must be
	 * read before the next getter call on the same row, because a later read can close the stream.
	 */
	@Override
	public InputStream getAsciiStream(int columnIndex)
			throws SQLException
	{
		return mResultSet.getAsciiStream(columnIndex);
	}

	@Override
	public InputStream getBinaryStream(int columnIndex)
			throws SQLException
	{
		return mResultSet.getBinaryStream(columnIndex);
	}

	@Override
	public InputStream getUnicodeStream(int columnIndex)
			throws SQLException
	{
		return mResultSet.getUnicodeStream(columnIndex);
	}

	/**
	 * The int-length variants pass the count straight through. The long-length overloads and the
	 * no-length overloads further down each call the driver's matching overload, so the caller's
	 * choice of overload is preserved.
	 */
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length)
			throws SQLException
	{
		mResultSet.updateAsciiStream(columnIndex, x, length);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length)
			throws SQLException
	{
		mResultSet.updateBinaryStream(columnIndex, x, length);
	}

	@Override
	public Reader getCharacterStream(int columnIndex)
			throws SQLException
	{
		return mResultSet.getCharacterStream(columnIndex);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length)
			throws SQLException
	{
		mResultSet.updateCharacterStream(columnIndex, x, length);
	}

	/**
	 * Returns whatever Java type the driver maps the column's SQL type to; no conversion happens
	 * in this class.
	 */
	@Override
	public Object getObject(int columnIndex)
			throws SQLException
	{
		return mResultSet.getObject(columnIndex);
	}

	@Override
	public void updateObject(int columnIndex, Object x)
			throws SQLException
	{
		mResultSet.updateObject(columnIndex, x);
	}

	/**
	 * scaleOrLength is passed through unchanged. JDBC reads it as a digit count for decimal values
	 * and as a length for stream or reader values.
	 */
	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength)
			throws SQLException
	{
		mResultSet.updateObject(columnIndex, x, scaleOrLength);
	}

	@Override
	public String getCursorName()
			throws SQLException
	{
		return mResultSet.getCursorName();
	}

	@Override
	public String getString(int columnIndex)
			throws SQLException
	{
		return mResultSet.getString(columnIndex);
	}

	@Override
	public void updateString(int columnIndex, String x)
			throws SQLException
	{
		mResultSet.updateString(columnIndex, x);
	}

	/**
	 * The label overloads resolve the name inside the driver, the same lookup that findColumn
	 * exposes. When two columns share a label, JDBC uses the first match.
	 */
	@Override
	public byte getByte(String columnLabel)
			throws SQLException
	{
		return mResultSet.getByte(columnLabel);
	}

	@Override
	public double getDouble(String columnLabel)
			throws SQLException
	{
		return mResultSet.getDouble(columnLabel);
	}

	@Override
	public float getFloat(String columnLabel)
			throws SQLException
	{
		return mResultSet.getFloat(columnLabel);
	}

	/**
	 * Gives the 1-based index that the label getters would read. An unknown label makes the driver
	 * throw SQLException.
	 */
	@Override
	public int findColumn(String columnLabel)
			throws SQLException
	{
		return mResultSet.findColumn(columnLabel);
	}

	@Override
	public int getInt(String columnLabel)
			throws SQLException
	{
		return mResultSet.getInt(columnLabel);
	}

	@Override
	public long getLong(String columnLabel)
			throws SQLException
	{
		return mResultSet.getLong(columnLabel);
	}

	@Override
	public short getShort(String columnLabel)
			throws SQLException
	{
		return mResultSet.getShort(columnLabel);
	}

	@Override
	public void updateNull(String columnLabel)
			throws SQLException
	{
		mResultSet.updateNull(columnLabel);
	}

	@Override
	public boolean getBoolean(String columnLabel)
			throws SQLException
	{
		return mResultSet.getBoolean(columnLabel);
	}

	@Override
	public byte[] getBytes(String columnLabel)
			throws SQLException
	{
		return mResultSet.getBytes(columnLabel);
	}

	@Override
	public void updateByte(String columnLabel, byte x)
			throws SQLException
	{
		mResultSet.updateByte(columnLabel, x);
	}

	@Override
	public void updateDouble(String columnLabel, double x)
			throws SQLException
	{
		mResultSet.updateDouble(columnLabel, x);
	}

	@Override
	public void updateFloat(String columnLabel, float x)
			throws SQLException
	{
		mResultSet.updateFloat(columnLabel, x);
	}

	@Override
	public void updateInt(String columnLabel, int x)
			throws SQLException
	{
		mResultSet.updateInt(columnLabel, x);
	}

	@Override
	public void updateLong(String columnLabel, long x)
			throws SQLException
	{
		mResultSet.updateLong(columnLabel, x);
	}

	@Override
	public void updateShort(String columnLabel, short x)
			throws SQLException
	{
		mResultSet.updateShort(columnLabel, x);
	}

	@Override
	public void updateBoolean(String columnLabel, boolean x)
			throws SQLException
	{
		mResultSet.updateBoolean(columnLabel, x);
	}

	@Override
	public void updateBytes(String columnLabel, byte[] x)
			throws SQLException
	{
		mResultSet.updateBytes(columnLabel, x);
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex)
			throws SQLException
	{
		return mResultSet.getBigDecimal(columnIndex);
	}

	/**
	 * The scale is passed to the driver as is, and the rounding applied to the value is the
	 * driver's.
	 */
	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale)
			throws SQLException
	{
		return mResultSet.getBigDecimal(columnIndex, scale);
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x)
			throws SQLException
	{
		mResultSet.updateBigDecimal(columnIndex, x);
	}

	@Override
	public URL getURL(int columnIndex)
			throws SQLException
	{
		return mResultSet.getURL(columnIndex);
	}

	/**
	 * Array, Blob, Clob, Ref and similar objects returned by these getters are the driver's own.
	 * This wrapper does not register them with the tracker or release them on close.
	 */
	@Override
	public Array getArray(int columnIndex)
			throws SQLException
	{
		return mResultSet.getArray(columnIndex);
	}

	@Override
	public void updateArray(int columnIndex, Array x)
			throws SQLException
	{
		mResultSet.updateArray(columnIndex, x);
	}

	@Override
	public Blob getBlob(int columnIndex)
			throws SQLException
	{
		return mResultSet.getBlob(columnIndex);
	}

	@Override
	public void updateBlob(int columnIndex, Blob x)
			throws SQLException
	{
		mResultSet.updateBlob(columnIndex, x);
	}

	@Override
	public Clob getClob(int columnIndex)
			throws SQLException
	{
		return mResultSet.getClob(columnIndex);
	}

	@Override
	public void updateClob(int columnIndex, Clob x)
			throws SQLException
	{
		mResultSet.updateClob(columnIndex, x);
	}

	@Override
	public Date getDate(int columnIndex)
			throws SQLException
	{
		return mResultSet.getDate(columnIndex);
	}

	@Override
	public void updateDate(int columnIndex, Date x)
			throws SQLException
	{
		mResultSet.updateDate(columnIndex, x);
	}

	@Override
	public Ref getRef(int columnIndex)
			throws SQLException
	{
		return mResultSet.getRef(columnIndex);
	}

	@Override
	public void updateRef(int columnIndex, Ref x)
			throws SQLException
	{
		mResultSet.updateRef(columnIndex, x);
	}

	/**
	 * The metadata object is the driver's and is not wrapped, so column counts and types read from
	 * it describe the inner set directly.
	 */
	@Override
	public ResultSetMetaData getMetaData()
			throws SQLException
	{
		return mResultSet.getMetaData();
	}

	/**
	 * Warnings chain on the inner set, and clearWarnings above empties that same chain.
	 */
	@Override
	public SQLWarning getWarnings()
			throws SQLException
	{
		return mResultSet.getWarnings();
	}

	@Override
	public Time getTime(int columnIndex)
			throws SQLException
	{
		return mResultSet.getTime(columnIndex);
	}

	@Override
	public void updateTime(int columnIndex, Time x)
			throws SQLException
	{
		mResultSet.updateTime(columnIndex, x);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex)
			throws SQLException
	{
		return mResultSet.getTimestamp(columnIndex);
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x)
			throws SQLException
	{
		mResultSet.updateTimestamp(columnIndex, x);
	}

	@Override
	public InputStream getAsciiStream(String columnLabel)
			throws SQLException
	{
		return mResultSet.getAsciiStream(columnLabel);
	}

	@Override
	public InputStream getBinaryStream(String columnLabel)
			throws SQLException
	{
		return mResultSet.getBinaryStream(columnLabel);
	}

	@Override
	public InputStream getUnicodeStream(String columnLabel)
			throws SQLException
	{
		return mResultSet.getUnicodeStream(columnLabel);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length)
			throws SQLException
	{
		mResultSet.updateAsciiStream(columnLabel, x, length);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int length)
			throws SQLException
	{
		mResultSet.updateBinaryStream(columnLabel, x, length);
	}

	@Override
	public Reader getCharacterStream(String columnLabel)
			throws SQLException
	{
		return mResultSet.getCharacterStream(columnLabel);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x, int length)
			throws SQLException
	{
		mResultSet.updateCharacterStream(columnLabel, x, length);
	}

	@Override
	public Object getObject(String columnLabel)
			throws SQLException {
		return mResultSet.getObject(columnLabel);
	}

	@Override
	public void updateObject(String columnLabel, Object x)
			throws SQLException
	{
		mResultSet.updateObject(columnLabel, x);
	}

	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength)
			throws SQLException
	{
		mResultSet.updateObject(columnLabel, x, scaleOrLength);
	}

	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map)
			throws SQLException
	{
		return mResultSet.getObject(columnIndex, map);
	}

	@Override
	public String getString(String columnLabel)
			throws SQLException
	{
		return mResultSet.getString(columnLabel);
	}

	@Override
	public void updateString(String columnLabel, String x)
			throws SQLException
	{
		mResultSet.updateString(columnLabel, x);
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel)
			throws SQLException
	{
		return mResultSet.getBigDecimal(columnLabel);
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel, int scale)
			throws SQLException
	{
		return mResultSet.getBigDecimal(columnLabel, scale);
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x)
			throws SQLException
	{
		mResultSet.updateBigDecimal(columnLabel, x);
	}

	@Override
	public URL getURL(String columnLabel)
			throws SQLException
	{
		return mResultSet.getURL(columnLabel);
	}

	@Override
	public Array getArray(String columnLabel)
			throws SQLException
	{
		return mResultSet.getArray(columnLabel);
	}

	@Override
	public void updateArray(String columnLabel, Array x)
			throws SQLException
	{
		mResultSet.updateArray(columnLabel, x);
	}

	@Override
	public Blob getBlob(String columnLabel)
			throws SQLException
	{
		return mResultSet.getBlob(columnLabel);
	}

	@Override
	public void updateBlob(String columnLabel, Blob x)
			throws SQLException
	{
		mResultSet.updateBlob(columnLabel, x);
	}

	@Override
	public Clob getClob(String columnLabel)
			throws SQLException
	{
		return mResultSet.getClob(columnLabel);
	}

	@Override
	public void updateClob(String columnLabel, Clob x)
			throws SQLException
	{
		mResultSet.updateClob(columnLabel, x);
	}

	@Override
	public Date getDate(String columnLabel)
			throws SQLException
	{
		return mResultSet.getDate(columnLabel);
	}

	@Override
	public void updateDate(String columnLabel, Date x)
			throws SQLException
	{
		mResultSet.updateDate(columnLabel, x);
	}

	/**
	 * The Calendar is forwarded so the driver can use its time zone to build the value when the
	 * database stores no zone of its own. The same holds for the Time and Timestamp overloads that
	 * take a Calendar.
	 */
	@Override
	public Date getDate(int columnIndex, Calendar cal)
			throws SQLException
	{
		return mResultSet.getDate(columnIndex, cal);
	}

	@Override
	public Ref getRef(String columnLabel)
			throws SQLException
	{
		return mResultSet.getRef(columnLabel);
	}

	@Override
	public void updateRef(String columnLabel, Ref x)
			throws SQLException
	{
		mResultSet.updateRef(columnLabel, x);
	}

	@Override
	public Time getTime(String columnLabel)
			throws SQLException
	{
		return mResultSet.getTime(columnLabel);
	}

	@Override
	public void updateTime(String columnLabel, Time x)
			throws SQLException
	{
		mResultSet.updateTime(columnLabel, x);
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal)
			throws SQLException
	{
		return mResultSet.getTime(columnIndex, cal);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel)
			throws SQLException
	{
		return mResultSet.getTimestamp(columnLabel);
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp x)
			throws SQLException
	{
		mResultSet.updateTimestamp(columnLabel, x);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal)
			throws SQLException
	{
		return mResultSet.getTimestamp(columnIndex, cal);
	}

	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map)
			throws SQLException
	{
		return mResultSet.getObject(columnLabel, map);
	}

	@Override
	public Date getDate(String columnLabel, Calendar cal)
			throws SQLException
	{
		return mResultSet.getDate(columnLabel, cal);
	}

	@Override
	public Time getTime(String columnLabel, Calendar cal)
			throws SQLException
	{
		return mResultSet.getTime(columnLabel, cal);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal)
			throws SQLException
	{
		return mResultSet.getTimestamp(columnLabel, cal);
	}

	/**
	 * The RowId object is returned exactly as the driver builds it.
	 */
	@Override
	public RowId getRowId(int columnIndex)
			throws SQLException
	{
		return mResultSet.getRowId(columnIndex);
	}

	@Override
	public RowId getRowId(String columnLabel)
			throws SQLException
	{
		return mResultSet.getRowId(columnLabel);
	}

	@Override
	public void updateRowId(int columnIndex, RowId x)
			throws SQLException
	{
		mResultSet.updateRowId(columnIndex, x);
	}

	@Override
	public void updateRowId(String columnLabel, RowId x)
			throws SQLException
	{
		mResultSet.updateRowId(columnLabel, x);
	}

	/**
	 * Reports the inner set's holdability, meaning whether it stays open or closes when a commit
	 * happens.
	 */
	@Override
	public int getHoldability()
			throws SQLException
	{
		return mResultSet.getHoldability();
	}

	/**
	 * Reads the inner set's state, so it turns true after close on this wrapper. It also turns
	 * true when the driver closes the set on its own, such as when its statement is closed, and in
	 * that case closeNotification is never sent because this wrapper's close was not called.
	 */
	@Override
	public boolean isClosed()
			throws SQLException
	{
		return mResultSet.isClosed();
	}

	/**
	 * The N-prefixed methods handle national character columns such as NCHAR and NVARCHAR, and
	 * they forward in the same way as their plain counterparts.
	 */
	@Override
	public void updateNString(int columnIndex, String nString)
			throws SQLException
	{
		mResultSet.updateNString(columnIndex, nString);
	}

	@Override
	public void updateNString(String columnLabel, String nString)
			throws SQLException
	{
		mResultSet.updateNString(columnLabel, nString);
	}

	@Override
	public void updateNClob(int columnIndex, NClob nClob)
			throws SQLException
	{
		mResultSet.updateNClob(columnIndex, nClob);
	}

	@Override
	public void updateNClob(String columnLabel, NClob nClob)
			throws SQLException
	{
		mResultSet.updateNClob(columnLabel, nClob);
	}

	@Override
	public NClob getNClob(int columnIndex)
			throws SQLException
	{
		return mResultSet.getNClob(columnIndex);
	}

	@Override
	public NClob getNClob(String columnLabel)
			throws SQLException
	{
		return mResultSet.getNClob(columnLabel);
	}

	@Override
	public SQLXML getSQLXML(int columnIndex)
			throws SQLException
	{
		return mResultSet.getSQLXML(columnIndex);
	}

	@Override
	public SQLXML getSQLXML(String columnLabel)
			throws SQLException
	{
		return mResultSet.getSQLXML(columnLabel);
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML xmlObject)
			throws SQLException
	{
		mResultSet.updateSQLXML(columnIndex, xmlObject);
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML xmlObject)
			throws SQLException
	{
		mResultSet.updateSQLXML(columnLabel, xmlObject);
	}

	@Override
	public String getNString(int columnIndex)
			throws SQLException
	{
		return mResultSet.getNString(columnIndex);
	}

	@Override
	public String getNString(String columnLabel)
			throws SQLException
	{
		return mResultSet.getNString(columnLabel);
	}

	@Override
	public Reader getNCharacterStream(int columnIndex)
			throws SQLException
	{
		return mResultSet.getNCharacterStream(columnIndex);
	}

	@Override
	public Reader getNCharacterStream(String columnLabel)
			throws SQLException
	{
		return mResultSet.getNCharacterStream(columnLabel);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException
	{
		mResultSet.updateNCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader x, long length)
			throws SQLException
	{
		mResultSet.updateNCharacterStream(columnLabel, x, length);
	}

	/**
	 * The long-length overloads allow counts above the int range and call the driver's long
	 * variant directly.
	 */
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length)
			throws SQLException
	{
		mResultSet.updateAsciiStream(columnIndex, x, length);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length)
			throws SQLException
	{
		mResultSet.updateBinaryStream(columnIndex, x, length);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException
	{
		mResultSet.updateCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length)
			throws SQLException
	{
		mResultSet.updateAsciiStream(columnLabel, x, length);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length)
			throws SQLException
	{
		mResultSet.updateBinaryStream(columnLabel, x, length);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x, long length)
			throws SQLException
	{
		mResultSet.updateCharacterStream(columnLabel, x, length);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream x, long length)
			throws SQLException
	{
		mResultSet.updateBlob(columnIndex, x, length);
	}

	@Override
	public void updateBlob(String columnLabel, InputStream x, long length)
			throws SQLException
	{
		mResultSet.updateBlob(columnLabel, x, length);
	}

	@Override
	public void updateClob(int columnIndex, Reader x, long length)
			throws SQLException
	{
		mResultSet.updateClob(columnIndex, x, length);
	}

	@Override
	public void updateClob(String columnLabel, Reader x, long length)
			throws SQLException
	{
		mResultSet.updateClob(columnLabel, x, length);
	}

	@Override
	public void updateNClob(int columnIndex, Reader x, long length)
			throws SQLException
	{
		mResultSet.updateNClob(columnIndex, x, length);
	}

	@Override
	public void updateNClob(String columnLabel, Reader x, long length)
			throws SQLException
	{
		mResultSet.updateNClob(columnLabel, x, length);
	}

	/**
	 * The overloads without a length leave the driver to read the reader or stream until it ends.
	 */
	@Override
	public void updateNCharacterStream(int columnIndex, Reader x)
			throws SQLException
	{
		mResultSet.updateNCharacterStream(columnIndex, x);
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader x)
			throws SQLException
	{
		mResultSet.updateNCharacterStream(columnLabel, x);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x)
			throws SQLException
	{
		mResultSet.updateAsciiStream(columnIndex, x);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x)
			throws SQLException
	{
		mResultSet.updateBinaryStream(columnIndex, x);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x)
			throws SQLException
	{
		mResultSet.updateCharacterStream(columnIndex, x);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x)
			throws SQLException
	{
		mResultSet.updateAsciiStream(columnLabel, x);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x)
			throws SQLException
	{
		mResultSet.updateBinaryStream(columnLabel, x);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x)
			throws SQLException
	{
		mResultSet.updateCharacterStream(columnLabel, x);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream x)
			throws SQLException
	{
		mResultSet.updateBlob(columnIndex, x);
	}

	@Override
	public void updateBlob(String columnLabel, InputStream x)
			throws SQLException
	{
		mResultSet.updateBlob(columnLabel, x);
	}

	@Override
	public void updateClob(int columnIndex, Reader x)
			throws SQLException
	{
		mResultSet.updateClob(columnIndex, x);
	}

	@Override
	public void updateClob(String columnLabel, Reader x)
			throws SQLException
	{
		mResultSet.updateClob(columnLabel, x);
	}

	@Override
	public void updateNClob(int columnIndex, Reader x)
			throws SQLException
	{
		mResultSet.updateNClob(columnIndex, x);
	}

	@Override
	public void updateNClob(String columnLabel, Reader x)
			throws SQLException
	{
		mResultSet.updateNClob(columnLabel, x);
	}

	/**
	 * Answered only by the inner set, so a question about this wrapper's own class goes to the
	 * driver instead of being answered here.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface)
			throws SQLException
	{
		return mResultSet.isWrapperFor(iface);
	}

	/**
	 * Returns an object from the driver's side, not this wrapper. Closing that object directly
	 * skips close here, so the tracker receives no closeNotification.
	 */
	@Override
	public <T> T unwrap(Class<T> iface)
			throws SQLException
	{
		return mResultSet.unwrap(iface);
	}

	/**
	 * The driver converts the column to the requested class. If the driver does not support that
	 * conversion, it throws SQLException.
	 */
	public <T> T getObject(int columnIndex, Class<T> type)
			throws SQLException
	{
		return mResultSet.getObject(columnIndex, type);
	}

	/**
	 * Works like the index overload above, except that the driver first resolves the label to a
	 * column.
	 */
	public <T> T getObject(String columnLabel, Class<T> type)
			throws SQLException
	{
		return mResultSet.getObject(columnLabel, type);
	}
}
