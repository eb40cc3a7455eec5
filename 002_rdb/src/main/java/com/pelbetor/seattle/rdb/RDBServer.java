package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.exception.ParseException;
import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.rdb.exception.RDBException;
import com.pelbetor.seattle.util.AmgnStringBuilder;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.ThreadUtil;
import com.pelbetor.seattle.util.TimeSpan;
import com.pelbetor.seattle.xml.XMLTag;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  Class manages a database machine and provides an interface
 *  for obtaining connections to databases on the machine.
 */
public class RDBServer implements Comparable<RDBServer>
{
  // XML Attributes
  protected static final String NAME_ATT         = "name";
  protected static final String SID_ATT          = "sid";
  protected static final String VENDOR_ATT       = "vendor";
  protected static final String VERSION_ATT      = "version";
  protected static final String MACHINE_ATT      = "machine";
  protected static final String PORT_ATT         = "port";
  protected static final String DRIVER_ATT       = "driverName";
  protected static final String CONNECT_STRING_ATT = "jdbcConnectString";
  protected static final String DEDICATED_ATT    = "dedicated";

  private static final String SERVER_FILE          = "RDBServerList.xml";
  private static final String DEFAULT_NETWORK      = ".corp.example";

  // The RDBServer name, its vendor, and the machine name
  private String            mName;
  private String            mSID;
  private RDBVendor         mVendor;
  private String            mMachine;
  private int               mPort;
  // Whether the JDBC driver is instantiated
  private boolean           mDriverInstantiated = false;
  // The version of the database vendor software
  private String            mVersion;
  /**
   * The JDBC driver to use for connections. If not set
   * then the {@link RDBVendor#getDefaultDriverName() default driver} will be used.
   */
  private String            mDriverName;
  /**
   * The JDBC connect-string to use for connections. If not set,
   * then the {@link RDBVendor#getConnectString(RDBServer, String) default connect-string format} will be used.
   */
  private String            mConnectString;
  /**
   * Indicates whether or not each connection to this server should be dedicated for connections. This
   * defaults to false. Whether or not this works is based on the connect-string used.
   */
  private boolean           mDedicated = false;
  
  // List of all the RDBServers
  private static Map<String, RDBServer> mAllServers;
  private static List<RDBServer> mDefaultServers;

  /**
   * Loads the list of servers at startup.
   */
  static
  {
    setAll();
  }

  /**
   * Static initialisers run in textual order, so debug is still null while the static block above
   * loads the servers. Nothing reached from setAll may use it.
   */
  private static Debug debug = Debug.getInstance();


  /**
   * Constructor for RDBServer.
   */
  public RDBServer(String name, RDBVendor vendor, String machine)
  {
    mName = name;
    mVendor = vendor;
    setMachine(machine);
    mPort = vendor.getDefaultPort();
  }


  /**
   * Constructor for RDBServer for a database on a particular port
   */
  public RDBServer(String name, RDBVendor vendor, String machine, int port)
  {
    mName = name;
    mVendor = vendor;
    setMachine(machine);
    mPort = port;
  }

 
  /**
   * Given the tag for one XML 'RDBServer' element,
   * creates a RDBServer object that contains all
   * the information about it.
   */
  public RDBServer(XMLTag serverTag)
  {
    mName = getServerName(serverTag);
    // The vendor must be read before the port, because a missing port falls back to the vendor's
    // default.
    mVendor = getVendor(serverTag, mName);
    Integer port = getPortNumber(serverTag, mName);
    mPort = port != null ? port.intValue() :
        mVendor.getDefaultPort();
    setMachine(getAttribute(serverTag, MACHINE_ATT, mName));
    if (serverTag.getAttribute(SID_ATT) != null) setSID(serverTag.getAttribute(SID_ATT));
    if (serverTag.getAttribute(DRIVER_ATT) != null) setDriverName(serverTag.getAttribute(DRIVER_ATT));
    if (serverTag.getAttribute(CONNECT_STRING_ATT) != null) setConnectString(serverTag.getAttribute(CONNECT_STRING_ATT));
    if (serverTag.getAttribute(VERSION_ATT) != null) setVersion(serverTag.getAttribute(VERSION_ATT));
    // Any value other than "true" (in any case) means not dedicated.
    if (serverTag.getAttribute(DEDICATED_ATT) != null) 
      setIsDedicated("TRUE".equals(serverTag.getAttribute(DEDICATED_ATT).toUpperCase()));

  }

