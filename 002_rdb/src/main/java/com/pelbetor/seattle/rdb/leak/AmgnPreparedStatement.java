/*
 * Wraps a JDBC PreparedStatement. Every PreparedStatement method here passes its arguments
 * straight to the wrapped statement, while AmgnStatement, given the same object, serves the plain
 * Statement methods and holds any leak tracker. executeQuery() is the one call here that wraps its
 * result, in an AmgnResultSet that shares this statement's tracker. The SQL text is kept only when
 * the first constructor receives it.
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
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Specialized JDBC PreparedStatement that delegates to a wrapped PreparedStatement, like
 * AmgnStatement, and keeps the SQL it was prepared with when that is given.
 */
public class AmgnPreparedStatement extends AmgnStatement implements PreparedStatement {

  /**
   * The same object handed to the superclass, kept with its PreparedStatement type so the
   * parameter methods need no cast.
   */
  private PreparedStatement mPreparedStatement;

  /**
   * Set only by the first constructor.
   */
  private String mSQL;

  /**
   * Wraps the statement without leak tracking; setLeakTracker() may add it later.
   */
  public AmgnPreparedStatement(PreparedStatement original, String sql) {
    super(original);
    mPreparedStatement = original;
    mSQL = sql;
  }

  /**
   * Wraps the statement and registers it with the given LeakTracker, if one is given.
   */
  public AmgnPreparedStatement(PreparedStatement original, LeakTracker leakTracker) {
    super(original, leakTracker);
    // mSQL is not set here, so getSQL() returns null for statements built this way.
    mPreparedStatement = original;
  }

  /**
   * The SQL the statement was prepared with, or null when it was not given.
   */
  public String getSQL() {
    return mSQL;
  }

  @Override
  public ResultSet executeQuery() throws SQLException {
    // The tracker is read at call time, so a tracker added later through setLeakTracker() also
    // covers result sets opened after that.
    return new AmgnResultSet(mPreparedStatement.executeQuery(), getLeakTracker());
  }

  @Override
  public void addBatch() throws SQLException {
    // Adds the current parameter values as one entry of the batch; per JDBC the values stay in
    // force for the next entry unless they are changed or cleared.
    mPreparedStatement.addBatch();
  }

  @Override
  public void clearParameters() throws SQLException {
    // Clears all parameter values at once; otherwise a value once set stays in force across
    // executions.
    mPreparedStatement.clearParameters();
  }

  @Override
  public boolean execute() throws SQLException {
    // True when the first result is a ResultSet; that ResultSet is then read through
    // getResultSet(), and this path wraps nothing here.
    return mPreparedStatement.execute();
  }

