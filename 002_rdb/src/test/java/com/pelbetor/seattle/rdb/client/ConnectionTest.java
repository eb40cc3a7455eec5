/*
 * Runs connections and pools of the Oracle, SQL Server, Sybase and 4D classes against servers
 * named ORA_LOCAL, MSSQL_LOCAL, SYB_LOCAL and FOURD_LOCAL. It checks pool lending, idle reaping,
 * rollback on return, ConnectionMgr setup and leak reports. Most tests close their connection or
 * destroy their pool in a finally block.
 */
package com.pelbetor.seattle.rdb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelbetor.seattle.rdb.AbstractConnectionMgr;
import com.pelbetor.seattle.rdb.ImnxConnectionPool;
import com.pelbetor.seattle.rdb.ImnxRDBConnection;
import com.pelbetor.seattle.rdb.RDBLogin;
import com.pelbetor.seattle.rdb.RDBSchema;
import com.pelbetor.seattle.rdb.RDBServer;
import com.pelbetor.seattle.rdb.RDBVendor;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.exception.NoAvailableConnectionException;
import com.pelbetor.seattle.rdb.exception.RDBException;
import com.pelbetor.seattle.rdb.fourd.Amgn4DConnection;
import com.pelbetor.seattle.rdb.leak.AmgnStatement;
import com.pelbetor.seattle.rdb.oracle.ImnxOraConnection;
import com.pelbetor.seattle.rdb.oracle.ImnxOraConnectionPool;
import com.pelbetor.seattle.rdb.oracle.OraclePoolSettings;
import com.pelbetor.seattle.rdb.sqlserver.AmgnSQLServerConnection;
import com.pelbetor.seattle.rdb.sybase.ImnxSybConnection;
import com.pelbetor.seattle.util.AppMode;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * Connections and pools of each vendor, ConnectionMgr, leak detection.
 */
public class ConnectionTest
{
  @Test
  public void oraclePoolHandsOutTakesBackAndReapsIdleConnections() throws Exception
  {
    OraclePoolSettings settings = new OraclePoolSettings();
    // The pool holds 0 to 2 connections; an idle time of 0 lets the reaper, run every second, drop
    // any returned connection, and an availability timeout of 0 should make a third request fail
    // without waiting.
    settings.setMinConnections(0).setMaxConnections(2).setMaxIdleTimeInSecs(0).setReaperFrequencyInSecs(1)
            .setConnectionAvailabilityTimeoutSec(0);
    ImnxOraConnectionPool pool = new ImnxOraConnectionPool("pool", "pw", RDBServer.getByName("ORA_LOCAL"),
                                                           new RDBSchema("POOL"), settings);
    try
    {
      ImnxOraConnection first = pool.getConnection();
      ImnxRDBConnection second = pool.getConnection();
      assertNotSame(first, second);
      assertEquals(2, pool.numReservedConnections());
      assertThrows(NoAvailableConnectionException.class, () -> pool.getConnection());
      // The status report names the class that borrowed each lent connection, here this test
      // class.
      assertTrue(pool.getPoolStatusReport().contains("Borrower: " + getClass().getName()));
      pool.setStatementCacheSize(7);
      // The cache size set on the pool reaches a connection already lent out.
      assertEquals(7, first.getStatementCacheSize());

      first.close();
      assertEquals(1, pool.numAvailableConnections());
      // A returned connection goes back to the pool and is lent out again as the same object.
      assertSame(first, pool.getConnection());
      first.close();
      second.close();
      // Polls up to 100 times at 100 ms, about 10 seconds, for the reaper to drop both idle
      // connections.
      for (int i = 0; i < 100 && pool.numAvailableConnections() > 0; i++) Thread.sleep(100);
      assertEquals(0, pool.numAvailableConnections());
    }
    finally
    {
      pool.destroy();
    }
  }

