package com.pelbetor.seattle.rdb.exception;

/**
 * The row has no unique id.
 */
public class NoUniqueIdException extends java.sql.SQLException
{
  public NoUniqueIdException(String message)
  { super(message); }
}
