package com.pelbetor.seattle.rdb.oracle;

import com.pelbetor.seattle.rdb.RDBColumnName;
import com.pelbetor.seattle.rdb.RDBRow;
import com.pelbetor.seattle.rdb.RDBSchema;
import com.pelbetor.seattle.rdb.RDBTable;
import com.pelbetor.seattle.rdb.RDBTableName;
import com.pelbetor.seattle.rdb.RDBVendor;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.exception.RDBException;
import com.pelbetor.seattle.rdb.sqlattribute.SQLAttributeList;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLColumn;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLLongColumn;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;
import oracle.jdbc.OracleTypes;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Oracle flavour of RDBTable. Table, schema and id column names are kept upper-case so that
 * lookups can compare directly, and ids come from a sequence rather than an identity column.
 */
public class OracleTable extends RDBTable {

  private static final String nl = System.getProperty("line.separator");
  
  private static final Debug debug = Debug.getInstance();

  /**
   * When true, a non-null id already set on a row is inserted as given instead of being drawn from
   * the sequence.
   */
  private boolean mAllowIdValuesOnInsert = false;

  /**
   * Table logging state. true if the table's LOGGING is 'YES', false if it is not, null if it
   * could not be determined
   */
  private Boolean mLogging;

  public OracleTable(Connection conn, String tablename, RDBSchema schema) throws SQLException {
    // No id column and no sequence, so inserts never generate ids and setNewId returns -1.
    this(conn, tablename, schema, null, null);
  }

  /**
   * @param conn
   * @param tableName
   * @param schema
   * @throws SQLException
   */
  public OracleTable(Connection conn, RDBTableName tableName, RDBSchema schema) throws SQLException {
    this(conn, tableName.getName(), schema, null, null);
  }

  public OracleTable(
      Connection conn, String tablename, RDBSchema schema, String id) throws SQLException {
    // The default sequence name is the table name as passed plus "_seq", e.g. "gene" gives
    // "gene_seq".
    this(conn, new OracleTableName(tablename), schema, id, tablename + "_seq", true);
  }

  /**
   * Constructs a table with a String id column name and a sequence named $TABLENAME_seq.
   * 
   * @param conn
   * @param tableName
   * @param schema
   * @param id
   * @throws SQLException
   */
  public OracleTable(
      Connection conn, RDBTableName tableName, RDBSchema schema, String id) throws SQLException {
    this(conn, tableName, schema, id, tableName + "_seq", true);
  }

  public OracleTable(
      Connection conn, String tablename, RDBSchema schema, String id, String sequence) throws SQLException {
    this(conn, new OracleTableName(tablename), schema, id, sequence, true);
  }

  /**
   * Constructs a table with an RDBColumnName for the id column name.
   * 
   * @param conn
   * @param tableName
   * @param schema
   * @param id
   * @throws SQLException
   */
  public OracleTable(
      Connection conn, RDBTableName tableName, RDBSchema schema, RDBColumnName id) throws SQLException {
    this(conn, tableName, schema, id != null ? id.getName() : null, tableName.getName() + "_seq", true);
  }

  public OracleTable(
      Connection conn, RDBTableName tableName, RDBSchema schema, RDBColumnName id, String sequence)
      throws SQLException {
    this(conn, tableName, schema, id != null ? id.getName() : null, sequence, true);
  }

  public OracleTable(Connection conn, String tablename, String schemaname) throws SQLException {
    this(conn, tablename, schemaname, null, null);
  }

  public OracleTable(
      Connection conn, String tablename, String schemaname, String id) throws SQLException {
    this(conn, tablename, schemaname, id, tablename + "_seq");
  }

  /**
   * @param conn
   * @param tablename
   * @param schemaname
   * @param id
   * @param sequence
   * @throws SQLException
   */
  public OracleTable(
      Connection conn, String tablename, String schemaname, String id, String sequence) throws SQLException {
    this(conn, tablename, schemaname, id, sequence, true);
  }  

