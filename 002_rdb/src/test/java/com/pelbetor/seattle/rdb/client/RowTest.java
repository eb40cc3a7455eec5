/*
 * Exercises RDBRow subclasses against live Oracle and Sybase databases. Ticket and Doc each name
 * their table, list their column attributes and rebuild themselves from a ResultSet. The library
 * drives insert, select, update, delete and the XML round trip through those hooks. The class
 * setup logs in as tracker and creates TICKET and its sequence once, so all tests share that
 * connection and table. Other tests build tables in other schemas through their own logins, or on
 * a Sybase server, and check identity columns, dates, LOBs, IMAGE bytes and double precision.
 */
package com.pelbetor.seattle.rdb.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelbetor.seattle.rdb.IRDBRowListener;
import com.pelbetor.seattle.rdb.ImnxRDBConnection;
import com.pelbetor.seattle.rdb.RDBRow;
import com.pelbetor.seattle.rdb.RDBRowList;
import com.pelbetor.seattle.rdb.RDBRowListReader;
import com.pelbetor.seattle.rdb.RDBSchema;
import com.pelbetor.seattle.rdb.RDBServer;
import com.pelbetor.seattle.rdb.RDBTable;
import com.pelbetor.seattle.rdb.RDBVendor;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.exception.SQLConcurrencyException;
import com.pelbetor.seattle.rdb.oracle.OracleTable;
import com.pelbetor.seattle.rdb.sqlattribute.SQLAttributeList;
import com.pelbetor.seattle.rdb.sqlattribute.SQLBlobAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLByteArrayAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLClobAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLLongAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLStringAttribute;
import com.pelbetor.seattle.rdb.sybase.ImnxSybConnection;
import com.pelbetor.seattle.rdb.sybase.SybaseDateAttribute;
import com.pelbetor.seattle.rdb.sybase.SybaseTable;
import com.pelbetor.seattle.xml.XMLTag;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import com.pelbetor.seattle.rdb.sqlattribute.SQLDateAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLDoubleAttribute;

/**
 * An OracleTable over a real table with a sequence, its rows, and their XML.
 */
public class RowTest
{
  /**
   * One login is shared by every test method; it is opened in connect and closed in close.
   */
  private static ImnxRDBConnection sConn;

  /** A row of the TICKET table, as a user of the library writes one. */
  public static class Ticket extends RDBRow
  {
    /**
     * Static, so the table built by the first defineRDBTable call is reused by every Ticket. A
     * single row can still be pointed at another table through setRDBTable, as the other-schema
     * tests do.
     */
    private static OracleTable sTable;

    public Ticket()
    {
    }

    public Ticket(XMLTag tag)
    {
      super(tag);
    }

    /**
     * Package-private, and only constructFromResultSet below calls it; this is how the library
     * builds Ticket rows from query results.
     */
    Ticket(ResultSet rs) throws SQLException
    {
      super(rs);
    }

    protected RDBTable defineRDBTable(Connection conn) throws SQLException
    {
      // Built lazily, because an OracleTable needs a live connection to be constructed.
      if (sTable == null) sTable = new OracleTable(conn, "ticket", new RDBSchema("tracker"), "id");
      return sTable;
    }

    protected SQLAttributeList generateAttributeList()
    {
      SQLAttributeList list = new SQLAttributeList();
      // These upper-case names are the keys that the tests later pass to setValue, getLong,
      // getString and getDate.
      list.add(new SQLLongAttribute("ID"));
      list.add(new SQLStringAttribute("TITLE"));
      // The date attribute is obtained from the vendor, so it is Oracle's kind. The first test
      // also uses MODIFIED as the column that updateWithConcurrencyControl checks.
      list.add(RDBVendor.ORACLE.allocateDateAttribute("MODIFIED"));
      return list;
    }

    protected RDBRow constructFromResultSet(ResultSet rs) throws SQLException
    {
      return new Ticket(rs);
    }

    /**
     * Exposes RDBRow's protected batchUpdate to the test methods. It is called from a static
     * method, so batchUpdate must be static.
     */
    static void updateAll(Connection conn, List<Ticket> rows) throws SQLException
    {
      batchUpdate(conn, rows);
    }
  }

