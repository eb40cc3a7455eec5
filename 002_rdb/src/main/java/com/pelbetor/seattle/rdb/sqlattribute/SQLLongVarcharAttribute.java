/*
 * Reads a long text column through the ResultSet's character stream instead of getString. String
 * storage and SQL literal output are inherited from SQLStringAttribute.
 */
package com.pelbetor.seattle.rdb.sqlattribute;

import com.pelbetor.seattle.rdb.RDBColumnName;
import com.pelbetor.seattle.util.attribute.AttributeValueException;
import com.pelbetor.seattle.util.io.StreamUtil;

import java.io.Reader;
import java.sql.ResultSet;

public class SQLLongVarcharAttribute extends SQLStringAttribute {

    /**
     * Constructor with the column name.
     */
    public SQLLongVarcharAttribute( String aColumnName ) {
        this(aColumnName, (String)null);
    }

    public SQLLongVarcharAttribute( String aColumnName, String aValue ) {
        // The String-named two-argument form allows null by default.
        this(aColumnName,aValue,true);
    }

    public SQLLongVarcharAttribute( String aColumnName, String aValue, boolean aNullAllowed ) {
        super( aColumnName, aValue, aNullAllowed );
    }


    public SQLLongVarcharAttribute( RDBColumnName aColumnName ) {
        this(aColumnName, (String)null);
    }

    public SQLLongVarcharAttribute( RDBColumnName aColumnName, String aValue ) {
        // The RDBColumnName two-argument form passes no null flag, leaving that rule to the
        // superclass constructor.
        super( aColumnName, aValue );
    }

    public SQLLongVarcharAttribute( RDBColumnName aColumnName, String aValue, boolean aNullAllowed ) {
        super( aColumnName, aValue, aNullAllowed );
    }

    public void setValueFromResultSet( ResultSet aResultSet ) throws AttributeValueException {
        try 
        {
            Reader reader = null;
            try
            {
                reader = aResultSet.getCharacterStream( getName() );
                // A null reader stands for SQL NULL.
                if( reader == null )
                {
                    setValue( (String)null );
                }
                else
                {
                    // StreamUtil.read turns the whole stream into one String.
                    String read = StreamUtil.read( reader );
                    setValue( read );
                }
                    
            }
            finally
            {
                // The reader is closed whether or not reading succeeded; an exception from close
                // also lands in the catch below.
                if( reader != null )
                {
                    reader.close();
                }
            }
        }
        catch( Exception e ) {
            // Every failure, I/O included, is wrapped with its cause attached.
            throw new AttributeValueException( "Couldn't grab a string from the ResultSet" + 
                                               " for column '" + getName() + "'!", e );
        }
    }
}
