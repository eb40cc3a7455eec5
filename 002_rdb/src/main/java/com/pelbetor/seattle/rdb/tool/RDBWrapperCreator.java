package com.pelbetor.seattle.rdb.tool;

import com.pelbetor.seattle.rdb.ImnxRDBConnection;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.oracle.ImnxOraConnection;
import com.pelbetor.seattle.rdb.sybase.ImnxSybConnection;
import com.pelbetor.seattle.util.StringUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 *
 * Generic RDB wrapper creator class.  Takes a template and emits a RDB
 * wrapper class.  Requires a DB connection.
 * See the CONSTANTS defined below for special substitution strings you
 * can include in the template.
 *
 */
public class RDBWrapperCreator
{
    /**
     * The first character of the platform file separator; getFileName uses it to turn package dots
     * into directory separators.
     */
    private final char SLASH = (System.getProperty("file.separator")).charAt(0);
    private static final String NL = System.getProperty("line.separator");

    // special substitution strings
    protected final String CONST_SCOPE  = "<CONST_SCOPE>";
    protected final String PACKAGE_NAME = "<PACKAGE_NAME>";
    protected final String CLASS_NAME   = "<CLASS_NAME>";
    protected final String TABLE_NAME   = "<TABLE_NAME>";
    protected final String SEQUENCE_NAME= "<SEQUENCE_NAME>";
    protected final String SCHEMA_NAME  = "<SCHEMA_NAME>";
    protected final String SET_SCHEMA_NAME  = "<SET_SCHEMA_NAME>";  // statement to set schema, Oracle only
    protected final String COLUMN_NAMES = "<COLUMN_NAMES>";
    protected final String VENDOR_NAME_LC = "<VENDOR_NAME_LC>";
    protected final String VENDOR_NAME_PC = "<VENDOR_NAME_PC>";
    protected final String VENDOR_NAME_PREFIX = "<VENDOR_NAME_PREFIX>";
    protected final String ACCESSORS    = "<ACCESSORS>";
    protected final String INIT_TABLE   = "<INIT_TABLE>";
    protected final String INIT_ATTRIBUTE_LIST = "<INIT_ATTRIBUTE_LIST>";
    protected final String COLUMN_LENGTHS = "<COLUMN_LENGTHS>";

    ////////////////// Instance variables ////////////////

    private String templateFileName  = null;
    private String packageName       = null;
    private String className         = null;
    private String tableName         = null;
    private String sequenceName      = null;
    private String idColumnName      = null;
    private String vendorName        = null;
    private String dbName            = null; // sybase only
    private String serviceName       = null;
    private String userName          = "readonly";
    private String passWord          = "readonly";
    private String schema            = null;
    private String baseDir           = null;
    private String constScope        = "public"; // default to public constants
    private boolean bigDecimalFlag   = false; // by default, don't use BigDecimals
    private boolean overWriteFlag    = false; // by default, don't overwrite existing targets
    private boolean extendRDBRowFlag = false; // by default, don't extend from RDBRow in new class
    /**
     * One entry per column, in the order getColumns returns them. The generated constants and
     * accessors follow that order.
     */
    private Vector columnMetaData = new Vector();  // vector of ColData populated after DB Connection

////////////////////////// Public methods /////////////////////////////

    /**
     *  Use a properties file to set parameter values.
     *  By using a properties file, you don't have to have 100
     *  character long command lines.
     */
    public void setParmsFromPropFile( String propfile ) throws IOException
    {
        Properties props = new Properties();
        FileInputStream in = new FileInputStream(propfile);
        try
        {
            props.load( in );
        }
        finally
        {
            in.close();
        }

        setPackageName( props.getProperty("PACKAGE") );
        setClassName( props.getProperty("CLASS") );
        setTableName( props.getProperty("TABLE") );
        setSequenceName( props.getProperty("SEQUENCE") );
        // VENDOR must be present and non-empty, because setVendorName reads its first character.
        setVendorName( props.getProperty("VENDOR") );
        setDbName( props.getProperty("DB") );
        setServiceName( props.getProperty("SERVICE") );
        // A missing USER or PASSWORD key sets null here, which replaces the "readonly" default.
        // isSet then reports the parameter as missing.
        setUserName( props.getProperty("USER") );
        setPassWord( props.getProperty("PASSWORD") );
        setSchemaName( props.getProperty("SCHEMA") );
        setIdColumnName( props.getProperty("IDCOLUMN") );
        setBaseDir( props.getProperty("BASE_DIR") );
        setTemplateFileName( props.getProperty("TEMPLATE_FILE") );
        setConstScope( props.getProperty("CONSTANT_SCOPE", getConstScope()) );
        // A missing key gives null, and Boolean.valueOf(null) is false, so an absent flag means
        // off. Only "true", in any letter case, turns a flag on.
        setOverWriteFlag( Boolean.valueOf(props.getProperty("OVERWRITE")).booleanValue() );
        setBigDecimalFlag( Boolean.valueOf(props.getProperty("USE_BIGDECIMAL")).booleanValue() );
        setExtendRDBRowFlag( Boolean.valueOf(props.getProperty("EXTEND_RDB_ROW")).booleanValue() );
    }


