package com.pelbetor.seattle.servlet;

public class InvalidParameterValueException extends RuntimeException
{
  private String mServletName;
  private String mParameter;
  private String mValue;
  
  /**
   * The parameter defaults to "", so getMessage gives "Parameter, ''," when no name is given.
   */
  public InvalidParameterValueException(String servletName)
  {
    setDefaults();
    mServletName = servletName;
    mParameter = "";
  }
  
  public InvalidParameterValueException(String servletName, String paramName)
  {
    this(servletName);
    mParameter = paramName;
  }
  
  public InvalidParameterValueException(String servletName, String paramName, String value)
  {
    this(servletName, paramName);
    mValue = value;
  }

  private void setDefaults()
  {
    mServletName = null;
    mParameter = null;
    mValue = null;
  }
  
  @Override
  public String getMessage()
  {
    // With ("Svc", "id", "x") the text is "Parameter, 'id', has an invalid value, 'x' in servlet,
    // 'Svc'."
    String param = mParameter == null ? "" : ", '" + mParameter + "',";
    String value = mValue == null ? "" : ", '" + mValue + "'";
    String servletName = mServletName == null ? "" : " in servlet, '" + mServletName + "'";
    return "Parameter" + param + " has an invalid value" + value + servletName + ".";
  }
}