  @Test
  public void eachVendorConnectsThroughItsOwnPath() throws Exception
  {
    ImnxRDBConnection conn = RDBServer.getByName("MSSQL_LOCAL").getImnxRDBConnection("clerk", "pw", "shop");
    try
    {
      // The server's vendor picks the connection class; a SQL Server entry gives an
      // AmgnSQLServerConnection.
      assertTrue(conn instanceof AmgnSQLServerConnection);
      SQLUtil.execute(conn, "CREATE TABLE item (id INT)");
      assertTrue(conn.tableExists("item"));
    }
    finally
    {
      conn.close();
    }

    ImnxSybConnection syb = new ImnxSybConnection("clerk", "pw", "SYB_LOCAL", "shop");
    try
    {
      assertEquals("shop", syb.currentDatabase());
      SQLUtil.execute(syb, "CREATE TABLE item (id INT)");
      assertTrue(syb.tableExists("item"));
    }
    finally
    {
      syb.close();
    }

    Amgn4DConnection fourD = new Amgn4DConnection("designer", "pw", "FOURD_LOCAL");
    try
    {
      SQLUtil.execute(fourD, "CREATE TABLE item (id INT)");
      // tableExists for 4D upper-cases the name before the metadata lookup.
      assertTrue(fourD.tableExists("item"));
      assertSame(RDBVendor.FOURD, RDBVendor.getVendorFromDatabaseMetaData(fourD));
    }
    finally
    {
      fourD.close();
    }

    for (RDBVendor vendor : new RDBVendor[] {RDBVendor.SYBASE, RDBVendor.MS_SQLSERVER, RDBVendor.FOURD})
    {
      // Uses the first listed server of each vendor, with a pool of at most one connection.
      RDBServer server = RDBServer.getAll(vendor).iterator().next();
      ImnxConnectionPool pool = vendor.getConnectionPool("clerk", "pw", server.getName(), "shop", 0, 1);
      try
      {
        ImnxRDBConnection pooled = pool.getConnection();
        assertSame(vendor, RDBVendor.getVendorFromDatabaseMetaData(pooled));
        pooled.close();
      }
      finally
      {
        pool.destroy();
      }
    }
  }

  @Test
  public void sybaseDatabasesAreListedAndLoadedFromADump() throws Exception
  {
    // Opening and closing a connection to annex is expected to leave that database in place for
    // the listing below.
    new ImnxSybConnection("keeper", "pw", "SYB_LOCAL", "annex").close();
    ImnxSybConnection conn = new ImnxSybConnection("keeper", "pw", "SYB_LOCAL", "depot");
    try
    {
      assertTrue(conn.getDatabaseList().contains("annex"));
      assertTrue(conn.databaseExists("annex"));
      assertFalse(conn.databaseExists("nowhere"));

      SQLUtil.execute(conn, "CREATE TABLE crate (label VARCHAR(20))");
      SQLUtil.execute(conn, "INSERT INTO crate VALUES ('apples')");
      File dump = File.createTempFile("depot", ".sql");
      dump.deleteOnExit();
      // the stand-in's dump of a database: H2's script of its schema
      PreparedStatement script = conn.prepareStatement("SCRIPT TO ? SCHEMA depot");
      script.setString(1, dump.getPath());
      script.execute();
      script.close();
      conn.loadDatabase("annex", dump.getPath());
      // Loading a dump into annex leaves the connection on depot; only useDatabase() switches it.
      assertEquals("depot", conn.currentDatabase());
      conn.useDatabase("annex");
      assertEquals("annex", conn.currentDatabase());
      ResultSet rs = SQLUtil.executeQuery(conn, "SELECT label FROM crate");
      assertTrue(rs.next());
      assertEquals("apples", rs.getString(1));
      SQLUtil.closeResources(rs);
    }
    finally
    {
      conn.close();
    }
  }

  @Test
  public void poolTakesLeakDetectionBeforeItsFirstConnection() throws Exception
  {
    ImnxConnectionPool pool = RDBVendor.SYBASE.getConnectionPool("clerk", "pw", "SYB_LOCAL", "shop", 0, 1);
    try
    {
      // Leak detection is turned on before the pool has made any connection, yet the first lent
      // connection must still hand out tracked AmgnStatement objects.
      pool.setLeakDetection(true);
      ImnxRDBConnection conn = pool.getConnection();
      Statement statement = conn.createStatement();
      assertTrue(statement instanceof AmgnStatement);
      statement.close();
      conn.close();
    }
    finally
    {
      pool.destroy();
    }
  }