    /**
     * reads the database meta data for the given table, then writes out
     * a java wrapper class based on it
     */
    public void getWrapper() throws FileNotFoundException, IOException,  SQLException
    {

        // Missing parameters only print messages and return. No exception is thrown and no file is
        // written.
        if( !isSet() )
        {
            System.err.println("left out some parms: please see error above and check your entries.");
        }
        else
        {
            loadMetaData();
            if( null != getTemplateFileName() )
            {
                writeTemplatedFile();
            }
            else
            {
                System.err.println("Must supply template file name");
            }
        }
    }

    public void setTemplateFileName( String fileName )
    {
        templateFileName = fileName;
    }
    public String getTemplateFileName(){ return templateFileName; }



    public void setPackageName( String pkgname )
    {
        packageName = pkgname;
    }
    public String getPackageName(){ return packageName; }



    public void setClassName( String classname )
    {
        className = classname;
    }
    public String getClassName(){ return className; }



    public void setTableName( String tableName )
    {
        this.tableName = tableName;
    }
    public String getTableName(){ return tableName; }

    public void setSequenceName( String seqName )
    {
        this.sequenceName = seqName;
    }
    public String getSequenceName(){ return sequenceName; }

    public void setIdColumnName( String idColumnName )
    {
        this.idColumnName = idColumnName;
    }
    public String getIdColumnName(){ return idColumnName; }

    public void setVendorName( String vendor )
    {
        // convert to UCFirst
        char[] vchars = vendor.toLowerCase().toCharArray();
        vchars[0] = Character.toUpperCase( vchars[0] );
        this.vendorName = new String( vchars );
    }
    public String getVendorName(){ return vendorName; }

    /** vendor prefix - first three chars */
    public String getVendorPrefix(){ return vendorName.substring(0,3); }

    public void setDbName( String dbName )
    {
        this.dbName = dbName;
    }
    public String getDbName(){ return dbName; }

    public void setServiceName( String svcName )
    {
        this.serviceName = svcName;
    }
    public String getServiceName(){ return serviceName; }



    public void setUserName( String uname )
    {
        userName = uname;
    }
    public String getUserName(){ return userName; }

    public void setPassWord( String pword )
    {
        passWord = pword;
    }

    public String getPassWord(){  return passWord; }


    public void setSchemaName( String schemaName )
    {
        this.schema = schemaName;
    }
    public String getSchemaName(){ return schema; }

    /** base directory, i.e., directory above package directory */
    public void setBaseDir( String base )
    {
        baseDir = base;
    }
    public String getBaseDir() { return baseDir; }

    /** This is used when writing out the ColData constants: the
     * scope on the constants (e.g., public, private, etc.) can
     * be specified on the command line.
     */
    public void setConstScope( String scope )
    {
        // don't set to anything other than these
        String lscope = scope.toLowerCase();
        if( lscope.equals("private") ||
            lscope.equals("protected") ||
            lscope.equals("public") ||
            lscope.equals("")
          )
            constScope = lscope;
    }
    public String getConstScope(){ return constScope; }


    public void setOverWriteFlag( boolean flag )
    {
        overWriteFlag = flag;
    }

    public boolean getOverWriteFlag()
    {
        return overWriteFlag;
    }

    public void setBigDecimalFlag( boolean flag )
    {
        bigDecimalFlag = flag;
    }

    public boolean getBigDecimalFlag()
    {
        return bigDecimalFlag;
    }


    public void setExtendRDBRowFlag( boolean flag )
    {
        extendRDBRowFlag = flag;
    }

    public boolean getExtendRDBRowFlag()
    {
        return extendRDBRowFlag;
    }


