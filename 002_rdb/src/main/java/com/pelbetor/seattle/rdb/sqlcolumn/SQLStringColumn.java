package com.pelbetor.seattle.rdb.sqlcolumn;

import com.pelbetor.seattle.rdb.SQLUtil;

public class SQLStringColumn extends SQLColumn
{
	public SQLStringColumn(String name, short type)
	{
		super(name, type);
	}
	
	public SQLStringColumn(String name, boolean nulls, int size, boolean required)
	{
		super(name, nulls, size, required);
	}

	public String getSpecificSQLString(Object value) throws SQLColumnDataException
	{		
		return "'" + SQLUtil.safeString(value.toString()) + "'";
	}
	
	/**
	 * Verifies that the value is not larger than the allowed size as per the database
	 * 
	 * @param value     The value to be inserted
	 */
	public void validateLength(Object value) throws SQLColumnDataException
	{
	
		if (null == value)
		{
			return;
		}
		
		int liSize = getSize();
		String lsValue = value.toString();
		
		if (lsValue.length() > liSize)
		{
			throw new SQLColumnDataException("Length of '" + lsValue + "' is longer "
						+ "than allowed size: " + liSize + " for column '"
						+ getName() + "'");
		}
	
	}
}
