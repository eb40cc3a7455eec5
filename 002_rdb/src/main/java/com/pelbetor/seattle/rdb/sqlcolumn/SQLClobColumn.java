/*
 * Abstract base for character large object columns; the three-argument constructor gives them
 * Integer.MAX_VALUE as their size.
 */
package com.pelbetor.seattle.rdb.sqlcolumn;

public abstract class SQLClobColumn extends SQLColumn
{
	private static int sDefaultLength = Integer.MAX_VALUE;

	public SQLClobColumn(String name, short type)
	{
		super(name, type);
	}
	
	protected SQLClobColumn(String name, boolean allowsNulls, boolean hasDefault)
	{
		super(name, allowsNulls, sDefaultLength, !hasDefault);
	}
}
