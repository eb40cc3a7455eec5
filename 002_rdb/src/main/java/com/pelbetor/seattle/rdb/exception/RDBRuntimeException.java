package com.pelbetor.seattle.rdb.exception;

/**
 * Unchecked: a database error where no SQLException may be thrown.
 */
public class RDBRuntimeException extends RuntimeException
{
  public RDBRuntimeException(String message)
  { super(message); }

  public RDBRuntimeException(Throwable cause)
  { super(cause); }
}