  /**
   * Vendors are tried in RDBVendor.values() order and the first non-null parse wins. Returns null
   * when no vendor recognises the URL.
   */
  public static RDBServer valueFromJDBCUrl(String url)
  {
    RDBServer server = null;
    List<RDBVendor> vendors = RDBVendor.values();
    for (RDBVendor vendor : vendors)
    {
      server = vendor.getRDBServerFromJDBCUrl(url);
      if (server != null) break;
    }
    return server;
  }
  
  public String toString()
  {
    AmgnStringBuilder strBuilder = new AmgnStringBuilder();

    if (StringUtil.isSet(getSID()))
    {
      // When the SID repeats the server name, both are shown on one line.
      if (getName().equals(getSID()))
      {
        strBuilder.appendln("Name/SID: " + getName());
      }
      else
      {
        strBuilder.appendln("Name: " + getName());
        strBuilder.appendln(" SID: " + getSID());
      }
    }
    else
    {
      strBuilder.appendln("Name: " + getName());
    }

    strBuilder.appendln("Vendor: " + mVendor.getName());

    if (StringUtil.isSet(mVersion))
      strBuilder.appendln("Version: " + mVersion);

    strBuilder.appendln("Host: " + getMachine());

    strBuilder.appendln("Port: " + String.valueOf(mPort));

    strBuilder.appendln("JDBC Driver: " + getDriverName());

    if (StringUtil.isSet(mConnectString))
      strBuilder.appendln("JDBC Connect String: " + mConnectString);

    if (isDedicated())
      strBuilder.appendln("Dedicated Connections: " + isDedicated());

    return(strBuilder.toString());
  }  
  
  

  /**
   * The driver name and connect-string are not written, so a server read back from this tag uses
   * the vendor defaults. The machine is written with its domain, so reading it back leaves it
   * unchanged.
   */
  public XMLTag toXMLTag()
  {
    XMLTag serverTag = new XMLTag("RDBServer");
    serverTag.setAttribute(NAME_ATT, getName());
    serverTag.setAttribute(VENDOR_ATT, getVendor().getName());
    serverTag.setAttribute(PORT_ATT, getPort() + "");
    serverTag.setAttribute(MACHINE_ATT, getMachine());

    if (getSID() != null) 
    {
      serverTag.setAttribute(SID_ATT, getSID());
    }

    if (getVersion() != null)
    {
      serverTag.setAttribute(VERSION_ATT, getVersion());     
    }
    
    if (isDedicated())
    {
      serverTag.setAttribute(DEDICATED_ATT, "true");
    }
    return(serverTag);
  }



  /***
    * Returns a new ImnxRDBConnection object to this server's database.
    * @param userName The user name you wish to connect as.
    * @param password The password of the user you wish to connect as.
    * @param database The database you wish to connect to.
    */
    public ImnxRDBConnection getImnxRDBConnection(String userName, String password, String database) throws RDBException
    {
      try
      {
         return(getVendor().getConnection(userName, password, this, database));
      }
      catch (SQLException e)
      {
        StringBuffer buff = new StringBuffer();
        buff.append("Couldn't establish a connection to server '");
        buff.append(getName());
        buff.append("' for user '" + userName + "'!");
        throw new RDBException(buff.toString(), e);
      }
    }

   /**
    * Creates a new connection pool on this host.
    */
   public ImnxConnectionPool getConnectionPool(String userName, String password,
                                               String schema, PoolSettings poolSettings) throws SQLException
   {
      return mVendor.getConnectionPool(userName, password, mName, schema, poolSettings);
   }



