package com.pelbetor.seattle.rdb.oracle;

import com.pelbetor.seattle.exception.ExceptionUtil;
import com.pelbetor.seattle.exception.RuntimeIOException;
import com.pelbetor.seattle.rdb.RDBSchema;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.sqlclause.SQLQuery;
import com.pelbetor.seattle.util.AmgnStringBuilder;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for Oracle sessions, dictionary views, sequences and error codes.
 */
public class OracleUtil {

  /** DEADLOCK ORACLE CODE **/
  public static final String DEADLOCK_ORA_CODE = "ORA-00060";
  
  public static final String TABLESPACE_EXCEEDED_ORA_CODE = "ORA-01653"; 
  
  public static final String INDEXSPACE_EXCEEDED_ORA_CODE = "ORA-01654";
  
  private static File sOracleHome;
  
  /**
   * Oracle rejects IN lists with more than 1000 expressions; this is the limit callers should stay
   * within.
   */
  private static int sInClauseMaxValues = 1000;
  
  /**
   * The trailing colon is required, so "ORA-00060: ..." yields "ORA-00060" but a bare code without
   * a colon is not matched.
   */
  private static Pattern sOraCodePattern = Pattern.compile("(ORA-\\d{5}):");
  
  private static final File DEFAULT_ORACLE_HOME_ROOT = new File("/apps/oracle/product");
  
  private static final Debug debug = Debug.getInstance();
  
  /**
   * @param location the default is /apps/oracle/product/current
   */
  public static void setDefaultOracleHome(File location) { sOracleHome = location; }
  
  public static File getDefaultOracleHome() { 
    // Lazily falls back to "current" under the default root when no location was set.
    if (null == sOracleHome) {
      sOracleHome = new File(DEFAULT_ORACLE_HOME_ROOT, "current");
    }
    return sOracleHome; 
  }
  
  public static int getMaxValuesForInClause() {
    return sInClauseMaxValues;
  }
  
  public static void setCurrentSchema(Connection conn, RDBSchema schemaName) throws SQLException {
    // The schema name is concatenated unquoted, so Oracle's normal identifier case rules apply.
    SQLUtil.execute(conn, "ALTER SESSION SET CURRENT_SCHEMA=" + schemaName);
  }
  
  public static void setCurrentSchema(Connection conn, String schemaName) throws SQLException {
    OracleUtil.setCurrentSchema(conn, new RDBSchema(schemaName));
  }

  /**
   * Returns null when sys_context gives no value.
   */
  public static RDBSchema getCurrentSchema(Connection conn) throws SQLException {
    RDBSchema schema = null;
    
    String query = "SELECT sys_context('USERENV', 'CURRENT_SCHEMA') FROM DUAL";
    ResultSet rs = null;
    try {
      rs = SQLUtil.executeQuery(conn, query);
      if (rs.next()) {
        String schemaName = rs.getString(1);
        if (schemaName != null)
          schema = new RDBSchema(schemaName);
      }
      debug.msg("Current schema is " + (schema != null ? schema + "" : "not set"));
    } finally {
      SQLUtil.closeResources(rs);
    }
    return schema;
  }
  
  /**
   * Utility method to extract a PLSQL package specification.
   * @param connection
   * @param schema
   * @param packageName
   * @return
   * @throws SQLException
   */
  public static String extractPLSQLPackageSpecification(Connection connection, RDBSchema schema, String packageName) throws SQLException {
    return extractSource(connection, schema, packageName, "PACKAGE");
  }
  
  /**
   * Utility method to extract a PLSQL package body.
   * @param connection
   * @param schema
   * @param packageName
   * @return
   * @throws SQLException
   */
  public static String extractPLSQLPackageBody(Connection connection, RDBSchema schema, String packageName) throws SQLException {
    return extractSource(connection, schema, packageName, "PACKAGE BODY");
  }
  
  /**
   * Utility method to extract source code from the ALL_SOURCE table
   * @param connection
   * @param schema
   * @param name
   * @param type
   * @return
   * @throws SQLException
   */
  public static String extractSource(Connection connection, RDBSchema schema, String name, String type) throws SQLException {
    SQLQuery query = new SQLQuery();
    query.addSelect("TEXT");
    query.addFromTable("ALL_SOURCE");
    // Only type is upper-cased to match ALL_SOURCE; owner and name are compared as given, so they
    // must be in the stored case.
    query.addWhereClause("OWNER = " + SQLUtil.quoteString(schema.getName()));
    query.addWhereClause("NAME = " + SQLUtil.quoteString(name));
    query.addWhereClause("TYPE = " + SQLUtil.quoteString(type.toUpperCase()));
    // ALL_SOURCE holds one row per source line, and ordering by LINE rebuilds the text in order.
    query.addOrderBy("LINE");
    
    AmgnStringBuilder sb = new AmgnStringBuilder();
    ResultSet rs = null;
    try {
      rs = query.execute(connection);
      
      while(rs.next()) {
        sb.append(rs.getString("TEXT"));
      }
    } finally {
      SQLUtil.closeResources(rs);
    }
    // If any results came back, add the 'CREATE OR REPLACE' clause
    if (sb.length() > 0) sb.insert(0, "CREATE OR REPLACE ");
    return sb.toString();
  }
  
