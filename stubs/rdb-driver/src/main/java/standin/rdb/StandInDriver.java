// Stand-in for the Oracle, Sybase, SQL Server and 4D database servers and their JDBC drivers,
// which can't be had here. It takes the JDBC URLs that those drivers take and hands each server on
// to an H2 database in the matching compatibility mode, one database per server, kept in memory
// for the life of the JVM, or in files when the system property standin.rdb.dir names a directory.
// Real SQL runs in H2; Dictionary and Session fill only what H2 lacks.
//
// It is found through META-INF/services/java.sql.Driver, and under the vendors' driver class names
// (com.sybase.jdbc2.jdbc.SybDriver, com.microsoft.sqlserver.jdbc.SQLServerDriver,
// com.fourd.jdbc.DriverImpl) for code that loads those by name. Oracle's own driver (ojdbc8) is on
// the class path for its interfaces; it is taken out of DriverManager when this class loads, so
// that jdbc:oracle: URLs come here instead of going to the network.
package standin.rdb;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInDriver implements Driver
{
  /** The user that creates each stood-in server's database, its dictionary and its users. */
  private static final String ADMIN = "STANDIN_DBA";

  private static final Pattern ORACLE_SHORT =
      Pattern.compile("jdbc:oracle:thin:@([^:/(]+):(\\d+):(\\w+)", Pattern.CASE_INSENSITIVE);
  private static final Pattern ORACLE_DESCRIPTION =
      Pattern.compile("jdbc:oracle:thin:@\\(DESCRIPTION=.*\\(HOST=([^)]+)\\).*\\(PORT=(\\d+)\\).*\\(SID=([^)]+)\\).*",
                      Pattern.CASE_INSENSITIVE);
  private static final Pattern SQLSERVER =
      Pattern.compile("jdbc:sqlserver://([^:;/]+)(?::(\\d+))?(;.*)?", Pattern.CASE_INSENSITIVE);
  private static final Pattern SYBASE =
      Pattern.compile("jdbc:sybase:Tds:([^:/]+):(\\d+)(?:/(.*))?", Pattern.CASE_INSENSITIVE);
  private static final Pattern FOURD =
      Pattern.compile("jdbc:4d:([^:/]+):(\\d+)", Pattern.CASE_INSENSITIVE);

  private static final String[] CLAIMED_URLS =
      {"jdbc:oracle:thin:@h:1:s", "jdbc:sqlserver://h:1", "jdbc:sybase:Tds:h:1/d", "jdbc:4d:h:1"};

  /** One admin connection per stood-in server: it keeps the database open and creates users. */
  private static final Map<String, Connection> sServers = new HashMap<String, Connection>();

  private static final Driver sH2 = new org.h2.Driver();

  static
  {
    try
    {
      DriverManager.registerDriver(new StandInDriver());
      claimUrls();
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Loads the real drivers for the claimed URLs, so that they have registered themselves, and
   * takes them out of DriverManager.
   */
  private static void claimUrls() throws SQLException
  {
    try
    {
      Class.forName("oracle.jdbc.OracleDriver");
    }
    catch (ClassNotFoundException e)
    {
      // not on the class path: nothing to take out
    }
    for (Driver driver : Collections.list(DriverManager.getDrivers()))
    {
      if (driver instanceof StandInDriver) continue;
      for (String url : CLAIMED_URLS)
      {
        if (driver.acceptsURL(url))
        {
          DriverManager.deregisterDriver(driver);
          break;
        }
      }
    }
  }

  public boolean acceptsURL(String url)
  {
    return parse(url) != null;
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    Server server = parse(url);
    if (server == null) return null;

    String user = info != null ? info.getProperty("user") : null;
    String password = info != null && info.getProperty("password") != null ? info.getProperty("password") : "";
    if (user == null) user = ADMIN;
    user = user.toUpperCase();

    // In memory for the life of the JVM, or in files under the directory that standin.rdb.dir names,
    // which programs running at the same time share (the first to open one serves it to the rest)
    String dir = System.getProperty("standin.rdb.dir");
    String h2Url = (dir == null ? "jdbc:h2:mem:" : "jdbc:h2:file:" + dir + "/") + server.mKey
                   + ";DB_CLOSE_DELAY=-1;" + (dir == null ? "" : "AUTO_SERVER=TRUE;") + "MODE=" + server.mVendor.mMode;
    synchronized (sServers)
    {
      Connection admin = sServers.get(server.mKey);
      if (admin == null)
      {
        admin = sH2.connect(h2Url, login(ADMIN, ""));
        Dictionary.create(admin, server.mVendor);
        sServers.put(server.mKey, admin);
      }
      // A user is made on first sight with the password given; later logins must match it.
      PreparedStatement ps = admin.prepareStatement("CREATE USER IF NOT EXISTS " + quote(user) + " PASSWORD ? ADMIN");
      try
      {
        ps.setString(1, password);
        ps.execute();
      }
      finally
      {
        ps.close();
      }
    }

    Connection conn;
    try
    {
      conn = sH2.connect(h2Url, login(user, password));
    }
    catch (SQLException e)
    {
      throw server.mVendor.translate(e);
    }
    Statement st = conn.createStatement();
    try
    {
      st.execute("SET SCHEMA_SEARCH_PATH PUBLIC");
      // An Oracle user works in its own schema; a Sybase or SQL Server URL names its database.
      String schema = server.mVendor == Vendor.ORACLE ? user : server.mDatabase;
      if (schema != null)
      {
        st.execute("CREATE SCHEMA IF NOT EXISTS " + quote(schema));
        st.execute("SET SCHEMA " + quote(schema));
        // a Sybase login is a user of the database its URL names (Dictionary's sysusers)
        if (server.mVendor == Vendor.SYBASE)
          st.execute("GRANT ALL ON SCHEMA " + quote(schema) + " TO " + quote(user));
      }
    }
    finally
    {
      st.close();
    }
    return Session.wrap(conn, server.mVendor);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }

  private static Properties login(String user, String password)
  {
    Properties props = new Properties();
    props.setProperty("user", user);
    props.setProperty("password", password);
    return props;
  }

  static String quote(String name)
  {
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }

  /** Which stood-in server a URL names. Null when the URL is none of the claimed forms. */
  static Server parse(String url)
  {
    if (url == null) return null;
    Matcher m;
    if ((m = ORACLE_SHORT.matcher(url)).matches() || (m = ORACLE_DESCRIPTION.matcher(url)).matches())
      return new Server(Vendor.ORACLE, m.group(1) + "_" + m.group(2) + "_" + m.group(3), null);
    if ((m = SQLSERVER.matcher(url)).matches())
    {
      String props = m.group(3) != null ? m.group(3) : "";
      return new Server(Vendor.SQLSERVER, m.group(1) + "_" + m.group(2) + "_" + property(props, "instanceName"),
                        property(props, "databaseName"));
    }
    if ((m = SYBASE.matcher(url)).matches())
      return new Server(Vendor.SYBASE, m.group(1) + "_" + m.group(2), m.group(3));
    if ((m = FOURD.matcher(url)).matches())
      return new Server(Vendor.FOURD, m.group(1) + "_" + m.group(2), null);
    return null;
  }

  private static String property(String props, String name)
  {
    Matcher m = Pattern.compile(";" + name + "=([^;]*)", Pattern.CASE_INSENSITIVE).matcher(props);
    return m.find() ? m.group(1) : null;
  }

  /** A server named by a URL: its vendor, the key of its H2 database, and the database it names. */
  static final class Server
  {
    final Vendor mVendor;
    final String mKey;
    final String mDatabase;

    Server(Vendor vendor, String key, String database)
    {
      mVendor = vendor;
      mKey = vendor.name() + "_" + key.replaceAll("[^A-Za-z0-9_]", "_");
      mDatabase = database == null || database.isEmpty() || database.equals("null") ? null
                  : vendor == Vendor.SYBASE ? database : database.toUpperCase();
    }
  }
}
