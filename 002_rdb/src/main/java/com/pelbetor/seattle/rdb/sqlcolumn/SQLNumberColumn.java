package com.pelbetor.seattle.rdb.sqlcolumn;

import com.pelbetor.seattle.util.StringUtil;

public abstract class SQLNumberColumn extends SQLColumn
{	
	public SQLNumberColumn(String name, short type)
	{
		super(name, type);
	}
	
	public SQLNumberColumn(String name, boolean nulls, int size, boolean required)
	{
		super(name, nulls, size, required);
	}
	
	public String getSpecificSQLString(Object value)
	{
		String lsValue = null;
		lsValue = value.toString();

		if (!StringUtil.isSet(lsValue))
		{
			return "null";
		}
		
		// Booleans are written as 1/0, not as true/false.
		try
		{
			lsValue = getSpecificNumberSQLString(lsValue);
		}
		catch (SQLColumnDataException loScde)
		{
			if (lsValue.equalsIgnoreCase("true"))
				lsValue = "1";
			else if (lsValue.equalsIgnoreCase("false"))
				lsValue = "0";
			else
				throw loScde;
		}
		
		return lsValue;
	}
	
	/**
	 * Descendent classes should validate the input, and then return a SQL conforming representation
	 * of the object
	 * 
	 * @param  	value 	The object representation of the data to be saved as a number
	 */
	protected abstract String getSpecificNumberSQLString(String value);
}