  /** A row of the DOC table, whose BODY is a CLOB and SCAN a BLOB. */
  public static class Doc extends RDBRow
  {
    private static OracleTable sTable;

    public Doc()
    {
    }

    Doc(ResultSet rs) throws SQLException
    {
      super(rs);
    }

    protected RDBTable defineRDBTable(Connection conn) throws SQLException
    {
      if (sTable == null) sTable = new OracleTable(conn, "doc", new RDBSchema("tracker"), "id");
      return sTable;
    }

    protected SQLAttributeList generateAttributeList()
    {
      SQLAttributeList list = new SQLAttributeList();
      list.add(new SQLLongAttribute("ID"));
      // The LOB test writes bodies both longer and shorter than 4000 characters through this
      // attribute.
      list.add(new SQLClobAttribute("BODY", null));
      list.add(new SQLBlobAttribute("SCAN"));
      return list;
    }

    protected RDBRow constructFromResultSet(ResultSet rs) throws SQLException
    {
      return new Doc(rs);
    }
  }

  @BeforeClass
  public static void connect() throws Exception
  {
    sConn = RDBServer.getByName("ORA_LOCAL").getImnxRDBConnection("tracker", "pw", "tracker");
    SQLUtil.execute(sConn, "CREATE TABLE ticket (id NUMBER(10) PRIMARY KEY, title VARCHAR2(40) NOT NULL, modified DATE)");
    // ticket_seq starts at 100, which is why the first test expects the IDs 100 and 101.
    SQLUtil.execute(sConn, "CREATE SEQUENCE ticket_seq START WITH 100");
  }

  @AfterClass
  public static void close() throws Exception
  {
    // Only the connection is closed; no table or sequence is dropped here.
    sConn.close();
  }

  @Test
  public void rowsInsertSelectUpdateDeleteAndTravelAsXml() throws Exception
  {
    // A fixed instant, so the end of the test can compare MODIFIED after the XML round trip by
    // plain equality.
    Date then = new Date(1000000000000L);
    for (String title : new String[] {"first", "second"})
    {
      Ticket ticket = new Ticket();
      ticket.getAttributeList().setValue("TITLE", title);
      ticket.getAttributeList().setValue("MODIFIED", then);
      // ID is never set here; the IDs that the next assertion expects come from ticket_seq.
      ticket.insert(sConn);
    }
    // A fresh Ticket serves only as the way into getRows, which returns both inserted rows in ID
    // order.
    List<Ticket> rows = new Ticket().getRows(sConn);
    assertEquals("[100 first, 101 second]", describe(rows));

    Ticket first = rows.get(0);
    first.getAttributeList().setValue("TITLE", "renamed");
    OracleTable table = (OracleTable) first.getRDBTable();
    // The update goes through because MODIFIED still holds the value the row was read with, and it
    // reports one row changed.
    assertEquals(1, table.updateWithConcurrencyControl(sConn, first.getAttributeList(), "MODIFIED"));
    // Changing row 101's MODIFIED in the database makes the copy in memory stale. The guarded
    // update below must then throw SQLConcurrencyException instead of overwriting the row.
    SQLUtil.execute(sConn, "UPDATE ticket SET modified = SYSDATE WHERE id = 101");
    Ticket second = rows.get(1);
    second.getAttributeList().setValue("TITLE", "stale");
    assertThrows(SQLConcurrencyException.class,
                 () -> table.updateWithConcurrencyControl(sConn, second.getAttributeList(), "MODIFIED"));
    // delete is not guarded by MODIFIED, so the stale row is still removed, with a count of 1.
    assertEquals(1, second.delete(sConn));
    rows = new Ticket().getRows(sConn);
    assertEquals("[100 renamed]", describe(rows));

    RDBRowList<Ticket> list = new RDBRowList<Ticket>(rows);
    final List<RDBRow> read = new ArrayList<RDBRow>();
    // The list is rendered as XML text, encoded as UTF-8 bytes and handed to the reader as a
    // stream.
    RDBRowListReader reader = new RDBRowListReader(new ByteArrayInputStream(list.toXMLTag().toXML().getBytes("UTF-8")));
    // The reader hands each parsed row to its listeners instead of returning the rows, so they are
    // collected here. read is final so that the anonymous class can use it.
    reader.addListener(new IRDBRowListener()
    {
      public void processRow(RDBRow row)
      {
        read.add(row);
      }
    });
    // The assertions right after this call rely on the listener having filled read by the time
    // read() returns.
    reader.read();
    assertEquals("[100 renamed]", describe(read));
    // The cast works because the reader rebuilt the row as a Ticket, and the date survives the XML
    // to the millisecond.
    assertEquals(then, ((Ticket) read.get(0)).getAttributeList().getDate("MODIFIED"));
  }

