/*
 * Writes a value as the SQL literal 1 or 0: "TRUE" or "1" gives "1", "false" or "0" gives "0", and
 * anything else throws.
 */
package com.pelbetor.seattle.rdb.sqlcolumn;

public class SQLBooleanColumn extends SQLColumn
{
	public SQLBooleanColumn(String name, short type)
	{
		super(name, type);
	}
	
	public SQLBooleanColumn(String name, boolean allowsNulls, int size, boolean hasDefault)
	{
		// Inverted here and again in SQLColumn, so hasDefault is stored as given.
		super(name, allowsNulls, size, !hasDefault);
	}	

	public String getSpecificSQLString(Object value)
	{
		String lsTemp = value.toString();

		if (lsTemp.equalsIgnoreCase("true") || lsTemp.equals("1"))
			return "1";
		else if (lsTemp.equalsIgnoreCase("false") || lsTemp.equals("0"))
			return "0";
		else
			throw new SQLColumnDataException("Can't turn " + lsTemp + " into a boolean");
	}	
}
