package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.rdb.exception.RDBException;
import com.pelbetor.seattle.rdb.exception.RDBRuntimeException;
import com.pelbetor.seattle.rdb.exception.SQLConcurrencyException;
import com.pelbetor.seattle.rdb.sqlattribute.ISQLAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLAttributeList;
import com.pelbetor.seattle.rdb.sqlclause.SQLClauseList;
import com.pelbetor.seattle.rdb.sqlclause.SQLDelete;
import com.pelbetor.seattle.rdb.sqlclause.SQLQuery;
import com.pelbetor.seattle.rdb.sqlclause.SQLUpdate;
import com.pelbetor.seattle.rdb.sqlclause.WhereClause;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLBooleanColumn;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLByteArrayColumn;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLCharColumn;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLColumn;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLColumnDataException;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLDoubleColumn;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLFloatColumn;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLIntColumn;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLLongColumn;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLLongVarcharColumn;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLNumericColumn;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLStringColumn;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.attribute.AttributeValueException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is the super class for all tables.  It contains all of the {@link SQLColumn} objects,
 * and generates all of the base SQL.
 */
public abstract class RDBTable
{
    private static final String nl = System.getProperty("line.separator");
    private static final Debug debug = Debug.getInstance();

    /**
     * Set through setId, normally by setIdentityColumn during construction. Null means the table
     * has no id column, which disables id lookups, delayed updates and getMaxId.
     */
    private String         mId        = null; // not final so classes can set it

    private RDBTableName   mTablename  = null;
    private RDBSchema      mSchema     = null;

    // Map [String column --> SQLColumn value]
    private HashMap<String, SQLColumn>  mColumns        = new HashMap<String, SQLColumn>();
    // lower case copies of the column names so that existence can be checked in a case insensitive way
    private HashSet<String>             mLowerCaseColumnNames = new HashSet<String>();
    // Map [String column --> String java.sql.Types type]
    private Map<String, String> mUnmappedColumns = new HashMap<String, String>();

    /**
     * When false, nullability and required-column checks are skipped on insert and update; length
     * checks still run.
     */
    private boolean        mCheckNulls          = true;

    // the constants used for generating the set/where clauses
    private static String SET   = "SET";
    /**
     * generateSetOrWhereClause compares against these by value with equals.
     */
    private static String WHERE = "WHERE";


    // -----------------------------------------------------------------------
    // +                     ----------------------                          +
    // +                    | Constructor Management |                         +
    // +                     ----------------------                          +
    // -----------------------------------------------------------------------

    //
    // For convenience, all permutations of constructors are defined.
    //
    protected RDBTable(Connection connection, String tablename) throws SQLException
    {
        this(connection, tablename, null);
    }

    protected RDBTable(Connection connection, RDBTableName tablename) throws SQLException
    {
        this(connection, (RDBSchema) null, tablename);
    }

    protected RDBTable(Connection connection, String tablename, String schema)
           throws SQLException
    {
        this(connection, tablename, schema, true);
    }

    protected RDBTable(Connection connection, String table, String schema, boolean checkNulls)
           throws SQLException
    {
        // A null schema string gives a null RDBSchema, which fillColumns treats as no schema
        // filter.
        this(connection, schema != null ? new RDBSchema(schema) : null, table, checkNulls);
    }

    protected RDBTable(Connection connection, RDBSchema schema, String tablename)
           throws SQLException
    {
        this(connection, schema, tablename, true);
    }

    protected RDBTable(Connection connection, RDBSchema schema, RDBTableName tablename)
           throws SQLException
    {
        this(connection, schema, tablename, true);
    }

    protected RDBTable(Connection     connection,
                       RDBSchema      schema,
                       String         tablename,
                       boolean        checkNulls)
            throws SQLException
    {
        this(connection, schema, new RDBTableName(tablename), checkNulls);
    }

    /**
     * This constructor calls fillColumns, which runs the abstract hooks setIdentityColumn,
     * extractInfoFromDatabaseMetaData, mapVendorSpecificType and the allocate methods. Because
     * this happens inside the superclass constructor, subclass fields are not yet initialized when
     * those hooks run, so overrides must not depend on subclass instance state. The three fields
     * are assigned first because fillColumns and the hooks read them.
     */
    protected RDBTable(Connection     connection,
                       RDBSchema      schema,
                       RDBTableName   tablename,
                       boolean        checkNulls)
            throws SQLException
    {
        mSchema    = schema;
        mTablename = tablename;
        mCheckNulls = checkNulls;
        
        fillColumns (connection, schema);
    }

    // -----------------------------------------------------------------------
    // +                 -------------------------                           +
    // +                | General Initializations |                          +
    // +                 -------------------------                           +
    // -----------------------------------------------------------------------

    public abstract RDBVendor getVendor();

    // -----------------------------------------------------------------------
    // +                      ---------------------                          +
    // +                     | Standard DB Actions |                         +
    // +                      ---------------------                          +
    // -----------------------------------------------------------------------

    /**
     * Validate the given columns and then do an insert statement to the specified database
     * based on the given columns with values.
     *
     * @param connection the database connection to use to execute the statement
     * @param columns the object that has all of the column and data information
     * @return the id of the new record that was just inserted.  -1 is returned if there was no
     *         id column defined for this row
     * @throws SQLColumnDataException when strange data is given for a column (bad type, too long, etc.)
     * @throws SQLException
     */
    public Object insert(Connection connection, SQLAttributeList columns)
            throws SQLException
    {        
        // An empty list is rejected before any column metadata is consulted.
        if (columns.size() == 0)
            throw new SQLColumnDataException("Must give an SQLAttribute list with at least one item");

        if (null == mColumns)
            fillColumns(connection, mSchema);

        // Get the columns to be inserted or updated, and validate them quickly.
        validateInsertColumns(columns);

        // Do the insert statement.
        String insertStatementString = generateInsertSQL(columns);
        debug.msg("insert SQL for " + getQualifiedTablename() + ": " + nl + insertStatementString);
        SQLUtil.executeUpdate(connection, insertStatementString);
        
        // This stays -1 when the table has no id column. It is boxed as an Integer here but as a
        // Long when it comes from setNewId, so callers should not depend on the wrapper type.
        Object newId = -1;

        // If this table had an id column, then we might need to set it.
        if (getId() != null)
        {
            // If an id attribute already exists, then use it, otherwise, set the new id and then use it.
            ISQLAttribute idAttribute = getIdAttribute(columns);
            // A non-null id can only reach this branch when allowIdValuesOnInsert() returned true.
            // Otherwise validateInsertColumns rejects a supplied id value.
            if (null != idAttribute && !idAttribute.isNull())
            {
                newId = idAttribute.getValue();
            }
            else
            {
                // This must come after the INSERT, because the vendor's identity strategy produces
                // the id as part of the insert.
                newId = setNewId(connection, columns);
                debug.msg ("New id for " + getQualifiedTablename() + ": " + newId);
            }
        }

        // Delayed columns are written in a second step, keyed by the id, once the row exists. If
        // the table has no id column but an attribute needs a delayed update,
        // checkConditionsForDelayedUpdate throws only after the INSERT has already run.
        SQLAttributeList delayedUpdateColumns = getDelayedUpdateColumns(columns);
        doDelayedUpdate(connection, delayedUpdateColumns, newId);

        return newId;
    }

    /**
     * Batch add a collection of RDBRows to the database and assume the commit size to be 1000.
     *
     * @param connection SQL connection.
     * @param rows The list of RDBRows to add into the database.
     * @throws SQLException Thrown if any SQL error occurs.
     */
    public <T extends RDBRow> void batchInsert(Connection connection,
                                               Collection<T>  rows)
            throws SQLException
    {
        // The default is 1000 rows per executed batch.
        batchInsert(connection, rows, 1000);
    }
    
