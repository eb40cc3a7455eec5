/*
 * Defines a closed set of database vendor singletons, each of which knows how to open a
 * connection, build a connection pool, form a JDBC connect string and report its driver class,
 * default port and name. The four constants are created in the static initializer, and each one
 * passes a sort order to the private constructor. That constructor appends the instance to a
 * shared static list. values, iterator and valueOf all read that list, so a lookup by name or by a
 * connection's metadata can only return one of the four instances. Oracle also overrides the date
 * attribute factory, the IN-clause limit and the parsing of a JDBC URL back into a server.
 */
package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.rdb.exception.RDBException;
import com.pelbetor.seattle.rdb.fourd.Amgn4DConnection;
import com.pelbetor.seattle.rdb.fourd.Amgn4DConnectionPool;
import com.pelbetor.seattle.rdb.oracle.ImnxOraConnection;
import com.pelbetor.seattle.rdb.oracle.ImnxOraConnectionPool;
import com.pelbetor.seattle.rdb.oracle.OracleDateAttribute;
import com.pelbetor.seattle.rdb.oracle.OraclePoolSettings;
import com.pelbetor.seattle.rdb.oracle.OracleUtil;
import com.pelbetor.seattle.rdb.sqlattribute.SQLDateAttribute;
import com.pelbetor.seattle.rdb.sqlserver.AmgnSQLServerConnection;
import com.pelbetor.seattle.rdb.sqlserver.AmgnSQLServerConnectionPool;
import com.pelbetor.seattle.rdb.sybase.ImnxSybConnection;
import com.pelbetor.seattle.rdb.sybase.ImnxSybConnectionPool;
import com.pelbetor.seattle.util.AmgnStringBuilder;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.MapUtil;
import com.pelbetor.seattle.util.StringUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Class hides implementation routines of Connection objects for the different
 * RDB vendors.
 */
public abstract class RDBVendor implements Comparable<RDBVendor>
{
    /**
     * Rank read only by compareTo; the constants use 1 through 4, so sorting puts Oracle, Sybase,
     * 4D and SQL Server in that order.
     */
    private int mSortOrder;
    
    /**
     * Registry filled by the constructor. It must stay declared above the vendor constants: static
     * fields initialise in textual order, so if the constants came first the constructor would add
     * to a null list and class initialisation would fail with a NullPointerException.
     */
    private static List<RDBVendor> sAllInstances =
        new ArrayList<RDBVendor>();
    
    private static final Debug debug =
        Debug.getInstance();
    
    /**
     * Private, so the only subclasses are the nested vendor classes below; every instance
     * registers itself, so any extra vendor built here would also become visible to values and
     * valueOf.
     */
    private RDBVendor(int sortOrder)
    {
        mSortOrder = sortOrder;
        
        sAllInstances.add(this);
    }
    
    public static List<RDBVendor> values()
    {
        // Read-only view in registration order (Oracle, Sybase, 4D, SQL Server), not sorted by
        // compareTo; callers cannot add or remove vendors through it.
        return Collections.unmodifiableList(sAllInstances);
    }

    /**
     * Sorts by the sort order specified in the constructor
     * @param other The other RDBVendor to compare this one to
     */
    public int compareTo(RDBVendor other)
    {
        int returnVal = 0;
        
        // Uses explicit branches instead of subtracting the two orders, which avoids int overflow
        // for extreme values; equal orders give 0.
        if(mSortOrder < other.mSortOrder)
        {
            returnVal = -1;
        }
        else if(mSortOrder > other.mSortOrder)
        {
            returnVal = 1;
        }
        
        return returnVal;
    }
    
    public static Iterator<RDBVendor> iterator()
    {
        // Iterates the same read-only view, so calling remove on this iterator throws
        // UnsupportedOperationException.
        return values().iterator();
    }
    