    /** complete filename - baseDir + SLASH + package..String + SLASH + className +  ".java" */
    public String getFileName()
    {
        StringBuffer buf = new StringBuffer();
        if( null != getBaseDir() )
        {
            buf.append(getBaseDir());
            buf.append(SLASH);
            buf.append(getPackageName().replace('.',SLASH));
            buf.append(SLASH);
        }
        buf.append(getClassName()); // Java style classname
        buf.append(".java");
        return buf.toString();
    }


////////////////////////// protected methods ///////////////////////////////////////

    protected boolean isSet()
    {
        StringBuffer errBuf = new StringBuffer(); // output any errors with returned boolean

        if( null == getPackageName() )
            errBuf.append("null package name\n");
        if( null == getClassName() )
            errBuf.append("null class name\n");
        if( null == getTableName() )
            errBuf.append("null table name\n");
        if( null == getVendorName() )
            errBuf.append("null vendor name\n");
        if( null == getServiceName() )
            errBuf.append("null service / server name\n");
        if( null == getUserName() )
            errBuf.append("null user name\n");
        if( null == getPassWord() )
            errBuf.append("null password\n");
        if( null == getTemplateFileName() )
            errBuf.append("null template file\n");

        if( errBuf.length() > 0 )
        {
            System.err.println(errBuf.toString());
            return false;
        }
        // The vendor-specific checks come after the null checks because they call getVendorName(),
        // which must not be null by this point.
        if( null == getSchemaName() && getVendorName().equalsIgnoreCase("oracle") )
        {
            System.err.println("null schema name");
            return false;
        }
        if( null == getDbName() && getVendorName().equalsIgnoreCase("sybase") )
        {
            System.err.println("null db name");
            return false;
        }
        return true;
    }

