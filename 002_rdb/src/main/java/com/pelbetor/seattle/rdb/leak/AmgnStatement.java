package com.pelbetor.seattle.rdb.leak;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Specialized JDBC Statement object that delegates the implementation to a wrapped
 * Statement to which we also pass in a LeakTracker.  The delegated methods
 * notify the LeakTracker when resources are closed so that an automated leak
 * detection may be done.
 *
 */
public class AmgnStatement implements Statement {

  /**
   * The wrapped driver statement. Every JDBC call is forwarded to it, and the tracker records this
   * object as the key, not the wrapper.
   */
  private Statement mStatement;
  /**
   * Null when no tracker was given. Then close() reports nothing, and result sets are wrapped with
   * a null tracker as well.
   */
  private LeakTracker mLeakTracker;
  
  /**
   * Constructs an AmgnStatement object by wrapping the original Statement
   * without leak tracking.
   */
  public AmgnStatement(Statement original) {
    // No tracker is set here, so this statement is never registered and never reported as a leak.
    mStatement = original;
  }
  
  /**
   * Constructs an AmgnStatement object by wrapping the original Statement
   * and registering it with the given LeakTracker, if one is given.  The
   * LeakTracker records where the Statement was opened so that
   * LeakTracker.checkForLeaks() can report it if it is never closed.
   * 
   * @param original JDBC Statement to wrap
   * @param leakTracker LeakTracker to register with, may be null
   */
  public AmgnStatement(Statement original, LeakTracker leakTracker) {
    mStatement = original;
    // The field is typed Statement, so track(Statement) is chosen even when the wrapped object is
    // a PreparedStatement. The entry lands in the statement map, under the same overload and key
    // that close() later removes.
    if (leakTracker != null) {
      mLeakTracker = leakTracker;
      // register this statement with leak tracker
      mLeakTracker.track(mStatement);
    }
  }

  /**
   * Sets the leak tracker and registers the wrapped statement with it, if it is not null.
   */
  public void setLeakTracker(LeakTracker leakTracker) {
    // Calling this again with a tracker registers the statement again. The map keeps one entry per
    // statement, holding the location of the latest call.
    mLeakTracker = leakTracker;
    if (leakTracker != null) {
      // register this statement with leak tracker
      mLeakTracker.track(mStatement);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int getFetchDirection() throws SQLException {
    return mStatement.getFetchDirection();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getFetchSize() throws SQLException {
    return mStatement.getFetchSize();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMaxFieldSize() throws SQLException {
    return mStatement.getMaxFieldSize();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMaxRows() throws SQLException {
    return mStatement.getMaxRows();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getQueryTimeout() throws SQLException {
    return mStatement.getQueryTimeout();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getResultSetConcurrency() throws SQLException {
    return mStatement.getResultSetConcurrency();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getResultSetHoldability() throws SQLException {
    return mStatement.getResultSetHoldability();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getResultSetType() throws SQLException {
    return mStatement.getResultSetType();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getUpdateCount() throws SQLException {
    return mStatement.getUpdateCount();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void cancel() throws SQLException {
    mStatement.cancel();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clearBatch() throws SQLException {
    mStatement.clearBatch();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clearWarnings() throws SQLException {
    mStatement.clearWarnings();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() throws SQLException {
    // The driver close runs first. If it throws, the tracker is not notified and the statement
    // stays listed as open.
    mStatement.close();
    if (mLeakTracker != null) {
      // This uses the same Statement overload and the same key as track(), so it removes the entry
      // made by the constructor or by setLeakTracker().
      mLeakTracker.closeNotification(mStatement);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean getMoreResults() throws SQLException {
    return mStatement.getMoreResults();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int[] executeBatch() throws SQLException {
    return mStatement.executeBatch();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setFetchDirection(int direction) throws SQLException {
    mStatement.setFetchDirection(direction);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setFetchSize(int rows) throws SQLException {
    mStatement.setFetchSize(rows);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setMaxFieldSize(int max) throws SQLException {
    mStatement.setMaxFieldSize(max);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setMaxRows(int max) throws SQLException {
    mStatement.setMaxRows(max);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setQueryTimeout(int seconds) throws SQLException {
    mStatement.setQueryTimeout(seconds);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean getMoreResults(int current) throws SQLException {
    return mStatement.getMoreResults(current);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setEscapeProcessing(boolean enable) throws SQLException {
    mStatement.setEscapeProcessing(enable);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int executeUpdate(String sql) throws SQLException {
    return mStatement.executeUpdate(sql);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addBatch(String sql) throws SQLException {
    mStatement.addBatch(sql);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setCursorName(String name) throws SQLException {
    mStatement.setCursorName(name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean execute(String sql) throws SQLException {
    return mStatement.execute(sql);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int executeUpdate(String sql, int autoGeneratedKeys)
      throws SQLException {
    return mStatement.executeUpdate(sql, autoGeneratedKeys);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean execute(String sql, int autoGeneratedKeys)
      throws SQLException {
    return mStatement.execute(sql, autoGeneratedKeys);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int executeUpdate(String sql, int[] columnIndexes)
      throws SQLException {
    return mStatement.executeUpdate(sql, columnIndexes);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean execute(String sql, int[] columnIndexes)
      throws SQLException {
    return mStatement.execute(sql, columnIndexes);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Connection getConnection() throws SQLException {
    return mStatement.getConnection();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ResultSet getGeneratedKeys() throws SQLException {
    // Generated keys are wrapped with this statement's tracker, which may be null.
    return new AmgnResultSet(mStatement.getGeneratedKeys(), mLeakTracker);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ResultSet getResultSet() throws SQLException {
    // The current result set is wrapped with this statement's tracker, which may be null.
    ResultSet resultSet = mStatement.getResultSet();
    if (resultSet == null) {
      return null;
    }
    return new AmgnResultSet(resultSet, mLeakTracker);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SQLWarning getWarnings() throws SQLException {
    return mStatement.getWarnings();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int executeUpdate(String sql, String[] columnNames)
      throws SQLException {
    return mStatement.executeUpdate(sql, columnNames);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean execute(String sql, String[] columnNames) throws SQLException {
    return mStatement.execute(sql, columnNames);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ResultSet executeQuery(String sql) throws SQLException {
    // Query results are wrapped with this statement's tracker, which may be null. The connection,
    // warnings and update counts are returned from the driver unwrapped.
    return new AmgnResultSet(mStatement.executeQuery(sql), mLeakTracker);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isClosed() throws SQLException {
    return mStatement.isClosed();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isPoolable() throws SQLException {
    return mStatement.isPoolable();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setPoolable(boolean poolable) throws SQLException {
    mStatement.setPoolable(poolable);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return mStatement.isWrapperFor(iface);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return mStatement.unwrap(iface);
  }

  /**
   * Gives subclasses the raw driver statement. Closing it directly skips the tracker notification.
   */
  protected Statement getStatement() {
    return mStatement;
  }
  
  /**
   * Null when this statement was built without a tracker.
   */
  protected LeakTracker getLeakTracker() {
    return mLeakTracker;
  }
  

  @Override
  public void closeOnCompletion() throws SQLException {
    mStatement.closeOnCompletion();
  }

  @Override
  public boolean isCloseOnCompletion() throws SQLException {
    return mStatement.isCloseOnCompletion();
  }
}
