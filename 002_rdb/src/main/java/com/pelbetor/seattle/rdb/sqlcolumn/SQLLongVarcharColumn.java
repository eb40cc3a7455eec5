/*
 * Writes long text columns in two steps when a value is longer than 4000 characters. For such a
 * value, getSpecificSQLString puts a one-space literal in the insert. doDelayedUpdate later writes
 * the real text through a prepared UPDATE keyed on the row's primary key, streaming it as a
 * character stream. Shorter values go straight into the SQL as a quoted literal, so the update is
 * needed only when shouldDelayUpdate returns true, and it must run after the row exists.
 */
package com.pelbetor.seattle.rdb.sqlcolumn;

import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.util.Debug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SQLLongVarcharColumn extends SQLColumn
{
	/**
	 * A 4000-character value is still written directly; 4001 characters triggers the delayed
	 * update.
	 */
	private static final int sLengthThreshold = 4000;
	/**
	 * Separates the lines of the generated UPDATE text.
	 */
	private static final String nl = System.getProperty("line.separator");
	private static final int sDefaultLength = Integer.MAX_VALUE;
	private static final Debug debug = Debug.getInstance();

	public SQLLongVarcharColumn(String name, short type)
	{
		super(name, type);
	}
	
	public SQLLongVarcharColumn(String name, boolean nulls, boolean required)
	{
		super(name, nulls, sDefaultLength, required);
	}
	
	public boolean shouldDelayUpdate(Object value)
	{
		if (null != value && value.toString().length() > sLengthThreshold)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void doDelayedUpdate(Connection poCon, 
						  Object poValue,
						  String psTableName, 
						  String psPrimaryKeyName, 
						  Object poPrimaryKeyValue) throws SQLException
	{
		String lsValue = poValue.toString();
	
		// A String key is quoted with SQLUtil.quoteString; any other key is appended through its
		// toString, so a key of 42 ends the clause with "= 42".
		String lsSQL = "UPDATE " + psTableName + nl +
				  "SET    " + getName() + " = ?" + nl +
				  "WHERE  " + psPrimaryKeyName + " = " + 
				  ((poPrimaryKeyValue instanceof String)?
				  		SQLUtil.quoteString(poPrimaryKeyValue.toString()):
				  			poPrimaryKeyValue);
		
		PreparedStatement loStatement = null;
		ByteArrayInputStream loInputStream = null;
		try
		{
			debug.msg("Getting ready to prepare my statement");
			loStatement = poCon.prepareStatement(lsSQL);

			debug.msg("Getting ready to set my character stream");			
			loInputStream = new ByteArrayInputStream(lsValue.getBytes());
			// The text is bound as parameter 1 with its length in characters.
			loStatement.setCharacterStream(1, new StringReader(lsValue), lsValue.length());
		
			debug.msg("Getting ready to execute update");
			loStatement.executeUpdate();
			debug.msg("Done executing update with no error");
		}
		catch (SQLException loSqle)
		{
			debug.msg("exception thrown in doDelayedUpdate: " + loSqle.toString());
			// The original error's text is put inside the new message along with the table and
			// column names.
			throw new SQLException("Couldn't write data for column '" + psTableName
					+ "." + getName() + "' to database because of SQLException: '"
					+ loSqle.toString() + "'");
		}
		finally
		{
			debug.msg("Calling finally");
			// The statement is closed whether or not the update succeeded.
			if (null != loStatement)
			{
				loStatement.close();
			}
			
			try
			{
				if (null != loInputStream)
				{
					loInputStream.close();
				}
			}
			catch (IOException loIo)
			{
				throw new SQLException("Couldn't write data for column '" + psTableName
						+ "." + getName() + "' to database because of SQLException: '"
						+ loIo.toString() + "'");
			}

		}	
	}
	
	/**
	 *	Values too long for a direct insert get a single space as placeholder;
	 *	the real value is written later by doDelayedUpdate.
	 */
	protected String getSpecificSQLString(Object value) throws SQLColumnDataException
	{
		String lsValue = null;
		
		if (shouldDelayUpdate(value))
		{
			lsValue = "' '";
		}
		else
		{
			lsValue = "'" + SQLUtil.safeString(value.toString()) + "'";
		}
		
		return lsValue;
	}
}
