package com.pelbetor.seattle.rdb.exception;

/**
 * More than one row was found where one was expected.
 */
public class MultipleRowsException extends java.sql.SQLException
{
  public MultipleRowsException(String message)
  { super(message); }
}
