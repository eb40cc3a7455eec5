/*
 * Builds SELECT, UPDATE and DELETE statements with the clause builders and runs them on a shared
 * Oracle login whose DEPT and EMP tables are created and filled once. The first test chains two
 * queries, two updates and a delete, so each step sees the changes of the step before. Other tests
 * check the counts of a large batch, statements that cannot render, template substitution and FOR
 * UPDATE rendering. Of these, only the batch touches the database, and it rewrites a name with
 * itself.
 */
package com.pelbetor.seattle.rdb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.rdb.ImnxRDBConnection;
import com.pelbetor.seattle.rdb.RDBServer;
import com.pelbetor.seattle.rdb.RDBTableName;
import com.pelbetor.seattle.rdb.SQLTemplate;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.sqlattribute.SQLDoubleAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLFloatAttribute;
import com.pelbetor.seattle.rdb.sqlclause.SQLClause;
import com.pelbetor.seattle.rdb.sqlclause.SQLClauseType;
import com.pelbetor.seattle.rdb.sqlclause.SQLDelete;
import com.pelbetor.seattle.rdb.sqlclause.SQLJoin;
import com.pelbetor.seattle.rdb.sqlclause.SQLJoinType;
import com.pelbetor.seattle.rdb.sqlclause.SQLQuery;
import com.pelbetor.seattle.rdb.sqlclause.SQLUpdate;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SQLQuery with joins, SQLUpdate, SQLDelete and SQLTemplate against the Oracle stand-in.
 */
public class SQLClauseTest
{
  private static ImnxRDBConnection sConn;

  @BeforeClass
  public static void connect() throws Exception
  {
    sConn = RDBServer.getByName("ORA_LOCAL").getImnxRDBConnection("builder", "pw", null);
    SQLUtil.execute(sConn, "CREATE TABLE dept (id NUMBER(10) PRIMARY KEY, name VARCHAR2(20))");
    SQLUtil.execute(sConn, "CREATE TABLE emp (id NUMBER(10) PRIMARY KEY, name VARCHAR2(20), "
                           + "dept_id NUMBER(10), salary NUMBER(10))");
    SQLUtil.execute(sConn, "INSERT INTO dept VALUES (1, 'Lab'), (2, 'Shop'), (3, 'Desk')");
    // Di has a NULL dept_id, so no join here ever pairs Di with a department.
    SQLUtil.execute(sConn, "INSERT INTO emp VALUES (1, 'Ann', 1, 10), (2, 'Bob', 2, 20), "
                           + "(3, 'Cy', 3, 30), (4, 'Di', NULL, 40)");
  }

  @AfterClass
  public static void close() throws Exception
  {
    sConn.close();
  }

  @Test
  public void queryUpdateAndDeleteGiveTheRowsTheyShould() throws Exception
  {
    // The two where clauses combine with AND and the first one's OR stays grouped, which leaves
    // Bob/Shop and Ann/Lab. Descending name order puts Bob first.
    SQLQuery query = new SQLQuery().addSelect("e.name").addSelect("d.name")
        .setJoin(new SQLJoin(new RDBTableName("emp", "e"), SQLJoinType.INNER, new RDBTableName("dept", "d"),
                             "e.dept_id = d.id"))
        .addWhereClause("d.name = 'Lab' or d.name = 'Shop'").addWhereClause("e.salary > 5").addOrderBy("e.name DESC");
    assertEquals("[Bob/Shop, Ann/Lab]", rows(query).toString());

    // Ann is the only employee of dept 1, so one row changes and her salary goes from 10 to 11.
    assertEquals(1, new SQLUpdate().setTable("emp").addSetClause("salary = salary + 1")
                                   .addWhereClause("dept_id = 1").execute(sConn));
    // typed values as Oracle writes them, 20.0d and 20.0f
    assertEquals(1, new SQLUpdate().setTable("emp").addSetClause(new SQLDoubleAttribute("salary", 20.0))
                                   .addClause(new SQLClause(new SQLFloatAttribute("salary", 20f))).execute(sConn));
    // Cy (30) and Di (40) are above 25, so two rows go, and Desk loses its only employee.
    assertEquals(2, new SQLDelete().setTable("emp").addWhereClause("salary > 25").execute(sConn));

    query = new SQLQuery().addSelect("d.name").addSelect("e.salary")
        .setJoin(new SQLJoin(new RDBTableName("dept", "d"), SQLJoinType.LEFT_OUTER, new RDBTableName("emp", "e"),
                             "e.dept_id = d.id"))
        .addOrderBy("d.name");
    // Desk pairs with null because the left outer join keeps departments that have no employee.
    assertEquals("[Desk/null, Lab/11, Shop/20]", rows(query).toString());
  }

  @Test
  public void batchUpdateCountsEveryChunk() throws Exception
  {
    List<SQLUpdate> updates = new ArrayList<SQLUpdate>();
    // 1001 updates are more than one chunk, so counts[1000], the last one, shows that the final
    // chunk's count reaches the result.
    for (int i = 0; i < 1001; i++)
      updates.add(new SQLUpdate().setTable("dept").addSetClause("name = name").addWhereClause("id = 3"));
    int[] counts = SQLUpdate.batchUpdate(sConn, updates);
    assertEquals(1001, counts.length);
    assertEquals(1, counts[1000]);
  }

  @Test
  public void statementsRejectWhatTheyCannotRender()
  {
    // A DELETE without a table cannot render, and a SET clause does not belong on a query; both
    // are programming errors.
    assertThrows(ProgrammingException.class, () -> new SQLDelete().toSQL());
    assertThrows(ProgrammingException.class, () -> new SQLQuery().addClause(new SQLClause(SQLClauseType.SET, "a = 1")));
  }

  @Test
  public void templateSubstitutesAndReportsWhatIsLeft()
  {
    // Only col is supplied, so @@table@@ stays in the text.
    String sql = SQLTemplate.makeSubstitutions("SELECT @@col@@ FROM @@table@@", Collections.singletonMap("col", "name"));
    assertEquals("SELECT name FROM @@table@@", sql);
    RuntimeException e = assertThrows(RuntimeException.class, () -> SQLTemplate.checkForUnsubstitutedValues(sql));
    // The check names the names still left in brackets, here [table].
    assertTrue(e.getMessage().contains("[table]"));
  }

  private static List<String> rows(SQLQuery query) throws Exception
  {
    List<String> rows = new ArrayList<String>();
    // Both columns are read as strings, so a null from the outer join prints as "null".
    ResultSet rs = query.execute(sConn);
    try
    {
      while (rs.next()) rows.add(rs.getString(1) + "/" + rs.getString(2));
    }
    finally
    {
      // Closing in finally releases the result set even when reading fails.
      SQLUtil.closeResources(rs);
    }
    return rows;
  }

  @Test
  public void forUpdateAddedTwiceIsRenderedOnce()
  {
    String sql = new SQLQuery().addSelect("name").addFromTable("dept").addForUpdate().addForUpdate().toSQL();
    // split with limit -1 keeps trailing empty parts, so the number of parts minus one counts
    // every FOR UPDATE, even one at the very end.
    assertEquals(sql, 1, sql.split("FOR UPDATE", -1).length - 1);
  }
}