    /**
     * Get a connection to an RDB of this vendor.
     * @param userName The name used to log into the RDB.
     * @param password The password used to log into the RDB.
     * @param theRDBServer The RDBServer to connect to.
     * @param schemaName The schema to use.
     */
    public abstract ImnxRDBConnection getConnection(String userName,
                                                    String password,
                                                    RDBServer theRDBServer,
                                                    String schemaName)
    throws SQLException;
    
    /**
     * Get a collection of connections to an RDB of this vendor.
     * @param userName The name used to log into the RDB.
     * @param password The password used to log into the RDB.
     * @param rdbType The name of the RDB server.
     * @param rdbName The name of the database or schema.
     * @param minConnections the minimum number of connections to get initially
     * @param maxConnections the maximum number of connections to keep track of
     * simultaneously.
     */
    public abstract ImnxConnectionPool getConnectionPool(String userName,
                                                         String password,
                                                         String rdbType,
                                                         String rdbName,
                                                         int minConnections,
                                                         int maxConnections)
    throws SQLException;
    
    /**
     * Get a collection of connections to an RDB of this vendor.
     * @param userName The name used to log into the RDB.
     * @param password The password used to log into the RDB.
     * @param rdbType The name of the RDB server.
     * @param rdbName The name of the database or schema.
     * @param minConnections the minimum number of connections to get initially
     * @param maxConnections the maximum number of connections to keep track of
     * simultaneously.
     * @param loginTimeout the login timeout.
     */
    public abstract ImnxConnectionPool getConnectionPool(String userName,
                                                         String password,
                                                         String rdbType,
                                                         String rdbName,
                                                         int minConnections,
                                                         int maxConnections,
                                                         int loginTimeout)
    throws SQLException;
    
    /**
     * Get a collection of connections to an RDB of this vendor.
     * @param userName The name used to log into the RDB.
     * @param password The password used to log into the RDB.
     * @param rdbType The name of the RDB server.
     * @param rdbName The name of the database or schema.
     * @param poolSettings the pool settings to use to initialize and maintain the pool
     * @return the connection pool
     * @see PoolSettings
     */
    public abstract ImnxConnectionPool getConnectionPool(String userName,
                                                         String password,
                                                         String rdbType,
                                                         String rdbName,
                                                         PoolSettings poolSettings)
        throws SQLException;
    
    
    /**
     *
     * Get a JDBC connect string corresponding to this RDBServer
     * @param rdbServer RDBServer 
     * @param id database identifier
     * @return JDBC connect string corresponding to the RDBServer passed in
     */
    public String getConnectString(RDBServer rdbServer, String id)
    {
        // Passes null settings. Sybase and 4D ignore settings entirely, while Oracle and SQL
        // Server hand them to MapUtil.isSet to decide whether to add their optional parts.
        return getConnectString(rdbServer, id, null);
    }
    
    public abstract String getDefaultDriverName();
    
    public abstract int getDefaultPort();
 
    /**
     * Matched case-insensitively by valueOf, and through it against the product name reported by
     * JDBC metadata.
     */
    public abstract String getName();
        
    /**
     * Each vendor formats the URL its own way and uses id and settings differently, some ignoring
     * one or both, so callers cannot rely on either always appearing in the result.
     */
    public abstract String getConnectString(RDBServer rdbServer, String id, RDBConnectStringSettings settings);
    
    public String toString()
    {
        // For example, the Oracle constant prints as "Vendor: oracle".
        return "Vendor: " + getName();
    }
    
    public static RDBVendor valueOf(String name)
    {
        // Linear scan over the registered vendors comparing getName while ignoring case, so
        // "ORACLE" and "sqlserver" both match. A null or unknown name matches nothing, because
        // equalsIgnoreCase(null) is false, and the method returns null.
        for(RDBVendor vendor : values())
        {
            if(vendor.getName().equalsIgnoreCase(name))
            {
                return vendor;
            }
        }
        
        return null;
    }
    
