/*
 * Holds a float column value as a Float and moves it between JDBC result sets, prepared statements
 * and SQL literal text. Input of any other type is parsed from its string form. A failed typed
 * read from a ResultSet is retried as a string read. Literal text carries an f suffix, and binding
 * is delegated to SQLUtil.
 */
package com.pelbetor.seattle.rdb.sqlattribute;

import com.pelbetor.seattle.rdb.RDBColumnName;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.util.attribute.AttributeValueException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLFloatAttribute extends AbstractSQLAttribute {

    /** Constructor with the column name. */
    public SQLFloatAttribute( String aColumnName ) {
        this(aColumnName,(Float)null); 
    }

    public SQLFloatAttribute( String aColumnName, Float aValue ) {
        super( aColumnName, aValue );
    }

    public SQLFloatAttribute( String aColumnName, float aValue ) {
        // Boxes the primitive so both constructor families store a Float.
        this(aColumnName,new Float(aValue));
    }

    public SQLFloatAttribute( RDBColumnName aColumnName ) {
        this(aColumnName,(Float)null); 
    }

    public SQLFloatAttribute( RDBColumnName aColumnName, float aValue ) {
        this(aColumnName,new Float(aValue));
    }

    public SQLFloatAttribute( RDBColumnName aColumnName, Float aValue ) {
        super( aColumnName, aValue );
    }

    public SQLFloatAttribute( RDBColumnName aColumnName, Float aValue, boolean aDummyArgument ) {
        super( aColumnName, aValue, aDummyArgument );
    }

    public void setFloat( float aValue ) {
        setValue( new Float(aValue) );
    }

    public Float getFloat() {
        return( (Float) getValue() );
    }

    public void setValueFromResultSet( ResultSet aResultSet ) {
        try {
            // The typed read looks the column up by its upper-cased name, while the fallback
            // string read below uses the name as given.
            setValue( SQLUtil.getFloat(aResultSet,getName().toUpperCase()) );
        }
        catch( SQLException e ) {
            e.printStackTrace();
            try {
                // The string goes to setValue; only a failure of this second read becomes
                // AttributeValueException.
                setValue( aResultSet.getString(getName()) );
            }
            catch( SQLException se1 ) {
                throw new AttributeValueException( "Couldn't grab a float or string from the ResultSet for column '" +
                                                   getName() + "'" );
            }
        }
    }

    public String getSQLSafeValue() {
        // Appends an f suffix to this attribute's string form, e.g. a string form of 1.5 gives
        // 1.5f; a null value returns null.
        return( (isNull()) ? null : new StringBuffer(this.toString()).append("f").toString() );
    }

    public String getPostfixedString() {
        return( getSQLSafeValue() );
    }

    protected Object makeSpecificValue( Object aValue ) 
        throws AttributeValueException
    {
        Object result = aValue;
        // Non-Float input is parsed from its toString, so Double 1.5 gives 1.5 and the text 1e3
        // gives 1000.0; unparseable text raises AttributeValueException.
        if( !(aValue instanceof Float) ) {
            String stringValue = aValue.toString();
            try {
                result = new Float( stringValue );
            }
            catch( NumberFormatException e ) {
                throw new AttributeValueException( "Can't turn '" + stringValue + "' into a Float!" );
            }
        }
        return result;
    }

    public void addToPreparedStatement( PreparedStatement aStatement, int aColumnNumber ) throws SQLException {
        // A null Float is passed as is; SQLUtil.setFloat decides how it is bound.
        SQLUtil.setFloat( aStatement, aColumnNumber, getFloat() );
    }
}
