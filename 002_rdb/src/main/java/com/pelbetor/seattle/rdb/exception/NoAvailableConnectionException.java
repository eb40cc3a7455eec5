package com.pelbetor.seattle.rdb.exception;

/**
 * A pool has no connection to hand out.
 */
public class NoAvailableConnectionException extends java.sql.SQLException
{
  public NoAvailableConnectionException()
  { super("No connection is available in the pool!"); }
}