    /**
     * Attempts to detect the RDB vendor from the Database MetaData
     * @param conn An open JDBC connection
     * @return The RDB vendor
     */
    public static RDBVendor getVendorFromDatabaseMetaData(Connection conn)
      throws SQLException
    {
        DatabaseMetaData aMetaData = conn.getMetaData();
        
        // The product name must equal a vendor name apart from case; a string that merely contains
        // a vendor name is not accepted.
        String rdbDriver = aMetaData.getDatabaseProductName();
        debug.msg("database metadata vendor string = '" + rdbDriver + "'");

        RDBVendor returnVal = valueOf(rdbDriver);

        // An unknown product raises RDBException here instead of returning null, so callers of
        // this method never receive null.
        if(null == returnVal)
        {
            throw new RDBException("Couldn't match the RDB vendor string '" +
                                   rdbDriver + "' to a known value!");
        }

        return returnVal;
    }
    /**
     * Attempt to get the <code>RDBServer</code> info from the JDBC connect string
     */
    public RDBServer getRDBServerFromJDBCUrl(String jdbcConnectStr)
    {
        // Default for vendors without a parser, returning null; among the vendors shown, only
        // OracleVendor overrides it.
        return null;
    }

    /**
     * Returns the maximum number of arguments allowed for an in clause 
     * in a WHERE clause
     */
    public int getMaxValuesForInClause()
    {
        // Fallback limit of 250, used by Sybase, 4D and SQL Server, which do not override it.
        return(250);
    }
    
    public SQLDateAttribute allocateDateAttribute( String name )
    {
        // Goes through a virtual call, so a subclass that overrides only the two-argument form
        // still controls this one; the date starts as null.
        return allocateDateAttribute( name , null );
    }
    
    public SQLDateAttribute allocateDateAttribute( String name , Date date )
    {
        // Generic attribute returned for every vendor except Oracle, which returns an
        // OracleDateAttribute.
        return new SQLDateAttribute(name , date );
    }

    /**
     * Vendor singletons. Because the constructors run in this textual order, sort orders 1 to 4
     * also match each vendor's position in the registry.
     */
    public static RDBVendor ORACLE = new OracleVendor(1);
    public static RDBVendor SYBASE = new SybaseVendor(2);
    public static RDBVendor FOURD = new FourDVendor(3);
    public static RDBVendor MS_SQLSERVER = new MSSQLServerVendor(4);

