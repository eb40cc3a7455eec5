/*
 * Checks that a number's text parses as a Java long and returns the text unchanged; "12" passes,
 * "1.5" fails.
 */
package com.pelbetor.seattle.rdb.sqlcolumn;

public class SQLLongColumn extends SQLNumberColumn
{
	public SQLLongColumn(String name, short type)
	{
		super(name, type);
	}

	public SQLLongColumn(String name, boolean nulls, int size, boolean required)
	{
		super(name, nulls, size, required);
	}
	
	protected String getSpecificNumberSQLString(String value)
	{
		String lsValue = value;

		try
		{
			// parsed only to validate the value
			new Long(lsValue);
		}
		catch (NumberFormatException loNfe)
		{
			// Caught by SQLNumberColumn, which maps true and false and rethrows anything else.
			throw new SQLColumnDataException("Can't turn " + lsValue + " into a long");
		}

		return lsValue;
	}
}
