/*
 * Checks the built-in server list and what is built from its entries. The tests assert that each
 * listed server is on localhost.localdomain and that the vendors covered equal RDBVendor.values().
 * They also check that each vendor's connect string has its own form, and that both a listed
 * server and an RDBDataSource over one open connections whose metadata names the right vendor. The
 * last test needs live Oracle and SQL Server databases that accept the given logins.
 */
package com.pelbetor.seattle.rdb.client;

import com.pelbetor.seattle.rdb.ImnxRDBConnection;
import com.pelbetor.seattle.rdb.RDBDataSource;
import com.pelbetor.seattle.rdb.RDBServer;
import com.pelbetor.seattle.rdb.RDBVendor;
import com.pelbetor.seattle.rdb.SQLUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbetor.seattle.rdb.exception.RDBException;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The shipped server list, the vendors' connect strings and detection, RDBDataSource.
 */
public class RDBServerTest
{
  @Test
  public void shippedListHasOneLocalServerPerVendor()
  {
    Set<RDBVendor> vendors = new HashSet<RDBVendor>();
    for (RDBServer server : RDBServer.getDefaultServers())
    {
      assertEquals("localhost.localdomain", server.getMachine());
      vendors.add(server.getVendor());
    }
    // Comparing sets means a vendor listed twice still passes, but a vendor with no entry fails.
    assertEquals(new HashSet<RDBVendor>(RDBVendor.values()), vendors);
  }

  @Test
  public void connectStringsFromTheList()
  {
    // The lowercase name still finds the entry, so lookup by name ignores case. Passing null shows
    // that Oracle's form needs no database argument.
    assertEquals("jdbc:oracle:thin:@localhost.localdomain:1521:ORCL",
                 RDBServer.getByName("ora_local").getConnectString(null));
    assertEquals("jdbc:sybase:Tds:localhost.localdomain:4100/sales",
                 RDBServer.getByName("SYB_LOCAL").getConnectString("sales"));
    assertEquals("jdbc:sqlserver://localhost.localdomain:1433;databaseName=sales",
                 RDBServer.getByName("MSSQL_LOCAL").getConnectString("sales"));
    // The 4D form has no database part, so the "sales" argument is dropped.
    assertEquals("jdbc:4d:localhost.localdomain:19813",
                 RDBServer.getByName("FOURD_LOCAL").getConnectString("sales"));
  }

  @Test
  public void listedServerAndDataSourceGiveLiveConnections() throws Exception
  {
    ImnxRDBConnection conn = RDBServer.getByName("ORA_LOCAL").getImnxRDBConnection("scott", "tiger", "scott");
    try
    {
      assertSame(RDBVendor.ORACLE, RDBVendor.getVendorFromDatabaseMetaData(conn));
      // The query needs only a live session, and the result 42 shows that the statement really ran
      // on the server.
      ResultSet rs = SQLUtil.executeQuery(conn, "SELECT 6 * 7 FROM DUAL");
      assertTrue(rs.next());
      assertEquals(42, rs.getInt(1));
      rs.close();
    }
    finally
    {
      conn.close();
    }

    // The database, user name and password are all set before getConnection; RulesTest shows that
    // a missing password makes getConnection throw.
    RDBDataSource ds = new RDBDataSource(RDBServer.getByName("MSSQL_LOCAL"));
    ds.setDatabase("sales");
    ds.setUsername("sa");
    ds.setPassword("secret");
    conn = ds.getConnection();
    try
    {
      assertSame(RDBVendor.MS_SQLSERVER, RDBVendor.getVendorFromDatabaseMetaData(conn));
      // In JDBC, isValid takes a timeout in seconds and asks the driver whether the connection is
      // still usable.
      assertTrue(conn.isValid(1));
    }
    finally
    {
      conn.close();
    }
  }
}
