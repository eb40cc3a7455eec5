package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.exception.ExceptionUtil;
import com.pelbetor.seattle.exception.RuntimeIOException;
import com.pelbetor.seattle.rdb.exception.RDBException;
import com.pelbetor.seattle.rdb.leak.AmgnPreparedStatement;
import com.pelbetor.seattle.rdb.oracle.ImnxOraConnection;
import com.pelbetor.seattle.rdb.oracle.OracleUtil;
import com.pelbetor.seattle.rdb.sqlattribute.AbstractSQLAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.ISQLAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLBlobAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLBooleanAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLByteArrayAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLClobAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLDateAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLDoubleAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLFloatAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLIntAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLLongAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLLongVarcharAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLStringAttribute;
import com.pelbetor.seattle.rdb.sqlclause.SQLClause;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.ThreadUtil;
import com.pelbetor.seattle.util.TimeSpan;
import com.pelbetor.seattle.util.io.StreamUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SQLUtil
{
  public static boolean DEBUG = false;

  /**
   * Type codes accepted by addToSetClause and addToInsertClause.
   */
  public static final int STRING = 0;
  public static final int INT = 1;

  private static final Debug debug = Debug.getInstance();

  private static final String nl = System.getProperty("line.separator");
  private static final String commaSeparator = ", ";

  private static Collection<String> sExcludedPackages = new ArrayList<String>();
  static {
    sExcludedPackages.add(SQLClause.class.getPackage().getName());
    sExcludedPackages.add(SQLUtil.class.getPackage().getName());
  }

  /**
   * Throws an exception if there are extra items in the map, otherwise does nothing noteworthy.
   * @param unusedKeys Whatever was left after getting out the normal keys.
   */
  public static void checkForUnknownKeys(Map<String, Object> unusedKeys)
  {
    // Callers remove every key they consume, so anything left here was never recognized. The
    // message lists the leftover key names.
    if (!unusedKeys.isEmpty()) {
      StringBuffer message = new StringBuffer();
      message.append("Unknown keys: ");
      message.append(StringUtil.generateSeparatedList(unusedKeys.keySet(), commaSeparator));
      throw new RuntimeException(message.toString());
    }
  }

  public static void throwHelpfulSQLException(String sql, Exception ex) throws SQLException
  {
    throwHelpfulSQLException(null, sql, ex);
  }

  public static void throwHelpfulSQLException(Connection conn, String sql, Exception ex) throws SQLException
  {
    StringBuffer helpfulMessage = new StringBuffer();
    helpfulMessage.append("Error executing SQL: \n'");
    helpfulMessage.append(sql);
    helpfulMessage.append("'\n");
    helpfulMessage.append(ex.toString());

    // The permission and schema hints are added only when the driver message holds this Oracle
    // error code.
    if (ex.getMessage().indexOf("ORA-00942:") >= 0) {
      String loggedInUser = null;
      if (conn instanceof ImnxRDBConnection) {
        loggedInUser = ((ImnxRDBConnection)conn).getUsername();
      }

      helpfulMessage.append("\nBe sure that the permissions for the logged in user");
      if (loggedInUser != null) {
        helpfulMessage.append(" (" + loggedInUser + ")");
      }
      helpfulMessage.append(" have been set such that they can view the table\n");
      helpfulMessage.append("and the the table is prefixed with the proper schema name ");
      helpfulMessage.append("or that the proper schema has been set for the connection.");
      if ((conn != null) && (conn instanceof ImnxOraConnection)) {
        try {
          // Failing to read the schema must not replace the error being reported, so that failure
          // is ignored.
          helpfulMessage.append("\nCurrent schema: " + ((ImnxOraConnection)conn).getSchema_2());
        }
        catch(Exception ex2) {
          // ignore
        }
      }
    }

    // Always throws, so callers may treat a call to this method as the end of their path. Only the
    // text of ex is carried over; ex is not attached as the cause.
    throw new SQLException(helpfulMessage.toString());
  }

  public static boolean execute(Connection conn, String sql) throws SQLException
  {
    Statement stmt = null;
    boolean result = false;
    try {
      stmt = conn.createStatement();
      result = execute(stmt, sql);
    }
    finally {
      closeResources(stmt);
    }
    return result;
  }

  public static boolean execute(Connection conn, Reader reader) throws SQLException
  {
    // The whole reader is run as a single statement; use batchExecute to split on ';'.
    return SQLUtil.execute(conn, StreamUtil.read(reader));
  }

  public static boolean execute(PreparedStatement stmt) throws SQLException
  {
    return SQLUtil.execute(stmt, null);
  }

  public static boolean execute(Statement stmt, String sql) throws SQLException
  {
    boolean result = false;
    // For a PreparedStatement the sql argument is ignored. The text is replaced by the retrievable
    // SQL or a placeholder, and is used only for the debug log and error messages.
    if (stmt instanceof PreparedStatement) {
      sql = getPreparedStatementPseudoSQL((PreparedStatement)stmt);
    }

    try {
      long start = 0;
      if (debug.isDebugOn()) {
        start = System.currentTimeMillis();
        debug.msg("[" + ExceptionUtil.getStackTraceElementForCallingPackage(sExcludedPackages) + "] Executing:" + nl + sql + nl);
      }
      result = (stmt instanceof PreparedStatement) ? ((PreparedStatement)stmt).execute() : stmt.execute(sql);

      if (debug.isDebugOn()) {
        long end = System.currentTimeMillis();
        // Milliseconds to seconds, for example 1534 ms is logged as "took 1.534 seconds".
        debug.msg("took " + (float)(end - start) / 1000.0 + " seconds" + nl + nl);
      }
    }
    catch (SQLException ex) {
      throwHelpfulSQLException(stmt.getConnection(), sql, ex);
    }
    return result;
  }

  public static ResultSet executeQuery(Connection conn, String sql) throws SQLException
  {
    Statement stmt = null;
    ResultSet results = null;
    try {
      // On success the statement stays open and is owned by the returned ResultSet. Callers should
      // release it with closeResources(ResultSet), which closes the statement as well.
      stmt = conn.createStatement();
      results = executeQuery(stmt, sql);
    }
    catch(SQLException ex) {
      closeResources(stmt);
      throw ex;
    }
    return results;
  }

  public static ResultSet executeQuery(PreparedStatement stmt) throws SQLException
  {
    return SQLUtil.executeQuery(stmt, null);
  }

  public static ResultSet executeQuery(Statement stmt, String sql) throws SQLException
  {
    if (stmt instanceof PreparedStatement) {
      sql = getPreparedStatementPseudoSQL((PreparedStatement)stmt);
    }

    ResultSet results = null;
    try {
      long start = 0;
      if (debug.isDebugOn()) {
        start = System.currentTimeMillis();
        debug.msg("[" + ExceptionUtil.getStackTraceElementForCallingPackage(sExcludedPackages) + "] Executing:" + nl + sql + nl);
      }
      results = (stmt instanceof PreparedStatement) ? ((PreparedStatement)stmt).executeQuery() : stmt.executeQuery(sql);
      if (debug.isDebugOn()) {
        long end = System.currentTimeMillis();
        debug.msg("took " + (float)(end - start) / 1000.0 + " seconds" + nl + nl);
      }
    }
    catch(SQLException ex) {
      // The connection is fetched before anything is closed. results is still null here whenever
      // executeQuery itself threw.
      Connection conn = stmt.getConnection();
      closeResources(results);
      throwHelpfulSQLException(conn, sql, ex);
    }
    return results;
  }

  public static ResultSet executeQueryWithRowCount(PreparedStatement stmt, int rowCount) throws SQLException
  {
    // The limit stays set on the caller's statement for later executions too.
    stmt.setMaxRows(rowCount);
    return SQLUtil.executeQuery(stmt, null);
  }

  public static ResultSet executeQueryWithRowCount(Connection conn, String sql, int rowCount) throws SQLException
  {
    Statement stmt = null;
    ResultSet results = null;
    try {
      stmt = conn.createStatement();
      // 0 means no row limit and negative values are rejected. The created statement is closed in
      // the catch below.
      if (rowCount < 0) {
        throwHelpfulSQLException(conn, sql, new SQLException("Can't set rowCount < 0"));
      }
      else if (rowCount != 0) {
        stmt.setMaxRows(rowCount);
      }
      results = executeQuery(stmt, sql);
    }
    catch(SQLException ex) {
      closeResources(stmt);
      throw ex;
    }
    return results;
  }

  public static int executeUpdate(Connection conn, String sql) throws SQLException
  {
    Statement stmt = null;
    int updateCount = 0;
    try {
      stmt = conn.createStatement();
      updateCount = executeUpdate(stmt, sql);
    }
    finally {
      closeResources(stmt);
    }
    return updateCount;
  }

  public static int executeUpdate(PreparedStatement stmt) throws SQLException
  {
    return SQLUtil.executeUpdate(stmt, null);
  }

  public static int executeUpdate(Statement stmt, String sql) throws SQLException
  {
    int updateCount = 0;
    boolean tryQueryRecompile = true;
    int timesToTry = 0;
    if (stmt instanceof PreparedStatement) {
      sql = getPreparedStatementPseudoSQL((PreparedStatement)stmt);
    }
    while (tryQueryRecompile) {
      try {
        // Reset on each attempt so a failed attempt cannot leave a stale count behind.
        updateCount = 0;
        long start = 0;
        long end = 0;
        if (debug.isDebugOn()) {
          start = System.currentTimeMillis();
          debug.msg("[" + ExceptionUtil.getStackTraceElementForCallingPackage(sExcludedPackages) + "] Executing:" + nl + sql + nl);
        }
        updateCount = (stmt instanceof PreparedStatement) ? ((PreparedStatement)stmt).executeUpdate() : stmt.executeUpdate(sql);
        if (debug.isDebugOn()) {
          end = System.currentTimeMillis();
          debug.msg("took " + (float)(end - start) / 1000.0 + " seconds" + nl + nl);
        }

        tryQueryRecompile = false;
      }
      catch (SQLException ex) {
        // The counter is raised before the test, so a statement gets at most three attempts. It
        // waits 10 s after the first deadlock and 20 s after the second. A third deadlock falls to
        // the plain failure branch below.
        timesToTry++;
        /**
         * When this statement was chosen as a deadlock victim, simply rerun it
         * a limited number of times, waiting longer before each attempt.
         * Any other SQLException fails right away (don't want to loop forever).
         */
        if (OracleUtil.isDeadlockVictim(ex) && (timesToTry < 3)) {
          if (timesToTry < 3) {
            ThreadUtil.sleep(10 * (long)timesToTry * TimeSpan.SECOND.getMilliseconds());
            debug.msg("Deadlocked while attempting '" + sql + "'" + nl + "Retrying..." + nl);
          }
          else {
            // Don't currently know anything clever to do besides fail
            tryQueryRecompile = false;
            throwHelpfulSQLException(stmt.getConnection(), sql, new RDBException(timesToTry + " time deadlock victim!", ex));
          }
        }
        else {
          tryQueryRecompile = false;
          // Any error that is not a deadlock, or the third deadlock, ends the loop.
          // throwHelpfulSQLException always throws, so the return below is reached only on
          // success.
          throwHelpfulSQLException(stmt.getConnection(), sql, ex);
        }
      }
    }
    return updateCount;
  }

  public static int executeUpdateWithRowCount(Connection conn, String sql, int rowCount) throws SQLException
  {
    Statement stmt = null;
    int updateCount = 0;
    try {
      stmt = conn.createStatement();
      updateCount = executeUpdateWithRowCount(stmt, sql, rowCount);
    }
    finally {
      closeResources(stmt);
    }
    return updateCount;
  }

  public static int executeUpdateWithRowCount(Statement stmt, String sql, int rowCount) throws SQLException
  {
    int updateCount = 0;
    // Rejects a negative limit before the statement is touched.
    if (rowCount < 0) {
      throwHelpfulSQLException(stmt.getConnection(), sql, new SQLException("Can't set rowCount < 0"));
    }
    try {
      if (rowCount != 0) {
        stmt.setMaxRows(rowCount);
      }
    }
    catch (SQLException ex) {
      throwHelpfulSQLException(stmt.getConnection(), sql, ex);
    }
    updateCount = executeUpdate(stmt, sql);

    return updateCount;
  }

  public static void executeStoredProcedure(Connection conn, String storedProcedure) throws SQLException
  {
    // JDBC escape syntax. For example, "pkg.proc(1)" becomes "{ call pkg.proc(1)}".
    String sql = "{ call " + storedProcedure + "}";
    CallableStatement stmt = null;
    try {
      long start = 0;
      if (debug.isDebugOn()) {
        start = System.currentTimeMillis();
        debug.msg("[" + ExceptionUtil.getStackTraceElementForCallingPackage(sExcludedPackages) + "] Executing:" + nl + sql + nl);
      }
      stmt = conn.prepareCall(sql);
      stmt.execute();

      if (debug.isDebugOn()) {
        long end = System.currentTimeMillis();
        debug.msg("took " + (float)(end - start) / 1000.0 + " seconds" + nl + nl);
      }
    }
    catch (SQLException ex) {
      throwHelpfulSQLException(conn, sql, ex);
    }
    finally {
      closeResources(stmt);
    }
  }

  /**
   * Close the ResultSet and then its Statement if it exists.
   * A ResultSet returned from DatabaseMetaData might not have a Statement.
   */
  public static void closeResources(ResultSet results) throws SQLException
  {
    if (results != null) {
      // The statement is taken before close(), because JDBC does not allow calls on a closed
      // ResultSet.
      Statement stmt = results.getStatement();
      results.close();
      // getStatement() may return null, for example for a ResultSet from DatabaseMetaData; the
      // Statement overload accepts null.
      SQLUtil.closeResources(stmt);
    }
  }

  /**
   * Close the statement if it isn't null.
   */
  public static void closeResources(Statement stmt) throws SQLException
  {
    if (stmt == null) {
      return;
    }
    stmt.close();
  }

  public static void closeResultSet(ResultSet results) throws SQLException
  {
    // Leaves the owning statement open, for when the statement is to be reused.
    if (results != null) {
      results.close();
    }
  }

  public static void closeResources(Connection conn) throws SQLException
  {
    if (conn == null) {
      return;
    }

    conn.close();
  }

  public static void addToSetClause(Map<String, Object> values, String columnName, StringBuffer updateBuffer, int type)
  {
    // The first column added to an empty buffer gets the "SET    " prefix, and later ones get a
    // comma. The buffer must therefore start empty. For example, {NAME="O'Neil"} gives "SET
    // NAME = 'O''Neil'".
    if (values.containsKey(columnName)) {
      switch(type) {
        case STRING:
          /** The new string should be in a column of CHAR or VARCHAR type. */
          updateBuffer.append((updateBuffer.length() > 0) ? ",\n       " : "SET    ");
          String valueString = (String)values.get(columnName);
          // A null string is written as an empty literal '' rather than SQL NULL.
          updateBuffer.append(columnName + " = '" + (valueString == null ? "" : safeString(valueString)) + "'\n");
          break;
        case INT:
          /** The new Integer should be in a column of NUMERIC type. */
          updateBuffer.append((updateBuffer.length() > 0) ? ",\n       " : "SET    ");
          updateBuffer.append(columnName + " = " + ((Integer)values.get(columnName)).intValue());
          break;
        default:
          throw new RuntimeException("Unrecognized column type: '" + values.get(columnName) + "'.");
      }
      // The key is consumed so that checkForUnknownKeys reports only the keys that were not used.
      values.remove(columnName);
    }
  }

  public static void addToInsertClause(Map<String, Object> values, String columnName, StringBuffer insertBuffer, StringBuffer valuesBuffer, int type)
  {
    if (values.containsKey(columnName)) {
      insertBuffer.append((insertBuffer.length() > 0) ? ", " : "");
      insertBuffer.append(columnName);

      switch(type) {
        case STRING :
          /** The new string should be in a column of CHAR or VARCHAR type. */
          String valueString = (String)values.get(columnName);
          valuesBuffer.append((valuesBuffer.length() > 0) ? ", " : "");
          valuesBuffer.append("'" + (valueString == null ? "" : safeString(valueString)) + "'");
          break;
        case INT:
          /* The new integer should be in a column of NUMERIC type. */
          valuesBuffer.append((valuesBuffer.length() > 0) ? ", " : "");
          // Appends the value's text. A null value yields the word null, which SQL reads as NULL.
          valuesBuffer.append(values.get(columnName));
          break;
        default:
          throw new RuntimeException("Unrecognized column type: '" + values.get(columnName) + "'.");
      }
      values.remove(columnName);
    }
  }

  /**
   * Escape single quotes in the string.
   */
  public static String safeString(String value)
  {
    if (value != null) {
      // Doubles each single quote, for example "it's" becomes "it''s". No surrounding quotes are
      // added.
      return StringUtil.replace(value, "'", "''");
    }
    else {
      return null;
    }
  }

  /**
   * Escape single quotes in the object's string representation.
   */
  public static String quote(Object value)
  {
    if (value != null) {
      return quoteString(value.toString());
    }
    else {
      // A null value gives a Java null, not the SQL keyword NULL.
      return null;
    }
  }

  /**
   * Escape single quotes in the string.  String with be surrounded
   * by quotes
   */
  public static String quoteString(String value)
  {
    if (value != null) {
      return "'" + safeString(value) + "'";
    }
    else {
      return null;
    }
  }

  /**
   * Useful because 'ResultSet.getInt()' returns 0 for null values.
   */
  public static Integer getInteger(ResultSet result, String column) throws SQLException
  {
    Integer value = new Integer(result.getInt(column));
    // wasNull() reports on the column read last, so it must follow the getter with no other column
    // read in between.
    if (result.wasNull()) {
      value = null;
    }
    return value;
  }

  /**
   * Useful because 'ResultSet.getFloat()' returns 0 for null values.
   */
  public static Float getFloat(ResultSet result, String column) throws SQLException
  {
    Float value = new Float(result.getFloat(column));
    if (result.wasNull()) {
      value = null;
    }
    return value;
  }

  /**
   * Useful because 'ResultSet.getDouble()' returns 0 for null values.
   */
  public static Double getDouble(ResultSet result, String column) throws SQLException
  {
    Double value = new Double(result.getDouble(column));
    if (result.wasNull()) {
      value = null;
    }
    return value;
  }

  /**
   * Useful because 'ResultSet.getLong()' returns 0 for null values.
   */
  public static Long getLong(ResultSet result, String column) throws SQLException
  {
    Long value = new Long(result.getLong(column));
    if (result.wasNull()) {
      value = null;
    }
    return value;
  }

  /**
   * Sets null for null values of Java wrappers for scalar types.
   */
  public static void setFloat(PreparedStatement stmt, int parameterIndex, Float value) throws SQLException
  {
    if (value != null) {
      stmt.setFloat(parameterIndex, value.floatValue());
    }
    else {
      stmt.setNull(parameterIndex, java.sql.Types.FLOAT);
    }
  }

  /**
   * Sets null for null values of Java wrappers for scalar types.
   */
  public static void setFloat(PreparedStatement stmt, int parameterIndex, Double value) throws SQLException
  {
    if (value != null) {
      // The Double is narrowed to float before binding.
      stmt.setFloat(parameterIndex, value.floatValue());
    }
    else {
      stmt.setNull(parameterIndex, java.sql.Types.FLOAT);
    }
  }

  /**
   * Sets null for null values of Java wrappers for scalar types.
   */
  public static void setBigDecimal(PreparedStatement stmt, int parameterIndex, BigDecimal value) throws SQLException
  {
    if (value != null) {
      stmt.setBigDecimal(parameterIndex, value);
    }
    else {
      stmt.setNull(parameterIndex, java.sql.Types.NUMERIC);
    }
  }

  /**
   * Sets null for null values of Java wrappers for scalar types.
   */
  public static void setLong(PreparedStatement stmt, int parameterIndex, Long value) throws SQLException
  {
    if (value != null) {
      stmt.setLong(parameterIndex, value.longValue());
    }
    else {
      stmt.setNull(parameterIndex, java.sql.Types.NUMERIC);
    }
  }

  /**
   * Sets null for null values of Java wrappers for scalar types.
   */
  public static void setInt(PreparedStatement stmt, int parameterIndex, Integer value) throws SQLException
  {
    if (value != null) {
      stmt.setInt(parameterIndex, value.intValue());
    }
    else {
      stmt.setNull(parameterIndex, java.sql.Types.INTEGER);
    }
  }

  /**
   * Sets null for null values of Java wrappers for scalar types.
   */
  public static void setChar(PreparedStatement stmt, int parameterIndex, Character value) throws SQLException
  {
    if (value != null) {
      stmt.setString(parameterIndex, value.toString());
    }
    else {
      stmt.setNull(parameterIndex, java.sql.Types.CHAR);
    }
  }

  /**
   * Sets char version of boolean
   */
  public static void setChar(PreparedStatement stmt, int parameterIndex, Boolean value) throws SQLException
  {
    if (value != null) {
      // true is stored as "1" and false as "0".
      stmt.setString(parameterIndex, value.booleanValue() ? "1" : "0");
    }
    else {
      stmt.setNull(parameterIndex, java.sql.Types.CHAR);
    }
  }

  /**
   * Sets null for null values of Java wrappers for scalar types.
   */
  public static void setDate(PreparedStatement stmt, int parameterIndex, Date value) throws SQLException
  {
    if (value != null) {
      // Bound as a Timestamp so the time of day is kept. A null value is bound as a DATE null.
      stmt.setTimestamp(parameterIndex, new Timestamp(value.getTime()));
    }
    else {
      stmt.setNull(parameterIndex, java.sql.Types.DATE);
    }
  }

  /**
   * Sets null for null values of Java wrappers for scalar types.
   */
  public static void setBoolean(PreparedStatement stmt, int parameterIndex, Boolean value) throws SQLException
  {
    if (value != null) {
      stmt.setBoolean(parameterIndex, value.booleanValue());
    }
    else {
      stmt.setNull(parameterIndex, java.sql.Types.BOOLEAN);
    }
  }

  /**
   * Generate a SQL capable String incorportating the elements of the array.
   * Each string is quoted; null elements stay null.
   * For example: String[] strings = { "a", "b" };
   *              returns "'a', 'b'"
   */
  public static String generateQuotedSQLStringList(String[] strings)
  {
    List stringList = new ArrayList(strings.length);
    for (String string : strings) {
      stringList.add(quoteString(string));
    }
    return generateSQLStringList(stringList);
  }

  /**
   * Generate a SQL capable String incorportating the elements of the Set.
   * For example: Set(a, b) returns "'a', 'b'"
   */
  public static String generateQuotedSQLStringList(Collection<? extends Object> c)
  {
    List stringList = new ArrayList(c.size());
    for (Object object : c) {
      stringList.add(quoteString(object != null ? object.toString() : null));
    }
    return generateSQLStringList(stringList);
  }

  /**
   * Generate a SQL capable String incorportating the elements of the Set.
   * For example: Set(a, b) returns "a, b"
   */
  public static String generateSQLStringList(Collection<? extends Object> c)
  {
    return StringUtil.generateSeparatedList(c, commaSeparator);
  }

  public static String putSQLInHTML(ImnxRDBConnection conn, String sql, int rowsPerTable) throws SQLException
  {
    debug.msg("sql = " + nl + sql);
    // The result set and its statement are closed at the end.
    ResultSet results = executeQuery(conn, sql);
    try {
      return putResultSetInHTML(results, rowsPerTable);
    }
    finally {
      closeResources(results);
    }
  }

  public static String putResultSetInHTML(ResultSet results, int rowsPerTable) throws SQLException
  {
    String tableRowStart = "<tr>";
    String tableRowEnd = "</tr>" + nl;
    String tableHeaderStart = "<th>";
    String tableHeaderEnd = "</th>";
    String columnStart = "<td>";
    String columnEnd = "</td>";
    String tableTagStart = "<table border=1>" + nl;

    String html = "";

    // Reads the result set to its end and leaves it open; the caller owns closing it.
    ResultSetMetaData meta = results.getMetaData();
    int numOfColumns = meta.getColumnCount();

    // Create table headers
    String tableHeader = tableRowStart;
    for (int i = 1 ; i <= numOfColumns ; i++) {
      tableHeader = tableHeader + tableHeaderStart +
      meta.getColumnName(i) + tableHeaderEnd;
    }
    tableHeader = tableHeader + tableRowEnd;

    html = tableTagStart + tableHeader;

    int currentRow = 1;
    while (results.next()) {
      // Check to see if the number of rows displayed is equal to request
      // If yes then, terminate the last tag and start a new table
      if ((rowsPerTable > 0) && (currentRow > 1) && (((currentRow - 1) % rowsPerTable) == 0)) {
        html = html + "</table>" + tableTagStart;
        html = html + tableHeader;
      }
      // Start populating each row...
      html = html + tableRowStart;

      // ...one column at a time
      for (int i = 1 ; i <= numOfColumns ; i++) {
        // Values are written through their toString(), so a SQL NULL shows as "null".
        html = html + columnStart + escapeHtml(results.getObject(i)) + columnEnd;
      }
      currentRow++;
    }
    // Close the table
    html = html + "</table>" + nl;

    return html;
  }

  /**
   * Gets the row id for this object.  If the current rowId is not null, uses that.
   * If the rowId is null calls out to the given connection to the dbms to retrieve the row id.
   */
  public static long getRowId(Connection conn, Long rowId, String oracleSequenceName) throws SQLException
  {
    long retrievedRowId;
    // A non-null rowId is returned without contacting the database. Otherwise a new id is drawn
    // from the named sequence, which is supported only on Oracle.
    if (rowId == null) {
      RDBVendor vendor = RDBVendor.getVendorFromDatabaseMetaData(conn);
      if (RDBVendor.ORACLE == vendor) {
        retrievedRowId =  OracleUtil.retrieveNewRowId(conn, oracleSequenceName);
      }
      else {
        throw new RDBException("Don't currently know how to get the current schema for RDB vendor " + vendor.getName());
      }
    }
    else {
      retrievedRowId = rowId.longValue();
    }
    return retrievedRowId;
  }

  /**
   * Query dbms to figure out what schema this connection should be using.
   */
  public static RDBSchema executeGetCurrentSchema(Connection conn) throws SQLException
  {
    // Only Oracle is supported; any other vendor throws.
    RDBVendor vendor = RDBVendor.getVendorFromDatabaseMetaData(conn);
    if (RDBVendor.ORACLE == vendor) {
      return OracleUtil.getCurrentSchema(conn);
    }
    else {
      throw new RDBException("Don't currently know how to get the current schema for RDB vendor " + vendor.getName());
    }
  }

  public static ISQLAttribute getAttributeForColumnType(int sqlType, String columnName)
  {
    AbstractSQLAttribute rc = null;
    // Keys are java.sql.Types values. Any type not listed returns null, so callers must handle a
    // missing attribute.
    switch (sqlType) {
      case Types.BIT:
        debug.msg("  Type: BooleanColumn" + nl);
        // BIT columns start with FALSE as their value.
        rc = new SQLBooleanAttribute(columnName, Boolean.FALSE);
        break;
      case Types.TINYINT:
      case Types.INTEGER:
      case Types.SMALLINT:
        debug.msg("  Type: IntColumn" + nl);
        rc = new SQLIntAttribute(columnName);
        break;
      case Types.BIGINT:
        debug.msg("  Type: LongColumn" + nl);
        rc = new SQLLongAttribute(columnName);
        break;
      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.BINARY:
        debug.msg("  Type: ByteArrayColumn" + nl);
        rc = new SQLByteArrayAttribute(columnName, null);
        break;
      case Types.LONGVARCHAR:
        debug.msg("  Type: LongVarcharColumn" + nl);
        rc = new SQLLongVarcharAttribute(columnName);
        break;
      case Types.CHAR:
        debug.msg("  Type: CharColumn" + nl);
        rc = new SQLStringAttribute(columnName);
        break;
      // NUMERIC, DECIMAL, FLOAT and DOUBLE all map to a double attribute; only REAL maps to float.
      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.FLOAT:
      case Types.DOUBLE:
        debug.msg("  Type: DoubleColumn" + nl);
        rc = new SQLDoubleAttribute(columnName);
        break;
      case Types.REAL:
        debug.msg("  Type: FloatColumn" + nl);
        rc = new SQLFloatAttribute(columnName);
        break;
      case Types.VARCHAR:
        debug.msg("  Type: StringColumn" + nl);
        rc = new SQLStringAttribute(columnName);
        break;
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        debug.msg("  Type: DateColumn" + nl);
        rc = new SQLDateAttribute(columnName);
        break;
      case Types.BLOB:
        debug.msg("  Type: BlobColumn" + nl);
        rc = new SQLBlobAttribute(columnName);
        break;
      case Types.CLOB:
        debug.msg("  Type: ClobColumn" + nl);
        rc = new SQLClobAttribute(columnName, null);
        break;
      default:
        break;
    }
    return rc;
  }

  /**
   * Execute the given sql command(s).  Delimit each command with a ";".  Will properly handle comments in the file.
   * @param sqlCommandFile The string describing the .sql file's contents.
   * @param conn The connection to execute the sql with.
   * @throws SQLException
   */
  public static int[] batchExecute(Connection conn, String sqlCommandFile) throws SQLException
  {
    return SQLUtil.batchExecute(conn, new StringReader(sqlCommandFile));
  }

  /**
   * Execute the given sql command(s).  Delimit each command with a ";".  Will properly handle comments in the file.
   * @param sqlCommandFile The reader describing the .sql file.
   * @param conn The connection to execute the sql with.
   * @throws SQLException
   */
  public static int[] batchExecute(Connection conn, Reader sqlCommandFile) throws SQLException
  {
    List<String> commandsList;
    try {
      commandsList = SQLUtil.splitSQLCommands(sqlCommandFile);
    }
    catch (IOException ex) {
      // The splitter's IOException is rethrown unchecked, so the SQLException-only signature
      // holds.
      throw new RuntimeIOException(ex);
    }

    int[] results = new int[commandsList.size()];
    int commandNum = 0;
    // Each command runs on its own statement, in file order, and results[i] is the update count of
    // command i. The first failure stops the loop. Commands already run are not undone here; that
    // depends on the connection's transaction state.
    for (String command : commandsList) {
      results[commandNum++] = SQLUtil.executeUpdate(conn, command);
    }
    return results;
  }

  public static List<String> splitSQLCommands(Reader schemaFileReader) throws IOException
  {
    BufferedReader schemaReader = null;
    // Reads one character at a time, so an unbuffered reader is wrapped. An existing
    // BufferedReader is used directly.
    if (!(schemaFileReader instanceof BufferedReader)) {
      schemaReader = new BufferedReader(schemaFileReader);
    }
    else {
      schemaReader = (BufferedReader)schemaFileReader;
    }

    List<String> commandList = new ArrayList<String>(10);
    StringBuilder commandBuffer = new StringBuilder();
    int commentLevel = 0;
    boolean inQuote = false;
    boolean inLineComment = false;
    int previousChar = -1;
    int nextChar = -1;

    while ((nextChar = schemaReader.read()) != -1) {
      if (((char)nextChar == ';') && (commentLevel == 0) && (!inQuote) && (!inLineComment)) {
        // if the command buffer's got a real command in it then put it in the list
        String command = commandBuffer.toString().trim();
        if (StringUtil.isSet(command)) {
          commandList.add(command);
        }
        commandBuffer.setLength(0);
      }
      else {
        if (inLineComment) {
          // Inside a "--" comment: drop everything up to the end of the line
          if ((char)nextChar == '\n') {
            inLineComment = false;
            commandBuffer.append((char)nextChar);
          }
        }
        else if ((commentLevel != 0) || (!inQuote)) {
          if ((previousChar == '/') && ((char)nextChar == '*')) {
            commentLevel++;
            // Get rid of the "/"
            commandBuffer.setLength(commandBuffer.length()-1);
            // Set to nextChar to 0 because we don't want to append the "*"
            // to the string buffer.
            nextChar = 0;
          }
          else if ((previousChar == '*') && ((char)nextChar == '/')) {
            commentLevel--;
          }
          else if ((previousChar == '-') && ((char)nextChar == '-') && (0 == commentLevel)) {
            inLineComment = true;
            // Get rid of the first "-"
            commandBuffer.setLength(commandBuffer.length()-1);
          }
          else if (((char)nextChar == '\'') && (previousChar != '\\') && (0 == commentLevel)) {
            inQuote = !inQuote;
            commandBuffer.append((char)nextChar);
          }
          else if (0 == commentLevel) {
            commandBuffer.append((char)nextChar);
          }
        }
        else {
          // Inside a quoted string: keep everything, including ';' and comment markers
          if (((char)nextChar == '\'') && (previousChar != '\\')) {
            inQuote = !inQuote;
            commandBuffer.append((char)nextChar);
          }
          else {
            commandBuffer.append((char)nextChar);
          }
        }
      }
      previousChar = nextChar;
    }

    // if the command buffer's got a real command in it then put it in the list
    String command = commandBuffer.toString().trim();
    if (StringUtil.isSet(command)) {
      commandList.add(command);
    }
    return commandList;
  }

  private static String escapeHtml(Object value)
  {
    String text = String.valueOf(value);
    StringBuilder escaped = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': escaped.append("&amp;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }

  private static String getPreparedStatementPseudoSQL(PreparedStatement stmt)
  {
    String rc = null;
    // Only this statement wrapper can report its SQL text. Any other statement, or a null text,
    // gets the placeholder.
    if (stmt instanceof AmgnPreparedStatement) {
      rc = ((AmgnPreparedStatement)stmt).getSQL();
    }
    if (null == rc) {
      rc = "[Prepared Statement - executed SQL is not retrievable]";
    }
    return rc;
  }
}
