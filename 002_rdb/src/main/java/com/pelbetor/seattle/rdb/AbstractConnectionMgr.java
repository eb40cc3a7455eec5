/*
 * Supplies pooled database connections for a schema and server that a subclass picks in its init()
 * method, which every constructor calls last after storing the app mode and one of a connection
 * mode, an explicit login or a KTTK key. The pool is not built until the first getDataSource or
 * getConnection call. At that point credentials come from the login, else from the KTTK entry, and
 * sizing comes from the current min, max and timeout fields. Changing any of those three settings
 * closes and drops an existing pool, so the next call rebuilds it with the new values.
 */
package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.rdb.oracle.ImnxOraConnectionPool;
import com.pelbetor.seattle.rdb.oracle.OraclePoolSettings;
import com.pelbetor.seattle.util.AppMode;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.security.KTTK;
import com.pelbetor.seattle.util.security.KTTKEntry;
import com.pelbetor.seattle.xml.setting.InvalidSettingException;

import java.sql.SQLException;

public abstract class AbstractConnectionMgr
  implements ConnectionMgr
{
  /**
   * Every constructor rejects a null app mode and overwrites this default.
   */
  private AppMode mAppMode = AppMode.PROD;
  private ConnectionMode mConnMode;
  private RDBSchema mSchema;
  private RDBServer mServer;
  private String mKttkKey;
  private RDBLogin mLogin;
  /**
   * Defaults of 0, 5 and 30 are copied into OraclePoolSettings only when the pool is built.
   */
  private int mMinConns = 0;
  private int mMaxConns = 5;
  private int mTimeout = 30;
  /**
   * Stays null until first needed, and setters reset it to null.
   */
  private ImnxOraConnectionPool mDataSource;

  protected AbstractConnectionMgr(AppMode appMode)
  {
    // The cast picks the ConnectionMode overload; a bare null would be ambiguous among the three
    // two-argument constructors.
    this(appMode, (ConnectionMode)null);
  }

  protected AbstractConnectionMgr(AppMode appMode, ConnectionMode connMode) {
    if (null == appMode) {
      throw new InvalidSettingException("The AppMpde cannot be null!");
    }
    this.mAppMode = appMode;
    this.mConnMode = connMode;
    // init() runs inside the constructor, so subclass fields with declared initializers are not
    // yet assigned when it executes.
    init();
  }

  protected AbstractConnectionMgr(AppMode appMode, RDBLogin login)
  {
    if (null == appMode) {
      throw new InvalidSettingException("The AppMpde cannot be null!");
    }
    this.mAppMode = appMode;
    this.mLogin = login;
    init();
  }

  protected AbstractConnectionMgr(AppMode appMode, String kttkKey)
  {
    if (null == appMode) {
      throw new InvalidSettingException("The AppMpde cannot be null!");
    }
    this.mAppMode = appMode;
    this.mKttkKey = kttkKey;
    init();
  }

  public AppMode getAppMode()
  {
    return this.mAppMode;
  }

  public ConnectionMode getConnectionMode()
  {
    return this.mConnMode;
  }

  public String getKttkKey()
  {
    return this.mKttkKey;
  }

  public RDBSchema getSchema()
  {
    return this.mSchema;
  }

  public RDBServer getServer()
  {
    return this.mServer;
  }

  public void setMinConnections(int minConns) throws SQLException
  {
    // Closes the current pool's connections first, so the new value only takes effect when
    // getDataSource rebuilds the pool; before any pool exists this only stores the value.
    resetExistingPools();
    this.mMinConns = minConns;
  }

  public int getMinConnections()
  {
    return this.mMinConns;
  }

  public void setMaxConnections(int maxConns) throws SQLException
  {
    resetExistingPools();
    this.mMaxConns = maxConns;
  }

  public int getMaxConnections()
  {
    return this.mMaxConns;
  }

  public void setLoginTimeout(int timeout) throws SQLException
  {
    resetExistingPools();
    this.mTimeout = timeout;
  }

  public int getLoginTimeout()
  {
    return this.mTimeout;
  }

  public ImnxConnectionPool getDataSource() throws SQLException
  {
    // Built once here, then reused until a setter discards it.
    if (null == this.mDataSource) {
      initializeDataSource();
    }
    return this.mDataSource;
  }

  public ImnxRDBConnection getConnection() throws SQLException
  {
    return getDataSource().getConnection();
  }

  /**
   * The only code shown that can call setSchema and setServer, so the server and schema passed to
   * the pool are whatever this leaves.
   */
  protected abstract void init();

  protected void setSchema(RDBSchema schema)
  {
    this.mSchema = schema;
  }

  protected void setServer(RDBServer server)
  {
    this.mServer = server;
  }

  protected void setConnectionMode(ConnectionMode connMode)
  {
    this.mConnMode = connMode;
  }

  protected void setKttkKey(String kttkKey)
  {
    this.mKttkKey = kttkKey;
  }

  protected RDBLogin getLogin()
  {
    return this.mLogin;
  }

  private void resetExistingPools() throws SQLException
  {
    if (this.mDataSource != null) {
      this.mDataSource.closeAllConnections();
      this.mDataSource = null;
    }
  }

  private static KTTKEntry getKTTKEntry(String shortName)
  {
    // A new KTTK is read for each lookup, and a missing entry fails with the key and file in the
    // message.
    KTTK kttk = new KTTK();

    KTTKEntry entry = kttk.getEntry(shortName);
    if (null == entry) {
      throw new RuntimeException("No .kttk entry for '" + shortName + 
        "' found in '" + kttk.getKttkFile() + "'.");
    }
    return entry;
  }

  private void initializeDataSource() throws SQLException
  {
    String username = null;
    String pwd = null;
    // An explicit login wins even when a KTTK key is also set; with neither, username stays null
    // and the check below throws.
    if (this.mLogin != null) {
      username = this.mLogin.getName();
      pwd = this.mLogin.getPassword();
    } else if (StringUtil.isSet(getKttkKey())) {
      KTTKEntry kttkEntry = getKTTKEntry(getKttkKey());
      username = kttkEntry.getLogin();
      pwd = kttkEntry.getPassword();
    }

    // Both username and password must pass StringUtil.isSet before any pool is created.
    if (!StringUtil.isSet(username)) {
      throw new RuntimeException("No login (or kttk) specfied!");
    }
    if (!StringUtil.isSet(pwd)) {
      throw new RuntimeException("No password (or kttk) specfied!");
    }

    OraclePoolSettings poolSettings = new OraclePoolSettings();
    poolSettings.setMinConnections(this.mMinConns);
    poolSettings.setMaxConnections(this.mMaxConns);
    poolSettings.setLoginTimeout(this.mTimeout);

    this.mDataSource = new ImnxOraConnectionPool(username, pwd, this.mServer, this.mSchema, poolSettings);
  }
}
