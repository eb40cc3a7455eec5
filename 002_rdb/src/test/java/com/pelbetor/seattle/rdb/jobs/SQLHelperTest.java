package com.pelbetor.seattle.rdb.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.pelbetor.seattle.rdb.ImnxRDBConnection;
import com.pelbetor.seattle.rdb.RDBServer;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.oracle.OracleErrorCode;
import com.pelbetor.seattle.rdb.oracle.OracleUtil;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 41: SQLUtil, OracleUtil and OracleErrorCode.
 */
public class SQLHelperTest
{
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
    int[] counts = SQLUtil.batchExecute(sConn, "CREATE TABLE note (id NUMBER(5), text VARCHAR2(20));\n"
        + "/* two rows; then one */ INSERT INTO note VALUES (1, 'a;b'), (2, 'c');\n"
        + "INSERT INTO note VALUES (3, 'd');\nUPDATE note SET text = 'e' WHERE id > 1");
    assertArrayEquals(new int[] {0, 2, 1, 2}, counts);

    String html = SQLUtil.putSQLInHTML(sConn, "SELECT id, text FROM note ORDER BY id", 2);
    String header = "<tr><th>ID</th><th>TEXT</th></tr>";
    String nl = System.getProperty("line.separator");
    assertEquals("<table border=1>" + nl + header + nl + "<tr><td>1</td><td>a;b</td><tr><td>2</td><td>e</td>"
                 + "</table><table border=1>" + nl + header + nl + "<tr><td>3</td><td>e</td></table>" + nl, html);
  }

  @Test
  public void sequencesAndSchemas() throws Exception
  {
    OracleUtil.createSequence(sConn, "ticket_seq", 5L);
    assertEquals(Arrays.asList(5L, 6L, 7L), OracleUtil.getSequenceValues(sConn, "ticket_seq", 3));
    SQLUtil.execute(sConn, "CREATE SEQUENCE step_seq START WITH 100 INCREMENT BY 3");
    assertEquals(Arrays.asList(100L, 101L, 102L, 103L, 104L), OracleUtil.getSequenceValues(sConn, "HELPER.step_seq", 5));
    assertEquals(Arrays.asList(106L), OracleUtil.getSequenceValues(sConn, "step_seq", 1));

    assertEquals("HELPER", OracleUtil.getCurrentSchema(sConn).getName());
    SQLUtil.execute(sConn, "CREATE SCHEMA other");
    OracleUtil.setCurrentSchema(sConn, "other");
    try
    {
      assertEquals("OTHER", SQLUtil.executeGetCurrentSchema(sConn).getName());
    }
    finally
    {
      OracleUtil.setCurrentSchema(sConn, "helper");
    }
  }

  @Test
  public void batchSwallowsOnlyTheListedCodes() throws Exception
  {
    String script = "DROP TABLE nowhere; CREATE TABLE somewhere (id NUMBER(5))";
    assertArrayEquals(new int[] {0, 0},
                      OracleUtil.batchExecute(sConn, script, Collections.singletonList(OracleErrorCode.ORA_00942)));
    for (java.util.List<OracleErrorCode> codes : Arrays.asList(null, Collections.<OracleErrorCode>emptyList(),
                                                               Collections.singletonList(OracleErrorCode.ORA_00001)))
    {
      SQLException e = assertThrows(SQLException.class,
                                    () -> OracleUtil.batchExecute(sConn, "DROP TABLE nowhere", codes));
      assertSame(OracleErrorCode.ORA_00942, OracleErrorCode.valueOf(e));
    }
  }

  @Test
  public void errorCodesParseFromMessages()
  {
    assertSame(OracleErrorCode.ORA_00060, OracleErrorCode.valueOf("java.sql.SQLException: ORA-00060: deadlock detected"));
    OracleErrorCode unknown = OracleErrorCode.valueOf("ORA-12345: no such listener");
    assertEquals("ORA-12345", unknown.name());
    assertSame(unknown, OracleErrorCode.valueOf("ORA-12345: again"));
    assertNull(OracleErrorCode.valueOf("ORA-123: too short"));
    assertEquals("ORA-00060", OracleUtil.extractErrorCode(new SQLException("ORA-00060: deadlock")));
    assertNull(OracleUtil.extractErrorCode(new SQLException("ORA-00060")));
  }
}
