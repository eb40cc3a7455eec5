// Part of the database stand-in (see StandInDriver): the dictionary views and functions of the
// vendors that H2 lacks, as views over H2's INFORMATION_SCHEMA and functions over its session.
package standin.rdb;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Dictionary
{
  private static final String[] ORACLE = {
    "CREATE ALIAS IF NOT EXISTS SYS_CONTEXT FOR 'standin.rdb.Dictionary.sysContext'",
    "CREATE OR REPLACE VIEW ALL_TABLES AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME, CAST('YES' AS VARCHAR(3)) LOGGING "
      + "FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'",
    "CREATE OR REPLACE VIEW ALL_TAB_COLS AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME, COLUMN_NAME, DATA_TYPE, "
      + "NUMERIC_PRECISION DATA_PRECISION, NUMERIC_SCALE DATA_SCALE, "
      + "CASE IS_NULLABLE WHEN 'YES' THEN 'Y' ELSE 'N' END NULLABLE, ORDINAL_POSITION COLUMN_ID "
      + "FROM INFORMATION_SCHEMA.COLUMNS",
    "CREATE OR REPLACE VIEW ALL_SEQUENCES AS SELECT SEQUENCE_SCHEMA SEQUENCE_OWNER, SEQUENCE_NAME, "
      + "MINIMUM_VALUE MIN_VALUE, MAXIMUM_VALUE MAX_VALUE, INCREMENT INCREMENT_BY "
      + "FROM INFORMATION_SCHEMA.SEQUENCES",
    "CREATE OR REPLACE VIEW ALL_INDEXES AS SELECT INDEX_SCHEMA OWNER, INDEX_NAME, TABLE_SCHEMA TABLE_OWNER, TABLE_NAME "
      + "FROM INFORMATION_SCHEMA.INDEXES",
    "CREATE OR REPLACE VIEW ALL_CONSTRAINTS AS SELECT c.CONSTRAINT_SCHEMA OWNER, c.CONSTRAINT_NAME, "
      + "CASE c.CONSTRAINT_TYPE WHEN 'PRIMARY KEY' THEN 'P' WHEN 'FOREIGN KEY' THEN 'R' "
      + "WHEN 'UNIQUE' THEN 'U' ELSE 'C' END CONSTRAINT_TYPE, c.TABLE_NAME, "
      + "r.UNIQUE_CONSTRAINT_SCHEMA R_OWNER, r.UNIQUE_CONSTRAINT_NAME R_CONSTRAINT_NAME "
      + "FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS c LEFT JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS r "
      + "ON r.CONSTRAINT_SCHEMA = c.CONSTRAINT_SCHEMA AND r.CONSTRAINT_NAME = c.CONSTRAINT_NAME",
    "CREATE OR REPLACE VIEW ALL_CONS_COLUMNS AS SELECT CONSTRAINT_SCHEMA OWNER, CONSTRAINT_NAME, TABLE_NAME, "
      + "COLUMN_NAME, ORDINAL_POSITION POSITION FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE",
  };

  // A Sybase database is a schema here; its sysobjects and syscolumns show the current one.
  private static final String[] SYBASE = {
    "CREATE ALIAS IF NOT EXISTS DB_NAME FOR 'standin.rdb.Dictionary.dbName'",
    "CREATE OR REPLACE VIEW SYSOBJECTS AS SELECT TABLE_SCHEMA || '.' || TABLE_NAME ID, "
      + "CAST(TABLE_NAME AS VARCHAR_IGNORECASE) NAME, CASE TABLE_TYPE WHEN 'VIEW' THEN 'V' ELSE 'U' END TYPE "
      + "FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_SCHEMA",
    "CREATE OR REPLACE VIEW SYSCOLUMNS AS SELECT TABLE_SCHEMA || '.' || TABLE_NAME ID, "
      + "CAST(COLUMN_NAME AS VARCHAR_IGNORECASE) NAME, ORDINAL_POSITION COLID, "
      + "CASE WHEN COLUMN_DEFAULT IS NULL THEN 0 ELSE 1 END CDEFAULT, "
      + "CASE WHEN IS_IDENTITY = 'YES' THEN 128 ELSE 0 END STATUS "
      + "FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = CURRENT_SCHEMA",
  };

  static void create(Connection admin, Vendor vendor) throws SQLException
  {
    String[] ddl = vendor == Vendor.ORACLE ? ORACLE : vendor == Vendor.SYBASE ? SYBASE : new String[0];
    Statement st = admin.createStatement();
    try
    {
      for (String sql : ddl) st.execute(sql);
    }
    finally
    {
      st.close();
    }
  }

  /** Oracle's SYS_CONTEXT: of USERENV, only CURRENT_SCHEMA; anything else is null. */
  public static String sysContext(Connection conn, String namespace, String parameter) throws SQLException
  {
    if ("USERENV".equalsIgnoreCase(namespace) && "CURRENT_SCHEMA".equalsIgnoreCase(parameter))
      return currentSchema(conn);
    return null;
  }

  /** Sybase's db_name(): the current database, which is the current schema here. */
  public static String dbName(Connection conn) throws SQLException
  {
    return currentSchema(conn);
  }

  private static String currentSchema(Connection conn) throws SQLException
  {
    Statement st = conn.createStatement();
    try
    {
      ResultSet rs = st.executeQuery("SELECT CURRENT_SCHEMA");
      rs.next();
      return rs.getString(1);
    }
    finally
    {
      st.close();
    }
  }
}
