package com.pelbetor.seattle.servlet.httpserver;

import com.pelbetor.seattle.util.net.HttpResponseHeader;

import javax.servlet.http.Cookie;

/**
 * The response header of SimpleHttpResponse, which also writes cookies and redirects.
 */
public class SimpleHttpResponseHeader extends HttpResponseHeader {

  /**
   * Adds a Set-Cookie field: name=value, then the domain, path, max age and secure flag that are
   * set.
   */
  public void addCookie(Cookie cookie) {
    StringBuilder field = new StringBuilder(cookie.getName()).append('=');
    if (cookie.getValue() != null) {
      field.append(cookie.getValue());
    }
    if (cookie.getDomain() != null) {
      field.append("; Domain=").append(cookie.getDomain());
    }
    if (cookie.getPath() != null) {
      field.append("; Path=").append(cookie.getPath());
    }
    if (cookie.getMaxAge() >= 0) {
      field.append("; Max-Age=").append(cookie.getMaxAge());
    }
    if (cookie.getSecure()) {
      field.append("; Secure");
    }
    addField("Set-Cookie", field.toString());
  }

  public void setLocation(String location) {
    setField("Location", location);
  }
}
