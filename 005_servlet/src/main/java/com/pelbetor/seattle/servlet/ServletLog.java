package com.pelbetor.seattle.servlet;

import com.pelbetor.seattle.util.PelbetorUser;
import com.pelbetor.seattle.util.LogFile;
import com.pelbetor.seattle.util.StringUtil;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class is an implementation of the LogFile class specifically for writing
 * error messages from servlets.
 */
public class ServletLog extends LogFile
{
  public ServletLog()
  {
    super();
  }

  public ServletLog(String path)
  {
    super(path);
  }
  
  /**
   * The file must be non-null because its path is read directly.
   */
  public ServletLog(File file)
  {
    this(file.getPath());
  }

  public ServletLog(PrintStream stream)
  {
    super(stream);
  }

  /**
   * Add a message prefixed with the host name of the remote computer from which
   * the servlet call originated.
   * @param request
   *   The HTTP request object associated with the servlet call; may be null.
   * @param message (a required parameter)
   *   The message to be included in the listing.
   */
  public void addEntryWithHostname(HttpServletRequest request,
                                   String message)
  {
    // If the hostname lookup fails, the trace is printed and the message is logged without a
    // prefix.
    String hostname = null;
    if (request != null)
    {
      try
      {
        hostname = ServletUtil.getRemoteHostname(request);
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
    }
    add(((hostname != null) ? "[" + hostname + "] " : "") + message);
  }
  
  /**
  * Add an exception trace prefixed with the host name of the remote computer
  * from which the servlet call originated.
  * @param request
  *   The HTTP request object associated with a servlet call that was the 
  *   source of the exception trace; may be null.
  * @param exception (a required parameter) 
  *   The Throwable object whose stack trace should be printed. 
  */
  public synchronized void addExceptionWithHostname(HttpServletRequest request, 
                                                    Throwable exception)
  {
    // A null message means no text is written before the trace.
    addExceptionWithHostname(request, null, exception);
  }
  
  /**
  * Add an exception trace prefixed with the user name and host name of the remote computer
  * from which the servlet call originated, followed by the request parameters.
  * @param request
  *   The HTTP request object associated with a servlet call that was the 
  *   source of the exception trace; may be null.
  * @param message (an optional parameter)
  *   A string that is written before the trace; skipped when null.
  * @param exception (a required parameter) 
  *   The Throwable object whose stack trace should be printed. 
  */
  public synchronized void addExceptionWithHostname(HttpServletRequest request, 
                                                    String message, 
                                                    Throwable exception)
  {
    StringBuilder sb = new StringBuilder();
    if (request != null)
    {
      // getSession() creates a session if the request has none, so logging an exception can start
      // a session.
      HttpSession session = request.getSession();
      if (session != null)
      {
        // Add the user name.
        PelbetorUser user = (PelbetorUser)session.getAttribute("_User");
        if (user != null)
        {
          sb.append(user.getPreferredName() + " " + user.getSurname() + " ");
        }
      }
      
      // Add the hostname.
      String remoteHostname = null;
      try
      {
        remoteHostname = ServletUtil.getRemoteHostname(request);
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
      
      sb.append((remoteHostname != null) ? "[" + remoteHostname + "]" : "");
    }
    
    if (message != null)
    {
      // The leading space separates the message from the user name and hostname prefix.
      sb.append(" " + message);
    }

    // Add the parameters, masking any password value.
    if (request != null)
    {
      sb.append("\n\nPARAMETERS SENT TO " + request.getRequestURI() + "\n\n");
      
      // Keys are sorted so parameters appear in a stable order. Multiple values for one key are
      // joined with ", ".
      List<String> keys = new ArrayList<String>(request.getParameterMap().keySet());
      Collections.sort(keys);
      for (String key : keys)
      {
        String[] values = request.getParameterValues(key);
        String value = (values != null) ? StringUtil.join(values, ", ") : "";
        // Only a key equal to "password", ignoring case, has its value replaced.
        if (key.equalsIgnoreCase("password"))
        {
          value = "XXXXXX";
        }
        sb.append("\t" + key + " = " + value + "\n");
      }
    }
    sb.append("\n\n");
    
    // Both addExceptionWithHostname methods lock this log while building and writing, so their
    // entries are written one at a time.
    super.addException(sb.toString(), exception);
  }
}
