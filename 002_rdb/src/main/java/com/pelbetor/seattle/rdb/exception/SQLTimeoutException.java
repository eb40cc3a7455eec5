package com.pelbetor.seattle.rdb.exception;

/**
 * A database operation took too long.
 */
public class SQLTimeoutException extends java.sql.SQLException
{
  public SQLTimeoutException(String message)
  { super(message); }
}
