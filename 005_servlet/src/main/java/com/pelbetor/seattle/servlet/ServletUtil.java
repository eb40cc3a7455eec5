/*
 * Provides static helpers for servlet code: copying request parameters into maps, writing them to
 * a log or an HTML table, setting no-cache and download headers, forwarding, streaming images and
 * reading client details. Every method is stateless and works only on the request, response,
 * session or stream it is given. The two download setup methods call setNoCache after setting
 * their own headers. emitImage uses isIgnorableBrokenPipeException to tell a client disconnect
 * from a real I/O failure.
 */
package com.pelbetor.seattle.servlet;

import com.pelbetor.seattle.util.PelbetorUser;
import com.pelbetor.seattle.util.Log;
import com.pelbetor.seattle.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ServletUtil
{
  /**
   * getParameter yields only the first value of each name, so a multi-valued parameter such as
   * a=1&a=2 is stored as "a" -> "1" and its other values are dropped.
   */
  public static Map<String, String> putParamsInHashMap(HttpServletRequest request)
  {
    Map<String, String> parameters = new HashMap<String, String>();
    Enumeration paramNames = request.getParameterNames();
    while (paramNames.hasMoreElements()) {
      String paramName = (String)paramNames.nextElement();
      String paramValue = request.getParameter(paramName);
      parameters.put(paramName, paramValue);
    }

    return parameters;
  }

  /**
   * Unlike putParamsInHashMap, this keeps every value of each name, in the array the request
   * returns.
   */
  public static Map<String, String[]> extractParameters(HttpServletRequest request)
  {
    Map<String, String[]> parameters = new HashMap<String, String[]>();
    Enumeration paramNames = request.getParameterNames();
    while (paramNames.hasMoreElements()) {
      String name = (String)paramNames.nextElement();
      String[] values = request.getParameterValues(name);
      parameters.put(name, values);
    }
    return parameters;
  }

  /**
   * Keys are sorted, so they must be mutually comparable Strings. A null value is logged as an
   * empty string; any other value is logged with its toString.
   */
  public static void printParameters(Map parameterMap, Log log) throws Exception
  {
    log.addEntry("PARAMETERS:");
    // The key set is copied into a list because it cannot be sorted in place.
    List<String> sortedKeys = new ArrayList<String>(parameterMap.keySet());
    Collections.sort(sortedKeys);

    for (String key : sortedKeys) {
      String value = "";
      if (parameterMap.get(key) != null) {
        value = parameterMap.get(key).toString();
      }
      log.addEntry("\t" + key + " = " + value);
    }
    log.addEntry("================================================\n"); } 
  /**
   * Logs one line per parameter in the form key='a': values='1' '2' , with keys in sorted order
   * and all values of each key.
   */
  public static void printParameters(HttpServletRequest request, Log log) throws Exception { log.addEntry("PARAMETERS:");
    List<String> sortedKeys = new ArrayList<String>(request.getParameterMap().keySet());
    Collections.sort(sortedKeys);
    for (String key : sortedKeys) {
      String[] values = request.getParameterValues(key);
      StringBuffer sb = new StringBuffer("key='" + key + "': ");
      sb.append("values=");
      for (String value : values) {
        sb.append("'" + value + "' ");
      }
      log.addEntry(sb.toString());
    }
    log.addEntry("================================================\n");
  }

  public static void printParameters(PrintWriter out, HttpServletRequest request) {
    out.println(composeParameterTable(request));
  }

  /**
   * Builds a two-column table with one row per parameter name in sorted order, listing each value
   * on its own line. Keys and values pass through escapeHtml first, so markup in request text
   * appears as literal text.
   */
  public static String composeParameterTable(HttpServletRequest request) {
    StringBuffer sb = new StringBuffer();
    sb.append("<table bgcolor='white' border='1'><tr><th>KEY</th><th>VALUE(s)</th></tr>");
    List<String> sortedKeys = new ArrayList<String>(request.getParameterMap().keySet());
    Collections.sort(sortedKeys);
    for (String key : sortedKeys) {
      String[] values = request.getParameterValues(key);
      sb.append("<tr><td>" + escapeHtml(key) + "</td><td>");
      for (int i = 0; i < values.length; i++) {
        sb.append(escapeHtml(values[i]) + "<br />");
      }
      sb.append("</td></tr>");
    }
    sb.append("</table>");
    return sb.toString();
  }

  // Escapes request-supplied text before it is placed into HTML markup.
  private static String escapeHtml(String text) {
    // A null value gives null, which the string concatenation in composeParameterTable then
    // renders as "null".
    if (text == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      switch (ch) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(ch);
      }
    }
    return sb.toString();
  }

  /**
   * Returns true exactly when the session holds a non-null value under the name.
   */
  public static boolean isAttributePresent(HttpSession session, String attributeName) {
    boolean success = false;

    if (session.getAttribute(attributeName) != null) {
      success = true;
    }
    return success;
  }

  public static void setNoCache(HttpServletResponse response)
  {
    response.setHeader("Cache-control", "no-cache");
    // An Expires date of 0 is the start of the epoch, so the response is already stale when it
    // arrives.
    response.setDateHeader("Expires", 0L);
  }

  public static void forward(HttpServletRequest request, HttpServletResponse response, String destination)
    throws RuntimeException, IOException, ServletException
  {
    // encodeURL may add the session id to the path when the client does not use cookies.
    RequestDispatcher rd = request.getRequestDispatcher(response.encodeURL(destination));

    // getRequestDispatcher can return null for a path it cannot resolve; this is turned into an
    // exception that names the destination.
    if (rd == null) {
      throw new RuntimeException("Unable to create RequestDispatcher for destination '" + destination + "'.");
    }

    rd.forward(request, response);
  }

  public static String getRemoteHostname(HttpServletRequest request)
  {
    // Does a reverse DNS lookup of the client address. If it throws UnknownHostException, the raw
    // address is returned instead.
    String raddr = request.getRemoteAddr();
    String rhost = raddr;
    try {
      rhost = InetAddress.getByName(raddr).getHostName();
    }
    catch (UnknownHostException e)
    {
    }
    return rhost;
  }

  public static void emitImage(String fileName, InputStream imageStream, HttpServletResponse response)
    throws IOException
  {
    ServletOutputStream stream = response.getOutputStream();
    // The image type is chosen from the lower-cased file extension: .jpg gives image/jpeg, .png
    // gives image/png, and any other name, such as "logo.GIF" or "icon.bmp", is sent as image/gif.
    String imageType = "image/gif";
    if (fileName.toLowerCase().endsWith(".jpg")) {
      imageType = "image/jpeg";
    } else if (fileName.toLowerCase().endsWith(".png")) {
      imageType = "image/png";
    }

    Date date = new Date();
    byte[] data = new byte[32767];

    try {
      // The client may reuse the image for ten seconds (10000 ms) after it is sent.
      response.setDateHeader("Expires", date.getTime() + 10000L);
      response.setContentType(imageType);

      int count;
      // Copies the stream in blocks of up to 32767 bytes until read returns -1. Only the number of
      // bytes actually read is written each time.
      while ((count = imageStream.read(data, 0, data.length)) != -1) {
        stream.write(data, 0, count);
      }
      stream.close();
    }
    catch (IOException e) {
      // A client that closes the connection partway through is ignored. Any other IOException is
      // thrown again.
      if (!isIgnorableBrokenPipeException(e))
        throw e;
    }
  }

  public static boolean isIgnorableBrokenPipeException(Throwable e)
  {
    // Checks the exception's toString, which holds its class name and message, for any of the
    // three disconnect phrases.
    return (e.toString().indexOf("Broken pipe") >= 0) || (e.toString().indexOf("Connection reset") >= 0) || (e.toString().indexOf("Socket closed") >= 0);
  }

  public static synchronized void setupResponseForExcelDownload(HttpServletResponse response, String fileName)
  {
    // Each character that is not a letter, digit or dot becomes an underscore, so "Q3 report.xls"
    // becomes "Q3_report.xls" and no quotes or separators reach the header.
    StringBuffer buf = new StringBuffer(fileName);
    for (int i = 0; i < buf.length(); i++) {
      char ch = buf.charAt(i);
      if ((ch != '.') && (!Character.isLetterOrDigit(ch))) {
        buf.setCharAt(i, '_');
      }
    }
    // The extension check ignores case, so "data.XML" is kept as it is, while "data" becomes
    // "data.xls".
    if ((!buf.toString().toLowerCase().endsWith(".xls")) && (!buf.toString().toLowerCase().endsWith(".xml")))
    {
      buf.append(".xls");
    }
    response.setHeader("Content-disposition", "attachment;filename=" + buf);
    response.setContentType("application/x-excel");
    setNoCache(response);
  }

  public static synchronized void setupResponseForWordDownload(HttpServletResponse response, String fileName)
  {
    StringBuffer buf = new StringBuffer(fileName);
    for (int i = 0; i < buf.length(); i++) {
      char ch = buf.charAt(i);
      if ((ch != '.') && (!Character.isLetterOrDigit(ch))) {
        buf.setCharAt(i, '_');
      }
    }
    // Unlike the Excel variant, this check is case-sensitive, so "notes.DOC" becomes
    // "notes.DOC.doc".
    if (!buf.toString().endsWith(".doc")) {
      buf.append(".doc");
    }
    response.setHeader("Content-disposition", "attachment;filename=" + buf);
    response.setContentType("application/msword");
    setNoCache(response);
  }

  /**
   * Builds a new user on each call with the fixed UID "OFFLINE" and an empty surname.
   */
  public static PelbetorUser getOfflineMockUser() {
    PelbetorUser user = new PelbetorUser();
    user.setPreferredName("Offline User");
    user.setSurname("");
    user.setUID("OFFLINE");
    return user;
  }

  public static boolean isFromIE(HttpServletRequest request)
  {
    boolean result = false;
    String userAgent = request.getHeader("user-agent");
    // Only a user-agent header that contains "MSIE" counts as Internet Explorer. A missing or
    // unset header gives false.
    if ((StringUtil.isSet(userAgent)) && (userAgent.contains("MSIE"))) {
      result = true;
    }
    return result;
  }
}
