/*
 * Checks that a number's text parses as a Java float and returns the text unchanged, so "2.5"
 * stays "2.5".
 */
package com.pelbetor.seattle.rdb.sqlcolumn;

public class SQLFloatColumn extends SQLNumberColumn
{
	public SQLFloatColumn(String name, short type)
	{
		super(name, type);
	}
	
	public SQLFloatColumn(String name, boolean nulls, int size, boolean required)
	{
		super(name, nulls, size, required);
	}
	
	protected String getSpecificNumberSQLString(String value)
	{
		String lsValue = value;
			
		try
		{
			// parsed only to validate the value
			new Float(lsValue);
		}
		catch (NumberFormatException loNfe)
		{
			// Caught by SQLNumberColumn, which maps true and false and rethrows anything else.
			throw new SQLColumnDataException("Can't turn " + lsValue + " into a float");
		}
			
		return lsValue;
	}
}