    /**
     * Batch add a collection of RDBRows to the database,
     * executing the batch once per group of "commit size" rows.
     *
     * @param connection SQL connection.
     * @param rows The list of RDBRows to add into the database.
     * @param commitSize The number of rows per executed batch.
     * @throws SQLException Thrown if any SQL error occurs.
     */
    public <T extends RDBRow> void batchInsert(Connection connection,
                                               Collection<T>  rows,
                                               int commitSize)
        throws SQLException
    {
        if (CollectionUtil.isSet(rows))
        {
            PreparedStatement statement = null;
            try
            {
                // The first row alone decides the column list, the SQL and the target table
                // (through its own getRDBTable()). The one prepared statement is reused for every
                // row.
                RDBRow rdbRow = rows.iterator().next();
                List columnNames = getBatchInsertColumnNames(rdbRow);
                String sql = generateBatchInsertSQL(rdbRow, columnNames);
                statement = connection.prepareStatement(sql);
                
                // Rows are split into groups of commitSize, and executeBatch runs once per group.
                // For example, 2500 rows with the default of 1000 give batches of 1000, 1000 and
                // 500. Nothing is committed here, so each batch commits on its own only if the
                // connection is in auto-commit mode. Batches executed before a failure are not
                // undone by this method.
                Iterator iterator = CollectionUtil.createSubLists(rows, commitSize).iterator();
                while (iterator.hasNext())
                {
                    List<Object> subRows = (List)iterator.next();
                    for (Object objRDBRow : subRows)
                    {
                        RDBRow row = (RDBRow) objRDBRow;
                        
                        // Each row is validated just before its values are bound. A bad row
                        // therefore stops the insert after earlier groups have already been
                        // executed.
                        row.validateDirtyAttributeValues();
                        
                        // add all of the values to the prepared statement
                        for (int i = 1; i <= columnNames.size(); i++)
                        {
                            String columnName = (String)columnNames.get(i - 1);
                            row.getAttribute(columnName).addToPreparedStatement(statement, i);
                        }
                        
                        try
                        {
                            statement.addBatch();
                        }
                        catch (SQLException e)
                        {
                            // The row's text is added so the failing row can be identified.
                            throw new RDBException("Problem adding to batch!" + "\n" + row, e);
                        }
                    }
                    
                    statement.executeBatch();
                }        
            }
            finally
            {
               // The statement is closed even when validation or a batch fails.
               SQLUtil.closeResources(statement);
            }
        }
    }
    
    /**
     * Do an update statement to the specified database based on the given attribute list.
     *
     * @param conn the connection to the database to use to execute the statement
     * @param attributeList object that has the attribute list information.  it is assumed that the object is
     *          properly filled from the user.  All of the changed attributes will be
     *          updated into this row.
     * @param whereAttributeList  the attribute list that specifies what records to update
     * @param where some extra SQL to add at the end of the sql statement
     * @return int  The number of rows actually updated from this method.
     * @throws SQLColumnDataException
     * @throws SQLException
     */
    public int update(Connection conn, SQLAttributeList attributeList, SQLAttributeList whereAttributeList,  String where)
            throws SQLException
    {
        if (attributeList.size() == 0)
            throw new SQLColumnDataException("Must give an SQLAttributeList containing at least one item");

        // Only changed attributes are validated and written; unchanged ones in attributeList are
        // ignored.
        SQLAttributeList changedAttributes = new SQLAttributeList(attributeList.getChanged());

        // Make sure there is a column to update.
        //   - a changed list with only identity attribute does not need to be updated since the
        //     update will be on the identity itself.
        if (getNumChangedAttributesMinusId(changedAttributes) == 0)
        {
            debug.msg("No columns need updating for this " + getQualifiedTablename() + " row.");
            return 0;
        }

        validateUpdateColumns(changedAttributes);

        // Do the generated update query.
        String updateSQL = generateUpdateSQL(changedAttributes, whereAttributeList) + (where != null ? where : "");
        debug.msg("update SQL for " + getQualifiedTablename() + ": " + nl + updateSQL);
        
        // The ids are collected before the UPDATE executes, so rows are chosen by the values they
        // had before the change.
        SQLAttributeList changedDelayedAttributes = getDelayedUpdateColumns(changedAttributes);
        List rowIDsToUpdate = changedDelayedAttributes.size() > 0
                ? getIdsForWhereClause(conn, new SQLClauseList(whereAttributeList))
                : new ArrayList<Object>();
        
        int updateCount = SQLUtil.executeUpdate(conn, updateSQL);

        // Perform the delayed update.
        doDelayedUpdate(conn, changedDelayedAttributes, rowIDsToUpdate);
        
        return updateCount;
    }

    public int update(Connection conn, SQLAttributeList attributeList, SQLClauseList whereClauseList)
        throws SQLException
    {
        if (attributeList.size() == 0)
            throw new SQLColumnDataException("Must give an SQLAttributeList containing at least one item");

        SQLAttributeList changedAttributes = new SQLAttributeList(attributeList.getChanged());

        // Make sure there is a column to update.
        //   - a changed list with only identity attribute does not need to be updated since the
        //     update will be on the identity itself.
        if (getNumChangedAttributesMinusId(changedAttributes) == 0)
        {
            debug.msg("No columns need updating for this " + getQualifiedTablename() + " row.");
            return 0;
        }

        validateUpdateColumns(changedAttributes);

        // Do the generated update query.
        SQLUpdate updateStatement = new SQLUpdate();
        updateStatement.setTable(getQualifiedTablename());

        // add the value to be set
        for (ISQLAttribute attribute
                : (Iterable<ISQLAttribute>) changedAttributes)
        {
            // The id column is never written in SET; it only locates the rows.
            if (!isIdColumn(attribute.getName()))
                updateStatement.addSetClause(generateSetString(attribute));
        }

        updateStatement.addClauses(whereClauseList);

        if (debug.isDebugOn())
            debug.msg("update SQL for " + getQualifiedTablename() + ": " + nl + updateStatement.toSQL());
            
        int updateCount = updateStatement.execute(conn);

        // Now do the delayed update if necessary.
        SQLAttributeList changedDelayedAttributes = getDelayedUpdateColumns(changedAttributes);
        // Here the ids are read after the UPDATE has run. The where clauses therefore see the
        // updated values when choosing which rows receive the delayed columns.
        if (changedDelayedAttributes.size() > 0)
        {
            List idsToUpdate = getIdsForWhereClause(conn, whereClauseList);
            doDelayedUpdate(conn, changedDelayedAttributes, idsToUpdate);
        }
        
        return updateCount;
    }

    /**
     * Update the values from the given attribute list using the given where attributes
     * in the WHERE clause of an update statement.
     *
     * @param connection The database connection to use to execute the statement
     * @param attributeList The attributes with the new values.
     * @param whereAttributes the where attributes to use for the where clause
     * @return int  The number of rows actually updated from this method.
     * @throws SQLException if there is a problem executing the statement
     */
    public int update(Connection connection, SQLAttributeList attributeList, SQLAttributeList whereAttributes) throws SQLException
    {
        return update(connection, attributeList, new SQLClauseList(whereAttributes));
    }

    /**
     * Do the update, but use the identity column to generate the where clause.
     *
     * @param connection
     * @param attributeList
     * @throws SQLColumnDataException if there is no id column set for this table, or the where attributes
     *         do not contain the id column set to a non-null value
     * @throws SQLException if there is a problem executing the statement
     */
    public int update(Connection connection, SQLAttributeList attributeList) throws SQLException
    {
        return update(connection, attributeList, getIdClauseList(attributeList));
    }

    /**
     * Update with a check for the val of a Date/Time column
     * to see if another value has updated/changed that column
     * after the last time it was read.
     * <p>
     * Default SQL behavior is the last one updated wins, and
     * there is no concurrent control.  This helps manage
     * between modification of the same row.
     * </p>
     *
     * @param connection The connection to do the update owrk on.
     * @param attributes
     * @param dateTimeColumnName
     * @return The number of rows affected.
     * @throws SQLConcurrencyException
     * @throws SQLException
     */
    public int updateWithConcurrencyControl(Connection connection, SQLAttributeList attributes, String dateTimeColumnName)
        throws SQLException, SQLConcurrencyException
    {
        return updateWithConcurrencyControl(connection, attributes, getIdClauseList(attributes), dateTimeColumnName);
    }

    /**
     * Update with a check for the val of a Date/Time column
     * to see if another value has updated/changed that column
     * after the last time it was read.
     * <p>
     * Default SQL behavior is the last one updated wins, and
     * there is no concurrent control.  This helps manage
     * between modification of the same row.
     * </p>
     *
     * @param connection The connection to do the update owrk on.
     * @param attributes
     * @param whereAttributes
     * @param dateTimeColumnName
     * @return The number of rows affected.
     * @throws SQLColumnDataException
     * @throws SQLConcurrencyException
     * @throws SQLException
     */
    public int updateWithConcurrencyControl(Connection connection, SQLAttributeList attributes, SQLAttributeList whereAttributes, String dateTimeColumnName)
           throws SQLException, SQLConcurrencyException
    {
        // Both checks run before any SQL is built. The column lookup is an exact-case map lookup.
        if (dateTimeColumnName == null)
            throw new SQLColumnDataException("Must specify a date column name.");

        SQLColumn dateTimeColumn =
                getSQLColumnByName(mColumns, dateTimeColumnName);

        // Make sure that there is a date column.
        if (dateTimeColumn == null)
        {
            throw new SQLColumnDataException("Date column name, '" + dateTimeColumnName
                                                       + "' not found.");
        }

        String sqlSafeValue =
                dateTimeColumn.getSQLString(attributes.getDate(dateTimeColumnName));

        // Add to the where clause the check on the date column.
        SQLClauseList updatedWhereClauses = new SQLClauseList(whereAttributes);
        // The row matches only if the stored stamp is still null or equals the value held in
        // attributes, so a stored null always passes. The value compared is whatever attributes
        // currently holds for that column, so it must still be the value read from the row. For
        // example, LAST_MOD read as X gives "... AND (LAST_MOD is null  OR  LAST_MOD = <X as
        // SQL>)".
        updatedWhereClauses.add(new WhereClause("(" + dateTimeColumnName + " is null  OR  " +
                                                dateTimeColumnName + " = " + sqlSafeValue + ")"));

        String exceptionMessage = "Record does not exist or has been modified by another process.";

        int count = 0;
        // With nothing changed, no UPDATE is issued. A select with the same where clauses only
        // confirms that the row still matches, and the method then returns 0 even though the check
        // passed.
        if (!attributes.isChanged())
        {
            // Just have to do a select to see if there are any records.
            ResultSet results = null;
            try
            {
                results = select (connection, attributes, updatedWhereClauses);
                if (!results.next())
                    throw new SQLConcurrencyException(exceptionMessage);
            }
            finally
            {
                SQLUtil.closeResources(results);
            }
        }
        else
        {
            count = update(connection, attributes, updatedWhereClauses);
            // Zero updated rows cannot tell a missing row from a changed stamp, so both cases
            // raise the same exception.
            if (count == 0)
            {
                //  Then record does not exist or has been modified.
                throw new SQLConcurrencyException(exceptionMessage);
            }
        }
        
        return count;
    }
    
