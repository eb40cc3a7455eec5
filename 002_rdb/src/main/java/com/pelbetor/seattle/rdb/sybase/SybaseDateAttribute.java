package com.pelbetor.seattle.rdb.sybase;

import com.pelbetor.seattle.rdb.sqlattribute.SQLDateAttribute;

import java.util.Date;

/**
 * Sybase version of SQLDateAttribute.  Overrides methods which must
 * be specified for Sybase's unique date format. */

public class SybaseDateAttribute extends SQLDateAttribute
{
  public SybaseDateAttribute(String name, Date value)
  { super(name, value); }

  /**
   * A null attribute becomes the unquoted SQL keyword null; any other value becomes a quoted
   * Sybase date literal.
   */
  public String getSQLSafeValue() 
  { if ( isNull() )
      return "null";
    else
    { Date date = getDate();
      return SybaseDateUtil.getSpecificSQLString(date);
    }
  }
}
