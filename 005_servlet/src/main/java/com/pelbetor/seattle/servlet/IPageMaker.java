package com.pelbetor.seattle.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface to the classes that make Web pages.
 */
public interface IPageMaker
{

  /**
   * Writes the whole page to the response. Any Throwable may propagate to the caller.
   */
  public void writeResponse(HttpServletRequest request, HttpServletResponse response) throws Throwable;

}
