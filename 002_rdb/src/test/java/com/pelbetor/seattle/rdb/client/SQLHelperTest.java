/*
 * Exercises the SQL helpers against a live ORA_LOCAL connection and against Sybase connections on
 * SYB_LOCAL: script splitting and batch execution, HTML rendering of a query, sequences, schema
 * switching, new row ids, error-code parsing, Sybase database options and user listing. Most tests
 * share one static connection, opened once for the class as login helper. Tables and sequences
 * they create therefore stay for the rest of the run, so each test needs names of its own. A test
 * that changes session state, such as the current schema, puts it back in a finally block so the
 * others still see HELPER.
 */
package com.pelbetor.seattle.rdb.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelbetor.seattle.rdb.DBUser;
import com.pelbetor.seattle.rdb.ImnxRDBConnection;
import com.pelbetor.seattle.rdb.RDBServer;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.oracle.OracleErrorCode;
import com.pelbetor.seattle.rdb.oracle.OracleUtil;
import com.pelbetor.seattle.rdb.sybase.ImnxSybConnection;
import com.pelbetor.seattle.rdb.sybase.SybaseDBOption;
import com.pelbetor.seattle.rdb.sybase.SybaseUtil;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SQLUtil, OracleUtil, OracleErrorCode, SybaseUtil and SybaseDBOption.
 */
public class SQLHelperTest
{
  /**
   * Shared by every test that does not open its own connection; it is opened in connect and closed
   * in close.
   */
  private static ImnxRDBConnection sConn;

  @BeforeClass
  public static void connect() throws Exception
  {
    sConn = RDBServer.getByName("ORA_LOCAL").getImnxRDBConnection("helper", "pw", null);
  }

  @AfterClass
  public static void close() throws Exception
  {
    sConn.close();
  }

  @Test
  public void scriptRunsEachStatementAndShowsAsHtml() throws Exception
  {
    // The script mixes a block comment and a quoted semicolon with real separators, and must split
    // into exactly four statements, one count each. Trace: CREATE gives 0, the two-row insert 2,
    // the single insert 1, and the UPDATE matches ids 2 and 3, so 2.
    int[] counts = SQLUtil.batchExecute(sConn, "CREATE TABLE note (id NUMBER(5), text VARCHAR2(20));\n"
        + "/* two rows; then one */ INSERT INTO note VALUES (1, 'a;b'), (2, 'c');\n"
        + "INSERT INTO note VALUES (3, 'd');\nUPDATE note SET text = 'e' WHERE id > 1");
    assertArrayEquals(new int[] {0, 2, 1, 2}, counts);

    // With 2 as the last argument the three rows come out as two tables: the first holds ids 1 and
    // 2, the second id 3, and each repeats the header. Rows 2 and 3 show e because of the earlier
    // update, and headers are the upper-case names the database reports. The platform line
    // separator follows each opening table tag, each header and only the last closing tag.
    String html = SQLUtil.putSQLInHTML(sConn, "SELECT id, text FROM note ORDER BY id", 2);
    String header = "<tr><th>ID</th><th>TEXT</th></tr>";
    String nl = System.getProperty("line.separator");
    assertEquals("<table border=1>" + nl + header + nl + "<tr><td>1</td><td>a;b</td><tr><td>2</td><td>e</td>"
                 + "</table><table border=1>" + nl + header + nl + "<tr><td>3</td><td>e</td></table>" + nl, html);
  }

  @Test
  public void htmlLeavesNothingOpenUnderLeakDetection() throws Exception
  {
    // Uses a connection of its own so leak detection stays off on the shared one; the test has no
    // assertion and passes when rendering and close throw nothing.
    ImnxRDBConnection conn = RDBServer.getByName("ORA_LOCAL").getImnxRDBConnection("watcher", "pw", null);
    conn.setLeakDetection(true);
    SQLUtil.putSQLInHTML(conn, "SELECT 1 FROM dual", 0);
    conn.close();
  }

