/*
 * Holds a column's name, JDBC type, size and null and default flags, and turns Java values into
 * SQL literal text for it. getSQLString returns null for a null value and otherwise hands off to
 * the subclass's getSpecificSQLString. validateNull, validateLength, shouldDelayUpdate and
 * doDelayedUpdate are hooks that callers run around an insert; by default they accept every value
 * and delay nothing. Setters return this so they can be chained.
 */
package com.pelbetor.seattle.rdb.sqlcolumn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public abstract class SQLColumn
{
	private String mName;
	private short mDataType;
	private boolean mAllowsNulls;
	private int mSize;
	private boolean mHasDefault;
	
	/**
	 * JDBC type codes that isStringType treats as text: CHAR, VARCHAR, CLOB and LONGVARCHAR.
	 */
	private static Set<Integer> sStringTypes;

	static
	{
		sStringTypes = new HashSet<Integer>();
		sStringTypes.add(new Integer(java.sql.Types.CHAR));
		sStringTypes.add(new Integer(java.sql.Types.VARCHAR));
		sStringTypes.add(new Integer(java.sql.Types.CLOB));
		sStringTypes.add(new Integer(java.sql.Types.LONGVARCHAR));
	}

	protected SQLColumn(String name, short type)
	{
		mName = name;
		mDataType = type;
	}

	/**
	 * The flag is stored inverted: required true means no default.
	 */
	protected SQLColumn(String name, boolean allowsNulls, int size, boolean required)
	{
		mName = name;
		mAllowsNulls = allowsNulls;
		mSize = size;
		mHasDefault = !required;
	}

	public String getName()
	{
		return mName;
	}

	public short getType()
	{
		return mDataType;
	}
	
	public boolean isStringType()
	{
		return sStringTypes.contains(new Integer(mDataType));
	}
	
	public SQLColumn setAllowsNulls(boolean allowsNulls)
	{
		mAllowsNulls = allowsNulls;
		return this;
	}
	
	public boolean allowsNulls()
	{
		return mAllowsNulls;
	}
	
	public SQLColumn setHasDefault(boolean hasDefault)
	{
		mHasDefault = hasDefault;
		return this;
	}
	
	public boolean hasDefault()
	{
		return mHasDefault;
	}
	
	public SQLColumn setSize(int size)
	{
		mSize = size;
		return this;
	}
	
	public int getSize()
	{
		return mSize;
	}
	
	public void validateLength(Object value)
	{
		return;
	}
	
	public void validateNull(Object value)
	{
		// Throws only when all three hold: a null comes in, nulls are refused and there is no
		// default; with hasDefault true a null passes.
		if (null == value && (false == mAllowsNulls) && (false == mHasDefault))
		{
			throw new SQLColumnDataException("Column '" + mName + "' requires a value "  
					+ "but a null was supplied");
		}
	}
	
	public boolean isRequiredOnInsert()
	{
		return !mAllowsNulls && !mHasDefault;
	}

	/**
	* Should we delay updating the value?  This should be true if our value
	* would exceed JDBC or database limitations.
	* 
	* @param   value      The value to test 
	*/
	public boolean shouldDelayUpdate(Object value)
	{
		return false;
	}
	
	public void doDelayedUpdate(Connection poCon, 
								Object poValue, 
		   						String psTable,
		   						String psPrimaryKeyColumnName, 
		   						Object poPrimaryKeyValue) throws SQLException
	{
	}
	
	/**
	 * Return the SQL conforming string representation of the value passed in
	 * 
	 * @param  value  The value to be inserted
	 */
	public String getSQLString(Object value) throws SQLColumnDataException
	{
		// Subclass converters can therefore assume a non-null value.
		if (null == value) 
		{
			return null;
		}
		
		return getSpecificSQLString(value);
	}
	
	protected abstract String getSpecificSQLString(Object value) throws SQLColumnDataException;
}