    public int updateWithConcurrencyControl(Connection connection, SQLAttributeList attributes, SQLClauseList whereClauses, String dateTimeColumnName)
           throws SQLException, SQLConcurrencyException
    {
        if (dateTimeColumnName == null)
            throw new SQLColumnDataException("Must specify a date column name.");
        
        SQLColumn dateTimeColumn = getSQLColumnByName(mColumns, dateTimeColumnName);
        
        // Make sure that there is a date column.
        if (dateTimeColumn == null)
        {
            throw new SQLColumnDataException("Date column name, '" + dateTimeColumnName + "' not found.");
        }
        
        String sqlSafeValue = dateTimeColumn.getSQLString(attributes.getDate(dateTimeColumnName));
        
        // Add to the where clause the check on the date column.
        SQLClauseList updatedWhereClauses = new SQLClauseList();
        
        // A null clause list is accepted here, which leaves only the date check in the WHERE
        // clause.
        if (whereClauses != null)
        {
            updatedWhereClauses.addAll(whereClauses);
        }
        
        updatedWhereClauses.add(new WhereClause("(" + dateTimeColumnName + " is null OR " +
                dateTimeColumnName + " = " + sqlSafeValue + ")"));
        
        String exceptionMessage = "Record does not exist or has been modified by another process.";
        
        int count = 0;
        if (!attributes.isChanged())
        {
            // Just have to do a select to see if there are any records.
            ResultSet results = null;
            try
            {
                results = select (connection, attributes, updatedWhereClauses);
                if (!results.next())
                    throw new SQLConcurrencyException(exceptionMessage);
            }
            finally
            {
                SQLUtil.closeResources(results);
            }
        }
        else
        {
            count = update(connection, attributes, updatedWhereClauses);
            if (count == 0)
            {
                //  Then record does not exist or has been modified.
                throw new SQLConcurrencyException(exceptionMessage);
            }
        }
        
        return count;
    }

    /**
     * Do a basic select statement based on the whereAttributes specified.
     *
     * @param connection the connection to use to execute the SQL
     * @param attributeList The attribute list object to have its information filled from the
     *                      select statement.  <b>Note:</b> the information in the attributList
     *                      object is not used in the actual statement execution other than
     *                      the column names in the select statementattributeList.
     * @param whereAttributes The attributes for causing the limitation of results.
     * @return ResultSet on the columns selected by default.
     * @throws SQLException if there is a problem executing the statement.
     */
    public ResultSet select(Connection connection,
                            SQLAttributeList attributeList,
                            SQLAttributeList whereAttributes)
            throws SQLException
    {
        return select(connection, attributeList, whereAttributes, "");
    }

    /**
     * Do a basic select statement based on the whereAttributes specified.
     *
     * @param connection: the connection to use to execute the SQL
     * @param attributeList: The attribute list object to have its information filled from the
     *                      select statement.  <b>Note:</b> the information in the attributList
     *                      object is not used in the actual statement execution other than
     *                      the column names in the select statementattributeList.
     * @param whereAttributes: The attributes for causing the limitation of results.
     * @param where: A Where clause extension.
     * @return ResultSet on the columns selected by default.
     * @throws SQLException if there is a problem executing the statement.
     */
    public ResultSet select(Connection connection,
                            SQLAttributeList attributeList,
                            SQLAttributeList whereAttributes,
                            String where)
            throws SQLException
    {
        return select(connection, attributeList, whereAttributes, where, 0);
    }

    /**
     * Do a basic select statement based on the whereAttributes specified.
     *
     * @param connection: the connection to use to execute the SQL
     * @param attributeList: The attribute list object to have its information filled from the
     *                      select statement.  <b>Note:</b> the information in the attributList
     *                      object is not used in the actual statement execution other than
     *                      the column names in the select statementattributeList.
     * @param whereAttributes: The attributes for causing the limitation of results.
     * @param where: A Where clause extension.
     * @param rowCount: How any rows to permit to be read.  If rowCount = 0 then no limit is defined.
     * @return ResultSet on the columns selected by default.
     * @throws SQLException if there is a problem executing the statement.
     */
    public ResultSet select(Connection connection,
                            SQLAttributeList attributeList,
                            SQLAttributeList whereAttributes,
                            String where,
                            int rowCount)
            throws SQLException
    {
        if (null == where)
            where = "";

        // Only the attributes selected by default are listed. The where text goes on its own line
        // after the generated WHERE clause, so it must fit there, e.g. "AND ..." or "ORDER BY
        // NAME". When whereAttributes is empty, there is no WHERE keyword for it to extend. A
        // rowCount of 0 means no limit.
        return SQLUtil.
                executeQueryWithRowCount(connection,
                                         generateSelectSQL(attributeList.getSelectedByDefault(), whereAttributes) + nl + where,
                                         rowCount);
    }

    /**
     * Select the values out of the table and client which is defined by the whereClauseList.
     *
     * @param connection: the connection to use to execute the SQL
     * @param attributeList: The attribute list object to have its information filled from the
     *                      select statement.  <b>Note:</b> the information in the attributList
     *                      object is not used in the actual statement execution other than
     *                      the column names in the select statement attributeList.
     * @param whereCLauseList: A SQLClauseList which has the where clause information for
     *                       this SQL statement.
     *
     * @return ResultSet from the select statement.
     * @throws SQLException
     */
    public ResultSet select(Connection connection,
                            SQLAttributeList attributeList,
                            SQLClauseList whereCLauseList)
            throws SQLException
    {
    	return select(connection, attributeList, whereCLauseList, 0);
    }

    public ResultSet select(Connection connection, SQLAttributeList attributeList)
        throws SQLException
	{
    	// No where clauses and no row limit means every row of the table is returned.
    	return select(connection, attributeList, (SQLClauseList)null, 0);
	}
    
    /**
     * Select the values out of the table and client which is defined by the whereClauseList.
     *
     * @param connection: the connection to use to execute the SQL
     * @param attributeList: The attribute list object to have its information filled from the
     *                      select statement.  <b>Note:</b> the information in the attributList
     *                      object is not used in the actual statement execution other than
     *                      the column names in the select statement attributeList.
     * @param whereCLauseList: A SQLClauseList which has the where clause information for
     *                       this SQL statement.
     * @param rowCount: How any rows to permit to be read.  If rowCount = 0 then no limit is defined.
     *
     * @return ResultSet from the select statement.
     * @throws SQLException
     */
    public ResultSet select(Connection connection,
    						SQLAttributeList attributeList,
    						SQLClauseList whereCLauseList,
    						int rowCount)
            throws SQLException
    {
        SQLQuery queryStatement = new SQLQuery();
        
        queryStatement.addSelect(generateColumnList(attributeList));
        queryStatement.addFromTable(getQualifiedTablename());
        
        // A null or empty clause list produces no WHERE clause, so all rows are selected.
        if (CollectionUtil.isSet(whereCLauseList))
        {
            queryStatement.addClauses(whereCLauseList);
        }
        
        return SQLUtil.executeQueryWithRowCount(connection, queryStatement.toSQL(), rowCount);
    }

