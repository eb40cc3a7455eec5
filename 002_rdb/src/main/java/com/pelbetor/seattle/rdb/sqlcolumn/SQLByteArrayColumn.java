package com.pelbetor.seattle.rdb.sqlcolumn;

import com.pelbetor.seattle.util.StringUtil;

public class SQLByteArrayColumn extends SQLColumn
{
	public SQLByteArrayColumn(String name, short type)
	{
		super(name, type);
	}
	
	public SQLByteArrayColumn(String name, boolean nulls, int size, boolean required)
	{
		super(name, nulls, size, required);
	}

	/**
	 * A byte array is written as a hex binary literal, as Sybase and SQL Server read one: {0x0A,
	 * (byte)0xB0} gives 0x0ab0. Any other value is written as its text.
	 */
	public String getSpecificSQLString(Object value) throws SQLColumnDataException
	{		
		if (value instanceof byte[])
		{
			return "0x" + StringUtil.toHexString((byte[]) value);
		}
		return value.toString();
	}
}
