/*
 * Holds a double column value as a Double and moves it between JDBC result sets, prepared
 * statements and SQL literal text. Values given in other forms are converted through their string
 * form. A failed typed read from a ResultSet falls back to the column's string. A null value binds
 * as a DOUBLE-typed SQL NULL and makes getSQLSafeValue return null.
 */
package com.pelbetor.seattle.rdb.sqlattribute;

import com.pelbetor.seattle.rdb.RDBColumnName;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.util.attribute.AttributeValueException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class SQLDoubleAttribute extends AbstractSQLAttribute {

    /** Constructor with the column name. */
    public SQLDoubleAttribute( String aColumnName ) {
        this(aColumnName,(Double)null);
    }

    public SQLDoubleAttribute( String aColumnName, double aValue ) {
        // Boxes the primitive so every value ends up in the Double-taking constructor.
        this(aColumnName,new Double(aValue));
    }

    public SQLDoubleAttribute( String aColumnName, Double aValue ) {
        super( aColumnName, aValue );
    }

    public SQLDoubleAttribute( RDBColumnName aColumnName ) {
        this(aColumnName,(Double)null);
    }

    public SQLDoubleAttribute( RDBColumnName aColumnName, double aValue ) {
        this(aColumnName,new Double(aValue));
    }

    public SQLDoubleAttribute( RDBColumnName aColumnName, Double aValue ) {
        super( aColumnName, aValue );
    }

    public SQLDoubleAttribute( RDBColumnName aColumnName, Double aValue, boolean aDummyArgument ) {
        super( aColumnName, aValue, aDummyArgument );
    }

    public void setDouble( double aValue ) {
        setValue( new Double(aValue) );
    }

    public Double getDouble() {
        return( (Double) getValue() );
    }

    public void setValueFromResultSet( ResultSet aResultSet ) {
        try {
            // If the typed read throws SQLException, the column is read again as a string and
            // handed to setValue; only a failure of that second read becomes
            // AttributeValueException.
            setValue( SQLUtil.getDouble(aResultSet,getName()) );
        }
        catch( SQLException e ) {
            try {
                setValue( aResultSet.getString(getName()) );
            }
            catch( SQLException se1 ) {
                throw new AttributeValueException( "Couldn't grab a double or string from the ResultSet for column '" +
                                                   getName() + "'" );
            }
        }
    }

    public String getSQLSafeValue() {
        // Appends a d suffix to this attribute's string form, so a string form of 2.5 gives 2.5d;
        // a null value returns null rather than SQL text.
        return( (isNull()) ? null : new StringBuffer(this.toString()).append("d").toString() );
    }

    public String getPostfixedString() {
        // Same text as getSQLSafeValue, suffix included.
        return( getSQLSafeValue() );
    }

    protected Object makeSpecificValue( Object aValue ) 
        throws AttributeValueException
    {
        Object result = aValue;
        // Non-Double input is parsed from its toString, so Integer 3 gives 3.0 and the text abc
        // raises AttributeValueException.
        if( !(aValue instanceof Double) ) {
            String stringValue = aValue.toString();
            try {
                result = new Double( stringValue );
            }
            catch( NumberFormatException e ) {
                throw new AttributeValueException( "Can't turn '" + stringValue + "' into a Double!" );
            }
        }
        return result;
    }

    public void addToPreparedStatement( PreparedStatement aStatement, int aColumnNumber ) throws SQLException {
        Double value = getDouble();
        // A null value binds SQL NULL typed as DOUBLE instead of calling setDouble.
        if( value == null ) {
            aStatement.setNull( aColumnNumber, Types.DOUBLE );
        }
        else {
            aStatement.setDouble( aColumnNumber, value.doubleValue() );
        }
    }
}
