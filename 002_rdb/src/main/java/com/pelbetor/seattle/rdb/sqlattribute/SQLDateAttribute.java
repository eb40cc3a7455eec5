/*
 * Holds a date column value as a java.util.Date and moves it between JDBC result sets, prepared
 * statements, XML content and text. Reading from a ResultSet first checks the string form for SQL
 * NULL. It then takes the column's JDBC type from the metadata to choose getDate, getTime or
 * getTimestamp, and sends every other type to the vendor hook and then to string parsing. String
 * parsing tries the three shared formats in array order and raises AttributeValueException only
 * for non-empty text that none of them accepts. XML content carries the value as epoch
 * milliseconds.
 */
package com.pelbetor.seattle.rdb.sqlattribute;

import com.pelbetor.seattle.rdb.RDBColumnName;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.ThreadSafeDateFormat;
import com.pelbetor.seattle.util.attribute.AttributeValueException;
import com.pelbetor.seattle.xml.XMLTag;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SQLDateAttribute extends AbstractSQLAttribute {
    /**
     * Matches text such as 2003-04-05 06:07:08.9, the layout tried first when parsing.
     */
    private static ThreadSafeDateFormat sStandardRDBFormat = new ThreadSafeDateFormat("yyyy-MM-dd HH:mm:ss.S");
    /**
     * Same layout that Date.toString produces, e.g. Sat Apr 05 06:07:08 UTC 2003, so the quoted
     * text from getSQLSafeValueByDefaultMethod can be parsed back.
     */
    private static ThreadSafeDateFormat sStandardFormat = new ThreadSafeDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");

    //  Pattern made of the default locale's date pattern characters.
    private static ThreadSafeDateFormat sBasicFormat = new ThreadSafeDateFormat(new SimpleDateFormat().getDateFormatSymbols().getLocalPatternChars());

    /**
     * Order matters: internalParseDate stops at the first format that succeeds, so text the RDB
     * format accepts never reaches the other two.
     */
    private static ThreadSafeDateFormat[] sDateFormats = new ThreadSafeDateFormat[3];
    static {
        sDateFormats[0] = sStandardRDBFormat;
        sDateFormats[1] = sStandardFormat;
        sDateFormats[2] = sBasicFormat;
    }

    /** Constructor with the column name. */
    public SQLDateAttribute( String aColumnName ) {
        this(aColumnName,null);
    }

    public SQLDateAttribute( String aColumnName, Date aValue ) {
        super( aColumnName, aValue );
    }

    public SQLDateAttribute( RDBColumnName aColumnName ) {
        this(aColumnName,null);
    }

    public SQLDateAttribute( RDBColumnName aColumnName, Date aValue ) {
        super( aColumnName, aValue );
    }

    public SQLDateAttribute( RDBColumnName aColumnName, Date aValue, boolean aDummyArgument ) {
        super( aColumnName, aValue, aDummyArgument );
    }

    public void setDate( Date aValue ) {
        setValue( aValue );
    }

    public Date getDate() {
        return( (Date) getValue() );
    }

    public void setValueFromResultSet( ResultSet aResultSet ) {
        try {
            // The column is read as a string first only to detect SQL NULL; the typed getters
            // below run only when that string is non-null.
            String s = aResultSet.getString( getName() );
            if( null != s ) {
                // Stays -1 when no metadata column name matches, which sends the value down the
                // default branch.
                int type = -1;

                int columnCount = aResultSet.getMetaData().getColumnCount();
                for ( int i = 1; i <= columnCount; i++ ) {
                    // Names are compared ignoring case, and the first matching column decides the
                    // type.
                    if ( aResultSet.getMetaData().getColumnName(i).equalsIgnoreCase(getName()) ) {
                        type = aResultSet.getMetaData().getColumnType(i);
                        break;
                    }
                }	

                switch ( type ) {
                case Types.DATE:
                    java.sql.Date d = aResultSet.getDate( getName() );
                    // Each typed branch copies the millisecond time into a plain Date, so the
                    // stored value is never the JDBC subclass itself.
                    setValue( new Date(d.getTime()) );
                    break;
                case Types.TIME:
                    java.sql.Time t = aResultSet.getTime( getName() );
                    setValue( new Date(t.getTime()) );
                    break;
                case Types.TIMESTAMP:
                    java.sql.Timestamp ts = aResultSet.getTimestamp( getName() );
                    setValue( new Date(ts.getTime()) );
                    break;
                default:
                    // A subclass that handles the vendor type returns true and sets the value
                    // itself; otherwise the string read above is parsed with the shared formats.
                    if ( !mapFromVendorType(aResultSet,type) )
                        setValue(getDateFromString( s ));
                }
            }
            else {
                // SQL NULL clears the value.
                setValue(null);
            }
        } catch ( SQLException e ) {
            throw new AttributeValueException( "Couldn't grab a Date value from the ResultSet for column '" +
                                               getName() + "'", e );
        }
    }

    /**
     * Map from an RDB specific data type.
     * Subclasses can override this method to handle mapping specific data types to JDBC types.
     */
    protected boolean mapFromVendorType( ResultSet aResultSet, int aType ) throws SQLException {
        // Handles no vendor types, so every unmatched type falls back to string parsing.
        return false;
    }

    protected Object makeSpecificValue( Object aValue ) 
        throws AttributeValueException
    {
        Date result = null;

        // Date values keep their millisecond time, a Long is taken as epoch milliseconds (Long 0
        // gives 1970-01-01T00:00:00Z), and anything else goes through its toString and
        // getDateFromString.
        if( aValue instanceof Date ) {
            Date dateValue = (Date) aValue;
            result = new Date( dateValue.getTime() );
        }
        else if( aValue instanceof java.sql.Date ) {
            java.sql.Date sqlDateValue = (java.sql.Date) aValue;
            result = new Date( sqlDateValue.getTime() );
        }
        else if( aValue instanceof java.sql.Timestamp ) {
            java.sql.Timestamp sqlTimestampValue = (java.sql.Timestamp) aValue;
            result = new Date( sqlTimestampValue.getTime() );
        }
        else if( aValue instanceof java.sql.Time ) {
            java.sql.Time sqlTimeValue = (java.sql.Time) aValue;
            result = new Date( sqlTimeValue.getTime() );
        }
        else if( aValue instanceof Long ) {
            Long longValue = (Long) aValue;
            result = new Date( longValue.longValue() );
        }
        else {
            result = getDateFromString( aValue.toString() );
        }
        return result;
    }

    protected String getSQLSafeValueByDefaultMethod() {
        StringBuffer result = new StringBuffer();
        // Quotes the Date.toString text, which sStandardFormat can parse back.
        result.append( "'" + getDate() + "'" );
        return result.toString();
    }

    protected void setXMLContent( XMLTag aTag ) {
        Date value = getDate();

        // A null date adds no content, and setContentFromXML leaves the value unchanged when it
        // reads empty content.
        if( value != null ) {
            aTag.addContent( value.getTime() + "" );
        }
    }

    protected void setContentFromXML( XMLTag aTag ) {
        String content = aTag.getUnescapedContent();

        if( StringUtil.isSet(content) ) {
            try {
                // Content is read as epoch milliseconds, e.g. 1000 gives one second after the
                // epoch; content that does not parse as a long is handed to setValue as the raw
                // string.
                setValue( new Date( Long.parseLong( content ) ) );
            }
            catch( Exception e ) {
                setValue( content );
            }
        }
    }

    private synchronized Date getDateFromString( String aString ) {
        Date result = null;

        // Null or unset text gives a null Date instead of an exception.
        if( StringUtil.isSet(aString) ) {
            result = internalParseDate(aString,sDateFormats);

            if( null == result ) {
                throw new AttributeValueException( "Can't turn the string '" + aString + "' into a Date!" );
            }
        }
        return result;
    }

    static private final Date internalParseDate( String aDateString, ThreadSafeDateFormat[] aFormatSet )
    {
        Date result = null;

        // A ParseException only moves on to the next format; null comes back when every format
        // fails.
        for( ThreadSafeDateFormat format : aFormatSet )
        {
            try {
                result = format.parse(aDateString);
                break;
            }
            catch( ParseException pe ) {
                //  try the next format
            }
        }
        return result;
    }

    public void addToPreparedStatement( PreparedStatement aStatement, int aColumnNumber ) throws SQLException {
        // How a null date is bound is left to SQLUtil.setDate.
        SQLUtil.setDate( aStatement, aColumnNumber, getDate() );
    }
}
