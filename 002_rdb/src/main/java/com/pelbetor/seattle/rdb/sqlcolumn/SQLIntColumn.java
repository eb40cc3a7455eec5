/*
 * Checks that a number's text parses as a Java int and returns the text unchanged; "12.0" and
 * "2147483648" fail.
 */
package com.pelbetor.seattle.rdb.sqlcolumn;

public class SQLIntColumn extends SQLNumberColumn
{	
	public SQLIntColumn(String name, short type)
	{
		super(name, type);
	}

	public SQLIntColumn(String name, boolean nulls, int size, boolean required)
	{
		super(name, nulls, size, required);
	}
	
	protected String getSpecificNumberSQLString(String value)
	{
		String lsValue = value;
			
		try
		{
			// parsed only to validate the value
			new Integer(lsValue);
		}
		catch (NumberFormatException loNfe)
		{
			// Caught by SQLNumberColumn, which maps true and false and rethrows anything else.
			throw new SQLColumnDataException("Can't turn " + lsValue + " into an integer");
		}
				
		return lsValue;
	}
}
