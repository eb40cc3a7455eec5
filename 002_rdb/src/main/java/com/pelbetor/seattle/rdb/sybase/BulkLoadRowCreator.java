/*
 * Builds one delimited text row at a time for a bcp-style bulk load into a single table. The
 * constructor reads the table's columns from JDBC metadata into a 1-based list of string
 * attributes and a map from column name to position. Callers set values by name or position, and
 * composeRow joins them with the field separator and ends the row with the record separator.
 * composeRow does not reset values, so a value stays until it is overwritten.
 */
package com.pelbetor.seattle.rdb.sybase;

import com.pelbetor.seattle.rdb.RDBSchema;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.sqlattribute.SQLStringAttribute;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLColumnDataException;
import com.pelbetor.seattle.util.StringUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 *
 * Goal is, provide an easy way to format a row for a bcp load.
 */
public class BulkLoadRowCreator {

    /**
     * Used only in the out-of-range message built by getAttr.
     */
    private static final String NL = StringUtil.newLine;


    //
    // Column names used to parse result set from metadata query.
    //
    private static final String COLUMN_NAME = "COLUMN_NAME";
    /**
     * JDBC getColumns result column that gives the column's 1-based position in the table.
     */
    private static final String ORDINAL_POSITION = "ORDINAL_POSITION";


    //
    // Parameters for composing a row
    //

    private String mTablename;
    /**
     * Read once at construction, and used as the schema pattern when getColumns is called.
     */
    private RDBSchema mSchema;

    /**
     * Written between consecutive fields. The last field is followed by mRecordSeparator instead.
     */
    private String mFieldSeparator = "|^|";
    private String mRecordSeparator = "\n";


    //
    // Miscellaneous
    //
    private List mColumns = new ArrayList();
    /**
     * Maps each column name, exactly as the metadata returned it, to its 1-based Integer position,
     * so lookups are case-sensitive.
     */
    private Map mColumnNameMap = new Hashtable();
    /**
     * Reused for every row and emptied at the start of composeRow.
     */
    private StringBuffer composer = new StringBuffer(200);



    //
    // Constructors
    //
    public BulkLoadRowCreator(String tablename, Connection connection) throws SQLException {
        super();
        mTablename = tablename;
        // The schema has to be known before populateMetaData, because it filters getColumns by the
        // schema's name.
        mSchema = SQLUtil.executeGetCurrentSchema(connection);
        populateMetaData(mTablename, connection);
        // If the name as given matches no columns, the lookup is retried with the name in upper
        // case, so "orders" is tried again as "ORDERS". mColumns is cleared first because the
        // first pass already added the placeholder, and a second null would push every position
        // off by one.
        if (getNumColumns() == 0) {
            mColumns.clear();
            mTablename = tablename.toUpperCase();
            populateMetaData(mTablename, connection);
        }
    }


    //
    // Access to data elements
    //

    public int getColumnIndex(String columnName) throws SQLColumnDataException {
        // Returns the column's 1-based position. A name that is not in the map raises
        // SQLColumnDataException.
        Integer index = (Integer) mColumnNameMap.get(columnName);
        if (index == null) {
            throw new SQLColumnDataException("Don't know anything about " + columnName + " in table " + StringUtil.doubleQuote(mTablename));
        }

        return index.intValue();
    }

    public String getColumnName(int position) throws SQLColumnDataException {
        // getAttr checks the position range before the attribute is read.
        String ret = getAttr(position).getName();

        return ret;
    }

    // Excludes the first 'dummy' element
    public int getNumColumns() {
        // The minus one is for the null placeholder at index 0, so a table with no columns found
        // gives 0.
        return mColumns.size() - 1;
    }

    //
    // Setters to load a row to be formatted
    //

    public void setColumn(String fieldName, String value) throws SQLColumnDataException {
        // The name overloads resolve the name to a position and hand off to the matching position
        // overload.
        setColumn(getColumnIndex(fieldName), value);
    }

    public void setColumn(String fieldName, int value) throws SQLColumnDataException {
        setColumn(getColumnIndex(fieldName), value);
    }

    public void setColumn(String fieldName, boolean value) throws SQLColumnDataException {
        setColumn(getColumnIndex(fieldName), value);
    }

    public void setColumn(String fieldName, Object value) throws SQLColumnDataException {
        setColumn(getColumnIndex(fieldName), value);
    }

    public void setColumn(int position, String value) throws SQLColumnDataException {
        // A null stays null in the attribute, and composeRow writes it as an empty field.
        if (value == null) {
            getAttr(position).setValue(null);
        } else {
            getAttr(position).setValue(value);
        }
    }