    /** write the meta data into ColData objects.
     *  we need the following basic info:
     *   java datatype
     *   sql datatype (int)
     *   column length (size)
     *   primary key flag
     */
    protected void loadMetaData() throws SQLException
    {
        ImnxRDBConnection conn = null;
        Statement stmt = null; // just used for clean up
        ResultSet rs = null;

        try
        {
            // set up the connection
            if( getVendorName().equalsIgnoreCase("oracle") )
            {
                conn = new ImnxOraConnection( getUserName(), getPassWord(), getServiceName() );
            }
            else
            {
                conn = new ImnxSybConnection( getUserName(), getPassWord(), getServiceName(), getDbName() );
            }

            // get the meta data:
            // to find out if there is no idColumn given, we need to get
            // a list of columns with primary keys
            DatabaseMetaData dmeta = conn.getMetaData();
            rs = dmeta.getPrimaryKeys( null, getSchemaName(), getTableName() );

            // store these in a vector, in case we need it.
            Vector pkColNames = new Vector();
            while( rs.next() )
            {
                String colname = rs.getString("COLUMN_NAME");
                pkColNames.add( colname );
            }
            // set idColumn to the PK *if* null and there is only one PK column.
            // otherwise, it must be specified
            if( null == getIdColumnName() && 1 == pkColNames.size() )
            {
                setIdColumnName((String)pkColNames.elementAt(0));
            }

            rs.close();
            // For Oracle, the foreign key columns are read with a hand-written query.
            if( getVendorName().equals("Oracle") )
            {
                StringBuffer qry = new StringBuffer();
                // this query should be made portable.
                qry.append("SELECT a.table_name, a.column_name AS FKCOLUMN_NAME, " + NL );
                qry.append("       a.constraint_name, b.constraint_type " + NL );
                qry.append("FROM   all_cons_columns a, all_constraints b " + NL );
                qry.append("WHERE  a.constraint_name = b.constraint_name " + NL );
                qry.append("  AND  a.table_name = b.table_name " + NL);
                qry.append("  AND  a.owner = b.owner " + NL);
                qry.append("  AND  a.owner = " + sq(getSchemaName()) + NL );
                qry.append("  AND  a.table_name = " + sq(getTableName()) + NL );
                qry.append("  AND b.constraint_type = " + sq("R") + NL );
                rs = SQLUtil.executeQuery( conn, qry.toString() );
                stmt = rs.getStatement();
            }
            else // for other vendors, get a list of foreign keys
                rs = dmeta.getImportedKeys( null, getSchemaName(), getTableName() );

            // Foreign key column names, also used by the DECIMAL mapping.
            Vector foreignKeyColNames = new Vector();
            while( rs.next() )
            {
                String colname = rs.getString("FKCOLUMN_NAME");
                foreignKeyColNames.add( colname );
            }
            // get the list of columns, and iterate over it, creating
            // ColData objects for each entry.
            rs.close();
            rs = dmeta.getColumns( null, getSchemaName(), getTableName(), null );
            while( rs.next() )
            {
                // extract relevant data from rset
                String colname = rs.getString("COLUMN_NAME");
                int sqltype = rs.getInt("DATA_TYPE");
                int colsize = rs.getInt("COLUMN_SIZE");
                int colDecimalDigits = rs.getInt("DECIMAL_DIGITS");
                String typeName = rs.getString("TYPE_NAME").toUpperCase();

                // set defaults
                String javatype = "UNKNOWN!!!!!!!";
                String attributePrefix  = "SQLUNKNOWN!!!!!!!";

                // based on sqltype (the second argument), set the Java type and attribute prefix
                switch( sqltype )
                {
                    case Types.BIT:
                        javatype = "Boolean";
                        attributePrefix  = "SQLBoolean";
                        break;
                    case Types.SMALLINT:
                    case Types.TINYINT:
                    case Types.INTEGER:
                        javatype = "Integer";
                        attributePrefix  = "SQLInt";
                        break;
                    case Types.BIGINT:
                        javatype = "Long";
                        attributePrefix  = "SQLLong";
                        break;
                    // The DECIMAL type is split into three Java types. PK, FK and *_ID columns
                    // always map to Long, and so do columns with zero decimal digits unless their
                    // size is exactly 22. For example, a column of size 10 with 0 digits becomes
                    // Long, while size 22 with 0 digits, or any size with digits, becomes
                    // BigDecimal under -useBD and Double otherwise.
                    case Types.NUMERIC:
                    case Types.DECIMAL:
                        // if decimal digits is zero and column size isn't 22,
                        // assume we will store a long here.
                        // Also, if the columnname ends in _ID, or it is
                        // a PK or FK col, assume it's a long
                        if( pkColNames.contains(colname) ||
                            foreignKeyColNames.contains(colname) ||
                            colname.toUpperCase().endsWith("_ID") ||
                            ( 0 == colDecimalDigits && 22 != colsize ) )
                        {
                            javatype = "Long";
                            attributePrefix  = "SQLLong";
                        }
                        // if flag is set, use BigDecimal for DECIMAL data types
                        else if( getBigDecimalFlag() )
                        {
                            javatype = "BigDecimal";
                            attributePrefix  = "SQLBigDecimal";
                        }
                        else
                        {
                            javatype = "Double";
                            attributePrefix  = "SQLDouble";
                        }
                        break;
                    case Types.DOUBLE:
                    case Types.FLOAT:
                        javatype = "Double";
                        attributePrefix  = "SQLDouble";
                        break;
                    case Types.REAL:
                        javatype = "Float";
                        attributePrefix  = "SQLFloat";
                        break;
                    case Types.CHAR:
                    case Types.VARCHAR:
                        javatype = "String";
                        attributePrefix  = "SQLString";
                        break;
                    case Types.LONGVARCHAR:
                        javatype = "String";
                        attributePrefix  = "SQLLongVarchar";
                        break;
                    case Types.DATE:
                    case Types.TIME:
                    case Types.TIMESTAMP:
                        javatype = "Date";
                        attributePrefix  = "SQLDate";
                        break;
                    case Types.BLOB:
                    case Types.LONGVARBINARY:
                        javatype = "byte[]";
                        attributePrefix  = "SQLBlob";
                        break;
                    case Types.CLOB:
                        javatype = "String";
                        attributePrefix  = "SQLClob";
                        break;
                    case Types.OTHER:   // some drivers report CLOB/BLOB this way
                        if( typeName.equals("CLOB") )
                        {
                            javatype = "String";
                            attributePrefix  = "SQLClob";
                        }
                        else if( typeName.equals("BLOB" ) )
                        {
                            javatype = "byte[]";
                            attributePrefix  = "SQLBlob";
                        }
                        break;
                    case Types.BINARY:
                    case Types.VARBINARY:
                        // SQLByteArray
                        javatype = "byte[]";
                        attributePrefix  = "SQLByteArray";
                        break;

                }

                // now store the data into ColData
                ColData metaData = new ColData( colname, sqltype, colsize, javatype, attributePrefix );

                // add the ColData object to the Vector
                columnMetaData.add( metaData );
            }
            // A table name that matches nothing returns an empty column list rather than an error,
            // so this check turns that case into a failure before any file is written.
            if( 0 == columnMetaData.size() )
            {
                throw new SQLException( "No columns were found for this table: " +
                                        getTableName() + ".  Check to make sure" +
                                        " that the table name specified is correct. " +
                                        "Note that some databases are case-sensitive (notably Sybase).");
            }
        }
        finally
        {
            // This runs on both normal and exceptional exit, so the connection is closed even when
            // the empty-table SQLException is thrown.
            if( null != rs ) rs.close();
            if( null != stmt ) stmt.close();
            if( null != conn ) conn.close();
        }
    }


