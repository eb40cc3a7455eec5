/*
 * Request header that adds cookie parsing to HttpRequestHeader, whose constructor reads the header
 * text and parses the fields. SimpleHttpRequest builds one from the collected header lines and
 * reads cookies from it both for getCookies and when looking for the session ID.
 */
package com.pelbetor.seattle.servlet.httpserver;

import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.net.HttpRequestHeader;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;

public class SimpleHttpRequestHeader
    extends HttpRequestHeader {

  private static final String COOKIE = "Cookie";
  
  public SimpleHttpRequestHeader() 
  {
  }
  
  /**
   * Constructor. Initializes field values.
   * @param reader header
   */
  public SimpleHttpRequestHeader(Reader reader) {
    super(reader);
  }
  
  /**
   * Returns a List of any cookies submitted in the HTTP Request header
   * @return 0 or more cookies.
   */
  public List<Cookie> getCookies() {
    List<Cookie> retval = new ArrayList<Cookie>(10);
    String allCookieStr = getField(COOKIE);
    if (StringUtil.isSet(allCookieStr)) {
      // Splits only on the exact text "; ", so "a=1; b=2" gives two cookies, and each value goes
      // through StringUtil.unquote. A piece whose first '=' is missing or at index 0 becomes a
      // cookie with an empty name and the whole piece as its value.
      String[] cookieStrings = allCookieStr.split("; ");
      for (String cookieString : cookieStrings) {
        Cookie cookie = null;
        int equals = cookieString.indexOf("=");
        if (equals > 0) {
          String value = cookieString.substring(equals + 1);
          value = StringUtil.unquote(value);
          cookie = new Cookie(cookieString.substring(0, equals), value);
        } else {
          cookie = new Cookie("", cookieString);
        }
        retval.add(cookie);
      }
    }
    return retval;
  }
}
