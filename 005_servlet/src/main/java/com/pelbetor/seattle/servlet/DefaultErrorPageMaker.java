package com.pelbetor.seattle.servlet;

import com.pelbetor.seattle.exception.ExceptionUtil;
import com.pelbetor.seattle.exception.UserException;
import com.pelbetor.seattle.util.StringUtil;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
A class used to create a web page to report an error.
*/
class DefaultErrorPageMaker implements IErrorPageMaker
{
  private String mFooter;
  private boolean mDebug = false;
  private String mBackgroundURL;
  
  private static String BACKGROUND_IMAGE = "images/redskull_faded.gif";
  private static String TWIST_CLOSED_IMAGE = "images/twist_closed.gif";
  private static String TWIST_OPEN_IMAGE = "images/twist_open.gif";
  
  
  public DefaultErrorPageMaker()
  {
  }
  
  
  /**
  Writes an HTML page to the response describing the exception that caused this response
  to be written. If the exception is a UserException, then only the error message
  is written; otherwise, the stack trace of the exception is provided as well.
  @param request
  @param response
  @param throwable
  */
  @Override
  public void writeResponse(HttpServletRequest request,
    HttpServletResponse response, Throwable throwable) throws Exception
  {
    String contextPath = request.getContextPath();
    // Built once from the first request's context path and then reused for every later request.
    // Calling setBackgroundImageURL before the first page replaces it.
    if (null == mBackgroundURL)
    {
      mBackgroundURL = contextPath + "/?" + "_image" + "=" + BACKGROUND_IMAGE;
    }
    
    try
    {
      response.setContentType("text/html");
      PrintWriter writer = response.getWriter();
      
      writer.println("<html>");
      writer.println("<head>");

      writer.println("<title>ERROR</title>");

      writer.println("<script language='Javascript'>");
      writer.println("var position = 'closed';");
      writer.println("function showStacktrace(img)");
      writer.println("{");
      writer.println("  if (position == 'closed')");
      writer.println("  {");
      // The twist images are fetched through the "_image" query parameter on the context path,
      // just like the background.
      writer.println("    img.src = '" + contextPath + "?" + "_image" + "=" + TWIST_OPEN_IMAGE + "';");
      writer.println("    ");
      writer.println("    var span = document.getElementById('stacktrace');");
      writer.println("    if (span != null)");
      writer.println("    {");
      writer.println("      span.style.display = 'block';");
      writer.println("    }");
      writer.println("    position = 'open';");
      writer.println("  }");
      writer.println("  else");
      writer.println("  {");
      writer.println("    img.src = '" + contextPath + "?" + "_image" + "=" + TWIST_CLOSED_IMAGE + "';");
      writer.println("    ");
      writer.println("    var span = document.getElementById('stacktrace');");
      writer.println("    if (span != null)");
      writer.println("    {");
      writer.println("      span.style.display = 'none';");
      writer.println("    }");
      writer.println("    position = 'closed';");
      writer.println("  }");
      writer.println("}");
      writer.println("</script>");

      writer.println("</head>");
      writer.println("<body bgcolor='black' background='" + mBackgroundURL + "'>");

      writer.println("<pre style='font-size:9pt;'>");
      String errMsg = throwable.getMessage();
      if (StringUtil.isSet(errMsg))
      {
        // Drops everything through "Exception:" and the one character after it, so
        // "java.io.IOException: disk full" shows as "disk full". A message that starts with
        // "Exception:" (pos 0) is kept whole.
        int pos = errMsg.indexOf("Exception:");
        if (pos > 0)
        {
          errMsg = errMsg.substring(Math.min(pos + 11, errMsg.length()));
        }
        writer.println(escapeHtml(errMsg));
      }
      
      String imgURL = contextPath + "?" + "_image" + "=" + TWIST_CLOSED_IMAGE;
      // With no message, the full stack trace is shown expanded for any throwable, including a
      // UserException.
      if (!StringUtil.isSet(errMsg))
      {
        writer.println("<br /><span id='stacktrace' >" + escapeHtml(ExceptionUtil.getStackTrace(throwable)) + "</span>");
      }
      else
      {
        // A UserException with a message shows only the message. Other throwables get a collapsed
        // trace behind the twist image.
        if (!(throwable instanceof UserException))
        {
          // The stack trace starts hidden and is toggled by clicking the twist image.
          writer.println("<img id='twist' src='" + imgURL + "' onclick='showStacktrace(this)' />");
          writer.println("<br /><span id='stacktrace' style='display:none'>" + escapeHtml(ExceptionUtil.getStackTrace(throwable)) + "</span>");
        }
      }
      writer.println("</pre>");
      // The footer is written unescaped, so it may contain HTML markup.
      if (null != mFooter)
      {
        writer.println("<center>");
        writer.println(mFooter);
        writer.println("</center>");
      }
      writer.println("</body>");
      writer.println("</html>");
    }
    catch (Exception e)
    {
      // Any failure while writing is printed to stderr and swallowed, so callers never see it.
      System.err.println("Error in writing an error message");
      e.printStackTrace();
    }
  }


  /**
   * Sets a footer message for error messages.
   * @param footer
   */
  public void setFooter(String footer)
  {
    mFooter = footer;
  }
  
  /**
   * Sets the debug state for the error messages.
   * @param flag
   */
  public void setDebug(boolean flag)
  {
    mDebug = flag;
  }
  
  /**
   * Sets the URL to the background image for the error messages.
   * @param url
   */
  public void setBackgroundImageURL(String url)
  {
    mBackgroundURL = url;
  }
  
  /**
   * Encodes text so that it is displayed literally within an HTML page.
   * @param text
   * @return The HTML-encoded text.
   */
  private static String escapeHtml(String text)
  {
    // Null input returns null. Otherwise & < > " and ' become entities, so messages and traces
    // print as text.
    if (null == text)
    {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