    /**
     * Sybase vendor: connections are built from the server's name rather than from the RDBServer
     * object, and pool settings are reduced to plain counts.
     */
    private static class SybaseVendor
    extends RDBVendor
    {
        public SybaseVendor(int sortOrder)
        {
            super(sortOrder);
        }
        
        public ImnxRDBConnection getConnection(String userName,
                                               String password,
                                               RDBServer theRDBServer,
                                               String schemaName)
        throws SQLException
        {
            // Only the server name and schema name are forwarded; the machine and port on the
            // RDBServer are not read here.
            return new ImnxSybConnection(userName,
                                         password,
                                         theRDBServer.getName(),
                                         schemaName);
        }
        
        public ImnxConnectionPool getConnectionPool(String userName,
                                                    String password,
                                                    String rdbType,
                                                    String rdbName,
                                                    int minConnections,
                                                    int maxConnections)
        throws SQLException
        {
            return new ImnxSybConnectionPool(userName,
                                             password,
                                             rdbType,
                                             rdbName,
                                             minConnections,
                                             maxConnections);
        }
        
        public ImnxConnectionPool getConnectionPool(String userName,
                                                    String password,
                                                    String rdbType,
                                                    String rdbName,
                                                    int minConnections,
                                                    int maxConnections,
                                                    int loginTimeout)
        throws SQLException
        {
            return new ImnxSybConnectionPool(userName,
                                             password,
                                             rdbType,
                                             rdbName,
                                             minConnections,
                                             maxConnections,
                                             loginTimeout);
        }
        
        public ImnxConnectionPool getConnectionPool(String userName,
                                                    String password,
                                                    String rdbType,
                                                    String rdbName,
                                                    PoolSettings poolSettings)
        throws SQLException
        {
            // Only the minimum and maximum counts are taken from poolSettings; a login timeout or
            // any other setting in it is not forwarded to the pool.
            return new ImnxSybConnectionPool(userName,
                                             password,
                                             rdbType,
                                             rdbName,
                                             poolSettings.getMinConnections(), 
                                             poolSettings.getMaxConnections());
        }
        

        public String getDefaultDriverName()
        {
            return "com.sybase.jdbc2.jdbc.SybDriver";
        }
        
        public int getDefaultPort()
        {
            return 4000;
        }
        
        public String getName()
        {
            return "sybase";
        }

        @Override
        public String getConnectString(RDBServer rdbServer, String id, RDBConnectStringSettings settings)
        {
            StringBuilder connectString = new StringBuilder();
            // Builds jdbc:sybase:Tds:machine:port/id and ignores settings. For example, machine
            // dbhost, port 4000 and id sales give jdbc:sybase:Tds:dbhost:4000/sales; a null id is
            // appended as the text null.
            connectString.append("jdbc:sybase:Tds:");
            connectString.append(rdbServer.getMachine());
            connectString.append(":");
            connectString.append(rdbServer.getPort());
            connectString.append("/");
            connectString.append(id);
            
            return connectString.toString();
        }
    }