    /**
     * This is where we write out the template file, replacing tokens
     * with content from the DB meta data.
     */
    protected void writeTemplatedFile() throws FileNotFoundException, IOException
    {

        // get the subst entries that are just generated
        Subst subst = new Subst( templateFileName );

        // fill those in first
        subst.replace( CONST_SCOPE, getConstScope() );
        subst.replace( PACKAGE_NAME, getPackageName() ); // fully qualified package
        subst.replace( VENDOR_NAME_LC, getVendorName().toLowerCase() ); // lower case version
        subst.replace( VENDOR_NAME_PC, getVendorName() ); // initcap version
        subst.replace( VENDOR_NAME_PREFIX, getVendorPrefix() );
        subst.replace( CLASS_NAME, getClassName() );
        subst.replace( TABLE_NAME, getTableName() );
        subst.replace( SEQUENCE_NAME, getSequenceName() );
        // schema substitution: if Oracle set this; else strip this out
        if( getVendorName().toLowerCase().equals("oracle") )
        {
            subst.replace( SCHEMA_NAME, getSchemaName() );
            // This emits a declaration such as: public static final String SCHEMANAME =
            // "MYSCHEMA"; The Oracle init line below refers to SCHEMANAME, so both tokens go
            // together in an Oracle template.
            subst.replace( SET_SCHEMA_NAME, getConstScope() + " static final String SCHEMANAME = " +
                                            "\"" + getSchemaName() + "\";" );
        }
        else
        {
            // strip out schema-setting calls
            subst.replace( SCHEMA_NAME, "" );
            // For non-Oracle vendors both schema tokens become empty strings, so a template can
            // hold them without producing schema code.
            subst.replace( SET_SCHEMA_NAME, "" );
        }


        // now build the big columnname list, the attribute list and
        // set / get method entries
        // initTable has to come later, for Oracle - we need to know if there's an ID
        // column

        // these are the buffers
        StringBuffer colnamesbuf = new StringBuffer();
        StringBuffer getSetbuf = new StringBuffer();
        StringBuffer initAttListbuf = new StringBuffer();
        StringBuffer colSizeConstBuf = new StringBuffer();

        // OK, walk the vector
        for( Iterator it = columnMetaData.iterator(); it.hasNext(); )
        {
            ColData entry = (ColData)it.next();
            String colname = entry.getColName();
            String attname = entry.getAttributeTypeName(); // things like SQLIntAttribute

            // add colname to static final list of column names
            colnamesbuf.append( getConstScope() );
            colnamesbuf.append( " static final String " );
            colnamesbuf.append( colname.toUpperCase() );
            colnamesbuf.append( " = \"" );
            colnamesbuf.append( colname );
            colnamesbuf.append( "\";" ).append( NL );

            // write out set / get entries
            getSetbuf.append( entry.getGenericAccessors() );

            // write out the entries for attributelist initialization
            initAttListbuf.append( "alist.add(new " );
            initAttListbuf.append( attname );
            initAttListbuf.append( "(" );
            initAttListbuf.append( colname.toUpperCase() );
            // the null is cast to the column's Java type, which picks one constructor
            initAttListbuf.append( ", (" ).append( entry.getJavaType() ).append( ") null) );" );
            initAttListbuf.append( NL );

            // add column size constants
            colSizeConstBuf.append( entry.getColSizeString() );
        }
        subst.replace( COLUMN_NAMES, colnamesbuf.toString() );
        subst.replace( ACCESSORS, getSetbuf.toString() );
        subst.replace( INIT_ATTRIBUTE_LIST, initAttListbuf.toString() );
        subst.replace( COLUMN_LENGTHS, colSizeConstBuf.toString() );

        // OK, init the table
        StringBuffer initTableBuf = new StringBuffer();
        // This step relies on loadMetaData having run first, because that is where the ID column
        // may have been filled in from the primary key.
        if( getVendorName().equalsIgnoreCase("oracle") )
        {
            initTableBuf.append( "sTable = new OracleTable(inConn, TABLENAME, SCHEMANAME" );
            // The ID is written unquoted and upper-cased, so it refers to the column-name constant
            // generated above. It must therefore name one of the table's columns, or the generated
            // class will not compile. The sequence, by contrast, is written as a quoted literal.
            // Example: sTable = new OracleTable(inConn, TABLENAME, SCHEMANAME, TEST_RESULT_ID,
            // "TEST_SEQ");
            if( getIdColumnName() != null )
            {
                initTableBuf.append( ", " );  // note, we support Oracle tables with no IDs.
                initTableBuf.append( getIdColumnName().toUpperCase() );
            }
            if( getSequenceName() != null)
            {
                initTableBuf.append( ", " );  // note, we support Oracle tables with no sequences.
                initTableBuf.append( dq(getSequenceName().toUpperCase()) );
            }
            initTableBuf.append( ");\n" );
        }
        else // Sybase
        {
            initTableBuf.append( "sTable = new SybaseTable(inConn, TABLENAME);\n" );
        }
        // This is replaced last, after all column-based tokens have been filled in.
        subst.replace( INIT_TABLE, initTableBuf.toString() );

        // now write the file
        subst.write( getFileName(), getOverWriteFlag() );
    }


