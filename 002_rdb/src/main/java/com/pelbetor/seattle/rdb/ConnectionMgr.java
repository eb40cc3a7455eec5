/*
 * Contract for getting pooled connections for one app mode, connection mode, schema and server,
 * with pool sizing and a login timeout.
 */
package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.util.AppMode;

import java.sql.SQLException;

public abstract interface ConnectionMgr
{
  public abstract AppMode getAppMode();

  public abstract ConnectionMode getConnectionMode();

  public abstract RDBSchema getSchema();

  public abstract RDBServer getServer();

  public abstract String getKttkKey();

  /**
   * In AbstractConnectionMgr these setters can throw because they close an existing pool.
   */
  public abstract void setMinConnections(int minConns)
    throws SQLException;

  public abstract int getMinConnections();

  public abstract void setMaxConnections(int maxConns)
    throws SQLException;

  public abstract int getMaxConnections();

  public abstract void setLoginTimeout(int timeout)
    throws SQLException;

  public abstract int getLoginTimeout();

  public abstract ImnxConnectionPool getDataSource()
    throws SQLException;

  public abstract ImnxRDBConnection getConnection()
    throws SQLException;
}
