package com.pelbetor.seattle.rdb.sybase;

import com.pelbetor.seattle.rdb.sqlcolumn.SQLColumnDataException;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLDateColumn;

import java.util.Date;

/**
 * Sybase version of SQLDateColumn.  Overrides methods which must
 * be specified for Sybase's unique date format. */

public class SybaseDateColumn extends SQLDateColumn
{
  public SybaseDateColumn(String name, short colType)
  { super(name, colType); }

  public SybaseDateColumn(String name, boolean isPrimary, int dataSize, boolean canBeNull)
  { super(name, isPrimary, dataSize, canBeNull); }

  /**
   * obj must be a java.util.Date; any other type fails the cast with ClassCastException, not
   * SQLColumnDataException.
   */
  public synchronized String getSpecificSQLString(Object obj) throws SQLColumnDataException
  { return SybaseDateUtil.getSpecificSQLString( (Date)obj ); }
}
