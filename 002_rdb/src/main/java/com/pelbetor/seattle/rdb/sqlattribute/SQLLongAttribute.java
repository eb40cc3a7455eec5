/*
 * Holds a long column value and moves it between JDBC result sets and prepared statements. Input
 * of any other type is parsed from its string form. Integer text beyond the long range is kept as
 * a BigInteger rather than rejected. Any failure of the typed read from a ResultSet is retried as
 * a string read.
 */
package com.pelbetor.seattle.rdb.sqlattribute;

import com.pelbetor.seattle.rdb.RDBColumnName;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.util.attribute.AttributeValueException;

import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLLongAttribute extends AbstractSQLAttribute {
    /** Constructor with the column name. */
    public SQLLongAttribute( String aColumnName ) {
        this(aColumnName,(Long)null);
    }

    public SQLLongAttribute( String aColumnName, long aValue ) {
        // Boxes the primitive so both constructor families store a Long.
        this(aColumnName,new Long(aValue));
    }

    public SQLLongAttribute( String aColumnName, Long aValue ) {
        super( aColumnName, aValue );
    }

    public SQLLongAttribute( RDBColumnName aColumnName ) {
        this(aColumnName,(Long)null);
    }

    public SQLLongAttribute( RDBColumnName aColumnName, long aValue ) {
        this(aColumnName,new Long(aValue));
    }

    public SQLLongAttribute( RDBColumnName aColumnName, Long aValue ) {
        super( aColumnName, aValue );
    }

    public SQLLongAttribute( RDBColumnName aColumnName, Long aValue, boolean aDummyArgument ) {
        super( aColumnName, aValue, aDummyArgument );
    }

    public void setLong( long aValue ) {
        setValue( new Long(aValue) );
    }

    public Long getLong() {
        return( (Long) getValue() );
    }

    public void setValueFromResultSet( ResultSet aResultSet ) {
        try {
            // Any Exception from SQLUtil.getLong, not only SQLException, triggers the retry as a
            // string.
            setValue( SQLUtil.getLong(aResultSet,getName()) );
        }
        catch( Exception e ) {
            try {
                setValue( aResultSet.getString(getName()) );
            }
            catch( SQLException se1 ) {
                throw new AttributeValueException( "Couldn't grab a string from the ResultSet for column '" +
                                                   getName() + "'" );
            }
        }
    }

    protected Object makeSpecificValue( Object aValue ) 
        throws AttributeValueException
    {
        Object result = aValue;
        // Text that Long cannot hold, e.g. 9223372036854775808, becomes a BigInteger, so the
        // stored value is not always a Long; only text that is not an integer at all raises
        // AttributeValueException.
        if( !(aValue instanceof Long) ) {
            String rawString = aValue.toString();
            try {
                result = new Long( rawString );
            }
            catch( NumberFormatException e ) {
                try {
                    result = new BigInteger( rawString );
                }
                catch( NumberFormatException e2 ) {
                    throw new AttributeValueException( "Can't turn " + rawString + " into a Long" );
                }
            }
        }
        return result;
    }

    public void addToPreparedStatement( PreparedStatement aStatement, int aColumnNumber ) throws SQLException {
        // A null Long is passed as is; SQLUtil.setLong decides how it is bound.
        SQLUtil.setLong( aStatement, aColumnNumber, getLong() );
    }
}
