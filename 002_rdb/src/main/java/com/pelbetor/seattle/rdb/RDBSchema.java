/*
 * Wraps a required, non-empty schema name, with equality, hashing and the zero result of ordering
 * all ignoring case.
 */
package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.rdb.exception.RDBRuntimeException;
import com.pelbetor.seattle.util.StringUtil;

public class RDBSchema implements Comparable
{
  private String  mName;

  public RDBSchema(String name)
  {
    if (! StringUtil.isSet(name) )
    {
      throw new RDBRuntimeException("The schema name must be specified.");
    }

    mName = name;
  }

  public String toString()
  {
    return getName();
  }

  public String getName()
  {
    return(mName);
  }

  public final int hashCode()
  {
    int h = 0;
    for (int i = 0; i < mName.length(); i++)
      h = 31 * h + Character.toLowerCase(Character.toUpperCase(mName.charAt(i)));
    return(h);
  }

  public boolean equals(Object obj)
  {
    return((obj instanceof RDBSchema) && compareTo(obj) == 0);
  }

  public int compareTo(Object obj)
  {
    // A null argument yields -1, and case-insensitive matches yield 0.
    int result = -1;
    if (obj != null)
    {
      RDBSchema tmp = (RDBSchema) obj;
      if (mName.equalsIgnoreCase(tmp.getName()))
        result = 0;
      else
        result = mName.compareTo(tmp.getName());
    }
    return(result);
  }

}
