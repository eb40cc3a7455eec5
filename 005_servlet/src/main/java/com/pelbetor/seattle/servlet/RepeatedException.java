/*
 * Unchecked exception that hands its message and cause straight to RuntimeException, adding no
 * state of its own.
 */
package com.pelbetor.seattle.servlet;

public class RepeatedException extends RuntimeException
{
  public RepeatedException(String message)
  {
    super(message);
  }

  public RepeatedException(Throwable t)
  {
    super(t);
  }
  
  public RepeatedException(String message, Throwable t)
  {
    super(message, t);
  }
}
