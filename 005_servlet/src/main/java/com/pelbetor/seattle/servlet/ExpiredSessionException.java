/*
 * Unchecked exception whose getMessage returns its own stored text, a session-expired notice when
 * built without a message.
 */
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

  @Override
  public String getMessage()
  {
    return mMessage;
  }
}
