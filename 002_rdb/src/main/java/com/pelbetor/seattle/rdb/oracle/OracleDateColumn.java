/*
 * Oracle date column that renders a Date as a to_date expression through OracleDateUtil; both
 * constructors defer to SQLDateColumn.
 */
package com.pelbetor.seattle.rdb.oracle;

import com.pelbetor.seattle.rdb.sqlcolumn.SQLColumnDataException;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLDateColumn;

import java.util.Date;

public class OracleDateColumn extends SQLDateColumn {

	public OracleDateColumn(String inName, short inLength) {
		super(inName, inLength);
	}

	public OracleDateColumn(String inName, boolean inNullable, int inPrecision, boolean inIsKey) {
		super(inName, inNullable, inPrecision, inIsKey);
	}

	public synchronized String getSpecificSQLString(Object obj) throws SQLColumnDataException
	{
		// The value is cast to java.util.Date, so any other type throws ClassCastException here.
		return OracleDateUtil.getSpecificSQLString((Date) obj);
	}
}
