// Part of the database stand-in (see StandInDriver): Oracle's LOB locators, which H2 has none of.
// A CLOB or BLOB read from a SELECT ... FOR UPDATE of one table is handed out as a locator: what is
// written to its stream goes into that column of the rows the select locked when the stream is
// closed. A CLOB's locator is an oracle.sql.CLOB, as Oracle's driver hands out; its ASCII stream
// takes one byte a character.
package standin.rdb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.CLOB;

final class LobLocator
{
  private static final Pattern LOCKING =
      Pattern.compile("(?is)^\\s*SELECT\\s.*?\\sFROM\\s+(\\S+)\\s*(\\bWHERE\\s.*?)?\\s*\\bFOR\\s+UPDATE\\b.*");

  private final Connection mConn;
  private final String mTable;
  private final String mWhere;

  private LobLocator(Connection conn, String table, String where)
  {
    mConn = conn;
    mTable = table;
    mWhere = where == null ? "" : where;
  }

  /**
   * The locators of a query, or null when the query locks no rows of one table. They write through
   * the connection given, which puts their UPDATE in H2's words.
   */
  static LobLocator forQuery(Connection conn, String sql)
  {
    Matcher m = LOCKING.matcher(sql == null ? "" : sql);
    return m.matches() ? new LobLocator(conn, m.group(1), m.group(2)) : null;
  }

  /** The locator of a column's CLOB or BLOB, as the result set gave it. */
  Object locate(final Object lob, String column) throws SQLException
  {
    final String update = "UPDATE " + mTable + " SET " + column + " = ? " + mWhere;
    if (lob instanceof Clob)
    {
      return new CLOB()
      {
        public OutputStream getAsciiOutputStream()
        {
          return stream(update, true);
        }
      };
    }
    return Proxy.newProxyInstance(LobLocator.class.getClassLoader(), new Class<?>[] {Blob.class}, new InvocationHandler()
    {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
      {
        if (method.getName().equals("setBinaryStream")) return stream(update, false);
        try
        {
          return method.invoke(lob, args);
        }
        catch (InvocationTargetException e)
        {
          throw e.getCause();
        }
      }
    });
  }

  private OutputStream stream(final String update, final boolean ascii)
  {
    return new ByteArrayOutputStream()
    {
      public void close() throws IOException
      {
        try
        {
          PreparedStatement ps = mConn.prepareStatement(update);
          try
          {
            if (ascii) ps.setString(1, new String(toByteArray(), StandardCharsets.ISO_8859_1));
            else ps.setBytes(1, toByteArray());
            ps.executeUpdate();
          }
          finally
          {
            ps.close();
          }
        }
        catch (SQLException e)
        {
          throw new IOException(e);
        }
      }
    };
  }
}
