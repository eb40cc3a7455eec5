// Part of the database stand-in (see StandInDriver): a connection to H2 that answers as the
// vendor's. Its metadata names the vendor's product, statements in the vendor's words that H2 has
// none for are put in H2's (Vendor.rewrite), and an Oracle connection is an
// oracle.jdbc.OracleConnection whose statement-cache settings are kept here, and whose LOBs read
// FOR UPDATE are written through locators (LobLocator).
package standin.rdb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import oracle.jdbc.OracleConnection;

final class Session implements InvocationHandler
{
  private static final Set<String> SQL_FIRST = new HashSet<String>(Arrays.asList(
      "execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch",
      "prepareStatement", "prepareCall", "nativeSQL"));

  private final Connection mConn;
  private final Vendor mVendor;
  private Connection mProxy;
  private boolean mImplicitCaching;
  private boolean mExplicitCaching;
  private int mStatementCacheSize;

  private Session(Connection conn, Vendor vendor)
  {
    mConn = conn;
    mVendor = vendor;
  }

  static Connection wrap(Connection conn, Vendor vendor)
  {
    Session session = new Session(conn, vendor);
    Class<?>[] ifaces = vendor == Vendor.ORACLE ? new Class<?>[] {OracleConnection.class} : new Class<?>[] {Connection.class};
    session.mProxy = (Connection) Proxy.newProxyInstance(Session.class.getClassLoader(), ifaces, session);
    return session.mProxy;
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    String name = method.getName();
    switch (name)
    {
      case "equals": return proxy == args[0];
      case "hashCode": return System.identityHashCode(proxy);
      case "toString": return mVendor.mProduct + " stand-in " + mConn;
      case "unwrap": if (((Class<?>) args[0]).isInstance(proxy)) return proxy; break;
      case "isWrapperFor": if (((Class<?>) args[0]).isInstance(proxy)) return true; break;
      case "getMetaData": return wrap(call(mConn, method, args), DatabaseMetaData.class, null);
      case "setImplicitCachingEnabled": mImplicitCaching = (Boolean) args[0]; return null;
      case "getImplicitCachingEnabled": return mImplicitCaching;
      case "setExplicitCachingEnabled": mExplicitCaching = (Boolean) args[0]; return null;
      case "getExplicitCachingEnabled": return mExplicitCaching;
      case "setStatementCacheSize": mStatementCacheSize = (Integer) args[0]; return null;
      case "getStatementCacheSize": return mStatementCacheSize;
      default: break;
    }
    if (!method.getDeclaringClass().isInstance(mConn))
      throw new SQLFeatureNotSupportedException(name + " is not stood in for");
    Object ret = call(mConn, method, args);
    if (ret instanceof CallableStatement) return wrap(ret, CallableStatement.class, (String) args[0]);
    if (ret instanceof PreparedStatement) return wrap(ret, PreparedStatement.class, (String) args[0]);
    if (ret instanceof Statement) return wrap(ret, Statement.class, null);
    return ret;
  }

  /**
   * A statement, result set or metadata object whose SQL is put in H2's words and whose connection
   * and statement are ours. A prepared statement's SQL is given.
   */
  private Object wrap(final Object target, Class<?> iface, final String sql)
  {
    final Object[] self = new Object[1];
    self[0] = Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] {iface}, new InvocationHandler()
    {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
      {
        String name = method.getName();
        if (name.equals("getConnection")) return mProxy;
        if (name.equals("getDatabaseProductName")) return mVendor.mProduct;
        if (name.equals("equals")) return proxy == args[0];
        if (name.equals("hashCode")) return System.identityHashCode(proxy);
        Object ret = call(target, method, args);
        if (target instanceof Statement && ret instanceof ResultSet)
          return wrapResultSet((ResultSet) ret, self[0], args != null && args[0] instanceof String ? (String) args[0] : sql);
        if (mVendor == Vendor.SYBASE && name.equals("getColumns")) return wrapResultSet((ResultSet) ret, null, null);
        return ret;
      }
    });
    return self[0];
  }

  /**
   * A statement's result set, whose getStatement is that statement as its caller holds it, and
   * whose LOBs are locators where its query is an Oracle SELECT ... FOR UPDATE.
   */
  private Object wrapResultSet(final ResultSet target, final Object statement, String sql)
  {
    final LobLocator lock = mVendor == Vendor.ORACLE ? LobLocator.forQuery(mProxy, sql) : null;
    return Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] {ResultSet.class}, new InvocationHandler()
    {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
      {
        String name = method.getName();
        if (name.equals("getStatement")) return statement;
        if (name.equals("equals")) return proxy == args[0];
        if (name.equals("hashCode")) return System.identityHashCode(proxy);
        Object ret = call(target, method, args);
        if (lock != null && ret != null && (name.equals("getBlob") || name.equals("getClob")))
          return lock.locate(ret, args[0] instanceof String ? (String) args[0] : target.getMetaData().getColumnName((Integer) args[0]));
        // Sybase's driver gives an IMAGE column's type as LONGVARBINARY, where H2 gives BLOB
        if (mVendor == Vendor.SYBASE && name.equals("getInt") && "DATA_TYPE".equals(args[0]) && Integer.valueOf(Types.BLOB).equals(ret))
          return Types.LONGVARBINARY;
        return ret;
      }
    });
  }

  private Object call(Object target, Method method, Object[] args) throws Throwable
  {
    if (args != null && args.length > 0 && args[0] instanceof String && SQL_FIRST.contains(method.getName()))
    {
      args = args.clone();
      args[0] = mVendor.rewrite((String) args[0]);
    }
    try
    {
      return method.invoke(target, args);
    }
    catch (InvocationTargetException e)
    {
      throw e.getCause() instanceof SQLException ? mVendor.translate((SQLException) e.getCause()) : e.getCause();
    }
  }
}
