/*
 * Checks that a number's text parses as a Java double and returns that text unchanged, for use by
 * SQLNumberColumn.
 */
package com.pelbetor.seattle.rdb.sqlcolumn;

public class SQLDoubleColumn extends SQLNumberColumn
{	
	public SQLDoubleColumn(String name, short type)
	{
		super(name, type);
	}
	
	public SQLDoubleColumn(String name, boolean nulls, int size, boolean required)
	{
		super(name, nulls, size, required);
	}
	
	protected String getSpecificNumberSQLString(String value)
	{
		String lsValue = value;
		
		try
		{
			// parsed only to validate the value
			new Double(lsValue);
		}
		catch (NumberFormatException loNfe)
		{
			// SQLNumberColumn catches this and still maps true and false to 1 and 0.
			throw new SQLColumnDataException("Column '" + getName() 
					+ "': Can't turn '" + lsValue + "' into a double!");
		}
		return lsValue;
	}
}
