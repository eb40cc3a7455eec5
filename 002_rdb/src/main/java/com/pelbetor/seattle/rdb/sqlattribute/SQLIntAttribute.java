/*
 * Holds an integer column value as an Integer and moves it between JDBC result sets and prepared
 * statements. Input of any other type is converted through its string form. A failed typed read
 * from a ResultSet is retried as a string read whose text goes to setValue.
 */
package com.pelbetor.seattle.rdb.sqlattribute;

import com.pelbetor.seattle.rdb.RDBColumnName;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.util.attribute.AttributeValueException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLIntAttribute extends AbstractSQLAttribute {

    /** Constructor with the column name. */
    public SQLIntAttribute( String aColumnName ) {
        this(aColumnName,(Integer)null);
    }

    public SQLIntAttribute( String aColumnName, Integer aValue ) {
        super( aColumnName, aValue );
    }

    public SQLIntAttribute( String aColumnName, int aValue ) {
        // Boxes the primitive so both constructor families store an Integer.
        this(aColumnName,new Integer(aValue));
    }

    public SQLIntAttribute( RDBColumnName aColumnName ) {
        this(aColumnName,(Integer)null);
    }

    public SQLIntAttribute( RDBColumnName aColumnName, int aValue ) {
        this(aColumnName,new Integer(aValue));
    }

    public SQLIntAttribute( RDBColumnName aColumnName, Integer aValue ) {
        super( aColumnName, aValue );
    }

    public SQLIntAttribute( RDBColumnName aColumnName, Integer aValue, boolean aDummyArgument ) {
        super( aColumnName, aValue, aDummyArgument );
    }

    public void setInt( int aValue ) {
        setValue( new Integer(aValue) );
    }

    public Integer getInteger() {
        return( (Integer) getValue() );
    }

    public void setValueFromResultSet( ResultSet aResultSet ) {
        try {
            // If SQLUtil.getInteger throws SQLException, the column is read again as a string and
            // handed to setValue.
            setValue( SQLUtil.getInteger(aResultSet,getName()) );
        }
        catch( SQLException e ) {
            try {
                setValue( aResultSet.getString(getName()) );
            }
            catch( SQLException se1 ) {
                // Reached only when the string retry also fails.
                throw new AttributeValueException( "Couldn't grab a string from the ResultSet for column '" +
                                                   getName() + "'" );
            }
        }
    }

    protected Object makeSpecificValue( Object aValue ) 
        throws AttributeValueException
    {
        Object result = aValue;
        // Conversion uses Integer(String), so Long 5 gives 5, while 3.0 or 3000000000 (above
        // 2147483647) raise AttributeValueException.
        if( !(aValue instanceof Integer) ) {
            String stringValue = aValue.toString();
            try {
                result = new Integer( stringValue );
            }
            catch( NumberFormatException e ) {
                throw new AttributeValueException( "Can't turn '" + stringValue + "' into an Integer!" );
            }
        }
        return result;
    }

    public void addToPreparedStatement( PreparedStatement aStatement, int aColumnNumber ) throws SQLException {
        // A null Integer is passed as is; SQLUtil.setInt decides how it is bound.
        SQLUtil.setInt( aStatement, aColumnNumber, getInteger() );
    }
}
