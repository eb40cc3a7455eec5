package com.pelbetor.seattle.rdb.exception;

/**
 * A transaction may have been cut short by a reconnect.
 */
public class PossibleTruncatedTransactionException extends java.sql.SQLException
{
  public PossibleTruncatedTransactionException(String message)
  { super(message); }
}
