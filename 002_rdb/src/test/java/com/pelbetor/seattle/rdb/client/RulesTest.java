/*
 * Checks the rules and error paths of connections, the server list, data sources, the pool and
 * columns. A closed session is replaced, and an open transaction is reported as possibly
 * truncated. Bad server-list XML is rejected while the earlier list survives. JDBC URLs parse
 * back, and the dedicated Oracle form connects. Failed logins, unknown servers and non-matching
 * databases raise the library's exceptions. A pool refuses a repeated or foreign release. Each
 * test opens and closes its own connections.
 */
package com.pelbetor.seattle.rdb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelbetor.seattle.exception.ParseException;
import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.rdb.ImnxConnectionPool;
import com.pelbetor.seattle.rdb.ImnxRDBConnection;
import com.pelbetor.seattle.rdb.RDBDataSource;
import com.pelbetor.seattle.rdb.RDBServer;
import com.pelbetor.seattle.rdb.RDBVendor;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.exception.PossibleTruncatedTransactionException;
import com.pelbetor.seattle.rdb.exception.RDBException;
import com.pelbetor.seattle.rdb.exception.RDBRuntimeException;
import com.pelbetor.seattle.rdb.exception.UnknownServerException;
import com.pelbetor.seattle.rdb.oracle.OracleErrorCode;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLStringColumn;
import com.pelbetor.seattle.rdb.sybase.ImnxSybConnection;
import com.pelbetor.seattle.xml.XMLTag;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

/**
 * The rules and error paths that the connection, row, SQL and helper tests rest on.
 */
public class RulesTest
{
  @Test
  public void deadConnectionIsReplacedAndAnOpenTransactionReported() throws Exception
  {
    ImnxRDBConnection conn = RDBServer.getByName("ORA_LOCAL").getImnxRDBConnection("phoenix", "pw", null);
    try
    {
      // Closing the underlying JDBC connection drops the session. With autocommit on, the next
      // statement runs on a replacement, so the CREATE succeeds.
      conn.getConnection().close();
      SQLUtil.execute(conn, "CREATE TABLE ash (id NUMBER(5))");

      conn.setAutoCommit(false);
      conn.getConnection().close();
      // With autocommit off, work since the last commit may have gone with the old session, so the
      // wrapper reports this instead of reconnecting silently.
      assertThrows(PossibleTruncatedTransactionException.class, () -> conn.createStatement());
      assertFalse(conn.getAutoCommit());
      // The wrapper has reconnected and kept autocommit off, so the insert counts 1 and can still
      // be rolled back.
      assertEquals(1, SQLUtil.executeUpdate(conn, "INSERT INTO ash VALUES (1)"));
      conn.rollback();
    }
    finally
    {
      conn.close();
    }
  }

  @Test
  public void metadataResultSetsCloseUnderLeakDetection() throws Exception
  {
    ImnxRDBConnection conn = RDBServer.getByName("ORA_LOCAL").getImnxRDBConnection("meta", "pw", null);
    conn.setLeakDetection(true);
    ResultSet rs = conn.getMetaData().getTables(null, null, "%", null);
    // Under leak detection the metadata result set reports no statement, and closeResources must
    // still close it.
    assertNull(rs.getStatement());
    SQLUtil.closeResources(rs);
    conn.close();
  }

  @Test
  public void serverListRejectsBadEntriesAndKeepsTheLoadedOnes()
  {
    String[] bad = {
      "<RDBServerList><RDBServer name='X' vendor='dbase' machine='h.example'/></RDBServerList>",
      "<RDBServerList><RDBServer name='X' vendor='oracle' machine='h.example' port='abc'/></RDBServerList>",
      "<RDBServerList><RDBServer name='X' vendor='oracle'/></RDBServerList>",
      "<RDBServerList><RDBServer name='X' vendor='4D' machine='h.example'/>"
        + "<RDBServer name='x' vendor='4D' machine='h.example'/></RDBServerList>"};
    for (int i = 0; i < bad.length; i++)
    {
      byte[] xml = bad[i].getBytes();
      // The first three entries are malformed (an unknown vendor, a non-numeric port, a missing
      // machine) and give ParseException. The fourth repeats a name that differs only in case and
      // gives ProgrammingException.
      Class<? extends RuntimeException> expected = i < 3 ? ParseException.class : ProgrammingException.class;
      assertThrows(expected, () -> RDBServer.setAll(new ByteArrayInputStream(xml)));
    }
    // After the failed loads the earlier list is still in place, and no rejected entry was added.
    assertNotNull(RDBServer.getByName("ORA_LOCAL"));
    assertNull(RDBServer.getByName("X"));
  }

