/*
 * Reads an Oracle XMLType column into a long-varchar attribute. setValueFromResultSet looks up the
 * column by getName() and stores either its text or null for a SQL NULL. If setEncoding has
 * supplied a Charset, the XML's raw bytes are decoded with it; otherwise the driver's own string
 * conversion is used.
 */
package com.pelbetor.seattle.rdb.oracle;

import com.pelbetor.seattle.rdb.RDBColumnName;
import com.pelbetor.seattle.rdb.sqlattribute.SQLLongVarcharAttribute;
import com.pelbetor.seattle.util.attribute.AttributeValueException;
import com.pelbetor.seattle.util.io.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.xdb.XMLType;

public class OracleXMLTypeAttribute extends SQLLongVarcharAttribute {
/**
 * Charset used to decode the raw XML bytes; it stays null unless setEncoding is called, and null
 * selects getStringVal instead.
 */
private Charset mEncoding;
public OracleXMLTypeAttribute(String name, String defaultName) {
        this(name, defaultName, true);
}

public OracleXMLTypeAttribute(String name, String defaultName, boolean isNullable) {
        super(name, defaultName, isNullable);
}

public OracleXMLTypeAttribute(RDBColumnName name) {
        super(name);
}

public OracleXMLTypeAttribute(RDBColumnName name, String defaultName) {
        super(name, defaultName);
}

public OracleXMLTypeAttribute(RDBColumnName name, String defaultName, boolean isNullable) {
        super(name, defaultName, isNullable);
}

    /**
     * Returns this so it can be chained onto construction, e.g. new
     * OracleXMLTypeAttribute(col).setEncoding(cs).
     */
    public OracleXMLTypeAttribute setEncoding(Charset encoding) {
        mEncoding = encoding;
    return this;
}

@Override
public void setValueFromResultSet(ResultSet rs) throws AttributeValueException {
        try {
        // A null object here means the column held SQL NULL, which becomes a null attribute value.
        final XMLType xmlValue = (XMLType) rs.getObject(getName());
        if (null == xmlValue) {
            setValue(null);
        } else {
            // decode the raw bytes with the configured encoding when one is set
            if (null != mEncoding) {
                // StreamUtil.read consumes the whole reader, so the stored value is the full
                // document decoded with mEncoding rather than with the driver's choice.
                setValue(StreamUtil.read(new InputStreamReader(new ByteArrayInputStream(xmlValue.getBytesValue()),
                    mEncoding)));
            } else {
                setValue(xmlValue.getStringVal());
            }
        }
        } catch (SQLException e) {
        throw new AttributeValueException("Couldn't grab an XMLType from the " +
            "ResultSet for column '" + getName() + "'", e);
        }
    }
}