    public void setColumn(int position, int value) throws SQLColumnDataException {
        // Stored as decimal text, so 42 becomes "42".
        setColumn(position, String.valueOf(value));
    }

    public void setColumn(int position, boolean value) throws SQLColumnDataException {
        // Booleans are stored as 1 or 0 through the int overload.
        if (value) {
            setColumn(position, 1);
        } else {
            setColumn(position, 0);
        }
    }

    public void setColumn(int position, Object value) throws SQLColumnDataException {
        // The cast selects the String overload for null. Any other object is stored as its
        // toString() text.
        if (value == null) {
            setColumn(position, (String) null);
        } else {
            setColumn(position, value.toString());
        }
    }


    // Field and record separators.

    public void setFieldSeparator(String fieldSeparator) {
        mFieldSeparator = fieldSeparator;
    }
    public String getFieldSeparator() {
        return mFieldSeparator;
    }

    public void setRecordSeparator(String recordSeparator) {
        mRecordSeparator = recordSeparator;
    }
    public String getRecordSeparator() {
        return mRecordSeparator;
    }



    //
    // Compute the formatted record
    //

    public String composeRow() {

        // Clears the previous row's text so only the current values are written.
        if (composer.length() > 0) {
            composer.delete(0, composer.length());
        }

        SQLStringAttribute curr = null;
        int numColumns = getNumColumns();
        // Columns 1 to n-1 each get a field separator after them. For example, with three columns
        // holding "a", null and "c" and the default separators, the row is "a|^||^|c" followed by
        // a newline.
        for (int i = 1; i < numColumns; ++i) {
            curr = (SQLStringAttribute) mColumns.get(i);

            String attrStr = curr.getString();
            composer.append(composeAttrString(attrStr));
            composer.append(mFieldSeparator);
        }

        // Special case of the last one - just append the record separator
        curr = (SQLStringAttribute) mColumns.get(numColumns);

        // The last column is followed by the record separator, not a field separator.
        String attrStr = curr.getString();
        composer.append(composeAttrString(attrStr));
        composer.append(mRecordSeparator);

        return composer.toString();
    }

    private String composeAttrString(String attrStr) {
        // A null value becomes an empty field.
        if (attrStr == null) {
            return "";
        } else {
            return attrStr;
        }
    }

    private String composeAttrString(String attrStr, char qual) {
        if (attrStr != null) {
            attrStr = qual + attrStr + qual;
        }
        return composeAttrString(attrStr);
    }



//======================================================================
//
// Private methods
//
//======================================================================


    private void populateMetaData(String tablename, Connection connection) throws SQLException {

        ResultSet rs = null;
        try {
            // Rows are first collected by ordinal position, so the list built below follows table
            // order whatever order the metadata rows arrive in.
            Map colIndexToName = new Hashtable();

            DatabaseMetaData mtdt = connection.getMetaData();
            // A null catalog and a null column pattern mean no catalog filter and all columns. The
            // table name is used as a pattern.
            rs = mtdt.getColumns(null, mSchema.getName(), tablename, null);
System.err.println("schema is " + mSchema);
            while (rs.next()) {
                Integer ordPos = new Integer(rs.getInt(ORDINAL_POSITION));
                String colName = rs.getString(COLUMN_NAME);
                colIndexToName.put(ordPos, colName);
System.err.println("got a column: " + colName + " at index " + ordPos);
            }

            //
            // Throw a place holder onto the front of the list so as to make it easy to
            // index columns from 1-based indices instead of zero-based.
            //
            mColumns.add(null);

            //
            // Just add the columns in order.
            //
            for (int i = 1; i <= colIndexToName.size(); ++i) {
                // Walks the positions 1 to size in order, so list index i holds the column at
                // ordinal position i.
                Integer ordPos = new Integer(i);
                String colName = (String) colIndexToName.get(ordPos);
                mColumns.add(new SQLStringAttribute(colName, null));
                mColumnNameMap.put(colName, ordPos);
            }
        } finally {
            // The result set is closed even if reading the metadata throws.
            SQLUtil.closeResources(rs);
        }
    }


    private SQLStringAttribute getAttr(int position) throws SQLColumnDataException {
        // Valid positions run from 1 to getNumColumns(). Index 0 is the placeholder and is
        // rejected.
        if ((position < 1) || (position > getNumColumns())) {
            throw new SQLColumnDataException("Invalid index: " + position + NL + "Must be between 1 and " + getNumColumns());
        }

        return (SQLStringAttribute) mColumns.get(position);
    }

}
