package com.pelbetor.seattle.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
A interface class that should be derived from any class used as the error page maker.
*/
public interface IErrorPageMaker
{
  /**
   * Writes a response.
   * @param request
   * @param response
   * @param e
   * @throws Exception
   */
  public void writeResponse(HttpServletRequest request, 
                             HttpServletResponse response, Throwable e) throws Exception;
}