  @Test
  public void connectStringsParseBackAndTheDedicatedFormConnects() throws Exception
  {
    // The parsed server takes the SID as its name. The Sybase URL is not parsed and yields null.
    RDBServer parsed = RDBServer.valueFromJDBCUrl("jdbc:oracle:thin:@db1.example.org:1522:PROD");
    assertEquals("PROD", parsed.getName());
    assertEquals(1522, parsed.getPort());
    assertSame(RDBVendor.ORACLE, parsed.getVendor());
    assertNull(RDBServer.valueFromJDBCUrl("jdbc:sybase:Tds:db1.example.org:4000/x"));

    RDBServer dedicated = new RDBServer("ORCL", RDBVendor.ORACLE, "localhost.localdomain", 1521);
    // Dedicated mode switches Oracle's string to the DESCRIPTION form with SERVER=DEDICATED, and
    // the connect below shows the driver accepts it.
    dedicated.setIsDedicated(true);
    assertEquals("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=localhost.localdomain)"
                 + "(PORT=1521)))(CONNECT_DATA=(SID=ORCL)(SERVER=DEDICATED)))", dedicated.getConnectString(null));
    ImnxRDBConnection conn = dedicated.getImnxRDBConnection("dedicated", "pw", null);
    conn.close();
  }

  @Test
  public void connectionsFailWithReasons() throws Exception
  {
    RDBServer server = RDBServer.getByName("ORA_LOCAL");
    server.getImnxRDBConnection("guarded", "right", null).close();
    // The first login shows the account exists. A wrong password then fails with an RDBException
    // that OracleErrorCode maps to ORA_01017.
    RDBException e = assertThrows(RDBException.class, () -> server.getImnxRDBConnection("guarded", "wrong", null));
    assertSame(OracleErrorCode.ORA_01017, OracleErrorCode.valueOf(e));
    assertThrows(UnknownServerException.class, () -> new ImnxSybConnection("u", "p", "NO_SUCH_SERVER", "db"));
    // An H2 in-memory database matches no RDBVendor, so vendor detection throws RDBException.
    Connection plain = DriverManager.getConnection("jdbc:h2:mem:plain", "sa", "");
    try
    {
      assertThrows(RDBException.class, () -> RDBVendor.getVendorFromDatabaseMetaData(plain));
    }
    finally
    {
      plain.close();
    }
  }

  @Test
  public void dataSourceChecksItsSettings() throws Exception
  {
    RDBDataSource ds = new RDBDataSource(RDBServer.getByName("ORA_LOCAL"));
    ds.setUsername("someone");
    // With a user name but no password, getConnection refuses, and its message names the password.
    SQLException e = assertThrows(SQLException.class, () -> ds.getConnection());
    assertTrue(e.getMessage().contains("password"));
    XMLTag tag = ds.toXMLTag();
    // The XML round trip gives back a server with the same connect string; an unknown vendor in
    // the tag makes the constructor throw.
    assertEquals(RDBServer.getByName("ORA_LOCAL").getConnectString(null),
                 new RDBDataSource(tag).getServer().getConnectString(null));
    tag.setAttribute("vendor", "dbase");
    assertThrows(IllegalArgumentException.class, () -> new RDBDataSource(tag));
  }

  @Test
  public void poolRejectsForeignAndRepeatedReleases() throws Exception
  {
    ImnxConnectionPool pool = RDBVendor.MS_SQLSERVER.getConnectionPool("pooler", "pw", "MSSQL_LOCAL", "shop", 0, 1);
    // This connection is opened outside the pool with the same server and login, so only its
    // origin differs from a pooled one.
    ImnxRDBConnection foreign = RDBServer.getByName("MSSQL_LOCAL").getImnxRDBConnection("pooler", "pw", "shop");
    try
    {
      ImnxRDBConnection conn = pool.getConnection();
      conn.close();
      // A second close of a pooled connection counts as a repeated release and throws.
      assertThrows(RDBRuntimeException.class, () -> conn.close());
      assertThrows(RDBException.class, () -> pool.releaseConnection(foreign));
    }
    finally
    {
      foreign.close();
      // The foreign connection is closed before the pool is destroyed, and both happen even when
      // an assertion fails.
      pool.destroy();
    }
  }

  @Test
  public void requiredColumnsHaveNoDefault()
  {
    // Only the last constructor argument differs, and it alone decides isRequiredOnInsert here.
    assertTrue(new SQLStringColumn("name", false, 10, true).isRequiredOnInsert());
    assertFalse(new SQLStringColumn("name", false, 10, false).isRequiredOnInsert());
  }
}
