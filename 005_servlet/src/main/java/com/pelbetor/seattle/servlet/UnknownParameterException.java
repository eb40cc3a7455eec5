/*
 * Runtime exception naming a servlet and, optionally, the offending parameter and an explanation.
 * getMessage builds its text from these three fields on each call.
 */
package com.pelbetor.seattle.servlet;

import com.pelbetor.seattle.util.StringUtil;

/**
 * Thrown when a parameter is encountered that doesn't 
 * match any parameter expected by the servlet.
 *
 */
public class UnknownParameterException
    extends RuntimeException {
  private String mServletName;
  private String mParameter;
  private String mExplanation;

  public UnknownParameterException(final String servletName) {
    mServletName = servletName;
    mParameter = "";
    mExplanation = "";
  }

  public UnknownParameterException(final String servletName,
      final String parameter) {
    mServletName = servletName;
    mParameter = parameter;
    mExplanation = "";
  }

  public UnknownParameterException(final String servletName,
      final String parameter,
      final String explanation) {
    mServletName = servletName;
    mParameter = parameter;
    mExplanation = explanation;
  }

  @Override
  public String getMessage() {
    // The parameter and explanation parts are left out when StringUtil.isSet rejects them. With
    // servlet S, parameter p and explanation x the message is: Unknown parameter, 'p', (x)  for
    // servlet 'S'.
    StringBuffer retval = new StringBuffer();
    retval.append("Unknown parameter");
    retval.append(StringUtil.isSet(mParameter) ? ", '" + mParameter + "'" : "");
    retval.append(StringUtil.isSet(mExplanation) ? ", (" + mExplanation + ") "
        : "");
    retval.append(" for servlet '" + mServletName + "'.");
    return retval.toString();
  }
}