  /**
   * Use this constructor when the sequence name is different that $TABLENAME_seq. The sequence
   * format must be owner name if its owned by a code owner and not the same owner as the constant
   * or property table is in.
   * 
   * @param conn
   * @param tablename
   * @param schemaname
   * @param idcolumnName
   * @param sequencename
   * @param checkExistence
   * @throws SQLException
   */
  public OracleTable(
      Connection conn,
      String tablename,
      String schemaname,
      String idcolumnName,
      String sequencename,
      boolean checkExistence) throws SQLException {
    this(
        conn,
        new OracleTableName(tablename),
        schemaname != null ? new RDBSchema(schemaname) : null,
        idcolumnName,
        sequencename,
        checkExistence);
  }

  public OracleTable(
      Connection conn,
      String tableName,
      RDBSchema schema,
      String idColumnName,
      String sequencename,
      boolean checkExistence) throws SQLException {
    this(conn, new OracleTableName(tableName), schema, idColumnName, sequencename, checkExistence);
  }

  public OracleTable(
      Connection conn,
      RDBTableName tableName,
      RDBSchema schema,
      String idColumnName,
      String sequencename,
      boolean checkExistence) throws SQLException {
    // The schema is rebuilt with an upper-case name because the dictionary query in init compares
    // OWNER literally.
    super(
        conn,
        schema != null ? new RDBSchema(schema.getName().toUpperCase()) : null,
        // table names are upper-cased like the schema name
        tableName instanceof OracleTableName ? tableName : new OracleTableName(tableName),
        checkExistence);
    // setId runs after super, so the id is still unset while the superclass constructor runs.
    if (idColumnName != null) {
      // Store everything in upper case to avoid having to use case-insensitive function
      // calls all over the place
      this.setId(idColumnName.toUpperCase());
    }
    setSequence(sequencename);
    // init must follow super and setId so that getTablename and getSchema are available for the
    // logging lookup.
    init(conn);
  }

