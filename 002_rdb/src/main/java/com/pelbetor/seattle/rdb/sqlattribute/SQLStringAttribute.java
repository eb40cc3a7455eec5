/*
 * Holds a text column value as a String, reads it from a ResultSet with getString, and builds SQL
 * literal text for it. A null value is written as the bare keyword null. Other values are quoted
 * after passing through SQLUtil.safeString.
 */
package com.pelbetor.seattle.rdb.sqlattribute;

import com.pelbetor.seattle.rdb.RDBColumnName;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.util.attribute.AttributeValueException;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLStringAttribute extends AbstractSQLAttribute {

    /**
     * Constructor with the column name.
     */
    public SQLStringAttribute( String aColumnName ) {
        this(aColumnName,(String)null);
    }

    public SQLStringAttribute( String aColumnName, String aValue ) {
        super( aColumnName, aValue );
    }

    public SQLStringAttribute( String aColumnName, String aValue, boolean aNullAllowed ) {
        // aNullAllowed is handed to the superclass unchanged.
        super( aColumnName, aValue, aNullAllowed );
    }

    public SQLStringAttribute( RDBColumnName aColumnName ) {
        this(aColumnName,(String)null);
    }

    public SQLStringAttribute( RDBColumnName aColumnName, String aValue ) {
        super( aColumnName, aValue );
    }

    public SQLStringAttribute( RDBColumnName aColumnName, String aValue, boolean aNullAllowed ) {
        super( aColumnName, aValue, aNullAllowed );
    }

    public String getString() {
        return( (String) getValue() );
    }

    public void setValueFromResultSet( ResultSet aResultSet ) throws AttributeValueException {
        try {
            // getString returns null for SQL NULL, so a NULL column clears the value.
            setValue( aResultSet.getString(getName()) );
        }
        catch( SQLException e ) {
            throw new AttributeValueException( "Couldn't grab a string from the ResultSet" + 
                                               " for column '" + getName() + "'" );
        }
    }

    protected String getSQLSafeValueByDefaultMethod() {
        String result = null;
        if( isNull() ) {
            // Left unquoted so the text reads as SQL NULL rather than the word null.
            result = "null";
        }
        else {
            StringBuffer buffer = new StringBuffer();
            // The text is passed through SQLUtil.safeString before being wrapped in single quotes.
            buffer.append( "'" + SQLUtil.safeString(getString()) + "'" );
            result = buffer.toString();
        }
        return result;
    }
}