  /**
   * Creates a new connection pool on this host.
   */
  public ImnxConnectionPool getConnectionPool(String userName, String password, String schema,
                                              int minConnections, int maxConnections) throws SQLException
  {
    return(mVendor.getConnectionPool(userName, password, mName, schema, minConnections, maxConnections));
  }

 /**
   * Creates a new connection pool on this host with the
   * connection timout set (in seconds)
   */
  public ImnxConnectionPool getConnectionPool(String userName, String password, String schema,
                                              int minConnections, int maxConnections,
                                              int loginTimeoutSecs) throws SQLException
  {
    return(mVendor.getConnectionPool(userName, password, mName, schema, minConnections,
                                     maxConnections, loginTimeoutSecs));
  }


  /***
    * Returns the name of this server (no domain)
    */
  public String getName()
  {
    return(mName);
  }


  /**
   * Returns the name of the vendor
   */
  public RDBVendor getVendor()
  {
    return(mVendor);
  }

  public String getMachine()
  {
    return(mMachine);
  }

  public int getPort()
  {
    return mPort;
  }

  /**
   * Returns the JDBC driver name for use with a connection.
   */
  public String getDriverName()
  {
    // Resolved lazily and cached. A vendor default fetched once is kept even if the vendor's
    // default changes later.
    if (null == mDriverName) mDriverName = mVendor.getDefaultDriverName();
    return(mDriverName);
  }

  /**
   * Sets the JDBC driver name for use with creating a connection.
   * @param driverName The JDBC driver name.
   */
  public void setDriverName(String driverName)
  {
    mDriverName = driverName;
    // Forces the next connection to load the newly named driver class.
    mDriverInstantiated = false;
  }

  /**
   * Returns the JDBC connect-string for use with a connection.
   * @param databaseName The name of the schema you connect to if needed.
   */   
  public String getConnectString(String databaseName)
  {
    String connStr;
    // An explicit connect-string wins outright, and the dedicated setting is then not passed to
    // the vendor.
    if (mConnectString != null)
      connStr = mConnectString;
    else if (mDedicated)
    {
      RDBConnectStringSettings settings = new RDBConnectStringSettings();
      settings.put("dedicated", mDedicated+"");
      connStr =  mVendor.getConnectString(this, databaseName, settings);
    }
    else
      connStr = mVendor.getConnectString(this, databaseName);

    return(connStr);
  }

  /**
   * Sets the JDBC connect-string that will be used for connections made to this server.
   * @param connectString The JDBC connect-string.
   */
  public void setConnectString(String connectString)
  {
    mConnectString = connectString;
  }

  public void setVersion(String version)
  {
    mVersion= version;
  }

  public String getVersion()
  {
    return(mVersion);
  }

  public void setSID(String sid)
  {
    mSID = sid;
  }

  public String getSID()
  {
    return(mSID);
  }

  /**
   * Indicates whether or not this server has dedicated connections.
   * @param isDedicated If dedicated, this is true. Else false. 
   */
  public void setIsDedicated(boolean isDedicated)
  {
    mDedicated = isDedicated;
  }

  /**
   * Returns whether or not this server has dedicated connections. If true, and no connect string is set,
   * the "dedicated" entry is passed in the RDBConnectStringSettings.
   */
  public boolean isDedicated()
  {
    return(mDedicated);
  }
  

  /**
   * Builds the static list of servers from the server resource file.
   */
  public static void setAll() throws ParseException
  {
    // Looked up relative to this class's package.
    InputStream is = RDBServer.class.getResourceAsStream(SERVER_FILE);
    if (is == null)
      throw new ProgrammingException(
          "Can't open " + StringUtil.singleQuote(SERVER_FILE) +
          " as a resource for RDB Servers");
    try
    {
      try
      {
        setAll(is);
      }
      finally
      {
        // The stream is closed even when parsing fails. An IOException from close surfaces as a
        // ParseException.
        is.close();
      }
    }
    catch (IOException e) {throw new ParseException(e);}
  }
  