    /** Convenience method - surround by single quote */
    private String sq( String s ){ return StringUtil.singleQuote(s); }
    /** Convenience method - surround by double quote */
    private String dq( String s ){ return StringUtil.doubleQuote(s); }

////////////////////////// nested classes ///////////////////////////////////

    /**
     * holds column data (i.e., DatabaseMetaData)
     *
     */
    class ColData
    {
        String colName;
        int    sqlType;
        int    colSize;
        String javaType;
        String attributePrefix; //  e.g., SQLInt
        String methodCaseName;  //   e.g., FooBar
        String fieldCaseName;   //   e.g., fooBar

        ColData( String colName, int sqlType, int colSize, String javaType, String attributePrefix )
        {
            setColName( colName );
            setSqlType( sqlType );
            setColSize( colSize );
            setJavaType( javaType );
            setAttributePrefix( attributePrefix );
        }

        public String toString()
        {
            StringBuffer buf = new StringBuffer("");
            buf.append( "colName: " ).append( getColName() ).append( NL );
            buf.append( "sqlType: " ).append( getSqlType() ).append( NL );
            buf.append( "javaType: " ).append( getJavaType() ).append( NL );
            buf.append( "colSize: " ).append( getColSize() ).append( NL );
            buf.append( "attributePrefix: " ).append( getAttributePrefix() ).append( NL );
            buf.append( "methodCaseName: " ).append( getMethodCaseName() ).append(NL);
            buf.append( "fieldCaseName: " ).append( getFieldCaseName() );

            return buf.toString();
        }


        void setColName(String colName){
            this.colName = colName;
            // The derived names are recomputed on every rename, so the field and method names
            // always follow colName. Calling their own setters directly would break that link.
            initMixedCaseNames(); // init the various case-named vars
        }

        String getColName(){ return colName; }

        void setFieldCaseName(String colName){ this.fieldCaseName = colName; }

        String getFieldCaseName(){ return fieldCaseName; }

        void setMethodCaseName(String colName){ this.methodCaseName = colName; }

        String getMethodCaseName(){ return methodCaseName; }

        void setColSize(int colSize){ this.colSize = colSize; }

        int getColSize(){ return colSize; }

        void setSqlType(int sqlType){ this.sqlType = sqlType; }

        int getSqlType(){ return sqlType; }

        void setJavaType(String type){ this.javaType = type; }

        String getJavaType(){ return javaType; }

        void setAttributePrefix( String pref ){ this.attributePrefix = pref; }

        String getAttributePrefix(){ return attributePrefix; }


        /** return the type name of the Attribute, e.g., "SQLIntAttribute" */
        String getAttributeTypeName()
        {
            return getAttributePrefix() + "Attribute";
        }

