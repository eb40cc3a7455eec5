// Part of the database stand-in (see StandInDriver): the dictionary views and functions of the
// vendors that H2 lacks, as views over H2's INFORMATION_SCHEMA and functions over its session.
package standin.rdb;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Dictionary
{
  private static final String[] ORACLE = {
    "CREATE ALIAS IF NOT EXISTS SYS_CONTEXT FOR 'standin.rdb.Dictionary.sysContext'",
    "CREATE ALIAS IF NOT EXISTS TO_NUMBER FOR 'standin.rdb.Dictionary.toNumber'",
    "CREATE ALIAS IF NOT EXISTS EMPTY_CLOB FOR 'standin.rdb.Dictionary.emptyClob'",
    "CREATE ALIAS IF NOT EXISTS EMPTY_BLOB FOR 'standin.rdb.Dictionary.emptyBlob'",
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

  // A Sybase database is a schema here; its sysobjects, syscolumns and sysusers show the current one.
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
    // A database's users are the logins granted its schema or what is in it (StandInDriver); roles are groups.
    "CREATE OR REPLACE VIEW SYSUSERS AS SELECT DISTINCT g.GRANTEE SUID, CAST(g.GRANTEE AS VARCHAR_IGNORECASE) NAME, "
      + "COALESCE((SELECT MIN(r.GRANTEDROLE) FROM INFORMATION_SCHEMA.RIGHTS r WHERE r.GRANTEE = g.GRANTEE), 'PUBLIC') "
      + "GID FROM INFORMATION_SCHEMA.RIGHTS g WHERE g.GRANTEETYPE = 'USER' AND g.TABLE_SCHEMA = CURRENT_SCHEMA "
      + "UNION ALL SELECT NULL, CAST(ROLE_NAME AS VARCHAR_IGNORECASE), ROLE_NAME FROM INFORMATION_SCHEMA.ROLES",
    // master: the logins (the stand-in's users), and the databases with the two status words of each
    "CREATE SCHEMA IF NOT EXISTS master",
    "CREATE TABLE IF NOT EXISTS PUBLIC.DB_STATUS (NAME VARCHAR PRIMARY KEY, STATUS INT DEFAULT 0 NOT NULL, "
      + "STATUS2 INT DEFAULT 0 NOT NULL)",
    "CREATE OR REPLACE VIEW master.SYSDATABASES AS SELECT s.SCHEMA_NAME NAME, COALESCE(d.STATUS, 0) STATUS, "
      + "COALESCE(d.STATUS2, 0) STATUS2 FROM INFORMATION_SCHEMA.SCHEMATA s "
      + "LEFT JOIN PUBLIC.DB_STATUS d ON d.NAME = s.SCHEMA_NAME WHERE s.SCHEMA_NAME NOT IN ('INFORMATION_SCHEMA', 'PUBLIC')",
    "CREATE OR REPLACE VIEW master.SYSLOGINS AS SELECT USER_NAME SUID, USER_NAME NAME, REMARKS FULLNAME "
      + "FROM INFORMATION_SCHEMA.USERS",
    "CREATE ALIAS IF NOT EXISTS SP_DBOPTION FOR 'standin.rdb.Dictionary.spDboption'",
    "CREATE ALIAS IF NOT EXISTS LOAD_DATABASE FOR 'standin.rdb.Dictionary.loadDatabase'",
    "CREATE ALIAS IF NOT EXISTS ONLINE_DATABASE FOR 'standin.rdb.Dictionary.onlineDatabase'",
  };

  /** The options that sp_dboption sets, each a bit of master..sysdatabases' status or status2 word. */
  private static final Object[][] DB_OPTIONS = {
    {"select into/bulkcopy", "STATUS", 0x04}, {"trunc log on chkpt", "STATUS", 0x08},
    {"no chkpt on recovery", "STATUS", 0x10}, {"ddl in tran", "STATUS", 0x200},
    {"read only", "STATUS", 0x400}, {"dbo use only", "STATUS", 0x800},
    {"single user", "STATUS", 0x1000}, {"allow nulls by default", "STATUS", 0x2000},
    {"abort tran on log full", "STATUS2", 0x01}, {"no free space acctg", "STATUS2", 0x02},
    {"auto identity", "STATUS2", 0x04}, {"identity in nonunique index", "STATUS2", 0x08},
  };

  /** The status2 bit of a database that is offline. */
  private static final int OFFLINE = 0x10;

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

  /** Oracle's TO_NUMBER of a text, without a format. */
  public static java.math.BigDecimal toNumber(String text)
  {
    return text == null ? null : new java.math.BigDecimal(text.trim());
  }

  /** Oracle's EMPTY_CLOB(): a CLOB of no characters, which is not null as '' is in Oracle's mode. */
  public static Clob emptyClob(Connection conn) throws SQLException
  {
    return conn.createClob();
  }

  /** Oracle's EMPTY_BLOB(): a BLOB of no bytes. */
  public static Blob emptyBlob(Connection conn) throws SQLException
  {
    return conn.createBlob();
  }

  /** Sybase's db_name(): the current database, which is the current schema here. */
  public static String dbName(Connection conn) throws SQLException
  {
    return currentSchema(conn);
  }

  /** Sybase's sp_dboption: turns the option on ('true') or off in the database's status word. */
  public static void spDboption(Connection conn, String db, String option, String value) throws SQLException
  {
    for (Object[] known : DB_OPTIONS)
    {
      if (known[0].equals(option))
      {
        setStatus(conn, db, (String) known[1], (Integer) known[2], Boolean.parseBoolean(value));
        return;
      }
    }
    throw new SQLException("No such database option: " + option);
  }

  /**
   * Sybase's load database, of a dump in the stand-in's own form: the script that H2's SCRIPT writes
   * of one schema (SCRIPT TO 'file' SCHEMA db). The dump runs in an H2 database of its own, where
   * its schema takes the name of the database loaded, and comes from there in place of that
   * database. The logins are the server's, not the dump's. The database is offline until online
   * database.
   */
  public static void loadDatabase(Connection conn, String db, String file) throws SQLException
  {
    setStatus(conn, db, "STATUS2", OFFLINE, true);
    List<String> script = new ArrayList<String>();
    Connection dump = new org.h2.Driver().connect("jdbc:h2:mem:", new Properties());
    try
    {
      PreparedStatement ps = dump.prepareStatement("RUNSCRIPT FROM ?");
      ps.setString(1, file);
      ps.execute();
      Statement st = dump.createStatement();
      ResultSet rs = st.executeQuery("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA "
                                     + "WHERE SCHEMA_NAME NOT IN ('INFORMATION_SCHEMA', 'PUBLIC')");
      if (!rs.next()) throw new SQLException("No database in " + file);
      st.execute("ALTER SCHEMA " + StandInDriver.quote(rs.getString(1)) + " RENAME TO " + StandInDriver.quote(db));
      rs = st.executeQuery("SCRIPT NOSETTINGS SCHEMA " + StandInDriver.quote(db));
      while (rs.next())
      {
        if (!rs.getString(1).startsWith("CREATE USER")) script.add(rs.getString(1));
      }
    }
    finally
    {
      dump.close();
    }
    Statement st = conn.createStatement();
    try
    {
      st.execute("DROP SCHEMA " + StandInDriver.quote(db) + " CASCADE");
      for (String sql : script) st.execute(sql);
    }
    finally
    {
      st.close();
    }
  }

  /** Sybase's online database: a loaded database is online again. */
  public static void onlineDatabase(Connection conn, String db) throws SQLException
  {
    setStatus(conn, db, "STATUS2", OFFLINE, false);
  }

  /** Turns a bit of a database's status word (STATUS or STATUS2) on or off. */
  private static void setStatus(Connection conn, String db, String word, int bit, boolean on) throws SQLException
  {
    PreparedStatement ps = conn.prepareStatement("SELECT " + word + " FROM master.SYSDATABASES WHERE NAME = ?");
    try
    {
      ps.setString(1, db);
      ResultSet rs = ps.executeQuery();
      if (!rs.next()) throw new SQLException("No such database: " + db);
      int status = rs.getInt(1);
      ps.close();
      ps = conn.prepareStatement("MERGE INTO PUBLIC.DB_STATUS (NAME, " + word + ") KEY (NAME) VALUES (?, ?)");
      ps.setString(1, db);
      ps.setInt(2, on ? status | bit : status & ~bit);
      ps.execute();
    }
    finally
    {
      ps.close();
    }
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
