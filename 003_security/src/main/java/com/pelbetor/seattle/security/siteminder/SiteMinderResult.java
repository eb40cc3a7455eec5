package com.pelbetor.seattle.security.siteminder;

import java.net.HttpCookie;
import java.util.List;

/**
 * Represents result of authentication with site minder.
 */
public class SiteMinderResult {
  private String mUID;
  private List<HttpCookie> mNewCookies;

  /**
   * Only this package or subclasses can create results; both fields stay null until set.
   */
  protected SiteMinderResult() {}

  /**
   * Returns a user name that SM provides. If UID cannot be extracted for some reason,
   * <code>null</code> is returned
   */
  public String getUID() {
    return mUID;
  }

   /** Returns new cookies that SM returns, for example, for extending session lifetime.
    * <code>null</code> is returned if no cookie is returned.
    * */
  public List<HttpCookie> getNewCookies() {
    return mNewCookies;
  }

  /** For internal use */
  protected SiteMinderResult setUID(String uid) {
    // Setters return this so calls can be chained.
    mUID = uid;
    return this;
  }

  /** For internal use */
  protected SiteMinderResult setNewCookies(List<HttpCookie> newCookies) {
    mNewCookies = newCookies;
    return this;
  }

}
