/*
 * Abstract base for date columns; it adds no conversion, so concrete subclasses must supply
 * getSpecificSQLString.
 */
package com.pelbetor.seattle.rdb.sqlcolumn;

public abstract class SQLDateColumn extends SQLColumn
{
	public SQLDateColumn(String name, short type)
	{
		super(name, type);
	}
	
	protected SQLDateColumn(String name, boolean nulls, int size, boolean required)
	{
		super(name, nulls, size, required);
	}
}