  @Test
  public void quoteInACommentOpensNoString() throws Exception
  {
    // The apostrophe inside the block comment must not open a string literal, or the following
    // semicolon would be swallowed. The comment is dropped, each command is trimmed and carries no
    // semicolon, and the quoted a;b stays whole.
    String script = "/* the cellar's brews */ SELECT 1 FROM dual; SELECT 'a;b' FROM dual";
    assertEquals(Arrays.asList("SELECT 1 FROM dual", "SELECT 'a;b' FROM dual"),
                 SQLUtil.splitSQLCommands(new StringReader(script)));
  }

  @Test
  public void sequencesAndSchemas() throws Exception
  {
    // The sequence starts at the given 5, so three values read in one call are 5, 6 and 7.
    OracleUtil.createSequence(sConn, "ticket_seq", 5L);
    assertEquals(Arrays.asList(5L, 6L, 7L), OracleUtil.getSequenceValues(sConn, "ticket_seq", 3));
    SQLUtil.execute(sConn, "CREATE SEQUENCE step_seq START WITH 100 INCREMENT BY 3");
    // One call on a sequence created with INCREMENT BY 3 is expected to give five consecutive
    // values from 100. A name qualified with the owning schema is accepted as the bare name is,
    // and the next single-value call is expected to give 106.
    assertEquals(Arrays.asList(100L, 101L, 102L, 103L, 104L), OracleUtil.getSequenceValues(sConn, "HELPER.step_seq", 5));
    assertEquals(Arrays.asList(106L), OracleUtil.getSequenceValues(sConn, "step_seq", 1));

    // Unquoted names are reported upper-case, so login helper gives schema HELPER.
    assertEquals("HELPER", OracleUtil.getCurrentSchema(sConn).getName());
    SQLUtil.execute(sConn, "CREATE SCHEMA other");
    OracleUtil.setCurrentSchema(sConn, "other");
    try
    {
      // Reads the schema back through SQLUtil rather than OracleUtil, so both helpers are shown to
      // see the switch.
      assertEquals("OTHER", SQLUtil.executeGetCurrentSchema(sConn).getName());
    }
    finally
    {
      // Restores the schema on the shared connection even when the assertion fails, because later
      // tests create objects unqualified.
      OracleUtil.setCurrentSchema(sConn, "helper");
    }
  }

  @Test
  public void newRowIdIsTheSequencesCurrentValue() throws Exception
  {
    SQLUtil.execute(sConn, "CREATE TABLE crate (id NUMBER(10))");
    SQLUtil.execute(sConn, "CREATE SEQUENCE crate_seq START WITH 40");
    SQLUtil.execute(sConn, "INSERT INTO crate VALUES (crate_seq.NEXTVAL)");
    // After one NEXTVAL on a sequence starting at 40, the id reported for table crate is the value
    // the row got, 40.
    assertEquals(40L, OracleUtil.retrieveNewRowId(sConn, "crate"));
  }

  @Test
  public void batchSwallowsOnlyTheListedCodes() throws Exception
  {
    String script = "DROP TABLE nowhere; CREATE TABLE somewhere (id NUMBER(5))";
    // Dropping the missing table fails with ORA_00942, which is listed, so its count is 0 and the
    // script goes on to the CREATE, which also counts 0.
    assertArrayEquals(new int[] {0, 0},
                      OracleUtil.batchExecute(sConn, script, Collections.singletonList(OracleErrorCode.ORA_00942)));
    // A null list, an empty list and a list holding only another code must each let the same
    // failure through as an SQLException whose code valueOf recovers.
    for (java.util.List<OracleErrorCode> codes : Arrays.asList(null, Collections.<OracleErrorCode>emptyList(),
                                                               Collections.singletonList(OracleErrorCode.ORA_00001)))
    {
      SQLException e = assertThrows(SQLException.class,
                                    () -> OracleUtil.batchExecute(sConn, "DROP TABLE nowhere", codes));
      assertSame(OracleErrorCode.ORA_00942, OracleErrorCode.valueOf(e));
    }
  }

  @Test
  public void sybaseOptionIsSetAndCleared() throws Exception
  {
    ImnxSybConnection conn = new ImnxSybConnection("brewer", "pw", "SYB_LOCAL", "cellar");
    try
    {
      // Setting READ_ONLY leaves SINGLE_USER unset, and clearing it leaves the connection on the
      // database it opened.
      SybaseDBOption.READ_ONLY.set(conn, true);
      assertTrue(SybaseDBOption.READ_ONLY.isSet(conn));
      assertFalse(SybaseDBOption.SINGLE_USER.isSet(conn));
      SybaseDBOption.READ_ONLY.set(conn, false);
      assertFalse(SybaseDBOption.READ_ONLY.isSet(conn));
      assertEquals("cellar", conn.currentDatabase());
    }
    finally
    {
      conn.close();
    }
  }