    /**
     * Fill the SQLAttributeList from the given result set.  The ResultSet must be
     * created dynamically, and must be bound into a SQLAttributeList or one of
     * the ImnxRDBRow classes before being used in getXXX() in this table.
     *
     * @param attributeList The attribute list object that has information about what to fill
     *                      from the ResultSet.  The column names must match.
     * @param res Teh ResultSet that contains the information about what to fill into the
     *            SQLAttributeList.
     * 
     * @throws AttributeValueException this is a runtime exception if anything is generic such as
     *                                 wrong column name and the like.
     * @throws SQLException if anything goes wrong when accessing the ResultSet
     */
    public void bind(SQLAttributeList attributeList, ResultSet res) throws AttributeValueException, SQLException
    {
        // Unknown names are rejected before any value is read, so a bad attribute list leaves
        // every attribute untouched.
        validateSelectColumns(attributeList);

        // Get the result metadata
        ResultSetMetaData resMetaData = res.getMetaData();
        int columnCount = resMetaData.getColumnCount();

        // Set values in attributeList from the result set
        ISQLAttribute attribute;
        String columnName;
        int columnIndex;
        for (columnIndex = 1; columnIndex <= columnCount; ++columnIndex)
        {
            // Result columns without a matching attribute are skipped. The ResultSet must already
            // be positioned on a row.
            columnName = resMetaData.getColumnName(columnIndex);
            attribute = attributeList.getSQLAttribute(columnName);
            if (attribute != null)
            {
                attribute.setValueFromResultSet(res);
                // Values just loaded from the database are marked unchanged, so a later update
                // writes only what the caller modifies afterwards.
                attribute.setChanged(false);
            }
        }
    }

    /**
     * Make sure that all of the attributes have valid columns. If not throw a runtime exception
     * this is more of a bug in an RDBTable subclass.
     */
    private void validateSelectColumns(SQLAttributeList list)
    {
        for (String column : (Collection<String>) (Collection) list.getAllNames())
        {
            // This check ignores case, while getSQLColumnByName and generateSetString look names
            // up in mColumns with exact case.
            if (!mLowerCaseColumnNames.contains(column.toLowerCase()))
            {
                throw new AttributeValueException("I don't know anything about column " +
                                                  StringUtil.singleQuote(column) +
                                                  " in table " +
                                                  StringUtil.singleQuote(mTablename.toString()));
            }
        }
    }

    /**
     * Delete all rows associated with the given attribute list from the table, and return the
     * number of rows that were deleted.
     *
     * @param connection the DB connection to use to delete the rows
     * @param list The attribute list to find the rows to delete
     * @throws SQLColumnDataException if the attribute list doesnt supply any columns
     * @throws SQLException if there is any problem deleting the rows
     */
    public int delete(Connection connection, SQLAttributeList list) throws SQLColumnDataException, SQLException
    {
        // Rejecting an empty list keeps the DELETE from running without a WHERE clause, which
        // would remove every row. A null attribute value becomes "IS NULL" rather than "= NULL".
        if (list.size() == 0)
            throw new SQLColumnDataException("Must give an SQLAttributeList with at least one item");

        return generateDeleteSQL(list).execute(connection);
    }

    /**
     * Execute a DELETE statement on this table based on the contents of the given SQLClauseList.
     * 
     * @param connection
     * @param clauses
     * @return the number of rows deleted
     * @throws SQLException 
     */
    public int delete(Connection connection, SQLClauseList clauses) throws SQLColumnDataException,
                                                                           SQLException
    {
        // This is the same guard for clause lists; an unset list would delete every row.
        if (!CollectionUtil.isSet(clauses))
            throw new SQLColumnDataException("Must provide a SQLClauseList with at least one item!");
        
        SQLDelete stmt = new SQLDelete();
        stmt.setTable(getQualifiedTablename());
        stmt.addClauses(clauses);
        
        return stmt.execute(connection);
    }
    
    public String getId()
    {
        return mId;
    }

    public boolean isCheckNulls()
    {
        return mCheckNulls;
    }

    public void setCheckNulls(boolean checkNulls)
    {
        mCheckNulls = checkNulls;
    }

    /**
     * Return an SQLClauseList having a single {@link WhereClause} in it which has
     * the information supplied by the given {@link SQLAttributeList} attributeList.
     *
     * @param attributeList: Object to collect SQL attribute data.
     * @return A SQLClauseList object has been created with the values of the attribute list
     *         if possible.
     *
     * @throws SQLColumnDataException if there is a problem generating the list
     */
    public SQLClauseList getIdClauseList(SQLAttributeList attributeList) throws SQLColumnDataException
    {
        if (getId() == null)
        {
            throw new SQLColumnDataException ("Must supply the where clause for " +
                                              "'" + getQualifiedTablename() + "'. There " +
                                              "is no identity column");
        }

        // Get the id attribute, and then grab
        // the SQL-safe representation of the id value.
        ISQLAttribute idAttribute = getIdAttribute(attributeList);
        // This fails when the id attribute is absent or its SQL value is null, rather than
        // building a clause that matches nothing.
        if (idAttribute == null)
        {
            throw new SQLColumnDataException("The supplied columns must contain " +
                                              "the '" + getId() + "' attribute for " +
                                              "'" + getQualifiedTablename() + "' update if " +
                                              "no where columns are supplied");
        }
        else if (idAttribute.getSQLSafeValue() == null)
        {
            throw new SQLColumnDataException ("The '" + getId() + "' attribute for " +
                                              "'" + getQualifiedTablename() + "' must have " +
                                              "a value - not null");
        }

        SQLClauseList clauseList = new SQLClauseList();
        // For example, an id column ID holding 42 gives the single clause "ID = 42", with the
        // value in the form produced by getSQLSafeValue.
        clauseList.add(new WhereClause(idAttribute.getName() + " = " +
                                       idAttribute.getSQLSafeValue()));

        return clauseList;
    }

    /**
     * Return the SQLColumn with the given name.
     *
     * @throws SQLColumnDataException if the column is not known.
     */
    public SQLColumn getColumn(String column)
    {
        // This throws SQLColumnDataException for an unknown or unmapped column instead of
        // returning null.
        return getSQLColumn(mColumns, column);
    }

    public RDBSchema getSchema()
    {
        return mSchema;
    }

    public RDBTableName getTablename()
    {
        return mTablename;
    }

    public String getQualifiedTablename()
    {
        return getTablename().toString();
    }
    
    /**
     * These are the same checks as an update: length, plus nullability when checkNulls is on.
     */
    public void validateAttributeValues (Collection<ISQLAttribute>  attributes)
    {
        validateUpdateColumns(attributes);
    }

    // -----------------------------------------------------------------------
    // +                      -------------------                            +
    // +                     | Database Access |                             +
    // +                      -------------------                            +
    // -----------------------------------------------------------------------

    /**
     * Return the maximum id value for this table.
     * 
     * @param connection Database connection to your favorite database.
     * 
     * @return The maximum id value or -1 if no id column set.
     * 
     * @throws SQLException if there is an error querying the database
     */
    public long getMaxId(Connection connection) throws SQLException
    {
        long maxId = -1;

        if (getId() != null)
        {
            String qry = "SELECT MAX(" + getId() + ") FROM " +
                getQualifiedTablename();

            ResultSet res = null;
            try
            {
                res = SQLUtil.executeQuery(connection, qry);
                // MAX over an empty table still returns one row holding SQL NULL, which getLong
                // reads as 0. An empty table therefore gives 0, and only a table without an id
                // column gives -1.
                res.next();
                maxId = res.getLong(1);
            }
            finally
            {
                SQLUtil.closeResources(res);
            }
        }

        return maxId;
    }
    
    
    // -----------------------------------------------------------------------
    // +             --------------------------------------                  +
    // +            | Definitions Required by the subclasses |               +
    // +             --------------------------------------                  +
    // -----------------------------------------------------------------------
    
    /**
     * Set the id column for this table.
     *
     * @param id The name of the column corresponding to the identity column.
     */
    protected void setId(String id)
    {
        // This name decides which attribute every insert, update, delete-by-id and delayed update
        // treats as the id.
        mId = id;
    }

    /**
     * Sets the new id attribute for any delayed updates. <br> NOTE: this must be done for tables that have
     * an identity strategy like "auto increment" or "sequence".
     *
     * @param attributeList the SQLAttributeList information that should have any necessary updates
     * @return The value of the new id column that was set in the attributeList.
     * @throws java.sql.SQLException if there is any problem setting the identity column value.
     */
    protected abstract long setNewId(Connection connection, SQLAttributeList attributeList) throws SQLException;

    /**
     * Used to add the database's identity column information to the subclass of RDBTable.
     * 
     * @param connection JDBC connection to a database.
     * @throws SQLException if there is an error generating the identity column info.
     */
    protected abstract void setIdentityColumn(Connection connection)
            throws SQLException;

    /**
     * The vendor-specific tables should override this method to provide the id column names
     * to put in the column lists of insert statements.
     *
     * @param columnNames the list of column names to add to
     */
    protected abstract void addIdColumnName(List<String> columnNames);