  /**
   * Builds the static list of servers from the given XML stream.
   */
  public static void setAll(InputStream inputStream) throws ParseException
  {
    // Servers are gathered into a fresh map and swapped in only after every tag parses. If any tag
    // fails, the previously loaded servers stay in place. Duplicate names, compared ignoring case,
    // are rejected by add.
    Map<String, RDBServer> allServers = new Hashtable<String, RDBServer>();
    XMLTag rootTag = new XMLTag(inputStream);
    
    for (XMLTag serverTag: (List<XMLTag>) (List) rootTag.getSubTags())
    {
      add(allServers, new RDBServer(serverTag));
    }

    mAllServers = allServers;
    // A snapshot of the servers read from the stream. Servers added or replaced later through add
    // or set do not appear here.
    mDefaultServers = new ArrayList<RDBServer>(allServers.values());
  }

 

  /**
   * Adds a new RDBServer to those available.  If there already is one with
   * the given name, throws a ProgrammingException.
   */
  public static void add(RDBServer newServer) throws ProgrammingException
  {
    add(mAllServers, newServer);
  }

  /**
   * Like add(RDBServer), but will override any existing RDBServer with the
   * same name.
   */
  public static void set(RDBServer server)
  {
    set(mAllServers, server);
  }

  /**
   * Returns the list of all RDBServers, each as a RDBServer
   * object that you can use to find out more about it.
   */
  public static Collection<RDBServer> getAll()
  {
    // This is the live values view of the map, not a copy, and its order is unspecified.
    return(mAllServers.values());
  }


  public static Collection<RDBServer> getDefaultServers()
  {
    return(Collections.unmodifiableCollection(mDefaultServers));
  }
   

  /**
   * Returns an iterator across all the RDBServers.
   */
  public static Iterator<RDBServer> iterator()
  {
    return(getAll().iterator());
  }

  /**
   * Returns a list of all the server names.
   */
  public static Collection<String> getAllNames()
  {
    List<String> allServerNames = new ArrayList<String>();
    Collection<RDBServer> allServers = getAll();

    for (Iterator<RDBServer> serversIter = allServers.iterator(); serversIter.hasNext();)
    {
      RDBServer server =  serversIter.next();
      allServerNames.add(server.getName());
    }

    return(allServerNames);
  }

  /**
   * Returns a list of the names of all the servers for
   * a particular vendor.
   */
  public static Collection<String> getAllNames(RDBVendor vendor)
  {
    Collection<RDBServer> allServers;
    List<String> allServerNames = new ArrayList<String>();

    allServers = getAll(vendor);
    for (Iterator<RDBServer> serversIter = allServers.iterator(); serversIter.hasNext();)
    {
      RDBServer server =  serversIter.next();
      allServerNames.add(server.getName());
    }

    return(allServerNames);
  }

  /**
   * Returns all RDBServer objects whose vendor is vendor
   */
  public static Collection<RDBServer> getAll(RDBVendor vendor)
  {
    List<RDBServer> servers = new ArrayList<RDBServer>(10);
    Iterator<RDBServer> serverIter = getAll().iterator();
    while (serverIter.hasNext())
    {
      RDBServer server = serverIter.next();
      if (server.getVendor().equals(vendor)) servers.add(server);
    }
    return(servers);
  }

  /**
   * Given a server name, will return the RDBServer object
   * that represents it.
   */
  public static RDBServer getByName(String serverName)
  {
    RDBServer server;
    // The lookup ignores case because keys are upper-cased. Returns null for an unknown name, and
    // a null name throws.
    server =  mAllServers.get(getIndexName(serverName));
    return(server);
  }




  /**
   * Compare the servers ... first based on vendor then based on name
   */
  public int compareTo(RDBServer anotherServer)
  {
    // Vendor first, then name ignoring case, matching how the server map keys names.
    int result = getVendor().compareTo(anotherServer.getVendor());
    if (0 == result) result =
        getName().toUpperCase().compareTo(anotherServer.getName().toUpperCase());
    return(result);
  }



