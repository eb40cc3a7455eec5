package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.util.StringUtil;

/**
 * Represents a table name and optional table alias in an SQL statement.
 */
public class RDBTableName implements Comparable<RDBTableName>
{
  private String mTableName;
  private String mTableAlias;

  public RDBTableName(String tableName)
  {
    mTableName = tableName;
  }

  public RDBTableName(String tableName, String aliasName)
  {
    mTableName = tableName;
    mTableAlias = aliasName;
  }

  /**
   * Returns the name of the table.
   */
  public String getName()
  {
    return mTableName;
  }

  /**
   * Returns the alias of this table in the SQL statement
   * or null if there isn't one.
   */
  public String getAlias()
  {
    return mTableAlias;
  }

  /**
   * Returns the name of the table followed by one space and then the alias.
   * If the alias isn't set, just returns the name of the table.
   */
  public String getNamePlusAlias()
  {
    // An empty alias is printed like no alias, e.g. "EMP" rather than "EMP ". Note that equals
    // still treats an empty alias and a null alias as different.
    return mTableName + (StringUtil.isSet(mTableAlias) ? " " + mTableAlias : "");
  }


  /**
   * Returns the name of the table (NOT the alias).
   */
  public String toString()
  {
    return mTableName;
  }

  /**
   * The hashcode is the combination of the hashcode for both the name and alias.
   */
  public int hashCode()
  {
    // Combines the same two fields that equals compares. A null name or alias counts as 0.
    return 29 * (mTableAlias != null ? mTableAlias.hashCode() : 0)
        + (mTableName != null ? mTableName.hashCode() : 0);
  }

  public boolean equals(Object o)
  {
    boolean result = false;
    if (o instanceof RDBTableName)
    {
      RDBTableName that = (RDBTableName) o;
      // Names and aliases match case-sensitively. A null alias equals only another null alias.
      if (mTableName != null && mTableName.equals(that.mTableName))
      {
        if (mTableAlias != null)
        {
          if (that.mTableAlias != null && mTableAlias.equals(that.mTableAlias))
          {
            result = true;
          }
        }
        else if (null == that.mTableAlias)
        {
          result = true;
        }
      }
    }
    return result;
  }

  /**
   * Does a case-sensitive alphabetical sort of the table names, then its optional alias,
   * if the names are the same.
   */
  public int compareTo(RDBTableName that)
  {
    int result = 0;
    result = mTableName.compareTo(that.mTableName);
    // Aliases are compared when either name has one. An aliased name sorts after the same name
    // without an alias.
    if (0 == result && mTableAlias != null)
    {
      result = that.mTableAlias != null ? mTableAlias.compareTo(that.mTableAlias) : 1;
    }
    else if (0 == result && that.mTableAlias != null)
    {
      result = -1;
    }
    return result;
  }
}