    /**
     * The vendor-specific tables should override this method to provide the id column values
     * to put in the values list of insert statements.
     *
     * @param attributeList attrList
     * @param values the list of values to add to
     */
    protected abstract void addIdColumnValue(SQLAttributeList attributeList, List<String> values);
    
    /**
     * Override to allow values for the identity column to be supplied on insert statements.  Only
     * tables whose vendors allow this should override this method.
     */
    protected boolean allowIdValuesOnInsert()
    {
        // Returning true lets validateInsertColumn accept a non-null id value on insert.
        return false;
    }

    /**
     * Subclasses should override this method if it needs special java.sql.Types -> SQLColumn functionality.
     * The implementation in this class throws a RuntimeException.
     *
     * @return the mapped column or null if this table has no special type for the data type.
     */
    protected SQLColumn mapVendorSpecificType(String columnName,
                                              boolean allowsNulls, int size, int scale,
                                              boolean hasDefault, short dataType,
                                              Connection connection)
            throws SQLException
    {
        // If this method is called it means the vendor has
        // defined a type which isn't a JDBC standard and
        // we just haven't accounted for it.
        throw new RuntimeException("Don't know anything about " +
                                   "a constant in java.sql.Types " +
                                   "equal to " + dataType + " for " +
                                   "column '" + columnName + "'");
    }

    // -----------------------------------------------------------------------
    // +                -----------------------------                        +
    // +               | Definitions Used by This Class |                     +
    // +                -----------------------------                        +
    // -----------------------------------------------------------------------

    /**
     * Allocate a vendor specific date column.
     *
     * @return SQLColumn with appropriate type, but not nullabality or default.
     */
    protected abstract SQLColumn allocateDateColumn(String columnName,
                                                    short dataType);

    protected abstract SQLColumn allocateClobColumn(String columnName,
                                                    short dataType);

    protected abstract SQLColumn allocateBlobColumn(String columnName,
                                                    short dataType);

    /**
     * Hint to be put in-front of insert.
     */
    protected String getBatchInsertSQLHint()
    {
        // The returned text goes between INSERT and INTO in batch inserts only. The default empty
        // hint yields "INSERT  INTO", which SQL accepts.
        return "";
    }

    /**
     * Return the id attribute in a list.
     *
     * @param list: All of the columns to search
     * @return if none is found, null is returned
     */
    protected ISQLAttribute getIdAttribute(SQLAttributeList list)
    {
        // Without an id column, no attribute is treated as the id. Matching is by exact name.
        if (getId() == null) return null;

        for (ISQLAttribute attribute
                : (Iterable<ISQLAttribute>) list)
        {
            if (isIdColumn(attribute.getName()))
                return attribute;
        }

        return null;
    }

    /**
     * Get the number of changed attributes minus 1 if the attributeList contains
     * the changed id attribute.
     *
     * @param attributeList: The List on which to count.
     *
     * @return The number of columns that should change.
     */
    private int getNumChangedAttributesMinusId(SQLAttributeList attributeList)
    {
        int size = attributeList.size();

        // An empty list has nothing to subtract, so it returns 0 straight away.
        if (size == 0) return size;

        ISQLAttribute idAttribute = getIdAttribute(attributeList);
        // Only a changed id lowers the count; an unchanged id attribute still counts as one column
        // to write.
        if ((idAttribute != null) && idAttribute.isChanged())
            --size;

        return size;
    }

    /**
     * Return the <code>SQLColumn</code> with the given column name from the
     * column collection.
     *
     * @param prodColumns The columns in which to look for the column
     *                    having the name <code>columnName</code>.
     * @param columnName The name of the column to look for.
     *
     * @return The SQLColumn having the same name as <code>columnName</code>
     *         if it was found to exist.
     *
     * @throws SQLColumnDataException if the column is not known.
     */
    private SQLColumn getSQLColumn(Map<String, SQLColumn> prodColumns,
                                   String columnName)
    {
        String keyName = columnName;

        SQLColumn column = getSQLColumnByName(prodColumns, columnName);

        if (column == null)
        {
            String errorMessage;
            String type = null;

            // finally, check to see if the column does exist in the table, but
            // is of a type that hasn't been mapped.
            type = getUnmappedTypeByName(mUnmappedColumns,
                                         keyName);

            // set the error message if we were able to find this column in the
            // list of columns that have no type.  Otherwise print out different message.
            if (type != null)
            {
                // A column that addColumn recorded as unmapped gets this message. Types that fall
                // into the switch's default are recorded nowhere and get the generic message.
                errorMessage = "Column '" + columnName + "'" +
                        " exists in table '" +
                        getQualifiedTablename() + "', but is of type java.sql." +
                        "'" + type + "', which hasn't been mapped yet.";
            }
            else
            {
                // The known-column list comes from mColumns, so it shows every mapped column even
                // when the lookup was against a reduced copy.
                errorMessage = "Don't know anything about column " +
                        StringUtil.singleQuote(columnName) +
                        " in table " + getQualifiedTablename() +
                        ". Known columns: " +
                        "[" + StringUtil.join(mColumns.keySet(), ", ") + "]";
            }

            throw new SQLColumnDataException(errorMessage);
        }

        return column;
    }

    /**
     * Loop through all the columns in this statement and validate them.
     *
     * @param attributeList: The attribute list with information about the columns to be
     *                     validated.
     *
     * @throws SQLColumnDataException when a required column is missing or other problem.
     */
    private void validateInsertColumns(SQLAttributeList attributeList)
    {
        // HashMap.clone is shallow, so entries can be removed from the copy without touching
        // mColumns while the SQLColumn objects stay shared. After the loop, the copy holds exactly
        // the columns that were not supplied.
        Map prodColumns = (Map) mColumns.clone();

        // Go through the SQLAttributeList
        for (ISQLAttribute attribute
                : (Iterable<ISQLAttribute>) attributeList)
        {
            String columnName = attribute.getName();
            // Each supplied name is removed from the copy, so a name that appears twice in the
            // list fails on its second occurrence with the unknown-column message.
            SQLColumn column = getSQLColumn(prodColumns, columnName);

            // Validate the column's data vs. the supplied data
            validateInsertColumn(attribute, column);

            // Remove the column from the productColumns list that now defines the columns
            // that must have some value set in them.
            removeSQLColumnByName(prodColumns,
                                  columnName);
        }

        // check to see which columns were required, but not specified
        if (mCheckNulls)
            findMissingRequiredColumns(prodColumns.values());
    }

    /**
     * Ensure that none of the given columns that were not supplied is required on insert.
     *
     * @param prodColumns A List of columns that haven't been supplied
     */
    private void findMissingRequiredColumns(Collection<SQLColumn> prodColumns)
    {
        List<String> missingColumnNames = new ArrayList<String>(10);

        for (SQLColumn column : prodColumns)
        {
            // The id column is excluded because its value comes from the vendor's identity
            // strategy, not from the caller.
            if (column.isRequiredOnInsert() && !isIdColumn(column.getName()))
                missingColumnNames.add(column.getName());
        }

        // if any columns were left over, then generate an exception stating this fact
        if (missingColumnNames.size() > 0)
        {
            throw new SQLColumnDataException ("These columns are required for table '" + getQualifiedTablename() + "': " +
                                               SQLUtil.generateSQLStringList(missingColumnNames));
        }
    }

    /**
     * Validate all the columns && values (this may or may not be null in value).
     *
     * @param attributeList The attribute list to validate.
     *
     * @throws SQLColumnDataException if the column name is invalid
     */
    private void validateUpdateColumns(Collection<ISQLAttribute> attributeList)
    {
        for (ISQLAttribute attribute : attributeList)
        {
            String columnName = attribute.getName();
            SQLColumn column = getSQLColumn(mColumns, columnName);

            validateUpdateColumn(attribute, column);
        }
    }

    /**
     * Go through the list and get all of attribute with values that have to do a delayed update.
     *
     * @param attributeList All of the columns from the database table
     * @return a SQLAttributeList with all of the offending columns that should be updated using the delayed update strategy.
     */
    private SQLAttributeList getDelayedUpdateColumns(SQLAttributeList attributeList)
    {
        SQLAttributeList delayedUpdateAttributes = new SQLAttributeList();

        // find those attributes which need a delayed update
        for (ISQLAttribute attribute : (Iterable<ISQLAttribute>) attributeList)
        {
            String columnName = attribute.getName();
            SQLColumn column = getSQLColumn(mColumns, columnName);

            // Whether a column is delayed depends on the value, so the same column can be written
            // directly for one row and delayed for another.
            if (column.shouldDelayUpdate(attribute.getValue()))
                delayedUpdateAttributes.add(attribute);
        }

        return delayedUpdateAttributes;
    }

    /**
     * Do the delayed update for the single given id.
     */
    private void doDelayedUpdate(Connection connection,
                                 SQLAttributeList changedAttributeList,
                                 Object newId)
            throws SQLException
    {
       // The single id, which is -1 when insert found no id column, is wrapped in a list for the
       // general form.
       List<Object> ids = new ArrayList<Object>();
       ids.add(newId);
       doDelayedUpdate(connection, changedAttributeList, ids);
    }
    