  @Test
  public void rowsOfAnotherSchemaReadFromAnotherLogin() throws Exception
  {
    // The other login opens with a null database. Ticket's cached table names schema tracker, so
    // the same rows come back as through the owner's login.
    ImnxRDBConnection other = RDBServer.getByName("ORA_LOCAL").getImnxRDBConnection("auditor", "pw", null);
    try
    {
      assertEquals(describe(new Ticket().getRows(sConn)), describe(new Ticket().getRows(other)));
    }
    finally
    {
      other.close();
    }
  }

  @Test
  public void rowsOfAnotherSchemaBatchInsertFromAnotherLogin() throws Exception
  {
    // ticketsOf creates TICKET in schema depot with a sequence starting at 7, so the
    // batch-inserted row gets ID 7.
    OracleTable table = ticketsOf("depot");
    Ticket ticket = new Ticket();
    // This row alone uses the depot table in place of Ticket's cached one, so both the insert and
    // the getRows below work on depot.
    ticket.setRDBTable(table);
    ticket.getAttributeList().setValue("TITLE", "crate");
    table.batchInsert(sConn, Collections.singletonList(ticket));
    // getRows on this same row reads depot, which is why only the one new row is listed.
    assertEquals("[7 crate]", describe(ticket.getRows(sConn)));
  }

  @Test
  public void rowsOfAnotherSchemaBatchUpdateFromAnotherLogin() throws Exception
  {
    Ticket ticket = new Ticket();
    ticket.setRDBTable(ticketsOf("annex"));
    ticket.getAttributeList().setValue("TITLE", "crate");
    // The insert through the annex table gives ID 7. updateAll then sends the changed title in a
    // batch, through the same per-row table.
    ticket.insert(sConn);
    ticket.getAttributeList().setValue("TITLE", "box");
    Ticket.updateAll(sConn, Collections.singletonList(ticket));
    assertEquals("[7 box]", describe(ticket.getRows(sConn)));
  }

  @Test
  public void cloningARowListLeavesItsAddedRowsAlone()
  {
    Ticket ticket = new Ticket();
    RDBRowList<Ticket> list = new RDBRowList<Ticket>(Collections.singletonList(ticket));
    // The clone is thrown away; the assertion checks that cloning left the original's added row as
    // the same instance.
    list.clone();
    assertSame(ticket, list.getAddedRows().get(0));
  }

  @Test
  public void sybaseTableInsertsWithItsIdentityColumn() throws Exception
  {
    // This Sybase connection is built directly from the user, password, server name and database,
    // not through RDBServer.
    ImnxSybConnection conn = new ImnxSybConnection("tracker", "pw", "SYB_LOCAL", "tracker");
    try
    {
      SQLUtil.execute(conn, "CREATE TABLE note (id INT IDENTITY PRIMARY KEY, text VARCHAR(20) DEFAULT 'x', seen INT)");
      SybaseTable table = new SybaseTable(conn, "note");
      assertSame(RDBVendor.SYBASE, table.getVendor());
      // No key column is passed to the constructor, yet getId reports the IDENTITY column.
      assertEquals("id", table.getId());
      // text has DEFAULT 'x' and seen has none, so only text reports a default.
      assertEquals(true, table.getColumn("text").hasDefault());
      assertEquals(false, table.getColumn("seen").hasDefault());
      SQLAttributeList atts = new SQLAttributeList();
      atts.add(new SQLStringAttribute("text", "hello"));
      // Only text is supplied. insert returns the generated identity value as a Long: 1 for the
      // first row and 2 for the second.
      assertEquals(1L, table.insert(conn, atts));
      assertEquals(2L, table.insert(conn, atts));
    }
    finally
    {
      conn.close();
    }
  }