  /** Work a borrower leaves uncommitted is rolled back when the connection goes back to the pool. */
  @Test
  public void poolRollsBackWorkLeftUncommitted() throws Exception
  {
    ImnxConnectionPool pool = RDBVendor.SYBASE.getConnectionPool("clerk", "pw", "SYB_LOCAL", "shop", 0, 1);
    try
    {
      ImnxRDBConnection conn = pool.getConnection();
      SQLUtil.execute(conn, "CREATE TABLE pending (n INT)");
      // With autocommit off, the insert stays uncommitted when close() hands the connection back
      // to the pool.
      conn.setAutoCommit(false);
      SQLUtil.execute(conn, "INSERT INTO pending VALUES (1)");
      conn.close();
      conn = pool.getConnection();
      ResultSet rs = SQLUtil.executeQuery(conn, "SELECT COUNT(*) FROM pending");
      assertTrue(rs.next());
      // Zero rows means the pool rolled back the insert on return; the table survives because it
      // was created while autocommit was still on.
      assertEquals(0, rs.getInt(1));
      SQLUtil.closeResources(rs);
      conn.close();
    }
    finally
    {
      pool.destroy();
    }
  }

  @Test
  public void connectionMgrGivesPooledConnectionsFromOnePool() throws Exception
  {
    AbstractConnectionMgr mgr = new AbstractConnectionMgr(AppMode.DEV, new RDBLogin("mgr", "pw"))
    {
      // init() supplies the server and schema the manager works with.
      protected void init()
      {
        setServer(RDBServer.getByName("ORA_LOCAL"));
        setSchema(new RDBSchema("MGR"));
      }
    };
    ImnxRDBConnection conn = mgr.getConnection();
    try
    {
      assertTrue(conn instanceof ImnxOraConnection);
      assertEquals("MGR", ((ImnxOraConnection) conn).getSchema_2().getName());
      // The manager keeps one data source across calls, and it runs exactly one reaper thread
      // named after the schema.
      assertSame(mgr.getDataSource(), mgr.getDataSource());
      assertEquals(1, countThreads("MGR Unused Conn Reaper"));
    }
    finally
    {
      conn.close();
      mgr.getDataSource().destroy();
    }
  }

  @Test
  public void leakDetectionReportsTheUnclosedStatementsOpener() throws Exception
  {
    ImnxRDBConnection conn = RDBServer.getByName("ORA_LOCAL").getImnxRDBConnection("leaky", "pw", null);
    conn.setLeakDetection(true);
    Statement closed = conn.createStatement();
    closed.close();
    conn.createStatement();
    // close() throws instead of closing quietly; the report covers the statement left open and
    // names the class that opened it.
    RDBException e = assertThrows(RDBException.class, () -> conn.close());
    assertTrue(e.getMessage(), e.getMessage().contains("Leaking Statements"));
    assertTrue(e.getMessage(), e.getMessage().contains(getClass().getName()));
  }

  /**
   * Counts live threads whose name contains the text, so threads that have ended are not counted.
   */
  private static int countThreads(String name)
  {
    int count = 0;
    for (Thread thread : Thread.getAllStackTraces().keySet())
    {
      if (thread.isAlive() && thread.getName().contains(name)) count++;
    }
    return count;
  }

  @Test
  public void trackedStatementGivesNoResultSetAfterAnUpdate() throws Exception
  {
    ImnxRDBConnection conn = RDBServer.getByName("ORA_LOCAL").getImnxRDBConnection("counter", "pw", null);
    conn.setLeakDetection(true);
    Statement statement = conn.createStatement();
    // A CREATE TABLE gives no result set, so execute() returns false and the tracked statement
    // must then give null.
    assertFalse(statement.execute("CREATE TABLE tally (n NUMBER(10))"));
    assertEquals(null, statement.getResultSet());
    statement.close();
    conn.close();
  }
}