    private static class OracleVendor
    extends RDBVendor
    {
        public OracleVendor(int sortOrder)
        {
            super(sortOrder);
        }
        
        public ImnxRDBConnection getConnection(String userName,
                                               String password,
                                               RDBServer theRDBServer,
                                               String schemaName)
        throws SQLException
        {
            // The schema stays null when StringUtil.isSet rejects the name, so ImnxOraConnection
            // receives null rather than an RDBSchema with that name.
            RDBSchema schema = null;
            
            if(StringUtil.isSet(schemaName))
            {
                schema = new RDBSchema(schemaName);
            }
            
            return new ImnxOraConnection(userName,
                                         password,
                                         theRDBServer,
                                         schema);
        }
        
        public ImnxConnectionPool getConnectionPool(String userName,
                                                    String password,
                                                    String rdbType,
                                                    String rdbName,
                                                    int minConnections,
                                                    int maxConnections)
        throws SQLException
        {
            // rdbType is treated as a server name and resolved through RDBServer.getByName, and
            // rdbName becomes the schema; the setters chain, so one settings object carries both
            // counts.
            OraclePoolSettings settings = new OraclePoolSettings();
            settings.setMinConnections(minConnections).setMaxConnections(maxConnections);
            return new ImnxOraConnectionPool(userName,
                                             password,
                                             RDBServer.getByName(rdbType),
                                             new RDBSchema(rdbName),
                                             settings);
        }
        
        public ImnxConnectionPool getConnectionPool(String userName,
                                                    String password,
                                                    String rdbType,
                                                    String rdbName,
                                                    int minConnections,
                                                    int maxConnections,
                                                    int loginTimeout)
        throws SQLException
        {
            OraclePoolSettings settings = new OraclePoolSettings();
            // Same as the two-count form, with the login timeout chained onto the same settings
            // object.
            settings.setMinConnections(minConnections).setMaxConnections(maxConnections).
                setLoginTimeout(loginTimeout);
            return new ImnxOraConnectionPool(userName,
                                             password,
                                             RDBServer.getByName(rdbType),
                                             new RDBSchema(rdbName),
                                             settings);
        }
        
        public ImnxConnectionPool getConnectionPool(String userName,
                                                    String password,
                                                    String rdbType,
                                                    String rdbName,
                                                    PoolSettings poolSettings)
        throws SQLException
        {
            OraclePoolSettings settings = null;
            // An OraclePoolSettings is used as is, so the pool shares the caller's object; any
            // other PoolSettings is passed to the OraclePoolSettings constructor to build an
            // Oracle-specific one.
            if(poolSettings instanceof OraclePoolSettings)
            {
                settings = (OraclePoolSettings)poolSettings;
            }
            else
            {
                settings = new OraclePoolSettings(poolSettings);
            }
            return new ImnxOraConnectionPool(userName,
                                             password,
                                             RDBServer.getByName(rdbType),
                                             new RDBSchema(rdbName),
                                             settings);
        }
        

        public String getDefaultDriverName()
        {
            return "oracle.jdbc.driver.OracleDriver";
        }
        
        public int getDefaultPort()
        {
            return 1521;
        }
        
        public String getName()
        {
            return "oracle";
        }

        @Override
        public String getConnectString(RDBServer rdbServer, String id, RDBConnectStringSettings settings)
        {
            // construct the connect string
            StringBuilder returnVal = new StringBuilder();
            // Without settings, machine dbhost, port 1521 and SID ORCL give
            // jdbc:oracle:thin:@dbhost:1521:ORCL. This vendor does not use the id parameter.
            returnVal.append("jdbc:oracle:thin:@");

            // Falls back to the server's name when no SID is set, so a server named ORCL with no
            // SID yields the same URL as a server with SID ORCL.
            String rdbSID = StringUtil.isSet(rdbServer.getSID()) ?
                            rdbServer.getSID() : rdbServer.getName();

            // With settings, the descriptor form is written instead; the same server plus
            // dedicated=true gives
            // jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=dbhost)(PORT=1521)))(CONNECT_DATA=(SID=ORCL)(SERVER=DEDICATED))).
            if(MapUtil.isSet(settings))
            {
                returnVal.append("(DESCRIPTION=");
                returnVal.append("(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)");
                returnVal.append("(HOST=" + rdbServer.getMachine() + ")");
                returnVal.append("(PORT=" + rdbServer.getPort() + ")");
                // Closes ADDRESS and ADDRESS_LIST. The double parenthesis at the end closes
                // CONNECT_DATA and DESCRIPTION, so any new element must go between them to keep
                // the nesting balanced.
                returnVal.append("))");
                returnVal.append("(CONNECT_DATA=");

                returnVal.append("(SID=" + rdbSID + ")");
                // Only the dedicated key is read. It is null-checked before toUpperCase, so true,
                // True and TRUE all add SERVER=DEDICATED, while any other key only switches on the
                // descriptor form.
                if(null != settings.get("dedicated")
                    && "TRUE".equals(settings.get("dedicated").toUpperCase()))
                {
                    returnVal.append("(SERVER=DEDICATED)");
                }
                returnVal.append("))");
            }
            else
            {
                returnVal.append(rdbServer.getMachine() + ":" +
                                 rdbServer.getPort() + ":" +
                                 rdbSID);
            }

            return returnVal.toString();
        }

        public RDBServer getRDBServerFromJDBCUrl(String jdbcConnectStr)
        {
            RDBServer rdbServer = null;

            try
            {
                // expects jdbc:<vendor>:thin:@<machine>:<port>:<SID>
                String[] jdbcParts = jdbcConnectStr.split(":");
                // For example, jdbc:oracle:thin:@dbhost:1521:ORCL splits into jdbc, oracle, thin,
                // @dbhost, 1521 and ORCL. Element 1 picks the vendor through valueOf, so an
                // unknown vendor word gives a null vendor rather than an exception.
                RDBVendor rdbType = RDBVendor.valueOf(jdbcParts[1]);
                // The text after the @ is the machine; when there is no @, indexOf returns -1 and
                // the whole element is kept.
                String rdbServerMachine = jdbcParts[3].substring(jdbcParts[3].indexOf("@") + 1);
                // A non-numeric port throws NumberFormatException, which the catch below turns
                // into a null result.
                int rdbServerPort = Integer.parseInt(jdbcParts[4]);
                String rdbServerSID = jdbcParts[5];
                // The SID doubles as the server name and is also stored as the SID; any parts
                // after the sixth are ignored.
                rdbServer = new RDBServer(rdbServerSID,
                                          rdbType,
                                          rdbServerMachine,
                                          rdbServerPort);
                rdbServer.setSID(rdbServerSID);
           }
           catch(Exception e)
           {
               // unparseable connect string; leaves null
           }

           // Null for any string that fails to parse. That includes a null input and the
           // descriptor form built by getConnectString, which splits into only four parts, so
           // reading element 4 throws.
           return rdbServer;
        }

        /**
         * Returns the maximum number of arguments allowed for an in clause 
         * in a WHERE clause
         */
        public int getMaxValuesForInClause()
        {
            // Oracle's limit comes from OracleUtil instead of the default 250.
            return(OracleUtil.getMaxValuesForInClause());
        }
        
        public SQLDateAttribute allocateDateAttribute( String name )
        {
            return allocateDateAttribute( name , null );
        }
        
        public SQLDateAttribute allocateDateAttribute( String name , Date date )
        {
            // Both Oracle overloads end here with the Oracle-specific date attribute.
            return new OracleDateAttribute(name , date );
        }
       
    }
    