    /**
     * Do the delayed update of the given attributes for each of the given ids.  When the
     * connection is in auto-commit mode, the updates are done in a single transaction.
     */
    private void doDelayedUpdate(Connection connection,
                                 SQLAttributeList changedAttributeList,
                                 List<Object> ids)
                    throws SQLException
    {
        // This returns before the id check, so a table without an id column fails only when
        // delayed columns are present.
        if (changedAttributeList.size() == 0) return;

        checkConditionsForDelayedUpdate(changedAttributeList);

        // This starts false, so if getAutoCommit itself throws, the finally block leaves the
        // connection untouched.
        boolean isAutoCommitted = false;
        boolean transactionSuccess = false;

        try 
        {
            // Auto-commit / start of transaction
            isAutoCommitted = connection.getAutoCommit();
            if (isAutoCommitted)
                connection.setAutoCommit(false);

            debug.msg("Delayed Update: got original commit state: " + isAutoCommitted);
    
            for(Object id : ids)
            {
                debug.msg("Updating " + mTablename + " id: " + id + "");
                
                for (ISQLAttribute attribute 
                        : (Iterable<ISQLAttribute>) changedAttributeList)
                {
                    SQLColumn column = getSQLColumn(mColumns, attribute.getName());
                    
                    debug.msg("Starting Delayed Update of column '" + mTablename + "." +
                                       attribute.getName() + "' for id: " + id);
    
                    // Each column writes its own value, using the table name, the id column name
                    // and the id to find the row.
                    column.doDelayedUpdate(connection, 
                                           attribute.getValue(), getQualifiedTablename(), getId(), id);
    
                    debug.msg("Successful Delayed Update of column '" + mTablename + "." +
                                       attribute.getName() + "' for id: " + id);
                }
            }
            
            // This is reached only when every column for every id succeeded. Any exception leaves
            // it false, and the finally block rolls back.
            transactionSuccess = true;
        } 
        finally 
        {
            debug.msg("Calling finally");
            if (isAutoCommitted) 
            {
                if (!transactionSuccess) 
                {
                    connection.rollback();
                } 
                else 
                {
                    connection.commit();
                }

                connection.setAutoCommit(true);
            }            
        }
    }

    /** 
     * Given a change in this table cause by some statement we want all the ids for that 
     * statement so we can propogate this change up as 1 update per row.  A smarter
     * would find a single "root" and have it cascade the change throughout all objects.
     */
    private List<Object> getIdsForWhereClause(Connection connection,
                                              SQLClauseList wheres)
        throws SQLException 
    {
        SQLQuery selectIdsForWhere = new SQLQuery();
        
        selectIdsForWhere.addSelect(getId());
        selectIdsForWhere.addFromTable(getQualifiedTablename());
        selectIdsForWhere.addClauses(wheres);
        
        if (debug.isDebugOn())
        {
            debug.msg(selectIdsForWhere.toSQL());
        }
        
        ResultSet ids = null;
        List<Object> columnValues = new ArrayList<Object>();
        try 
        {
            ids = selectIdsForWhere.execute(connection);
            while (ids.next()) 
            {
                //check column type to determine how to retrieve the ID value
                columnValues.add(getColumn(getId()).isStringType()
                                 ? (Object)ids.getString(1)
                                 : Long.valueOf(ids.getLong(1)));
            }
        } 
        catch (SQLException se) 
        {
            // Any SQLException from the query is rethrown as SQLColumnDataException, keeping the
            // original as the cause.
            throw new SQLColumnDataException("Problem with WHERE clause!", se);
        } 
        finally 
        {
            SQLUtil.closeResources(ids);
        }
        
        return columnValues;
    }
    
    private void checkConditionsForDelayedUpdate(SQLAttributeList changedAttributeList)
    {
        if (getId() == null)
        {
            throw new SQLColumnDataException("Must have an id column defined in " +
                                               "table: '" + getQualifiedTablename() + "' to " +
                                               "update these columns because they " +
                                               "are special: '" +
                                               generateColumnList(changedAttributeList) +
                                               "'");
        }
    }

    /**
     * <p> Make sure the attribute list is valid.  This includes: </p> <ol> <li>validate the length of the column</li>
     * <li>validate the length of the column if the given attribute is not null</li> <li>validate the nullities of
     * the column</li> </ol> */
    private void validateUpdateColumn(ISQLAttribute attribute, SQLColumn column)
    {
        column.validateLength(attribute.getValue());

        if (!attribute.isNull())
        {
            column.validateLength(attribute.getValue());
        }

        if (mCheckNulls)
            column.validateNull(attribute.getValue());
    }

    /**
     * Validate the data of the attribute against the column it is to be inserted into.
     */
    private void validateInsertColumn(ISQLAttribute attribute,
                                      SQLColumn column)
    {
        String columnName = attribute.getName();

        // if this is the identity column, then throw an exception specifying that this column should
        // not be supplied.
        if (isIdColumn(columnName))
        {
            // don't throw exception if db allows value to be set on inserts
            if (attribute.getValue() != null && !allowIdValuesOnInsert())
                throw new SQLColumnDataException("Can't supply a value for the identity column '" + columnName + "'");

            // The id column skips the length and null checks, and a null value for it is always
            // accepted.
            return;
        }

        // A null value skips the length check. Only nullability is checked, and only when
        // mCheckNulls is on.
        if (attribute.isNull())
        {
            // If this is not nullable, then throw exception
            // unless the developer has told us we shouldn't do this -- see settings.
            if (mCheckNulls)
                column.validateNull(attribute.getValue());
        }
        else
        {
            column.validateLength(attribute.getValue());

            if (mCheckNulls)
                column.validateNull(attribute.getValue());
        }
    }

    /*
     * Return a list of column names to be used to construct a batch add prepared statement.
     */
    private List<String> getBatchInsertColumnNames(RDBRow rdbRow)
    {
        List<String> columnNames = new ArrayList<String>();

        // Id column names from the vendor hook come first, matching the order in
        // generateInsertColumnList. Any id attribute in the row is skipped, so it is not listed
        // twice.
        addIdColumnName(columnNames);

        for (ISQLAttribute attribute : (Iterable<ISQLAttribute>) rdbRow.getAttributeList())
        {
            String columnName = attribute.getName();

            if (isIdColumn(columnName))
                continue;
            
            columnNames.add(columnName);
        }
        
        return columnNames;
    }

    private String generateBatchInsertSQL(RDBRow rdbRow, List<String> columnNames)
    {
        StringBuilder result = new StringBuilder("INSERT " + getBatchInsertSQLHint() + " INTO ");

        // add in the table name
        result.append(rdbRow.getRDBTable().getQualifiedTablename());

        // add in the columns to be inserted into
        result.append(" (" + StringUtil.generateSeparatedList(columnNames, ", ") + ")");

        // now add in the part about the values
        result.append(" VALUES (");
        for (String columnName : columnNames)
        {
            // A separator is written before every placeholder except the first. Right after "
            // VALUES (" the last character is '(', and after that it is '?'. Three columns give
            // "VALUES (?, ?, ?)", and only the number of names matters.
            if (result.charAt(result.length() - 1) == '?')
                result.append(", ");

            result.append("?");
        }
        result.append(")");

        return result.toString();
    }

    /**
     * Hook for subclasses to read information from the database meta data before the columns are filled.
     *
     * @param metaData the database meta data
     * @throws SQLException
     */
    protected void extractInfoFromDatabaseMetaData(DatabaseMetaData metaData)
            throws SQLException
    {
        // override to do subclass specific things
    }

