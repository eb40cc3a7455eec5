package com.pelbetor.seattle.servlet;

public class ExpiredSessionException extends RuntimeException
{
  private String mMessage;
  
  public ExpiredSessionException()
  {
    mMessage = "Your session has expired.";
  }

  public ExpiredSessionException(String message)
  {
    mMessage = message;
  }

  /**
   * Only toString carries the message. getMessage() returns null because nothing is passed to the
   * superclass.
   */
  @Override
  public String toString()
  {
    return mMessage;
  }
}
