package com.pelbetor.seattle.rdb.sqlcolumn;

import com.pelbetor.seattle.rdb.SQLUtil;

public class SQLCharColumn extends SQLStringColumn 
{
	public SQLCharColumn(String name, short type)
	{
		super(name, type);
	}
	
	public SQLCharColumn(String name, boolean nulls, int size, boolean required)
	{
		super(name, nulls, size, required);
	}

	public String getSpecificSQLString(Object value) throws SQLColumnDataException
	{
		String lsValue = null;
		
		if (value instanceof Boolean)
		{
			// special case for booleans
			lsValue = "'" + (true == ((Boolean)value).booleanValue() ? 1 : 0) + "'";
		}
		else
		{
			lsValue = "'" + SQLUtil.safeString(value.toString()) + "'";
		}
			
		return lsValue;
	}
	
	/**
	 * Verifies that the value is not larger than the allowed size as per the database
	 * 
	 * @param value     The value to be inserted
	 */
	public void validateLength(Object value) throws SQLColumnDataException
	{
	
		if (null == value || value instanceof Boolean)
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