  /**
   * Utility method to rename an index
   * @param connection
   * @param oldName
   * @param newName
   * @throws SQLException
   */
  public static void renameIndex(Connection connection, String oldName, String newName) throws SQLException {
    SQLUtil.execute(connection, "alter index " + oldName + " rename to " + newName);
  }
  
  /**
   * Verifies with a SELECT that the stored length of an Oracle LOB (BLOB or CLOB) column matches
   * the expected length.
   * 
   * @param conn
   * @param expectedLength Length of LOB data expected
   * @param columnName Name of lob column
   * @param tableName Table containing lob column
   * @param pkColumnName Name of the primary key column
   * @param pkValue Value of the primary key of the row in the database to be queried. Will be quoted if it is a string type.
   * @throws SQLException on any DB access errors
   * @throws RuntimeException if no row is found or the length does not match
   */
  public static void validateLobInsertLength(Connection conn, long expectedLength, String columnName, 
    String tableName, String pkColumnName, Object pkValue) throws SQLException {
    
    String query = new StringBuilder()
          .append("SELECT DBMS_LOB.GETLENGTH(")
          .append(columnName)
          .append(")\n")
          .append("FROM ")
          .append(tableName)
          .append("\n")
          .append("WHERE  ")
          .append(pkColumnName)
          .append(" = ")
          .append(pkValue instanceof String ? SQLUtil.quoteString(pkValue.toString()) : pkValue)
          .append("\n")
          .toString();
    ResultSet rs = null;
    try {
      rs = SQLUtil.executeQuery(conn, query);
      if (rs.next()) {
        if (rs.getLong(1) != expectedLength) {
          throw new RuntimeException(columnName + "LOB data insertion for row " + pkValue + 
              " failed! Only loaded " + rs.getLong(1) + 
              " out of " + expectedLength + " bytes.");
        }
      } else {
        // A missing row is reported as a failure rather than as a zero length.
        throw new RuntimeException("Insertion length verification query failed!");
      }
    } finally {
      SQLUtil.closeResources(rs);
    }
  }
  
  /**
   * Retrieve the new Id that was created for the given table. Assumes that the 
   * sequence will be specified as TABLENAME_seq. This method is to be called right after
   * an insert and before any other operations are done so that the sequence 
   * <code>currval</code> statement has the correct value.
   * @param conn Our connection to the DB
   * @param tablename the table for which we are retrieving the new id
   * @return the sequence <code>currval</code>
   */
  public static long retrieveNewRowId(Connection conn, String tablename) throws SQLException {
    long id = -1;
    ResultSet rs = null;
    try {
      // CURRVAL only works after NEXTVAL in the same session, so the insert must have just run on
      // this connection.
      String query = "SELECT " + tablename + "_seq.CURRVAL from dual";
      rs = SQLUtil.executeQuery(conn, query); 
      if (rs.next()) {
        id = rs.getLong("CURRVAL");
      } else {
        throw new RuntimeException("Couldn't get currval for " + tablename);
      }
    } finally {
      SQLUtil.closeResources(rs);
    }
    return id;
  }
  
  public static void createSequence(Connection conn, String seqName) throws SQLException {
    createSequence(conn, seqName, null);
  }
  
  /**
   * Create a sequence in the database
   * @param conn
   * @param name The sequence name
   * @param startWith The starting value. If null the sequence will start at it's lowest value
   * @throws SQLException
   */
  public static void createSequence(Connection conn, String name, Long startWith) throws SQLException {
    StringBuilder sql = new StringBuilder("CREATE SEQUENCE " + name);
    // Without startWith, the statement uses Oracle's sequence defaults.
    if (startWith != null) {
      sql.append(" START WITH " + startWith);
    }
    SQLUtil.execute(conn, sql.toString());
  }
  
  /**
   * Drop a sequence in the database
   * @param conn
   * @param seqName name of the sequence to drop
   * @throws SQLException
   */
  public static void dropSequence(Connection conn, String seqName) throws SQLException {
    String stmt = "DROP SEQUENCE " + seqName;
    SQLUtil.execute(conn, stmt);
  }