    private static class FourDVendor
    extends RDBVendor
    {
        public FourDVendor(int sortOrder)
        {
            super(sortOrder);
        }
        
        public ImnxRDBConnection getConnection(String userName,
                                               String password,
                                               RDBServer theRDBServer,
                                               String schemaName)
        throws SQLException
        {
            // The schema name is ignored; only the server's name is passed.
            return new Amgn4DConnection(userName,
                                        password,
                                        theRDBServer.getName());
        }
        
        public ImnxConnectionPool getConnectionPool(String userName,
                                                    String password,
                                                    String rdbType,
                                                    String rdbName,
                                                    int minConnections,
                                                    int maxConnections)
        throws SQLException
        {
            // rdbName is not passed, so a 4D pool is identified by rdbType alone.
            return new Amgn4DConnectionPool(userName,
                                            password,
                                            rdbType,
                                            minConnections,
                                            maxConnections);
        }
        
        public ImnxConnectionPool getConnectionPool(String userName,
                                                    String password,
                                                    String rdbType,
                                                    String rdbName,
                                                    int minConnections,
                                                    int maxConnections,
                                                    int loginTimeout)
        throws SQLException
        {
            return new Amgn4DConnectionPool(userName,
                                            password,
                                            rdbType,
                                            minConnections,
                                            maxConnections,
                                            loginTimeout);
        }
        
        public ImnxConnectionPool getConnectionPool(String userName,
                                                    String password,
                                                    String rdbType,
                                                    String rdbName,
                                                    PoolSettings poolSettings)
        throws SQLException
        {
            // Only the minimum and maximum counts are forwarded from poolSettings.
            return new Amgn4DConnectionPool(userName,
                                            password,
                                            rdbType,
                                            poolSettings.getMinConnections(),
                                            poolSettings.getMaxConnections());
        }
        
        public String getDefaultDriverName()
        {
            return "com.fourd.jdbc.DriverImpl";
        }
        
        public int getDefaultPort()
        {
            return 19813;
        }
        
        public String getName()
        {
            return "4D";
        }

        @Override
        public String getConnectString(RDBServer rdbServer, String id, RDBConnectStringSettings settings)
        {
            // Builds jdbc:4d:machine:port and ignores both id and settings; machine dbhost and
            // port 19813 give jdbc:4d:dbhost:19813.
            StringBuilder connectString = new StringBuilder();
            connectString.append("jdbc:4d:");
            connectString.append(rdbServer.getMachine());
            connectString.append(":");
            connectString.append(rdbServer.getPort());

            return connectString.toString();
        }
    }
    
