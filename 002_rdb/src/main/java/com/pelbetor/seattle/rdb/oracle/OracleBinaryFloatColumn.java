/*
 * Oracle BINARY_FLOAT number column; its SQL literal passes the value's text to TO_BINARY_FLOAT,
 * and both constructors defer to SQLNumberColumn.
 */
package com.pelbetor.seattle.rdb.oracle;

import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLNumberColumn;

public class OracleBinaryFloatColumn extends SQLNumberColumn
{
	public OracleBinaryFloatColumn (String inName, short inLength)
	{
		super(inName, inLength);
	}

	public OracleBinaryFloatColumn (String inName, boolean inNull, int inPrecision, boolean inIsKey)
	{
		super(inName, inNull, inPrecision, inIsKey);
	}

	public String getSpecificNumberSQLString(String inString)
	{
		StringBuffer sb = new StringBuffer();
		// The value goes in as quoted text after SQLUtil.safeString, and Oracle's TO_BINARY_FLOAT
		// does the numeric conversion.
		sb.append("TO_BINARY_FLOAT('").append(SQLUtil.safeString(inString)).append("')");
		return sb.toString();
	}
}
