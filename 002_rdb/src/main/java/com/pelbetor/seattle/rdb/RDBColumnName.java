/*
 * Represents a column name with an optional table, built either from a "table.column" string or
 * from the two parts. toString puts the table's alias in front when the alias is set, and
 * otherwise the table name. toSQL ignores the stored table and uses only the alias passed in.
 * equals, hashCode and compareTo all combine the column name with the table.
 */
package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.util.StringUtil;

/**
 * RDBColumnName represents a column in the database. This is gleaned, somewhat
 * painfully, from a string such as "TABLENAME.COLUMNAME". e.g. "sales.custid"
 * etc.
 */
@SuppressWarnings("all")
public class RDBColumnName {

	private RDBTableName mTableName;

	private String mColumnName;

	/**
	 * Parse a "TableName.ColumnName" string. Without a table prefix the whole
	 * string is taken as the column name.
	 */
	public RDBColumnName(String input) {
		int periodPosition = input.indexOf(".");
		// Splits only at a period after the first character. "sales.custid" gives table "sales"
		// and column "custid", "a.b.c" gives table "a" and column "b.c", and ".custid" keeps
		// ".custid" as the column with no table.
		if (periodPosition > 0) {
			mTableName = new RDBTableName(input.substring(0, periodPosition));
			mColumnName = input.substring(periodPosition + 1);
		} else {
			mColumnName = input;
		}
	}

	public RDBColumnName(RDBTableName tableName, String columnName) {
		mTableName = tableName;
		mColumnName = columnName;
	}

	public String getTableName() {
		return mTableName != null ? mTableName.getName() : null;
	}

	public String getName() {
		return mColumnName;
	}

	public String toString() {

		String prefix = "";
		if (mTableName != null) {
			if (StringUtil.isSet(mTableName.getAlias())) {
				prefix = mTableName.getAlias() + ".";
			} else {
				prefix = mTableName.getName() + ".";
			}

		}
		return prefix + mColumnName;
	}

	/**
	 * With an unset alias the result is the bare column, for example "custid".
	 */
	public String toSQL(String tableNameAlias) {
		String prefix = "";
		if (StringUtil.isSet(tableNameAlias)) {
			prefix = tableNameAlias + ".";
		}
		return prefix + mColumnName;
	}

	public int hashCode() {
		// The column hash times 29 plus the table hash, with a null part counting as 0.
		return (mColumnName != null ? mColumnName.hashCode() : 0) * 29 + (mTableName != null ? mTableName.hashCode() : 0);
	}

	public boolean equals(Object otherObj) {
		boolean retVal = false;
		if (otherObj instanceof RDBColumnName) {
			RDBColumnName other = (RDBColumnName) otherObj;
			// mColumnName must be non-null here, or this throws NullPointerException.
			if (mColumnName.equals(other.mColumnName)) {
				if (mTableName != null) {
					retVal = mTableName.equals(other.mTableName);
				} else {
					retVal = null == other.mTableName;
				}
			}
		}
		return retVal;
	}

	public int compareTo(RDBColumnName other) {
		int toReturn = 0;

		toReturn = mColumnName.compareTo(other.mColumnName);
		// The table decides a tie only when this object has one. Otherwise equal column names
		// return 0, even when the other object has a table.
		if (0 == toReturn && mTableName != null) {
			toReturn = mTableName.compareTo(other.mTableName);
		}
		return toReturn;
	}
}
