/*
 * Checks that a number's text parses as a BigDecimal and returns it unchanged, so "12.50" stays
 * "12.50".
 */
package com.pelbetor.seattle.rdb.sqlcolumn;

import java.math.BigDecimal;

public class SQLNumericColumn extends SQLNumberColumn
{
	public SQLNumericColumn(String name, short type)
	{
		super(name, type);
	}
	
	public SQLNumericColumn(String name, boolean nulls, int size, boolean required)
	{
		super(name, nulls, size, required);
	}
	
	protected String getSpecificNumberSQLString(String value)
	{
		String lsValue = value;

		try
		{
			// parsed only to validate the value
			new BigDecimal(lsValue);
		}
		catch (NumberFormatException loNfe)
		{
			// Maps true and false in any case to 1 and 0 here as well; any other unparsable text,
			// such as "abc", throws.
			if (lsValue.equalsIgnoreCase("true"))
				lsValue = "1";
			else if (lsValue.equalsIgnoreCase("false"))
				lsValue = "0";
			else
				throw new SQLColumnDataException("Can't turn " + lsValue + " into a numeric");
		}
		
		return lsValue;
	}
}
