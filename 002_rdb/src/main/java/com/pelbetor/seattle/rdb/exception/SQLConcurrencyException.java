package com.pelbetor.seattle.rdb.exception;

/**
 * The row was changed by someone else since it was read.
 */
public class SQLConcurrencyException extends java.sql.SQLException
{
  public SQLConcurrencyException(String message)
  { super(message); }
}