        /**
         *   sets the column name in both method and field case format.
         * Basically, removes underscores and capitalizes next letter,
         * since underscore is taboo.  Note that the remaining letters
         * are lower-cased.
         */
        void initMixedCaseNames()
        {
            // Example: "TEST_RESULT_ID" gives the field name "testResultId" and the method name
            // "TestResultId". Whitespace is dropped, and after an underscore or hyphen the capital
            // goes to the next letter, so "col_1a" gives "col1A".
            char[] colChars = getColName().toLowerCase().toCharArray();

            StringBuffer buf = new StringBuffer( colChars.length );
            boolean capNext = false;
            for( int i = 0; i < colChars.length; i++ )
            {
                char ch = colChars[i];
                if(Character.isWhitespace(ch)) continue;
                // add underscore or hyphen to exclusion list
                if( '_' == ch || '-' == ch )
                {
                    capNext = true;
                }
                else if( capNext && Character.isLetter(ch) )
                {
                    buf.append( Character.toUpperCase(ch) );
                    capNext = false;
                }
                else
                    buf.append( ch );
            }
            setFieldCaseName( buf.toString() );

            // make first letter UC
            char ch = colChars[0];
            if( Character.isLetter(ch) )
                buf.setCharAt(0, Character.toUpperCase(ch) );
            setMethodCaseName( buf.toString() );
        }



///////////////////////////// package / friendly methods  ////////////////////////////////////

        /** <scope> static final int <colName in uppercase>_SIZE = <colSize>; */
        String getColSizeString()
        {
            StringBuffer buf = new StringBuffer("");
            buf.append( getConstScope() );
            buf.append( " static final int " );
            buf.append( getColName().toUpperCase() ).append( "_SIZE = " );
            buf.append( getColSize() ).append( ";" );
            buf.append( NL );
            return buf.toString();
        }

        /**
         * Create the accessor for this column
         */
        String getGenericAccessors()
        {
            StringBuffer buf = new StringBuffer("");

            // hand write the setter
            buf.append( "public void set" );
            buf.append( getMethodCaseName() ); // set to uppercase start char
            buf.append( "( ");
            buf.append( getJavaType() ); // set param type to java type
            buf.append( " inValue)" );
            buf.append( NL );

            // write body of setter
            buf.append( "{" );
            buf.append( NL );
            if( extendRDBRowFlag )
                buf.append( "setAttributeValue" );
            else
                buf.append( "attributeList.setValue" );
            buf.append( "(" );
            buf.append( getColName().toUpperCase() );
            buf.append(  ", inValue);" );
            buf.append( NL );
            buf.append( "}" );
            buf.append( NL );
            buf.append( NL );


            // write type signature & method name
            buf.append( "public " );
            buf.append( getJavaType() );
            buf.append( " get" );
            buf.append( getMethodCaseName() );
            buf.append( "()" );
            buf.append( NL );

            // write body of getter
            buf.append( "{" ).append( NL );
            buf.append( "return (" );
            buf.append( getJavaType() );
            buf.append( ")" );
            if( extendRDBRowFlag )
                buf.append( "getAttributeValue" );
            else
                buf.append( "attributeList.getValue" );
            buf.append( "(" );
            buf.append( getColName().toUpperCase() );
            buf.append(  ");" );
            buf.append( NL );
            buf.append( "}" );
            buf.append( NL );
            buf.append( NL );

            return buf.toString();
        }

    }

/////////////////////////// Main ///////////////////////////////////////////////////////////////////////