  /**
   * @param conn
   */
  private void init(Connection conn) {
    // With a null connection mLogging stays null, which isLoggingDisabled treats as logging on.
    if (null != conn) {
      // Check if the table logging is disabled
      StringBuilder disabledLoggingQuery = new StringBuilder();
      disabledLoggingQuery.append("SELECT LOGGING FROM ALL_TABLES WHERE TABLE_NAME = "
          + SQLUtil.quote(getTablename()));
      String ownerName = getSchema() != null ? getSchema().getName() : null;
      // Without an owner filter, the first matching row from any schema the session can see
      // decides the logging state.
      if (StringUtil.isSet(ownerName)) disabledLoggingQuery.append(" AND OWNER = "
          + SQLUtil.quote(ownerName));
      try {
        ResultSet disabledLoggingRS = null;
        try {
          disabledLoggingRS = SQLUtil.executeQuery(conn, disabledLoggingQuery.toString());
          if (disabledLoggingRS.next()) {
            // 'YES' means logging is on
            String logging = disabledLoggingRS.getString("LOGGING");
            // Any value other than YES (case ignored), including null, counts as logging off.
            mLogging = (logging != null && logging.equalsIgnoreCase("YES")) ? Boolean.TRUE : Boolean.FALSE;
          }
        } finally {
          SQLUtil.closeResources(disabledLoggingRS);
        }
      } catch (SQLException e) {
        // A failed lookup is only printed and leaves mLogging null, so construction still
        // succeeds.
        e.printStackTrace();
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.pelbetor.seattle.rdb.RDBTable#getVendor()
   */
  @Override
  public RDBVendor getVendor() {
    return RDBVendor.ORACLE;
  }

  private String mSequence = null;

  /**
   * A null sequence means ids are taken from the row values on insert, and batchInsert rejects
   * tables that have an id column.
   */
  public void setSequence(String sequence) {
    mSequence = sequence;
  }

  @Override
  public String getQualifiedTablename() {
    return getSchemaNameForSQL() + getTablename();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.pelbetor.seattle.rdb.RDBTable#batchInsert(java.sql.Connection, java.util.Collection)
   */
  @Override
  public <T extends RDBRow> void batchInsert(Connection conn, Collection<T> items)
      throws SQLException {
    // A null or empty collection is ignored before any sequence values are reserved.
    if (CollectionUtil.isSet(items)) {
      if (null != getId()) {
        // Ids are assigned first so the rows already carry them when the superclass builds the
        // insert.
        assignIds(conn, items);
      }
      super.batchInsert(conn, items);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.pelbetor.seattle.rdb.RDBTable#getBatchInsertSQLHint()
   */
  @Override
  protected String getBatchInsertSQLHint() {
    // The APPEND hint is added only when logging is known to be off; an unknown state gives no
    // hint.
    return isLoggingDisabled() ? "/* + APPEND */" : "";
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.pelbetor.seattle.rdb.RDBTable#setIdentityColumn(java.sql.Connection)
   */
  @Override
  protected void setIdentityColumn(Connection conn) throws SQLException {
    // OracleTables don't have identity columns per-se, anything re.
    // them is done through a sequence object
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.pelbetor.seattle.rdb.RDBTable#setNewId(java.sql.Connection,
   * com.pelbetor.seattle.rdb.sqlattribute.SQLAttributeList)
   */
  @Override
  protected long setNewId(Connection conn, SQLAttributeList saList) throws SQLException {
    // -1 is returned when there is no id column, or when there is neither a sequence nor an
    // allowed client value.
    long newId = -1;

    if (null != getId()) {
      // A client-supplied id wins only when explicitly allowed and the value is non-null.
      if (mAllowIdValuesOnInsert && !saList.get(getId()).isNull()) {
        // Note: All ids are longs in this model so should never get any other kind of cast error
        // here.
        newId = (Long) saList.get(getId()).getValue();
      } else if (mSequence != null) {
        ResultSet rs = null;
        try {
          // currval returns the value nextval produced in this session. This must run right after
          // the insert that used the nextval from addIdColumnValue, on the same connection.
          rs =
              SQLUtil.executeQuery(conn, "SELECT " + getSchemaNameForSQL() + mSequence
                  + ".currval FROM DUAL");
          rs.next();
          newId = rs.getLong(1);
          // Store the new id in the attribute list so that clients know the value
          saList.setValue(this.getId(), rs.getLong(1));
        } finally {
          SQLUtil.closeResources(rs);
        }
      }
    }

    return newId;

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.pelbetor.seattle.rdb.RDBTable#addIdColumnName(java.util.List)
   */
  @Override
  protected void addIdColumnName(List<String> colNames) {
    if (null != getId()) {
      colNames.add(getId());
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.pelbetor.seattle.rdb.RDBTable#addIdColumnValue(com.pelbetor.seattle.rdb.sqlattribute.SQLAttributeList,
   * java.util.List)
   */
  @Override
  protected void addIdColumnValue(SQLAttributeList saList, List<String> colVals) {
    // The value chosen here must agree with setNewId. A client value, a string id or a table
    // without a sequence take the row value; otherwise the sequence's nextval expression is
    // inlined into the SQL.
    if (null != getId()) {
      if (mAllowIdValuesOnInsert && !saList.get(getId()).isNull()) {
        // client set the value, so client's responsibility to insert
        // if client removed the constraint
        colVals.add(saList.get(getId()).getSQLSafeValue());
      } else if ((getColumn(this.getId())).isStringType()) {
        // String ids are always just applied programatically and
        // do not live in any sequence
        colVals.add(saList.get(getId()).getSQLSafeValue());

      } else if (null == mSequence) {
        colVals.add(saList.get(getId()).getSQLSafeValue());

      } else {
        // ids are a sequence
        colVals.add(getSchemaNameForSQL() + mSequence + ".nextval");
      }
    }
  }

  /**
   * Returns this so the call can be chained after construction.
   */
  public OracleTable setAllowIdValuesOnInsert(boolean allowIdValuesOnInsert) {
    mAllowIdValuesOnInsert = allowIdValuesOnInsert;
    return this;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.pelbetor.seattle.rdb.RDBTable#allowIdValuesOnInsert()
   */
  @Override
  protected boolean allowIdValuesOnInsert() {
    // The row's id value must be kept on insert whenever the id is not drawn from a sequence.
    return mAllowIdValuesOnInsert || null == mSequence || (getColumn(this.getId())).isStringType();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.pelbetor.seattle.rdb.RDBTable#getSQLColumnByName(java.util.Map, java.lang.String)
   */
  @Override
  protected SQLColumn getSQLColumnByName(Map<String, SQLColumn> columnMapping, String columnName) {
    // The name is upper-cased before lookup, so map keys must be upper-case to match.
    return columnMapping.get(columnName.toUpperCase());
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.pelbetor.seattle.rdb.RDBTable#removeSQLColumnByName(java.util.Map, java.lang.String)
   */
  @Override
  protected SQLColumn removeSQLColumnByName(Map<String, SQLColumn> columnMapping, String columnName) {
    return columnMapping.remove(columnName.toUpperCase());
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.pelbetor.seattle.rdb.RDBTable#getUnmappedTypeByName(java.util.Map, java.lang.String)
   */
  @Override
  protected String getUnmappedTypeByName(Map<String, String> unmappedColumnTypes, String columnName) {
    return unmappedColumnTypes.get(columnName.toUpperCase());
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.pelbetor.seattle.rdb.RDBTable#isIdColumn(java.lang.String)
   */
  @Override
  protected boolean isIdColumn(String columnName) {
    // getId is stored upper-case, so only the incoming name needs converting.
    return null != getId() && columnName.toUpperCase().equals(getId());
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.pelbetor.seattle.rdb.RDBTable#allocateDateColumn(java.lang.String, short)
   */
  @Override
  protected SQLColumn allocateDateColumn(String columnName, short jdbcType) {
    return new OracleDateColumn(columnName, jdbcType);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.pelbetor.seattle.rdb.RDBTable#allocateClobColumn(java.lang.String, short)
   */
  @Override
  protected SQLColumn allocateClobColumn(String columnName, short jdbcType) {
    return new OracleClobColumn(columnName, jdbcType);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.pelbetor.seattle.rdb.RDBTable#allocateBlobColumn(java.lang.String, short)
   */
  @Override
  protected SQLColumn allocateBlobColumn(String columnName, short jdbcType) {
    return new OracleBlobColumn(columnName, jdbcType);
  }

  /**
   * @param name
   * @param type
   * @return
   */
  protected SQLColumn allocateBinaryDoubleColumn(String name, short type) {
    return new OracleBinaryDoubleColumn(name, type);
  }

  /**
   * @param name
   * @param type
   * @return
   */
  protected SQLColumn allocateBinaryFloatColumn(String name, short type) {
    return new OracleBinaryFloatColumn(name, type);
  }

  /**
   * @param name
   * @param type
   * @return
   */
  protected SQLColumn allocateLongColumn(String name, short type) {
    return new SQLLongColumn(name, type);
  }
  
  protected String getSchemaNameForSQL() {
    RDBSchema s = this.getSchema();
    // Produces "SCHEMA." or an empty prefix, so unqualified names resolve against the session's
    // current schema.
    if (s != null) return s + ".";
    else return "";
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.pelbetor.seattle.rdb.RDBTable#mapVendorSpecificType(java.lang.String, boolean, int, int,
   * boolean, short, java.sql.Connection)
   */
  @Override
  protected SQLColumn mapVendorSpecificType(
      String colName,
      boolean isNullable,
      int colSize,
      int decimalDigits,
      boolean signed,
      short jdbcType,
      Connection conn) throws SQLException {
    SQLColumn gusCol = null;
    // Returns null for types not handled here and for numeric columns not judged to be longs.
    switch (jdbcType) {
      // Oracle types
      case OracleTypes.TIMESTAMPTZ:
        debug.msg("  Type: OracleDateColumn" + nl);
        gusCol = allocateDateColumn(colName, jdbcType);
        break;

      case Types.DECIMAL: {
        debug.msg("  Type: Oracle Decimal" + nl);
        // Unfortunately, Oracle doesn't really use different JDBC types
        // to differentiate between numeric types. As a result, you can't
        // use instanceof to distinguish between a double and a long. All
        // we can do is leverage metadata knowledge about columns WITHOUT
        // precision or scale are probably Long or IDs.
        //
        // They must also have precisions but no scales less than 22 to be considered
        // a potential candidate for being a long.
        if (0 == decimalDigits && 22 != colSize || colName.toUpperCase().endsWith("_ID")) {
          gusCol = allocateLongColumn(colName, jdbcType);
        } else if (0 == decimalDigits && 22 == colSize) {
          StringBuffer query =
              new StringBuffer(
                  "SELECT DATA_PRECISION, DATA_SCALE FROM ALL_TAB_COLS WHERE TABLE_NAME = '");
          query.append(getTablename().getName());
          query.append("' AND COLUMN_NAME = '");
          query.append(colName.toUpperCase());
          query.append("'");
          ResultSet rs = null;
          try {
            rs = SQLUtil.executeQuery(conn, query.toString());
            int scale, precision;
            boolean s = false, p = false;
            // If no row comes back, both flags stay false and the column is still mapped as a
            // long.
            if (rs.next()) {
              scale = rs.getInt("DATA_SCALE");
              s = rs.wasNull();
              precision = rs.getInt("DATA_PRECISION");
              p = rs.wasNull();
            }
            // A null precision or scale means it was not declared, so the column is left unmapped.
            if (s || p) {
              // There was no data returned for one of these values so this column is probably
              // not a long anyway
            } else {
              gusCol = allocateLongColumn(colName, jdbcType);
            }
          } finally {
            SQLUtil.closeResources(rs);
          }
        }
        break;
      }

      case OracleTypes.BINARY_FLOAT: {
        debug.msg("  Type: OracleBinaryFloatColumn" + nl);
        gusCol = allocateBinaryFloatColumn(colName, jdbcType);
        break;
      }

      case OracleTypes.BINARY_DOUBLE: {
        debug.msg("  Type: OracleBinaryDoubleColumn" + nl);
        gusCol = allocateBinaryDoubleColumn(colName, jdbcType);
        break;
      }

      case Types.OTHER: {
        ResultSet rs = null;
        try {
          // The column's declared type name is only available from a query's metadata, and one row
          // is enough.
          rs =
              SQLUtil.executeQueryWithRowCount(
                  conn, "select " + colName + " from " + getQualifiedTablename(), 1); // Limit to one
                                                                                      // row returned
          ResultSetMetaData metaData = rs.getMetaData();
          String columnTypeName = metaData.getColumnTypeName(1);
          // Only SYS.XMLTYPE is handled here, read as a CLOB; other types with this code stay
          // unmapped.
          if (columnTypeName.equalsIgnoreCase("SYS.XMLTYPE")) {
            gusCol = allocateClobColumn(colName, jdbcType);
          }
        } finally {
          SQLUtil.closeResources(rs);
        }
        System.out.println();
        break;
      }
    }
    return gusCol;
  }

  /**
   * A null logging state counts as logging enabled.
   */
  private boolean isLoggingDisabled() {
    boolean loggingDisabled = false;
    if (mLogging != null) {
      loggingDisabled = !mLogging.booleanValue();
    }
    return loggingDisabled;
  }

  /**
   * Reserve a block of ids from this table's sequence
   * to assign to the objects in items
   * @param conn
   * @param items
   * @throws SQLException
   */
  private void assignIds(Connection conn, Collection<? extends RDBRow> items) throws SQLException {
    // An explicit sequence is required; otherwise an RDBException is thrown before any row is
    // touched.
    if(StringUtil.isSet(mSequence)) {
      // The sequence is named with the table's schema, as in setNewId and addIdColumnValue.
      List<Long> pkNums = OracleUtil.getSequenceValues(conn, getSchemaNameForSQL() + mSequence, items.size());
      int index = 0;
      // Values are handed out in the collection's iteration order, one per row.
      for(RDBRow row : items) {
        this.getIdAttribute(row.getAttributeList()).setValue(pkNums.get(index++));
      }
    }
    else {
      throw new RDBException("Cannot assign ids. " + this.getTablename() + " doesn't have a SEQUENCE specified!");
    }
  }

}