  /**
   * Returns a connection to this server
   */
  protected Connection getConnection(String userName, String password, String schema, 
     int timeoutInSecs) throws RDBException
  {
    Connection conn = null;
    // The driver class must be loaded before DriverManager can find it on the connector thread.
    instantiateDriverClass();

    // The attempt runs on its own thread so this thread can stop waiting after the timeout. The
    // connector interrupts this thread when it finishes in time, whether it succeeded or failed.
    Connector connector = new Connector(userName, password, 
        schema, timeoutInSecs, Thread.currentThread());

    Thread connectorThread = new Thread(connector);
    connectorThread.start();
    
    // The connector interrupts this thread once it is done
    ThreadUtil.sleep((timeoutInSecs > 0 ? timeoutInSecs : TimeSpan.YEAR.getSeconds()) * TimeSpan.SECOND.getMilliseconds());

    // From here on the connector no longer interrupts this thread, and closes a connection it opens later.
    synchronized (connector)
    {
      connector.mAbandoned = true;
      if (connector.mInterrupted) Thread.interrupted();
    }

    // Checked before the connection because a failed attempt also leaves the connection null.
    // Checking the connection first would report the failure as a timeout.
    if (connector.getException() != null) 
    {
      throw connector.getException();
    }

    conn = connector.getConnection();
    if (null == conn)
    {
      // A null connection with no exception means the wait ran out before the connector finished.
      connectorThread.interrupt();      
      throw new RDBException("Attempt to establish connection to " + getName() + 
          " timed out after " + timeoutInSecs + " seconds!");
    }

    return(conn);
  }

  /**
   * Instantiates the JDBC driver class used for this vendor
   * so that we can use a {@link java.sql.DriverManager} connection
   * to connections of this vendor.
   */
  private void instantiateDriverClass()
  {
    if (! mDriverInstantiated)
    {
      // Instantiate the driver
      try
      {
        // Loading the class lets the driver register itself with DriverManager. The flag keeps
        // this to once per driver name.
        Class.forName(getDriverName());
        if (debug.isDebugOn())
        {
          // DriverManager's log writer is process-wide, so every JDBC connection logs to standard
          // output while debugging is on.
          DriverManager.setLogWriter(new PrintWriter(System.out));
        }
        mDriverInstantiated = true;
      }
      catch (ClassNotFoundException e)
      {
        throw new ProgrammingException(e);
      }
    }
  }





  /**
   * If the "machine" name doesn't contain a '.', the default network
   * domain is appended to it.
   */
  private void setMachine(String machine)
  {
    mMachine = machine;
    // "db1" becomes "db1.corp.example", while "db1.other" is kept as given. A null machine throws.
    if (machine.indexOf(".") == -1)
      mMachine += DEFAULT_NETWORK;
  }

 

 
  /**
   * Returns the name of the server and checks for errors.
   */
  private static String getServerName(XMLTag serverTag) throws ParseException
  {
    String serverName;
    serverName = serverTag.getAttribute(NAME_ATT);
    if (serverName == null)
    {
      throw new ParseException("Must supply the " +
          StringUtil.singleQuote(NAME_ATT) +
          "for an RDBServer");
    }
    return serverName;
  }

  /**
   * Returns the port number, or null if not specified in the attribute.
   */
  private static Integer getPortNumber(XMLTag serverTag, String serverName) throws ParseException
  {
    String portStr;
    Integer portBoxed = null;
    portStr = serverTag.getAttribute(PORT_ATT);
    // An absent or empty port yields null so the caller uses the vendor default. "abc" is a
    // ParseException.
    if (StringUtil.isSet(portStr))
    {
      try
      {
        portBoxed = Integer.parseInt(portStr);        
      }
      catch (NumberFormatException nfe)
      {
        throw new ParseException("The port for " + serverName +
            " must be an integer ... it is " + StringUtil.singleQuote(portStr));
      }
    }
    return portBoxed;
  }




