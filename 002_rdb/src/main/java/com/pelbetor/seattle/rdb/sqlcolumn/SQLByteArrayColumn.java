package com.pelbetor.seattle.rdb.sqlcolumn;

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

	public String getSpecificSQLString(Object value) throws SQLColumnDataException
	{		
		return value.toString();
	}
}