  @Test
  public void sybaseTableWritesADate() throws Exception
  {
    ImnxSybConnection conn = new ImnxSybConnection("tracker", "pw", "SYB_LOCAL", "diary");
    try
    {
      SQLUtil.execute(conn, "CREATE TABLE entry (id INT IDENTITY PRIMARY KEY, made DATETIME)");
      SQLAttributeList atts = new SQLAttributeList();
      // Reading the value back with getTimestamp and comparing epoch milliseconds shows that the
      // DATETIME write lost nothing.
      atts.add(new SybaseDateAttribute("made", new Date(1000000000000L)));
      new SybaseTable(conn, "entry").insert(conn, atts);
      ResultSet rs = SQLUtil.executeQuery(conn, "SELECT made FROM entry");
      assertTrue(rs.next());
      assertEquals(1000000000000L, rs.getTimestamp(1).getTime());
      SQLUtil.closeResources(rs);
    }
    finally
    {
      conn.close();
    }
  }

  /**
   * A CLOB over 4000 characters and a BLOB go in through their locators, on insert and on
   * update; a short CLOB is written inline and a null BLOB as null.
   */
  @Test
  public void lobsWriteThroughTheirLocators() throws Exception
  {
    // DOC gets its own sequence. The one Doc object is inserted on the first pass and updated on
    // the later ones, so the table keeps a single row.
    SQLUtil.execute(sConn, "CREATE TABLE doc (id NUMBER(10) PRIMARY KEY, body CLOB, scan BLOB)");
    SQLUtil.execute(sConn, "CREATE SEQUENCE doc_seq");
    // The lengths are 5000, 6000 and 5 characters, so the first two pass 4000 and take the locator
    // path, one on insert and one on update, while the last is written inline.
    String[] bodies = {"0123456789".repeat(500), "abc".repeat(2000), "short"};
    // The second scan holds bytes that are negative as Java bytes. The last is null, so a null
    // BLOB must read back as null.
    byte[][] scans = {"0123456789".repeat(500).getBytes("UTF-8"), new byte[] {(byte) 0xFF, 0, (byte) 0x80}, null};
    Doc doc = new Doc();
    for (int i = 0; i < bodies.length; i++)
    {
      doc.getAttributeList().setValue("BODY", bodies[i]);
      doc.getAttributeList().setValue("SCAN", scans[i]);
      if (i == 0) doc.insert(sConn);
      else doc.update(sConn);
      // get(0) is enough because DOC holds only the one row throughout the loop.
      SQLAttributeList read = ((Doc) new Doc().getRows(sConn).get(0)).getAttributeList();
      assertEquals(bodies[i], read.getString("BODY"));
      assertArrayEquals(scans[i], (byte[]) read.getValue("SCAN"));
    }
  }

  /** A Sybase table with an IMAGE column loads, and its bytes read back and are written through it. */
  @Test
  public void sybaseTableReadsAnImageColumn() throws Exception
  {
    ImnxSybConnection conn = new ImnxSybConnection("tracker", "pw", "SYB_LOCAL", "album");
    try
    {
      SQLUtil.execute(conn, "CREATE TABLE picture (id INT IDENTITY PRIMARY KEY, img IMAGE)");
      byte[] bytes = {(byte) 0xFF, 0x41, (byte) 0x80};
      // The row is written with plain JDBC, so the read check does not depend on the library's own
      // write path.
      PreparedStatement ps = conn.prepareStatement("INSERT INTO picture (img) VALUES (?)");
      ps.setBytes(1, bytes);
      ps.executeUpdate();
      ps.close();
      SybaseTable table = new SybaseTable(conn, "picture");
      SQLAttributeList atts = new SQLAttributeList();
      atts.add(new SQLByteArrayAttribute("img", null));
      // select returns a ResultSet that the caller positions with next. bind then copies the
      // current row into atts, so next must come first.
      ResultSet rs = table.select(conn, atts, null, null);
      assertTrue(rs.next());
      table.bind(atts, rs);
      SQLUtil.closeResources(rs);
      assertArrayEquals(bytes, (byte[]) atts.getValue("img"));

      SQLAttributeList written = new SQLAttributeList();
      written.add(new SQLByteArrayAttribute("img", new byte[] {0x0A, (byte) 0xB0}));
      // insert returns the identity value as an Object, which goes straight into the SELECT text
      // to find the new row.
      Object id = table.insert(conn, written);
      rs = SQLUtil.executeQuery(conn, "SELECT img FROM picture WHERE id = " + id);
      assertTrue(rs.next());
      assertArrayEquals(new byte[] {0x0A, (byte) 0xB0}, rs.getBytes(1));
      SQLUtil.closeResources(rs);
    }
    finally
    {
      conn.close();
    }
  }

