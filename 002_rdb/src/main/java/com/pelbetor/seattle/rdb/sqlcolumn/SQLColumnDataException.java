/*
 * Unchecked exception thrown by the column classes when a value can't be converted, is too long or
 * is a disallowed null.
 */
package com.pelbetor.seattle.rdb.sqlcolumn;

public class SQLColumnDataException extends RuntimeException 
{
	public SQLColumnDataException()
	{
		super();
	}
	
	public SQLColumnDataException(String msg)
	{
		super(msg);
	}
	
	public SQLColumnDataException(Throwable cause)
	{
		super(cause);
	}

	public SQLColumnDataException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
