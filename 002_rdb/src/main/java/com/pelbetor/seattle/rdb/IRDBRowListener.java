/*
 * Callback that receives each RDBRow and may throw SQLException.
 */
package com.pelbetor.seattle.rdb;

import java.sql.SQLException;

public abstract interface IRDBRowListener
{
  public abstract void processRow(RDBRow row)
    throws SQLException;
}
