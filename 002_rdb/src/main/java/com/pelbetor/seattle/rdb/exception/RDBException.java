package com.pelbetor.seattle.rdb.exception;

/**
 * A database error found by this library. It extends SQLException, as it is thrown where only
 * SQLException is declared.
 */
public class RDBException extends java.sql.SQLException
{
  public RDBException(String message)
  { super(message); }

  public RDBException(String message, Throwable cause)
  { super(message, cause); }
}