    private static class MSSQLServerVendor
    extends RDBVendor
    {
        public MSSQLServerVendor(int sortOrder)
        {
            super(sortOrder);
        }
        
        public ImnxRDBConnection getConnection(String userName,
                                               String password,
                                               RDBServer theRDBServer,
                                               String schemaName)
        throws SQLException
        {
            // Unlike Sybase and 4D, the whole RDBServer is passed along with the schema name.
            return new AmgnSQLServerConnection(userName,
                                               password,
                                               theRDBServer,
                                               schemaName);
        }
        
        public ImnxConnectionPool getConnectionPool(String userName,
                                                    String password,
                                                    String rdbType,
                                                    String rdbName,
                                                    int minConnections,
                                                    int maxConnections)
        throws SQLException
        {
            // Uses the base PoolSettings rather than an Oracle subclass; rdbType is resolved to a
            // server by name, and rdbName is passed as a plain string.
            PoolSettings settings = new PoolSettings();
            settings.setMinConnections(minConnections).setMaxConnections(maxConnections);
            return new AmgnSQLServerConnectionPool(userName,
                                                  password,
                                                  RDBServer.getByName(rdbType),
                                                  rdbName,
                                                  settings);
        }
        
        public ImnxConnectionPool getConnectionPool(String userName,
                                                    String password,
                                                    String rdbType,
                                                    String rdbName,
                                                    int minConnections,
                                                    int maxConnections,
                                                    int loginTimeout)
        throws SQLException
        {
            PoolSettings settings = new PoolSettings();
            settings.setMinConnections(minConnections).setMaxConnections(maxConnections).
                setLoginTimeout(loginTimeout);
            return new AmgnSQLServerConnectionPool(userName,
                                                   password,
                                                   RDBServer.getByName(rdbType),
                                                   rdbName,
                                                   settings);
        }
        
        public ImnxConnectionPool getConnectionPool(String userName,
                                                    String password,
                                                    String rdbType,
                                                    String rdbName,
                                                    PoolSettings poolSettings)
        throws SQLException
        {
            // The caller's PoolSettings is passed unchanged, so every setting reaches the pool,
            // unlike the Sybase and 4D forms.
            return new AmgnSQLServerConnectionPool(userName,
                                                   password,
                                                   RDBServer.getByName(rdbType),
                                                   rdbName,
                                                   poolSettings);
        }
        
        public String getDefaultDriverName()
        {
            return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        }
        
        public int getDefaultPort()
        {
            return 1433;
        }
        
        public String getName()
        {
            return "SQLServer";
        }

        @Override
        public String getConnectString(RDBServer rdbServer, String id, RDBConnectStringSettings settings)
        {
            AmgnStringBuilder returnVal = new AmgnStringBuilder();
            returnVal.setDelimeter(";");
            returnVal.append("jdbc:sqlserver://");
            returnVal.append(rdbServer.getMachine());
            returnVal.append(":");
            returnVal.append(rdbServer.getPort());
            
            //named instance, when a SID is set
            if(StringUtil.isSet(rdbServer.getSID()))
            {
                // The Java literal is a single backslash, so machine dbhost and SID INST produce
                // instanceName=dbhost\INST.
                returnVal.delimitedAppend("instanceName=" + rdbServer.getMachine() + "\\" + rdbServer.getSID());
            }
            
            //database name only when provided
            if(StringUtil.isSet(id))
            {
                returnVal.delimitedAppend("databaseName=" + id);
            }
            
            // Each settings entry becomes key=value, appended in the map's key order after the
            // instance and database entries.
            if(MapUtil.isSet(settings))
            {
                for (String key : settings.keySet())
                {
                    returnVal.delimitedAppend(key + "=" + settings.get(key));
                }
             }

            return returnVal.toString();
        }
    }

 }
