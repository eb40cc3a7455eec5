/*
 * Unchecked exception that keeps a servlet name, a parameter name and an optional explanation, and
 * builds its message from them on each getMessage call rather than passing text to
 * RuntimeException.
 */
package com.pelbetor.seattle.servlet;

public class MissingRequiredParameterException extends RuntimeException
{
  private String mServletName;
  private String mParameter;
  private String mExplanation;

  /**
   * With only a servlet name the parameter is empty, so the message starts "Missing required
   * parameter, '', ".
   */
  public MissingRequiredParameterException(String servletName)
  {
    mServletName = servletName;
    mParameter = "";
  }
  
  public MissingRequiredParameterException(String servletName, String paramName)
  {
    mServletName = servletName;
    mParameter = paramName;
  }
  
  public MissingRequiredParameterException(String servletName, String paramName, String explanation)
  {
    mServletName = servletName;
    mParameter = paramName;
    mExplanation = explanation;
  }

  @Override
  public String getMessage()
  {
    // With ("Svc", "id") and no explanation the text is "Missing required parameter, 'id', (null)
    // for servlet 'Svc'."
    return "Missing required parameter, '" + mParameter + "', (" + mExplanation + ") for servlet '" + mServletName + "'.";
  }

}