  /** The TICKET table of another schema, made by that schema's login, as Ticket rows can use it. */
  private static OracleTable ticketsOf(String schema) throws Exception
  {
    // the rows read back are bound through Ticket's own table
    new Ticket().getRDBTable(sConn);
    // The schema's own login, with the schema as its database, creates the table and sequence so
    // that they belong to that schema.
    ImnxRDBConnection owner = RDBServer.getByName("ORA_LOCAL").getImnxRDBConnection(schema, "pw", schema);
    try
    {
      SQLUtil.execute(owner, "CREATE TABLE ticket (id NUMBER(10) PRIMARY KEY, title VARCHAR2(40) NOT NULL, modified DATE)");
      SQLUtil.execute(owner, "CREATE SEQUENCE ticket_seq START WITH 7");
      // The OracleTable is built while the owner login is still open; after the finally closes
      // that login, callers use the table with sConn.
      return new OracleTable(owner, "ticket", new RDBSchema(schema), "id");
    }
    finally
    {
      owner.close();
    }
  }

  /**
   * Renders each row as "ID TITLE", for example [100 first, 101 second], so whole row lists
   * compare as one string.
   */
  private static String describe(List<? extends RDBRow> rows)
  {
    List<String> out = new ArrayList<String>();
    for (RDBRow row : rows)
      out.add(row.getAttributeList().getLong("ID") + " " + row.getAttributeList().getString("TITLE"));
    return out.toString();
  }

  /** A DATE column, which its driver gives as a date without a time, reads into a SQLDateAttribute. */
  @Test
  public void dateAttributeReadsADateColumn() throws Exception
  {
    ImnxSybConnection conn = new ImnxSybConnection("tracker", "pw", "SYB_LOCAL", "calendar");
    try
    {
      SQLUtil.execute(conn, "CREATE TABLE holiday (id INT IDENTITY PRIMARY KEY, held DATE)");
      SQLUtil.execute(conn, "INSERT INTO holiday (held) VALUES ('2024-01-15')");
      ResultSet rs = SQLUtil.executeQuery(conn, "SELECT held FROM holiday");
      assertTrue(rs.next());
      SQLDateAttribute day = new SQLDateAttribute("held");
      // setValueFromResultSet reads the current row, so next must come first. The DATE value has
      // no time part, and is compared with midnight as java.sql.Date.valueOf gives it in the JVM's
      // time zone.
      day.setValueFromResultSet(rs);
      SQLUtil.closeResources(rs);
      assertEquals(java.sql.Date.valueOf("2024-01-15").getTime(), day.getDate().getTime());
    }
    finally
    {
      conn.close();
    }
  }

  /** A double attribute is bound with its full precision. */
  @Test
  public void doubleAttributeKeepsItsPrecision() throws Exception
  {
    SQLUtil.execute(sConn, "CREATE TABLE measure (id NUMBER(10) PRIMARY KEY, val NUMBER)");
    PreparedStatement ps = sConn.prepareStatement("INSERT INTO measure (id, val) VALUES (1, ?)");
    // 1234567.891 has ten significant digits, more than a float keeps, so any float step in
    // binding would change it and fail the check.
    new SQLDoubleAttribute("VAL", 1234567.891).addToPreparedStatement(ps, 1);
    ps.executeUpdate();
    ps.close();
    ResultSet rs = SQLUtil.executeQuery(sConn, "SELECT val FROM measure");
    assertTrue(rs.next());
    SQLDoubleAttribute read = new SQLDoubleAttribute("VAL");
    read.setValueFromResultSet(rs);
    SQLUtil.closeResources(rs);
    // Exact equality of Double objects, so rounding on the way in or out fails the test.
    assertEquals(Double.valueOf(1234567.891), read.getDouble());
  }
}