  @Test
  public void sybaseUsersAreTheLoginsOfTheDatabase() throws Exception
  {
    // Two more logins open and close connections on two databases before the main one; the listing
    // below expects taster, who opened brewery, and not outsider, who opened only tavern.
    new ImnxSybConnection("taster", "pw", "SYB_LOCAL", "brewery").close();
    new ImnxSybConnection("outsider", "pw", "SYB_LOCAL", "tavern").close();
    ImnxSybConnection conn = new ImnxSybConnection("brewer", "pw", "SYB_LOCAL", "brewery");
    try
    {
      // the stand-in's users are the logins, their comments the full names, its roles the groups
      SQLUtil.execute(conn, "COMMENT ON USER brewer IS 'Bea Brewer'");
      SQLUtil.execute(conn, "COMMENT ON USER taster IS 'Tom Taster'");
      // The role brewers is granted to brewer alone, so the filtered listing below holds one user.
      SQLUtil.execute(conn, "CREATE ROLE brewers");
      SQLUtil.execute(conn, "GRANT brewers TO brewer");
      List<String> users = new ArrayList<String>();
      // getDBUsers returns an untyped list, so each entry is cast to DBUser. Logins come back
      // upper-case, the full name is the comment text, and the expected order puts BREWER before
      // TASTER.
      for (Object user : SybaseUtil.getDBUsers(conn))
        users.add(((DBUser) user).getLogin() + " " + ((DBUser) user).getFullName());
      assertEquals("[BREWER Bea Brewer, TASTER Tom Taster]", users.toString());
      // The second argument narrows the listing to members of that role.
      List<?> brewers = SybaseUtil.getDBUsers(conn, "brewers");
      assertEquals(1, brewers.size());
      assertEquals("BREWER", ((DBUser) brewers.get(0)).getLogin());
    }
    finally
    {
      conn.close();
    }
  }

  @Test
  public void unknownCodeIsDescribedByItsMessage()
  {
    // A code that is not among the constants still yields an object: its description is the text
    // after the code and colon, and toString gives back the whole message.
    OracleErrorCode code = OracleErrorCode.valueOf("ORA-12541: TNS:no listener");
    assertEquals("TNS:no listener", code.getDescription());
    assertEquals("ORA-12541: TNS:no listener", code.toString());
  }

  @Test
  public void errorCodesParseFromMessages()
  {
    // Text before the code, here an exception class prefix, is skipped when the message is
    // searched.
    assertSame(OracleErrorCode.ORA_00060, OracleErrorCode.valueOf("java.sql.SQLException: ORA-00060: deadlock detected"));
    // An unlisted code with five digits becomes a new instance named by the code itself, and a
    // later message with the same code returns that same instance.
    OracleErrorCode unknown = OracleErrorCode.valueOf("ORA-12345: no such listener");
    assertEquals("ORA-12345", unknown.name());
    assertSame(unknown, OracleErrorCode.valueOf("ORA-12345: again"));
    // Three digits after ORA- are not taken as a code, so valueOf returns null.
    assertNull(OracleErrorCode.valueOf("ORA-123: too short"));
    assertEquals("ORA-00060", OracleUtil.extractErrorCode(new SQLException("ORA-00060: deadlock")));
    // A message holding only the code, with no colon and text after it, gives null.
    assertNull(OracleUtil.extractErrorCode(new SQLException("ORA-00060")));
  }

  @Test
  public void quoteInALineCommentOpensNoString() throws Exception
  {
    // The same rule as for block comments: the apostrophe in the line comment opens no string, and
    // the comment ends at the newline.
    String script = "-- the cellar's brews\nSELECT 1 FROM dual; SELECT 2 FROM dual";
    assertEquals(Arrays.asList("SELECT 1 FROM dual", "SELECT 2 FROM dual"),
                 SQLUtil.splitSQLCommands(new StringReader(script)));
  }
}