  @Override
  public int executeUpdate() throws SQLException {
    // Gives the row count of an update, or 0 for a statement that returns nothing.
    return mPreparedStatement.executeUpdate();
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException {
    // Describes the result columns without running the query; per JDBC a driver may give null when
    // it cannot tell beforehand.
    return mPreparedStatement.getMetaData();
  }

  @Override
  public ParameterMetaData getParameterMetaData() throws SQLException {
    // Describes the ? markers: how many there are and their types.
    return mPreparedStatement.getParameterMetaData();
  }

  @Override
  public void setArray(int arg0, Array arg1) throws SQLException {
    // In every setter the first argument is the 1-based parameter index, as in JDBC, and the call
    // only records the value until the statement runs.
    mPreparedStatement.setArray(arg0, arg1);
  }

  @Override
  public void setAsciiStream(int arg0, InputStream arg1) throws SQLException {
    // Without a length, the driver reads the stream to its end.
    mPreparedStatement.setAsciiStream(arg0, arg1);
  }

  @Override
  public void setAsciiStream(int arg0, InputStream arg1, int arg2) throws SQLException {
    // The int and long overloads both take a length in bytes; the long form allows lengths beyond
    // Integer.MAX_VALUE.
    mPreparedStatement.setAsciiStream(arg0, arg1, arg2);
  }

  @Override
  public void setAsciiStream(int arg0, InputStream arg1, long arg2) throws SQLException {
    mPreparedStatement.setAsciiStream(arg0, arg1, arg2);
  }

  @Override
  public void setBigDecimal(int arg0, BigDecimal arg1) throws SQLException {
    mPreparedStatement.setBigDecimal(arg0, arg1);
  }

  @Override
  public void setBinaryStream(int arg0, InputStream arg1) throws SQLException {
    mPreparedStatement.setBinaryStream(arg0, arg1);
  }

  @Override
  public void setBinaryStream(int arg0, InputStream arg1, long arg2) throws SQLException {
    mPreparedStatement.setBinaryStream(arg0, arg1, arg2);
  }

  @Override
  public void setBinaryStream(int arg0, InputStream arg1, int arg2) throws SQLException {
    mPreparedStatement.setBinaryStream(arg0, arg1, arg2);
  }

  @Override
  public void setBlob(int arg0, Blob arg1) throws SQLException {
    mPreparedStatement.setBlob(arg0, arg1);
  }

  @Override
  public void setBlob(int arg0, InputStream arg1) throws SQLException {
    // Per JDBC, this form must be sent as a BLOB, unlike setBinaryStream, which leaves the driver
    // free to choose.
    mPreparedStatement.setBlob(arg0, arg1);
  }

  @Override
  public void setBlob(int arg0, InputStream arg1, long arg2) throws SQLException {
    mPreparedStatement.setBlob(arg0, arg1, arg2);
  }

  @Override
  public void setBoolean(int arg0, boolean arg1) throws SQLException {
    mPreparedStatement.setBoolean(arg0, arg1);
  }

  @Override
  public void setByte(int arg0, byte arg1) throws SQLException {
    mPreparedStatement.setByte(arg0, arg1);
  }

  @Override
  public void setBytes(int arg0, byte[] arg1) throws SQLException {
    mPreparedStatement.setBytes(arg0, arg1);
  }

  @Override
  public void setCharacterStream(int arg0, Reader arg1) throws SQLException {
    mPreparedStatement.setCharacterStream(arg0, arg1);
  }

  @Override
  public void setCharacterStream(int arg0, Reader arg1, int arg2) throws SQLException {
    // Stream lengths for readers count characters, not bytes.
    mPreparedStatement.setCharacterStream(arg0, arg1, arg2);
  }

  @Override
  public void setCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
    mPreparedStatement.setCharacterStream(arg0, arg1, arg2);
  }

  @Override
  public void setClob(int arg0, Clob arg1) throws SQLException {
    mPreparedStatement.setClob(arg0, arg1);
  }

  @Override
  public void setClob(int arg0, Reader arg1) throws SQLException {
    mPreparedStatement.setClob(arg0, arg1);
  }

  @Override
  public void setClob(int arg0, Reader arg1, long arg2) throws SQLException {
    mPreparedStatement.setClob(arg0, arg1, arg2);
  }

  @Override
  public void setDate(int arg0, Date arg1) throws SQLException {
    // Without a Calendar, the driver builds the value in the default time zone of the JVM.
    mPreparedStatement.setDate(arg0, arg1);
  }

  @Override
  public void setDate(int arg0, Date arg1, Calendar arg2) throws SQLException {
    // With a Calendar, the driver builds the value in that calendar's time zone instead.
    mPreparedStatement.setDate(arg0, arg1, arg2);
  }

  @Override
  public void setDouble(int arg0, double arg1) throws SQLException {
    mPreparedStatement.setDouble(arg0, arg1);
  }

  @Override
  public void setFloat(int arg0, float arg1) throws SQLException {
    mPreparedStatement.setFloat(arg0, arg1);
  }

  @Override
  public void setInt(int arg0, int arg1) throws SQLException {
    mPreparedStatement.setInt(arg0, arg1);
  }

  @Override
  public void setLong(int arg0, long arg1) throws SQLException {
    mPreparedStatement.setLong(arg0, arg1);
  }