  /**
   * @param size number of values to return
   * @return List&lt;Long&gt; of values returned from the sequence
   * @throws SQLException
   * @throws RuntimeException if no value can be retrieved from the sequence
   */
  public static List<Long> getSequenceValues(Connection conn, String sequenceName, int size) throws SQLException {
    List<Long> vals = new ArrayList<Long>(size);
    String query;
    ResultSet rs;
    int incBy = 1;
    
    // Find out the increment of the sequence
    rs = null;
    try {
      // "OWNER.SEQ" is split at the first dot. A name without a dot, or starting with one, is
      // looked up in every schema visible to the session.
      String seqOnly, owner = null;
      seqOnly = sequenceName;
      if( sequenceName.indexOf(".") > 0) {
        owner   = sequenceName.substring(0, sequenceName.indexOf("."));
        seqOnly = sequenceName.substring(sequenceName.indexOf(".") + 1);
      }
      
      StringBuilder sql = new StringBuilder("SELECT INCREMENT_BY FROM ALL_SEQUENCES")
              .append(" WHERE SEQUENCE_NAME = ").append(SQLUtil.quote(seqOnly.toUpperCase()))
              .append(StringUtil.isSet(owner) ? " AND SEQUENCE_OWNER = " + 
                  SQLUtil.quote(owner.toUpperCase()) : "");
      rs = SQLUtil.executeQuery(conn, sql.toString());
      // If the sequence is not found, incBy stays 1 and each value costs one NEXTVAL.
      if (rs.next()) {
        incBy = rs.getInt(1);
      }
    } finally {
      SQLUtil.closeResources(rs);
    }
    
    // Each NEXTVAL reserves incBy values, the ones in between are filled in locally
    PreparedStatement ps = null;
    try {
      query = "SELECT " + sequenceName + ".NEXTVAL FROM DUAL";
      ps = conn.prepareStatement(query);
      // With size 5 and INCREMENT_BY 3, NEXTVAL runs twice: 100 fills 100,101,102 and 103 fills
      // 103,104. Size 0 returns an empty list without calling NEXTVAL.
      for (int i=0; i<size; i=i+incBy) {
        Long nextVal;
        rs = null;
        try {
          rs = ps.executeQuery();
          if (rs.next()) {
            nextVal = rs.getLong(1);
            vals.add(nextVal);
          } else {
            throw new RuntimeException("Couldn't get a value from " + sequenceName);
          }
          // Stops at size, so the last block may leave reserved values unused.
          for (int j=1; j<incBy && vals.size() < size; j++){
            vals.add(Long.valueOf(nextVal.longValue() + j));
          }
        } finally {
          if (rs != null) {
            rs.close();
          }
        }
      }
    } finally {
      SQLUtil.closeResources(ps);
    }
    return vals;
  }

  /**
   * Extract just the Oracle error code from a SQLException message.
   * For example, if the exception message starts with the text "ORA-12171: TNS:", 
   * then this method will return "ORA-12171".
   * @param e
   * @return
   */
  public static String extractErrorCode(SQLException e) {
    String errorCode = null;
    if (e != null) {
      // The full stack trace is searched, so a code in a chained cause is found too, and the first
      // match wins.
      String msg = ExceptionUtil.getStackTrace(e);
      Matcher errorCodeMatcher = sOraCodePattern.matcher(msg);
      if (errorCodeMatcher.find()) {
        errorCode = errorCodeMatcher.group(1);
      }
    }
    return errorCode;
  }
  
  public static int[] batchExecute(Connection conn, String plsqlBlock, Collection<OracleErrorCode> errorCodesToSwallow) throws SQLException {
    return batchExecute(conn, new StringReader(plsqlBlock), errorCodesToSwallow);
  }
  
  /**
   * Statements run one at a time in their split order; a swallowed failure leaves that statement's
   * count at 0.
   */
  public static int[] batchExecute(Connection conn, Reader plsqlBlocks, Collection<OracleErrorCode> errorCodesToSwallow) throws SQLException {
    List<String> queries;
    try {
      queries = SQLUtil.splitSQLCommands(plsqlBlocks);
    } catch (IOException e) {
      throw new RuntimeIOException(e);
    }
    
    int[] counts = new int[queries.size()];
    int queryNum = 0;
    for(String query : queries) {
      try {
        counts[queryNum++] =  SQLUtil.executeUpdate(conn, query);
      } catch (SQLException e) {
        if (!CollectionUtil.isSet(errorCodesToSwallow) || !errorCodesToSwallow.contains(OracleErrorCode.valueOf(e.getMessage()))) {
          throw e;
        }
      }
    }
    return counts;
  }
  
  /**
   * True only for the table and index out-of-space codes; a null exception gives false.
   */
  public static boolean isOutOfSpace(SQLException e) {
    String errorCode = extractErrorCode(e);
    return StringUtil.isSet(errorCode)
           && (errorCode.equals(TABLESPACE_EXCEEDED_ORA_CODE)
               || errorCode.equals(INDEXSPACE_EXCEEDED_ORA_CODE));
  }
  
  public static boolean isDeadlockVictim(SQLException e) {
    String errorCode = extractErrorCode(e);
    return StringUtil.isSet(errorCode) && errorCode.equals(DEADLOCK_ORA_CODE);
  }
  
  
}
