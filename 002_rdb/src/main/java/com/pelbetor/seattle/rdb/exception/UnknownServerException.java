package com.pelbetor.seattle.rdb.exception;

/**
 * The server name is not in the server list.
 */
public class UnknownServerException extends java.sql.SQLException
{
  public UnknownServerException(String serverName)
  { super("Unknown database server '" + serverName + "'!"); }
}