    /**
     * Main method, drives things off command line parms
     */
    public static void main( String[] args )
    {
        // Every exception, including SQL and IO failures, ends here as a printed stack trace, so
        // the exit status does not reflect a failure.
        try
        {
            // if no command-line parms are specified, print out usage
            // and exit.
            if( 0 == args.length )
            {
                printUsage();
                return;
            }

            RDBWrapperCreator wc = processCommandline( args );
            wc.getWrapper();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }


    /** process command-line args, filling in everything.  Return the
     *  a RDBWrapperCreator object, with everything set up; user must
     *  call getWrapper to emit the wrapper.
     *  @throws IOException - if can't find or load properties file
     */
    public static RDBWrapperCreator processCommandline( String[] args ) throws IOException
    {
        RDBWrapperCreator wc = new RDBWrapperCreator();
        // Exactly one argument is always read as a properties file name, so even a lone flag such
        // as "-ovr" is taken as a file name.
        if( 1 == args.length )
        {
            wc.setParmsFromPropFile( args[0] );
        }
        else
        {
            // Value flags consume the following argument through ++i. Flags match without regard
            // to case, unrecognised arguments are skipped, and a repeated flag keeps its last
            // value.
            for( int i = 0; i < args.length; i++ )
            {
                if( args[i].equalsIgnoreCase("-pk") )
                {
                    wc.setPackageName(args[++i]);
                }
                else if( args[i].equalsIgnoreCase("-c") )
                {
                    wc.setClassName(args[++i]);
                }
                else if( args[i].equalsIgnoreCase("-t") )
                {
                    wc.setTableName(args[++i]);
                }
                else if( args[i].equalsIgnoreCase("-v") )
                {
                    wc.setVendorName(args[++i]);
                }
                else if( args[i].equalsIgnoreCase("-d") )
                {
                    wc.setDbName(args[++i]);
                }
                else if( args[i].equalsIgnoreCase("-s") )
                {
                    wc.setServiceName( args[++i] );
                }
                else if( args[i].equalsIgnoreCase("-u") )
                {
                    wc.setUserName(args[++i]);
                }
                else if( args[i].equalsIgnoreCase("-p") )
                {
                    wc.setPassWord(args[++i]);
                }
                else if( args[i].equalsIgnoreCase("-sc") )
                {
                    wc.setSchemaName( args[++i] );
                }
                else if( args[i].equalsIgnoreCase("-i") )
                {
                    wc.setIdColumnName( args[++i] );
                }
                else if( args[i].equalsIgnoreCase("-seq") )
                {
                    wc.setSequenceName( args[++i] );
                }
                else if( args[i].equalsIgnoreCase("-b") )
                {
                    wc.setBaseDir( args[++i] );
                }
                else if( args[i].equalsIgnoreCase("-tm") )
                {
                    wc.setTemplateFileName( args[++i] );
                }
                else if( args[i].equalsIgnoreCase("-cs") )
                {
                    wc.setConstScope( args[++i] );
                }
                else if( args[i].equalsIgnoreCase("-ovr") )
                {
                    wc.setOverWriteFlag( true );
                }
                else if( args[i].equalsIgnoreCase("-useBD") )
                {
                    wc.setBigDecimalFlag( true );
                }
                else if( args[i].equalsIgnoreCase("-e") )
                {
                    wc.setExtendRDBRowFlag( true );
                }

            } // end iterate over command line args
        } // end else ( > 1 commandline args )
        return wc;
    }



    public static void printUsage()
    {
        System.out.println("usage:");
        System.out.println(" ---- Required parameters ---- ");
        System.out.println(" -pk <com.foo.mypackage>     | package name ");
        System.out.println(" -c  <MyClass>               | classname ");
        System.out.println(" -t  <TABLENAME>             | tablename ");
        System.out.println(" -tm <template.txt>          | template filename ");
        System.out.println(" -v  <oracle>                | database vendor ( 'oracle' or 'sybase' )");
        System.out.println(" -s  <orasvc>                | service name for Oracle, server name for Sybase ");
        System.out.println(" -d  <TestAnalysis>          | database name (Sybase only) ");
        System.out.println(" -u  <username>              | username ['readonly']");
        System.out.println(" -p  <password>              | password ['readonly']");
        System.out.println(" -sc <MYSCHEMA>              | schema name (Oracle only) ");
        System.out.println(" ---- Optional parameters ---- ");
        System.out.println(" -b  </home/me/java_dev>     | base dir path above package (i.e., classpath entry) ");
        System.out.println("                             |   If not specified, the java file will be created in");
        System.out.println("                             |   the current directory.");
        System.out.println(" -cs <protected>             | scope of static final constants ['public']");
        System.out.println(" -i  <TEST_RESULT_ID>        | id column name, if a sequence is used (Oracle only); ");
        System.out.println("                             |   if the column has a primary key constraint, this can be ");
        System.out.println("                             |   left out - this will be detected from DatabaseMetaData ");
        System.out.println(" -seq <SEQUENCE>             | sequence name (Oracle only) ");
        System.out.println(" -useBD                      | use BigDecimal instead of Double for DECIMAL datatypes ");
        System.out.println(" -ovr                        | overwrite target java file if it already exists ");
        System.out.println(" -e                          | extend from RDBRow - template must have class ");
        System.out.println("                             |   extending from RDBRow - see rdb_row_template.txt ");
        System.out.println();
        System.out.println("Alternately, specify the parameters in a properties file (see example properties.txt ");
        System.out.println("in javadoc and cvs), then specify the properties filename as the sole parameter.");
        System.out.println();
        System.out.println("Also notice that RDBWrapperCreator makes no effort to beautify the output.");
        System.out.println("It expects you will beautify the code yourself with a separate tool.");
    }
}