  @Override
  public void setNCharacterStream(int arg0, Reader arg1) throws SQLException {
    mPreparedStatement.setNCharacterStream(arg0, arg1);
  }

  @Override
  public void setNCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
    mPreparedStatement.setNCharacterStream(arg0, arg1, arg2);
  }

  @Override
  public void setNClob(int arg0, Reader arg1) throws SQLException {
    mPreparedStatement.setNClob(arg0, arg1);
  }

  @Override
  public void setNClob(int arg0, NClob arg1) throws SQLException {
    mPreparedStatement.setNClob(arg0, arg1);
  }

  @Override
  public void setNClob(int arg0, Reader arg1, long arg2) throws SQLException {
    mPreparedStatement.setNClob(arg0, arg1, arg2);
  }

  @Override
  public void setNString(int arg0, String arg1) throws SQLException {
    // Sets a national character value, as in NCHAR or NVARCHAR columns.
    mPreparedStatement.setNString(arg0, arg1);
  }

  @Override
  public void setNull(int arg0, int arg1) throws SQLException {
    // The second argument is a java.sql.Types code for the parameter's SQL type.
    mPreparedStatement.setNull(arg0, arg1);
  }

  @Override
  public void setNull(int arg0, int arg1, String arg2) throws SQLException {
    // The type name is the fully qualified name of a user-defined or REF type; it does not apply
    // to other types.
    mPreparedStatement.setNull(arg0, arg1, arg2);
  }

  @Override
  public void setObject(int arg0, Object arg1) throws SQLException {
    mPreparedStatement.setObject(arg0, arg1);
  }

  @Override
  public void setObject(int arg0, Object arg1, int arg2) throws SQLException {
    // The third argument is the java.sql.Types code the driver converts the value to.
    mPreparedStatement.setObject(arg0, arg1, arg2);
  }

  @Override
  public void setObject(int arg0, Object arg1, int arg2, int arg3) throws SQLException {
    // The fourth argument is the scale for DECIMAL and NUMERIC values, or the length for stream
    // and reader values.
    mPreparedStatement.setObject(arg0, arg1, arg2, arg3);
  }

  @Override
  public void setRef(int arg0, Ref arg1) throws SQLException {
    mPreparedStatement.setRef(arg0, arg1);
  }

  @Override
  public void setRowId(int arg0, RowId arg1) throws SQLException {
    mPreparedStatement.setRowId(arg0, arg1);
  }

  @Override
  public void setSQLXML(int arg0, SQLXML arg1) throws SQLException {
    mPreparedStatement.setSQLXML(arg0, arg1);
  }

  @Override
  public void setShort(int arg0, short arg1) throws SQLException {
    mPreparedStatement.setShort(arg0, arg1);
  }

  @Override
  public void setString(int arg0, String arg1) throws SQLException {
    mPreparedStatement.setString(arg0, arg1);
  }

  @Override
  public void setTime(int arg0, Time arg1) throws SQLException {
    mPreparedStatement.setTime(arg0, arg1);
  }

  @Override
  public void setTime(int arg0, Time arg1, Calendar arg2) throws SQLException {
    mPreparedStatement.setTime(arg0, arg1, arg2);
  }

  @Override
  public void setTimestamp(int arg0, Timestamp arg1) throws SQLException {
    mPreparedStatement.setTimestamp(arg0, arg1);
  }

  @Override
  public void setTimestamp(int arg0, Timestamp arg1, Calendar arg2) throws SQLException {
    mPreparedStatement.setTimestamp(arg0, arg1, arg2);
  }

  @Override
  public void setURL(int arg0, URL arg1) throws SQLException {
    mPreparedStatement.setURL(arg0, arg1);
  }

  @Override
  public void setUnicodeStream(int arg0, InputStream arg1, int arg2) throws SQLException {
    // setUnicodeStream is deprecated in JDBC but still forwarded unchanged.
    mPreparedStatement.setUnicodeStream(arg0, arg1, arg2);
  }

}
