package com.pelbetor.seattle.rdb.leak;

import com.pelbetor.seattle.exception.ExceptionUtil;
import com.pelbetor.seattle.exception.StackTraceElement;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.exception.RDBException;
import com.pelbetor.seattle.rdb.sqlclause.SQLQuery;
import com.pelbetor.seattle.util.MapUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Class that registers JDBC Statement, PreparedStatement,  and  ResultSet objects
 * for leak detection.  When one of the track() methods is called, a
 * StackTraceElement for the calling code (outside of the excluded packages) is
 * added to a Map of open resources.  At the proper time checkForLeaks() can be
 * called and an exception thrown listing where the open resources were opened.
 * If at any time prior to the leak detection, closeNotification() is called with
 * the appropriate object, then it will be removed from the map so that it won't
 * be reported as a leak.
 *
 */
public class LeakTracker {
  /**
   * Each map holds one entry per open object, keyed through the object's equals/hashCode and
   * mapped to the code location that opened it. Tracking the same object twice keeps only the
   * later location.
   */
  private Map<PreparedStatement,StackTraceElement> mPreparedStatementMap = new HashMap<PreparedStatement,StackTraceElement>();
  private Map<Statement,StackTraceElement>         mStatementMap         = new HashMap<Statement,StackTraceElement>();
  private Map<ResultSet,StackTraceElement>         mResultSetMap         = new HashMap<ResultSet,StackTraceElement>();  

  // the default package names to ignore.
  private static Collection<String> sExcludedPackages = new ArrayList<String>();
  static {
    // StackTraceElement will ignore everything in this Package
    sExcludedPackages.add(LeakTracker.class.getPackage().getName());
    // StackTraceElement will ignore everything in this Package
    sExcludedPackages.add(SQLQuery.class.getPackage().getName());
    // StackTraceElement will ignore everything in this Package
    sExcludedPackages.add(SQLUtil.class.getPackage().getName());
  }

  /**
   * Registers the PreparedStatement for leak detection
   * 
   * @param ps PreparedStatement object to track
   */
  public void track(PreparedStatement ps) {
    // The location recorded is the first stack frame outside the excluded packages: this package
    // and those of SQLQuery and SQLUtil. Frames from wrappers and helpers are therefore skipped,
    // and the caller's frame is kept.
    mPreparedStatementMap.put(ps, ExceptionUtil.getStackTraceElementForCallingPackage(sExcludedPackages));
  }

  /**
   * Registers the Statement for leak detection.
   * 
   * @param statement Statement object to track
   */  
  public void track(Statement statement) {
    // The overload is picked by the argument's static type. A PreparedStatement passed as a
    // Statement goes into this map and is only removed by closeNotification(Statement).
    mStatementMap.put(statement, ExceptionUtil.getStackTraceElementForCallingPackage(sExcludedPackages));
  }

  /**
   * Registers the ResultSet for leak detection.
   * 
   * @param resultSet ResultSet object to track
   */
  public void track(ResultSet resultSet) {
    mResultSetMap.put(resultSet, ExceptionUtil.getStackTraceElementForCallingPackage(sExcludedPackages));
  }
  
  /**
   * Gets the map of open Statements that were tracked for leak detection.
   * 
   * @return Map of open Statements that were tracked for leak detection.
   */
  public Map<Statement,StackTraceElement> getOpenStatements() {
    // Returns the live map, not a copy. Changes made through it alter what checkForLeaks()
    // reports.
    return mStatementMap;
  }
  
  /**
   * Gets the map of open PreparedStatements that were tracked for leak detection.
   * 
   * @return Map of open PreparedStatements that were tracked for leak detection.
   */
  public Map<PreparedStatement,StackTraceElement> getOpenPreparedStatements() {
    // Returns the live map, not a copy.
    return mPreparedStatementMap;
  }
  
  /**
   * Verify that there are no open resources.  If there are any resources open,
   * throws a RDBException with a pretty message about what is open and where
   * they were opened.  First, this method checks that there are no open
   * ResultSet objects, no open Statements or PreparedStatements objects in that
   * order.  The message will always only contain one type of resource.
   */
  public void checkForLeaks() throws SQLException {
    // Each check throws on the first non-empty map. Open statements are only reported once no
    // result sets are open, and prepared statements only after both are empty.
    checkForOpenResultSets();
    checkForOpenStatements();
    checkForOpenPreparedStatements();
  }

  /**
   * Verify that there are no open ResultSets.  If there are any open, an
   * RDBException is thrown listing where each resource was opened.
   */
  public void checkForOpenResultSets() throws SQLException {
    if (MapUtil.isSet(mResultSetMap)) {
      StringBuilder buf = new StringBuilder();
      buf.append("Leaking ResultSets originating from:\n");          
      int count = 1;
      for(StackTraceElement ste : mResultSetMap.values()) {
        // Entries are numbered from 1 in HashMap iteration order, not in opening order. For
        // example, two leaks give lines starting "1.  " and "2.  ".
        buf.append((count++) + ".  " + ste + "\n");          
      }
      buf.append("\n");
      throw new RDBException(buf.toString());          
    }
  }
  
  /**
   * Verify that there are no open Statements.  If there are any open, an
   * RDBException is thrown listing where each resource was opened.
   */
  public void checkForOpenStatements() throws SQLException {
    if (MapUtil.isSet(mStatementMap)) {
      StringBuilder buf = new StringBuilder();
      buf.append("Leaking Statements originating from:\n");          
      int count = 1;
      for(StackTraceElement ste : mStatementMap.values()) {
        buf.append((count++) + ".  " + ste + "\n");          
      }
      buf.append("\n");
      throw new RDBException(buf.toString());          
    }
  }
  
  /**
   * Verify that there are no open PreparedStatements.  If there are any open, an
   * RDBException is thrown listing where each resource was opened.
   */
  public void checkForOpenPreparedStatements() throws SQLException {
    if (MapUtil.isSet(mPreparedStatementMap)) {
      StringBuilder buf = new StringBuilder();
      buf.append("Leaking PreparedStatements originating from:\n");          
      int count = 1;
      for(StackTraceElement ste : mPreparedStatementMap.values()) {
        buf.append((count++) + ".  " + ste + "\n");          
      }
      buf.append("\n");
      throw new RDBException(buf.toString());          
    }
  }  

  /**
   * Notification that the PreparedStatement has been closed.
   * 
   * @param preparedStatement Closed PreparedStatement
   */
  protected void closeNotification(PreparedStatement preparedStatement) {
    // Removing an object that was never tracked, or was already removed, does nothing. The method
    // is protected so the wrappers in this package can call it.
    mPreparedStatementMap.remove(preparedStatement);
  }
  
  /**
   * Notification that the Statement has been closed.
   * 
   * @param statement Closed Statement
   */
  protected void closeNotification(Statement statement) {
    mStatementMap.remove(statement);
  }
  
  /**
   * Notification that the ResultSet has been closed.
   * 
   * @param resultSet Closed ResultSet
   */
  protected void closeNotification(ResultSet resultSet) {
    mResultSetMap.remove(resultSet);
  }    
}
