/*
 * Date attribute for Oracle that writes its value as a to_date expression built by OracleDateUtil,
 * or null when unset, and reads TIMESTAMPTZ columns by turning the returned Timestamp's
 * milliseconds into a Date.
 */
package com.pelbetor.seattle.rdb.oracle;

import com.pelbetor.seattle.rdb.sqlattribute.SQLDateAttribute;
import oracle.jdbc.OracleTypes;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class OracleDateAttribute extends SQLDateAttribute {

	public OracleDateAttribute(String inName, Date inValue)
	{
		super(inName, inValue);
	}

	public String getSQLSafeValue() {
		return isNull() ? "null" : OracleDateUtil.getSpecificSQLString(getDate());
	}

	/**
	 * Only TIMESTAMPTZ is mapped here; any other column type leaves the value unchanged and
	 * returns false.
	 */
	protected boolean mapFromVendorType(ResultSet inResultSet, int inColumnType) throws SQLException
	{
		boolean result = false;
		
		switch (inColumnType)
		{
		 	case OracleTypes.TIMESTAMPTZ:
				Timestamp timestamp	= inResultSet.getTimestamp(getName());
				setValue(new Date(timestamp.getTime()));
				result = true;
				break;
		
		}
		return result;
	}
	
}