    private void fillColumns(Connection connection, RDBSchema schema) throws SQLException
    {
        // A null schema name leaves the metadata lookups unrestricted by schema. The empty catalog
        // string asks DatabaseMetaData.getColumns for tables without a catalog, and "%" matches
        // every column.
        String schemaName = (schema != null) ? schema.getName() : null;

        // Get the default columns.
        Set columnsWithDefaults = getColumnsWithDefaults(connection, schemaName);

        // Set the identity column for this table if it is non-null.
        setIdentityColumn(connection);

        DatabaseMetaData md;
        int             columnCount = 0;

        ResultSet resultSet = null;
        try
        {
            // The metadata hook runs before any addColumn call, so whatever it reads is available
            // to mapVendorSpecificType and the allocate methods.
            md = connection.getMetaData();

            // lets subclasses read vendor specific information from the meta data
            extractInfoFromDatabaseMetaData(md);

            // Get database columns 
            //
            // (CATALOG, SCHEMA, TABLENAME, COLUMNNAME);
            resultSet = md.getColumns("", schemaName, getTablename().getName(), "%");
            while (resultSet.next())
            {
                ++columnCount;

                // Name
                String name = resultSet.getString("COLUMN_NAME");

                // Scale
                // -- Decimal digits
                int scale = resultSet.getInt("DECIMAL_DIGITS");

                // Nullability
                // columnNoNulls - might not allow NULL values
                // columnNullable - definitely allows NULL values
                boolean allowsNulls;
                int nullable = resultSet.getInt("NULLABLE");
                // 0 and 1 are DatabaseMetaData.columnNoNulls and columnNullable.
                // columnNullableUnknown (2) aborts construction with a RuntimeException.
                if (nullable == 0)
                    allowsNulls = false; //columnNoNulls
                else if (nullable == 1)
                    allowsNulls = true; // columnNullable
                else
                {
                    throw new RuntimeException("Can't determine nullability" +
                                               " of column " +
                                               name + " in table " +
                                               getTablename());
                }

                boolean hasDefault = false;
                // Defaults come from a separate metadata query, so names must match exactly
                // between the two result sets.
                if (columnsWithDefaults.contains(name))
                    hasDefault = true;

                // Size
                int size = resultSet.getInt("COLUMN_SIZE");

                // The concrete class may map the type itself through
                // mapVendorSpecificType(), which addColumn() calls first.
                short type = (short) resultSet.getInt("DATA_TYPE");

                addColumn(name, allowsNulls, size, scale, hasDefault, type, connection);
            }
        }
        finally
        {
            SQLUtil.closeResources(resultSet);
        }

        // If no columns were found, then we should throw an exception
        if (0 == columnCount)
        {
            StringBuilder message = new StringBuilder("No columns found in the database meta data for table ");
            
            message.append((StringUtil.isSet(schemaName) ? schemaName + "." : "") + getTablename());
            message.append("\n");
            message.append("Be sure that the user ");

            // The user name is shown only for an ImnxRDBConnection; other connections get the
            // message without it.
            if (connection instanceof ImnxRDBConnection)
            {
                ImnxRDBConnection imnxConnection = (ImnxRDBConnection) connection;
                
                message.append("(" + imnxConnection.getUsername() + ")");
            }

            message.append("has the proper privileges.");
            
            throw new RDBRuntimeException(message.toString());
        }
    }

    protected int addColumn(String columnName, boolean allowsNulls, int size, int scale, boolean hasDefault,
            short dataType, Connection connection) throws SQLException
    {
        debug.msg("Column: '" + columnName + nl +
                       "  Allows Nulls: " + allowsNulls + nl +
                       "  Size: " + size + nl +
                       "  Has Default: " + hasDefault + "  Column Type: " + dataType);

        SQLColumn column = null;

        // -----------------------------------

        debug.msg("  attempting to map vendor-specific types ..." + nl);
        // addColumn asks the vendor hook about every column before the standard switch, and a
        // non-null result bypasses the switch. The base mapVendorSpecificType always throws, so a
        // concrete table that does not override it fails on its first column. Overrides return
        // null for types the switch should handle.
        column = mapVendorSpecificType(columnName, allowsNulls, size, scale, hasDefault,
                                       dataType, connection);

        // -----------------------------------
        if (column == null)
        {
            switch (dataType)
            {
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                    debug.msg("  Type: IntColumn" + nl);
                    column = new SQLIntColumn (columnName, dataType);
                    break;

                case Types.BIGINT:
                    debug.msg("  Type: LongColumn" + nl);
                    column = new SQLLongColumn (columnName, dataType);
                    break;

                case Types.CHAR:
                    debug.msg("  Type: CharColumn" + nl);
                    column = new SQLCharColumn (columnName, dataType);
                    break;

                case Types.VARCHAR:
                    debug.msg("  Type: StringColumn" + nl);
                    column = new SQLStringColumn (columnName, dataType);
                    break;

                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    debug.msg("  Type: DateColumn" + nl);
                    column = allocateDateColumn(columnName, dataType);
                    break;

                case Types.REAL:
                    debug.msg("  Type: FloatColumn" + nl);
                    column = new SQLFloatColumn (columnName, dataType);
                    break;

                // DECIMAL and JDBC FLOAT, which is double precision, share the double column. Only
                // NUMERIC uses SQLNumericColumn, and REAL maps to a single-precision float column.
                case Types.DECIMAL:
                case Types.FLOAT:
                case Types.DOUBLE:
                    debug.msg("  Type: DoubleColumn" + nl);
                    column = new SQLDoubleColumn (columnName, dataType);
                    break;

                case Types.NUMERIC:
                    debug.msg("  Type: NumericColumn" + nl);
                    column = new SQLNumericColumn (columnName, dataType);
                    break;

                case Types.BIT:
                    debug.msg("  Type: BooleanColumn" + nl);
                    column = new SQLBooleanColumn (columnName, dataType);
                    break;

                case Types.LONGVARCHAR:
                    debug.msg("  Type: LongVarcharColumn" + nl);
                    column = new SQLLongVarcharColumn (columnName, dataType);
                    break;

                case Types.CLOB:
                    debug.msg("  Type: ClobColumn" + nl);
                    column = allocateClobColumn(columnName,dataType);
                    break;

                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                    debug.msg("  Type: ByteArrayColumn" + nl);
                    column = new SQLByteArrayColumn (columnName, dataType);
                    break;

                case Types.BLOB:
                    debug.msg("  Type: BlobColumn" + nl);
                    column = allocateBlobColumn(columnName, dataType);
                    break;

                // These types are recorded only so that getSQLColumn can report the type when such
                // a column is used.
                case Types.JAVA_OBJECT:
                    addUnmappedType (columnName, "JAVA_OBJECT");
                    break;

                case Types.ARRAY:
                    addUnmappedType (columnName, "ARRAY");
                    break;

                case Types.DISTINCT:
                    addUnmappedType (columnName, "DISTINCT");
                    break;

                case Types.REF:
                    addUnmappedType (columnName, "REF");
                    break;

                case Types.OTHER:
                    addUnmappedType (columnName, "OTHER");
                    break;

                case Types.STRUCT:
                    addUnmappedType (columnName, "STRUCT");
                    break;

                // Types not listed here are dropped without a trace: they end up in neither
                // mColumns nor mUnmappedColumns.
                default:
                    // OK
            }
        }

        // Nullability, default and size from the metadata are set on every column here, including
        // ones returned by mapVendorSpecificType, overriding anything the hook set.
        if (column != null)
        {
            // allows nulls
            column.setAllowsNulls(allowsNulls);

            // has default
            column.setHasDefault(hasDefault);

            // size
            column.setSize(size);

            // insert it into the list
            mColumns.put (columnName, column);
            // A name seen twice overwrites the earlier column. The lower-case set feeds the
            // case-insensitive check in validateSelectColumns.
            mLowerCaseColumnNames.add(columnName.toLowerCase());

            // fillColumns ignores this return value.
            return 1;
        }
        // Return zero to show that no column was added
        return 0;
    }

    /**
     * Get all the columns from the database that have defaults associated with them.
     *
     * @return Set A set of all the column names that have default values.
     *
     * @throws SQLException
     */
    protected Set<String> getColumnsWithDefaults(Connection connection, String schemaName) throws SQLException
    {
        ResultSet resultSet = connection.getMetaData().getColumns("", schemaName, getTablename().getName(), "%");

        Set<String> columns = new HashSet<String>();
        try
        {
            while (resultSet.next())
            {
                // Only add the columns that have a default value
                if (null != resultSet.getString("COLUMN_DEF"))
                    columns.add(resultSet.getString("COLUMN_NAME"));
            }
        }
        finally
        {
            SQLUtil.closeResources(resultSet);
        }

        return columns;
    }
    
    /**
     * Return the <code>SQLColumn</code> with the given column name from the
     * column collection.  Unlike {@link #getSQLColumn(Map, String)}, this
     * method will <b>not</b> generate an exception.
     *
     * @param columns The columns in which to look for the column
     *                having the name <code>columnName</code>.
     * @param columnName The name of the column to look for.
     *
     * @return The SQLColumn having the same name as <code>columnName</code> if it was found to exist.
     */
    protected SQLColumn getSQLColumnByName(Map<String, SQLColumn> columns, String columnName)
    {
        return columns.get(columnName);
    }

    protected SQLColumn removeSQLColumnByName(Map<String, SQLColumn> columns, String columnName)
    {
        return columns.remove(columnName);
    }

    protected String getUnmappedTypeByName(Map<String, String> unmappedColumns, String columnName)
    {
        return unmappedColumns.get (columnName);
    }

    private void addUnmappedType(String columnName, String type)
    {
        debug.msg("column '" + columnName + "' is of type '" + type + "', " +
                         "which hasn't been mapped yet.  Going in list of unmapped " +
                         "columns.");

        mUnmappedColumns.put (columnName, type);
    }