  private static RDBVendor getVendor(XMLTag serverTag, String serverName) throws ParseException
  {
    String vendorName = getAttribute(serverTag, VENDOR_ATT, serverName);
    RDBVendor vendor = RDBVendor.valueOf(vendorName);
    if (vendor == null)
    {
      throw new ParseException("Don't know about vendor " + StringUtil.singleQuote(vendorName));
    }
    return vendor;
  }

  private static String getAttribute(XMLTag serverTag, String attribute, String serverName)
  {
    String value;
    value = serverTag.getAttribute(attribute);
    // Only a missing attribute is an error. An empty value is returned as is.
    if (value == null)
    {
      throw new ParseException("Must specify the " +
          StringUtil.singleQuote(attribute) +
          " attribute for server " + StringUtil.singleQuote(serverName));
    }
    return value;
  }

 


 

  /**
   * Adds a new RDBServer to those available.  If there already is one with
   * the given name, throws a ProgrammingException.
   *
   * @param whereToAdd The map to add the new server to
   * @param newServer The new RDBServer object to add
   */
  private static void add(Map<String, RDBServer> whereToAdd, RDBServer newServer) throws ProgrammingException
  {
    // The duplicate check uses the upper-cased key, so "Prod" and "PROD" clash.
    if (whereToAdd.get(getIndexName(newServer.getName())) != null)
    {
      throw new ProgrammingException(StringUtil.singleQuote(
          newServer.getName()) + " already " + "exists.  Use setServer() " +
          "instead.");
    }
    set(whereToAdd, newServer);
  }

  /**
   * Like add(RDBServer), but will override any existing RDBServer with the
   * same name.
   *
   * @param whereToAdd The map to add the new server to
   * @param newServer The new RDBServer object to add
   */
  private static void set(Map<String, RDBServer> whereToAdd, RDBServer newServer)
  {
    // Keys are upper-cased names, which gives every lookup through this map case-insensitive
    // matching.
    whereToAdd.put(getIndexName(newServer.getName()), newServer);
  }

  /**
   * Returns the name to be used inside the RDBServer hashmaps
   */
  private static String getIndexName(String name)
  {
    return(name.toUpperCase());
  }

  /**
   * Inner class that connects to a database and interrupts
   * the parent thread when done.
   */
  private class Connector implements Runnable
  {
    private String    mUser;
    private String    mPassword;
    private String    mDatabase;
    private int       mTimeout;
    private Connection mConn;
    private Thread    mParentThread;
    private RDBException  mException;
    private boolean   mAbandoned;
    private boolean   mInterrupted;

    public Connector(String user, String password, String database, int timeout,
                     Thread parentThread)
    {
      mUser = user;
      mPassword = password;
      mDatabase = database;
      mTimeout = timeout;
      mParentThread = parentThread;
    }

    public Connection getConnection()
    {
      return mConn;
    }

    public RDBException getException()
    {
      return mException;
    }

    public void run()
    {
      Connection conn = null;
      try
      {
        if (mTimeout > 0)
        {
          // DriverManager's login timeout is process-wide, so it stays set for later connections
          // on any thread. A timeout of zero or less leaves the current setting untouched.
          DriverManager.setLoginTimeout(mTimeout);
        }

        // Only SQLException is caught. Any other failure ends the thread before the interrupt
        // below, and the caller then waits out its full timeout.
        conn = DriverManager.getConnection(getConnectString(mDatabase), mUser, mPassword);
      }
      catch (SQLException e)
      {
        StringBuffer buff = new StringBuffer();
        buff.append("Couldn't establish a connection to server '");
        buff.append(RDBServer.this.getName());
        buff.append("' for user '" + mUser + "'!");
        mException = new RDBException(buff.toString(), e);
      }

      synchronized (this)
      {
        if (mAbandoned)
        {
          // The caller stopped waiting, so nobody else will use or close this connection.
          if (conn != null) try { conn.close(); } catch (SQLException e) { }
          return;
        }
        mConn = conn;
        mInterrupted = true;
        // Sent on success and on SQLException alike, so the sleeping caller wakes as soon as the
        // attempt ends.
        mParentThread.interrupt();
      }
    }
  }

}
