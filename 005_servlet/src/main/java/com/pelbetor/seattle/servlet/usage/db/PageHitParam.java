package com.pelbetor.seattle.servlet.usage.db;

import com.pelbetor.seattle.rdb.RDBColumnName;
import com.pelbetor.seattle.rdb.RDBRow;
import com.pelbetor.seattle.rdb.RDBTable;
import com.pelbetor.seattle.rdb.RDBTableName;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.oracle.OracleDateUtil;
import com.pelbetor.seattle.rdb.oracle.OracleTable;
import com.pelbetor.seattle.rdb.sqlattribute.SQLAttributeList;
import com.pelbetor.seattle.rdb.sqlattribute.SQLClobAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLLongAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLStringAttribute;
import com.pelbetor.seattle.rdb.sqlclause.SQLClauseList;
import com.pelbetor.seattle.rdb.sqlclause.SQLQuery;
import com.pelbetor.seattle.rdb.sqlclause.WhereClause;
import com.pelbetor.seattle.servlet.usage.App;
import com.pelbetor.seattle.servlet.usage.AppUsageConnectionMgr;
import com.pelbetor.seattle.statistics.DateRange;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.xml.XMLTag;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PageHitParam extends RDBRow
{
    /**
     * Standard constructor.
     * @param name The name of the parameter.
     * @param value The value of the parameter, or null if none.
     */
    public PageHitParam(String name, String value)
    {
        setName(name);
        // A null value leaves both value columns unset, and getValue then returns null.
        if (value != null)
        {
            // Surrounding whitespace is dropped before measuring, so a value that is all
            // whitespace is stored as an empty short value, not as null.
            String trimmedValue = value.trim();
            // Values of up to 255 characters after trimming go to SHORT_VALUE and longer ones to
            // the CLOB column LONG_VALUE, so only one of the two is ever set. For example, a
            // 300-character value fills LONG_VALUE and leaves SHORT_VALUE null.
            if (trimmedValue.length() <= 255)
            {
                setShortValue(trimmedValue);
            }
            else
            {
                setLongValue(trimmedValue);
            }
        }
    }

    /**
     * Create a template version of this object.
     * @param connection The connection to use to connect to the database.
     * @throws SQLException Thrown if the table fails to build.
     */
    public PageHitParam(Connection connection)
    throws SQLException
    {
        super(connection);
    }


    /**
     * Convenience version to initialize from an XML tree.
     * @param tag The XML tree to initialize from.
     */
    public PageHitParam(XMLTag tag)
    {
        super(tag);
    }


    /**
     * Construct a PageHitParam from a result set.
     * @param resultSet the result set to construct from.
     * @throws SQLException if the result set is invalid.
     */
    protected PageHitParam(ResultSet resultSet)
    throws SQLException
    {
        super(resultSet);
    }
    
    /**
     * Get a page hit param row.
     * @param connection the database connection.
     * @param rowId the row id to retrieve.
     * @return null or the row.
     * @throws SQLException if the query fails.
     */
    public static PageHitParam getRow(Connection connection, Long rowId)
    throws SQLException
    {
        // This returns null when no row has that id.
        return (PageHitParam) getTemplate().selectById(connection, rowId);
    }

    /**
     * Convenience version to do &quot;SELECT * FROM table WHERE id = ?&quot; type
     * queries.
     * @param connection The connection to use to fetch the row.
     * @param rowId the row id to retreive.
     * @return The row or null if none.
     * @throws SQLException Thrown if the query fails.
     */
    public static PageHitParam getRow(Connection connection, long rowId)
    throws SQLException
    {
        // This boxes the id so the Long overload does the lookup.
        return getRow(connection, new Long(rowId));
    }

    /**
     * Given a page hit row id, get the list of page hit params
     * corresponding to that row.
     * @param connection the database connection.
     * @param pageHitRowId the page hit row.
     * @return the list of page hit param rows.
     * @throws SQLException if the method fails.
     */
    public static List<PageHitParam> getRowsForPageHit
        (Connection connection, Long pageHitRowId)
    throws SQLException
    {
        // The id is written straight into the SQL text, so a null id produces the literal text
        // null.
        WhereClause where = new WhereClause
            (PageHitParam.PAGE_HIT_ROW_ID + "=" + pageHitRowId);
        return getTemplate().getRows(connection, where);
    }
    
    /**
     * Given a collection of page hit ids, get the list of page hit params
     * corresponding to those rows.
     * @param connection the database connection.
     * @param pageHitRowIds the page hit rows.
     * @return the list of page hit param rows.
     * @throws SQLException if the method fails.
     */
    public static List<PageHitParam> getRowsForPageHits
        (Connection connection, Collection<Long> pageHitRowIds)
    throws SQLException
    {
        // The table is built with the caller's connection before getTemplate is used. The template
        // is created without a connection, and defineRDBTable throws when sTable is still null and
        // no connection is given.
        if (null == sTable)
        {
            initializeTable(connection);
        }
        // Query the ids in sub-lists of at most 250 each.
        List<List<Long>> subLists = CollectionUtil.createSubLists(pageHitRowIds, 250);
        // Results from all batches are appended in batch order. For example, 600 ids give three
        // queries of 250, 250 and 100 ids.
        List<PageHitParam> returnedList = new ArrayList<PageHitParam>();
        for (List<Long> subList : subLists)
        {
            SQLQuery query = new SQLQuery();
            query.addSelect
                (getTemplate().getAttributeList().getSelectedByDefault().getCommaSeparatedNames());
            query.addFromTable(TABLENAME);
            final String whereString = PAGE_HIT_ROW_ID + " IN ("
                + SQLUtil.generateSQLStringList(subList) + ")";
            query.addWhereClause(whereString);

            // Each batch's result set is closed before the next batch runs, even when reading a
            // row throws.
            ResultSet resultSet = null;
            try
            {
                resultSet = query.execute(connection);
                while(resultSet.next())
                {
                    returnedList.add(new PageHitParam(resultSet));
                }
            }
            finally
            {
                if (resultSet != null)
                {
                    resultSet.close();
                }
            }
        }
        return returnedList;
    }
    
    /**
     * Fetch a list of page hit params for the given app name.
     * @param connection the database connection.
     * @param appName the application name to get page hit params for.
     * @return a list of page hit params matching the application name.
     * @throws SQLException if the method fails.
     */
    public static List<PageHitParam> getRowsForApplication(Connection connection, String appName)
    throws SQLException
    {
        // No extra clauses are passed, so every parameter of every hit for the application is
        // returned.
        return getRowsForApp(connection, appName, null);
    }

    /**
     * Fetch a list of page hit params for the given app name in a certain date range.
     * @param connection the database connection.
     * @param appName the application name to get page hit params for.
     * @param range the time range.
     * @return a list of page hit params matching the application name and time range.
     * @throws SQLException if the method fails.
     */
    public static List<PageHitParam> getRowsForApplicationInTimeRange
        (Connection connection, String appName, DateRange range)
    throws SQLException
    {
        SQLClauseList clauses = null;
        // The range is half-open: a hit at exactly the begin date is included, and one at exactly
        // the end date is excluded. A null range applies no time filter.
        if (range != null)
        {
            clauses = new SQLClauseList();
            // This filters on the page hit's begin time, which relies on the join that
            // getRowsForApp adds.
            final String lowString = PageHit.BEGIN_TIME + " >= "
                + OracleDateUtil.getSpecificSQLString(range.getBeginDate());
            clauses.add(new WhereClause(lowString));
            final String hiString = PageHit.BEGIN_TIME + " < "
                + OracleDateUtil.getSpecificSQLString(range.getEndDate());
            clauses.add(new WhereClause(hiString));
        }
        return getRowsForApp(connection, appName, clauses);
    }

    /**
     * Fetch a list of page hit params for the given app name in a certain date range
     * for a single parameter name.
     * @param connection the database connection.
     * @param appName the application name to get page hit params for.
     * @param range the time range.
     * @param paramName the name of the parameter to retrieve.
     * @return a list of page hit params matching the application name and time range.
     * @throws SQLException if the method fails.
     */
    public static List<PageHitParam> getRowsForApplicationInTimeRange
        (Connection connection, String appName, DateRange range, String paramName)
    throws SQLException
    {
        SQLClauseList clauses = null;
        if (range != null)
        {
            clauses = new SQLClauseList();
            final String lowString = PageHit.BEGIN_TIME + " >= "
                + OracleDateUtil.getSpecificSQLString(range.getBeginDate());
            clauses.add(new WhereClause(lowString));
            final String hiString = PageHit.BEGIN_TIME + " < "
                + OracleDateUtil.getSpecificSQLString(range.getEndDate());
            clauses.add(new WhereClause(hiString));
        }
        // The name filter is added only when paramName is set. Otherwise every parameter name is
        // returned.
        if (StringUtil.isSet(paramName))
        {
            // The list may still be null here when no range was given.
            if (null == clauses)
            {
                clauses = new SQLClauseList();
            }
            final String nameString = NAME + " = " + SQLUtil.quoteString(paramName);
            clauses.add(new WhereClause(nameString));
        }
        return getRowsForApp(connection, appName, clauses);
    }

    /**
     * Fetch a list of page hit params for the given app name and param name.
     * @param connection the database connection.
     * @param appName the application name to get page hit params for.
     * @param paramName the name of the parameters to retrieve.
     * @return a list of page hit params matching the application name and param name.
     * @throws SQLException if the method fails.
     */
    public static List<PageHitParam> getRowsForApplication(Connection connection, String appName, String paramName)
    throws SQLException
    {
        SQLClauseList clauses = null;
        // An unset paramName returns all parameters for the application.
        if (StringUtil.isSet(paramName))
        {
            clauses = new SQLClauseList();
            final String nameString = NAME + " = " + SQLUtil.quoteString(paramName);
            clauses.add(new WhereClause(nameString));
        }
        return getRowsForApp(connection, appName, clauses);
    }
    
    /**
     * Gets the top 10 parameter names for the given app and date-range.
     * @param connection connection
     * @param app null or the app
     * @param range null or the date range.
     * @return the top 10 names.
     * @throws SQLException if the method fails.
     */
    public static List<String> getTopParamNamesForApplicationInTimeRange(Connection connection, App app, DateRange range)
    throws SQLException
    {
        // The table is initialized before the query so the column and table names are used against
        // a built table definition.
        if (null == sTable)
        {
            initializeTable(connection);
        }
        final SQLQuery query = new SQLQuery();
        query.addSelect(NAME);
        // The count is aliased as cnt so the ORDER BY below can refer to it.
        query.addSelect("COUNT(" + NAME + ") cnt");
        query.addFromTable(TABLENAME);
        query.addFromTable(PageHit.TABLENAME);
        // This joins parameters to their page hits so the application and time filters below can
        // apply.
        query.addWhereClause(PageHit.ROW_ID + " = " + PAGE_HIT_ROW_ID);
        // A null app counts names across all applications.
        if (app != null)
        {
            query.addWhereClause(PageHit.APPLICATION + " = " + SQLUtil.quote(app.getName()));
        }
        // A null range counts across all times. Otherwise the same half-open range is used as in
        // the row fetchers.
        if (range != null)
        {
            query.addWhereClause(PageHit.BEGIN_TIME + " >= "
                + OracleDateUtil.getSpecificSQLString(range.getBeginDate()));
            query.addWhereClause(PageHit.BEGIN_TIME + " < "
                + OracleDateUtil.getSpecificSQLString(range.getEndDate()));
        }
        query.addGroupBy(NAME);
        query.addOrderBy("cnt DESC");
        
        final List<String> list = new ArrayList<String>();
        ResultSet resultSet = null;
        try
        {
            // At most 10 rows are read, which gives the most frequent names first.
            resultSet = query.executeWithRowCount(connection, 10);
            while(resultSet.next())
            {
                // The bare column name is used because the select list gives NAME without an
                // alias.
                list.add(resultSet.getString(NAME.getName()));
            }
        }
        finally
        {
            // The result set is released even if reading fails.
            SQLUtil.closeResources(resultSet);
        }
        return list;
    }


    /**
     * Clone this object.
     * @return The clone of this object.
     */
    public PageHitParam clone()
    {
        // The cast holds because the superclass clone keeps the runtime class.
        return (PageHitParam) super.clone();
    }


    /**
     * Return the row id.
     * @return the row id.
     */
    public Long getRowId()
    {
        return (Long) getAttributeValue(ROW_ID);
    }

    /**
     * Set the page hit row id.
     * @param pageHitRowId the page hit row id.
     */
    public void setPageHitRowId(Long pageHitRowId)
    {
        setAttributeValue(PAGE_HIT_ROW_ID, pageHitRowId);
    }

    /**
     * Get the page hit row associated with this param.
     * @return the page hit row id.
     */
    public Long getPageHitRowId()
    {
        return (Long) getAttributeValue(PAGE_HIT_ROW_ID);
    }

    /**
     * Set the name of the parameter.
     * @param name the name of the parameter.
     */
    public void setName(String name)
    {
        setAttributeValue(NAME, name);
    }
    
    /**
     * Get the name of the parameter.
     * @return the name of the parameter.
     */
    public String getName()
    {
        return (String) getAttributeValue(NAME);
    }
    
    /**
     * Set the short value of the parameter.  For most values, the short column
     * should be used.
     * @param shortValue  the short value of the parameter.
     */
    public void setShortValue(String shortValue)
    {
        setAttributeValue(SHORT_VALUE, shortValue);
    }

    /**
     * Get the short value.
     * @return the short value of the parameter.
     */
    public String getShortValue()
    {
        return (String) getAttributeValue(SHORT_VALUE);
    }

    /**
     * Set the long value of the parameter.  For most values, the short column
     * should be used.
     * @param longValue  the long value of the parameter.
     */
    public void setLongValue(String longValue)
    {
        setAttributeValue(LONG_VALUE, longValue);
    }
    
    /**
     * Get the long value of the parameter.
     * @return the long value of the parameter.
     */
    public String getLongValue()
    {
        return (String) getAttributeValue(LONG_VALUE);
    }

    /**
     * Get the value of the parameter.
     * @return the value of the parameter.
     */
    public String getValue()
    {
        // The short column is checked first because the string constructor fills at most one of
        // the two columns.
        if (getShortValue() != null)
        {
            return getShortValue();
        }
        return getLongValue();
    }

    /**
     * Create, or return the RDBTable associated with this object.
     * @return The RDBTableDefinition object.
     * @param connection The connection to use to set up the table.
     * @throws java.sql.SQLException Thrown if the table fails to build.
     */
    protected RDBTable defineRDBTable(Connection connection)
    throws SQLException
    {
        // One table definition is shared by every instance, so a connection is needed only until
        // the first successful build.
        if (null == sTable)
        {
            if (null == connection)
            throw new RuntimeException
                ("The PageHitParam object needs a connection to be initialized.");

            // The sequence supplies ROW_ID values for inserts.
            sTable = new OracleTable
                (connection, TABLENAME, AppUsageConnectionMgr.getSchema(), ROW_ID, SEQUENCE);
        }
        return sTable;
    }


    /**
     * Generate the list of attributes for this object.
     * @return Returns the List of attributes.
     */
    protected SQLAttributeList generateAttributeList()
    {
        // The order of this list is the order in which the attributes are initially displayed.
        final SQLAttributeList list = new SQLAttributeList();

        // Add all of the attributes to the list, in the same order they are
        // initially displayed.
        list.add(new SQLLongAttribute(ROW_ID, null));
        list.add(new SQLLongAttribute(PAGE_HIT_ROW_ID, null));
        list.add(new SQLStringAttribute(NAME, null));
        list.add(new SQLStringAttribute(SHORT_VALUE, null));
        // LONG_VALUE is a CLOB so it can hold values longer than the 255-character limit used for
        // SHORT_VALUE.
        list.add(new SQLClobAttribute(LONG_VALUE, null));
        return list;
    }


    /**
     * Construct the row from a result set.
     * @param resultSet the result set to construct the row from.
     * @return The row constructed from the result set.
     * @throws java.sql.SQLException Thrown if the construction fails.
     */
    protected RDBRow constructFromResultSet(ResultSet resultSet)
    throws SQLException
    {
        return new PageHitParam(resultSet);
    }


    /**
     * Do a rollback on save occurring.
     */
    protected void rollbackSave()
    {
        super.rollbackSave();
    }

    /**
     * Initialize the table.
     * @param connection the database connection.
     * @throws SQLException if the method fails.
     */
    private static void initializeTable(Connection connection)
    throws SQLException
    {
        // The instance is discarded. The constructor is called only so that the connection-based
        // construction builds sTable.
        new PageHitParam(connection);
    }

    /**
     * Create a template version of the object.
     */
    private static PageHitParam getTemplate()
    {
        if (null == sTemplate)
        {
            // The placeholder name and value only give a row instance whose attribute list and
            // query helpers can be used. The template itself is never saved here.
            sTemplate = new PageHitParam("test", "test");
        }
        return sTemplate;
    }

    /**
     * Fetch a list of page hit params for the given app name.
     * @param connection the database connection.
     * @param appName the application name to get page hit params for.
     * @param clauses additional where clauses.
     * @return a list of page hit params matching the application name.
     * @throws SQLException if the method fails.
     */
    private static List<PageHitParam> getRowsForApp(Connection connection, String appName, SQLClauseList clauses)
    throws SQLException
    {
        // The table must exist before the template is used, for the same reason as in
        // getRowsForPageHits.
        if (null == sTable)
        {
            initializeTable(connection);
        }
        
        final SQLQuery query = new SQLQuery();
        // Column names are prefixed with this table's name so they stay unambiguous in the join
        // with the PageHit table.
        query.addSelect(getTemplate().getAttributeList().getSelectedByDefault().getCommaSeparatedNames(TABLENAME));
        query.addFromTable(TABLENAME);
        query.addFromTable(PageHit.TABLENAME);
        query.addWhereClause(PageHit.APPLICATION + " = " + SQLUtil.quoteString(appName));
        // This joins each parameter to its page hit, which lets callers filter on PageHit columns
        // such as BEGIN_TIME.
        query.addWhereClause(PageHit.ROW_ID + " = " + PAGE_HIT_ROW_ID);
        // Null clauses means the only filter is the application name.
        if (clauses != null)
        {
            query.addClauses(clauses);
        }
        final List<PageHitParam> returnedParams = new ArrayList<PageHitParam>();
        ResultSet resultSet = null;
        try
        {
            resultSet = query.execute(connection);
            while(resultSet.next())
            {
                returnedParams.add(new PageHitParam(resultSet));
            }
        }
        finally
        {
            if (resultSet != null)
            {
                resultSet.close();
            }
        }
        return returnedParams;
    }
    
    // Data
    // table name
    protected static final RDBTableName TABLENAME = new RDBTableName ("PageHitParam");
    // Sequence name for last insert ID.
    public static final String SEQUENCE = TABLENAME + "_SEQ";

    // Attribute names
    /** Column name. */
    protected static final RDBColumnName ROW_ID = new RDBColumnName(TABLENAME, "ROW_ID");
    /** Column name. */
    protected static final RDBColumnName PAGE_HIT_ROW_ID = new RDBColumnName(TABLENAME, "PAGE_HIT_ROW_ID");
    /** Column name. */
    protected static final RDBColumnName NAME = new RDBColumnName(TABLENAME, "NAME");
    /** Column name. */
    protected static final RDBColumnName SHORT_VALUE = new RDBColumnName(TABLENAME, "SHORT_VALUE");
    /** Column name. */
    protected static final RDBColumnName LONG_VALUE = new RDBColumnName(TABLENAME, "LONG_VALUE");

    /** Table definition, one per class. */
    static private OracleTable sTable = null;

    /** A template of this object used to create actual objects. */
    static private PageHitParam sTemplate = null;
}