    // -----------------------------------------------------------------------
    // +                ----------------------------                         +
    // +               | Definintions used by this class |                    +
    // +                ----------------------------                         +
    // -----------------------------------------------------------------------

    /**
     * Return true if this table's identity column is the same as test.
     */
    protected boolean isIdColumn(String columnName)
    {
        // This is an exact-case comparison. columnName must be non-null whenever an id column is
        // set.
        return getId() != null && columnName.equals(getId());
    }

    /**
     * Generate the set or where clause for the given SQL statement.  The setOrWhere argument must be
     * either SET or WHERE.
     */
    private String generateSetOrWhereClause(SQLAttributeList list, String setOrWhere)
    {
        // The argument is compared with equals against the SET and WHERE constants; any other
        // string is a programming error.
        if (!setOrWhere.equals(SET) && !setOrWhere.equals(WHERE))
        {
            throw new ProgrammingException("SetOrWhere must be one of the " +
                                           "two");
        }

        // An empty or null list gives "", so an UPDATE or SELECT built from it has no WHERE clause
        // and affects every row.
        if ((null == list) || (list.size() == 0))
            return "";

        // Go through the SQLAttributeList, and generate the list.,
        List<String> columns = new ArrayList<String>();
        for (ISQLAttribute currentColumn
                : (Iterable<ISQLAttribute>) list)
        {
            // Don't do the id column for SET clauses.
            if (setOrWhere.equals(SET) && isIdColumn(currentColumn.getName()))
                continue;
            
            // Unlike generateWhereClauses, a null value here is still written as "name = <value>",
            // not as IS NULL.
            columns.add(generateSetString(currentColumn));
        }

        // Now construct the final string, and put in word "set/where", and separate columns by a comma
        String separator = null;
        if (setOrWhere.equals(SET))
            separator = ", ";
        else
        {
            separator = nl + "AND   ";
        }

        // For example, SET with NAME and AGE gives "SET NAME = 'x', AGE = 3", with values as
        // formatted by each column. WHERE puts each term on a new line, joined by "AND".
        return (setOrWhere + " " + StringUtil.generateSeparatedList(columns, separator));
    }

    /**
     * Generate a String suitable for use in the SET clause of an update
     * or the WHERE clause of a select, update or delete.  The String returned will
     * be in the form <column> = <sql safe value>.
     *
     * @param column the SQLAttribute that will be converted to a SET clause appropriate String
     * @return String set clause string suitable for inclusion in a SQL statement
     */
    private String generateSetString(ISQLAttribute column)
    {
        String name = column.getName();
        SQLColumn tableColumn = getSQLColumnByName(mColumns, name);

        if (tableColumn == null)
        {
            throw new SQLColumnDataException (StringUtil.singleQuote(name) +
                                               "isn't a valid column name");
        }
        
        // The lookup is exact-case, and an unknown name throws rather than producing SQL.
        return name + " = " + tableColumn.getSQLString(column.getValue());
    }

    /**
     * Generate a list of columns based upon the SQLAttributeList.
     *
     * @param list The attribute list whose names are used
     * @return String The column list is returned, e.g. "ROWID, USER_NAME, PASSWORD,"
     */
    private String generateColumnList(SQLAttributeList list)
    {
        List<String> names = new ArrayList<String>();
        for (ISQLAttribute attribute 
                : (Iterable<ISQLAttribute>) list)
        {
            names.add(attribute.getName());
        }

        return SQLUtil.generateSQLStringList(names);
    }

    /**
     * Generate a list of columns based upon the attribute list.  This differs from generateColumnList in the
     * following ways:
     * <ol> <li> the identity column is only added through addIdColumnName() </li> <li> attributes with a null
     * value are not included </li> </ol>
     *
     * @param list The attribute list whose names are used
     * @return String The column list is returned, e.g. "ROWID, USER_NAME, PASSWORD,"
     */
    private String generateInsertColumnList(SQLAttributeList list)
    {
        List<String> columnNames = new ArrayList<String>();
        addIdColumnName(columnNames);

        // Include the rest of the columns
        for (ISQLAttribute column : (Iterable<ISQLAttribute>) list)
        {
            String name = column.getName();

            // Attributes with a null value are left out, so the database default or NULL applies.
            // This filter and its order must match generateInsertValuesList exactly, or names and
            // values are paired wrongly.
            if (isIdColumn(name) || skipOnInsert(column))
                continue;

            columnNames.add(name);
        }

        return SQLUtil.generateSQLStringList(columnNames);
    }

    private String generateInsertValuesList(SQLAttributeList list)
    {
        List<String> columnValues = new ArrayList<String>();
        // Id values go first to line up with the id names added by addIdColumnName.
        addIdColumnValue(list, columnValues);

        for (ISQLAttribute column
                 : (Iterable<ISQLAttribute>) list)
        {
            String name = column.getName();

            if (isIdColumn(name) || skipOnInsert(column))
                continue;

            SQLColumn   tableColumn = getSQLColumnByName(mColumns, name);
            columnValues.add(tableColumn.getSQLString(column.getValue()));
        }

        return SQLUtil.generateSQLStringList(columnValues);
    }
    
    private boolean skipOnInsert(ISQLAttribute column)
    {
        return column.getValue() == null;
    }

    private SQLClauseList generateWhereClauses(SQLAttributeList list)
    {
        SQLClauseList whereClauseList = new SQLClauseList();
        
        if (CollectionUtil.isSet(list))
        {
            // Go through all of the columns to find the column and then generate a where string.
            for (ISQLAttribute attribute
                    : (Iterable<ISQLAttribute>) list)
            {
                SQLColumn column = getSQLColumnByName(mColumns,
                                                      attribute.getName());
                
                if (column == null)
                    throw new SQLColumnDataException(StringUtil.singleQuote(attribute.getName()) + 
                                                      " isn't a valid column name!");
                
                // For example, {NAME=null, TYPE='A'} gives "NAME IS NULL" and "TYPE = 'A'", with
                // the value as formatted by getSQLString.
                whereClauseList.add(new WhereClause(attribute.getName() +
                                                    (null == attribute.getValue() ? " IS NULL"
                                                     : " = " + column.getSQLString(attribute.getValue()))));
            }
        }
        
        return whereClauseList;
    }

    // -----------------------------------------------------------------------
    // +                     -----------------------------                    +
    // +                    | General SQL Generating work |                   +
    // +                     -----------------------------                    +
    // -----------------------------------------------------------------------

    /**
     * Generate insert SQL statement based on SQLAttributeList.
     *
     * @param attributeList: The attribute information to be put in the insert statement.
     *
     * @return The string insert statement from the information in the attributeList.
     */
    public String generateInsertSQL(SQLAttributeList attributeList)
    {
        StringBuilder sql = new StringBuilder();
        
        // do the insert statement.
        sql.append("INSERT INTO " + getQualifiedTablename() + nl);
        
        // If there are no columns to insert, do not put in the parentheses.
        if (generateInsertColumnList(attributeList).length() > 0)
            sql.append("(" + generateInsertColumnList(attributeList) + ")" + nl);
        
        // Add in the VALUES clause.
        sql.append("VALUES (" + generateInsertValuesList(attributeList) + ")" + nl);

        return sql.toString();
    }

    /**
     * Generate the update string statement.  Uses the SQLAttributeList to generate
     * the update statement.
     *
     * @param setList: attribute list containing the "set" data.
     * @param whereList: attribute list containing the "where" data.
     *
     * @return String containing the update statement.
     */
    private String generateUpdateSQL(SQLAttributeList setList, SQLAttributeList whereList)
    {
        return "UPDATE " + getQualifiedTablename() + nl +                   
                           generateSetOrWhereClause(setList, SET) + nl +     
                           generateSetOrWhereClause(whereList, WHERE) + nl; 
    }

    private SQLDelete generateDeleteSQL(SQLAttributeList whereList)
    {
        SQLDelete delete = new SQLDelete();
        delete.setTable(getQualifiedTablename());
        // Null attribute values become IS NULL terms through generateWhereClauses.
        delete.addClauses(generateWhereClauses(whereList));

        return delete;
    }
    
    /**
     * Generate the SELECT SQL.
     *
     * @param preValueAtttributeList: the attributes whose columns are selected.
     * @param setOrWhere: the list used for the "where" clause.
     *
     * @return String: the created select sql.
     */
    private String generateSelectSQL(SQLAttributeList preValueAtttributeList, SQLAttributeList setOrWhere)
    {
        // The column list comes from preValueAtttributeList. An empty setOrWhere list gives no
        // WHERE clause, so every row is selected.
        return "SELECT " + nl + generateColumnList(preValueAtttributeList) + nl + // the column values
                "FROM    " + getQualifiedTablename() + nl +                  // the TABLE NAME
                generateSetOrWhereClause(setOrWhere, WHERE) + nl;             // the where clause
    }
}
