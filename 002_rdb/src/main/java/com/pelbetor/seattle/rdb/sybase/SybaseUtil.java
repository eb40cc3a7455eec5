/*
 * Runs Sybase statements with a query timeout and lists database users, joining master..syslogins
 * with the current database's sysusers. Failures from the timed calls pass through one classifier.
 * It turns a recognised timeout into SQLTimeoutException and hands every other error to
 * SQLUtil.throwHelpfulSQLException.
 */
package com.pelbetor.seattle.rdb.sybase;

import com.pelbetor.seattle.rdb.DBUser;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.exception.SQLTimeoutException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

public class SybaseUtil
{
  private static final String nl = System.getProperty("line.separator");

  /**
   * On success the Statement stays open because the returned ResultSet depends on it, so the
   * caller must close both; on failure it is closed before the exception is classified.
   */
  public static ResultSet executeQueryWithTimeout(Connection cn, int timeoutInSeconds, String sql) throws SQLException
  { ResultSet rs = null;
    Statement stmt = null;
    try
    { stmt = cn.createStatement();
      stmt.setQueryTimeout(timeoutInSeconds);
      rs = stmt.executeQuery(sql);
    }
    catch (SQLException sqlException)
    { if ( stmt != null ) stmt.close();
      classifyAndRethrowSQLException(sql, sqlException); }

    return rs;
  }

  /**
   * Unlike the query version, the statement is closed whether or not the update fails, and the row
   * count from executeUpdate is returned.
   */
  public static int executeUpdateWithTimeout(Connection cn, int timeoutInSeconds, String sql) throws SQLException
  { int n = 0;
    Statement stmt = null;
    try
    { stmt = cn.createStatement();
      stmt.setQueryTimeout(timeoutInSeconds);
      n = stmt.executeUpdate(sql);
    }
    catch (SQLException sqlException)
    { classifyAndRethrowSQLException(sql, sqlException); }
    finally
    { if ( stmt != null ) stmt.close(); }

    return n;
  }

  /**
   * Lists every login that has a user row in the current database, sorted by full name, each as a
   * DBUser built from login and full name.
   */
  public static List getDBUsers(Connection connection) throws SQLException
  { List users = new Vector();

    StringBuffer buf = new StringBuffer();
    buf.append("SELECT fullname = L.fullname, login = L.name\n");
    buf.append("FROM   master..syslogins L, sysusers U\n");
    buf.append("WHERE  U.suid = L.suid\n");
    buf.append("ORDER BY fullname\n");

    ResultSet rs = SQLUtil.executeQuery(connection, buf.toString());
    try
    { while ( rs.next() )
      { DBUser user = new DBUser( rs.getString("login"), rs.getString("fullname") );
        users.add(user);
      }
    }
    finally
    { SQLUtil.closeResources(rs); }

    return users;
  }

  /**
   * Gets a list of DBUser objects having the specified DBRole */

  public static List getDBUsers(Connection connection, String roleName) throws SQLException
  { List users = new Vector();

    StringBuffer buf = new StringBuffer();
    buf.append("SELECT fullname = L.fullname, login = L.name\n");
    buf.append("FROM   master..syslogins L, sysusers U, sysusers U2\n");
    buf.append("WHERE  U.suid = L.suid\n");
    // The role is the sysusers row named roleName, bound as a parameter; a user belongs to it when
    // its gid equals that row's gid.
    buf.append("AND    U.gid = U2.gid and U2.name = ?\n");
    buf.append("ORDER BY fullname\n");

    PreparedStatement ps = connection.prepareStatement(buf.toString());
    try
    { ps.setString(1, roleName);
      ResultSet rs = ps.executeQuery();
      try
      { while ( rs.next() )
        { DBUser user = new DBUser( rs.getString("login"), rs.getString("fullname") );
          users.add(user);
        }
      }
      finally
      { rs.close(); }
    }
    finally
    { ps.close(); }

    return users;
  }

  /**
   * A timeout is recognised only when the SQLState is JZ006 and the exception text mentions
   * InterruptedIOException; any other combination falls through to the generic helper.
   */
  private static void classifyAndRethrowSQLException(String sql, SQLException se) throws SQLException
  { String ss = se.toString();
    String state = se.getSQLState();
    if ( "JZ006".equals(state) && ss.indexOf("InterruptedIOException") >= 0 )
    { StringBuffer buf = new StringBuffer();
      buf.append("The SQL Update:").append(nl);
      buf.append("'").append(sql).append("'").append(nl);
      buf.append("timed out.");
      throw new SQLTimeoutException(buf.toString());
    }
    SQLUtil.throwHelpfulSQLException(sql, se);
  }

}
