package com.pelbetor.seattle.security.siteminder;

import com.pelbetor.seattle.security.AWASecurityException;
import com.pelbetor.seattle.service.link.SiteMinderUserDetectLink;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.security.LoginCredentials;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * This class can be used to obtain a SiteMinder (SM) authentication cookie,
 * and to use it to obtain user identity. Obtaining it is a two-step process:
 * <ol>
 * <li>Login to SM and obtain a cookie
 * <pre> HttpCookie smCookie = new SiteMinder().getAuthenticationCookie("login", "password");</pre>
 * <li>Access SM with the cookie to obtain the user identity
 * <pre> SiteMinderResult res = new SiteMinder().challengeAuthenticationCookie(smCookie.toString());
 * String uid = res.getUID();</pre>
 * </ol>
 * By default the URL of the user detection page comes from {@link SiteMinderUserDetectLink}.
 * If necessary, the default URL can be overridden with {@link #setURL(String)}
 */

public class SiteMinder {
  /** The name of the SiteMinder session cookie */
  public static final String SMSESSION_COOKIE_NAME = "SMSESSION";
  /** The name of the SiteMinder identity cookie */
  public static final String SMIDENTITY_COOKIE_NAME = "SMIDENTITY";

  /** The response header that carries the user name */
  public static final String USER_HEADER = "sm-user";

  private String mURL;
  private static final String DEFAULT_WINDOZE_DOMAIN = "AM";

  private static Debug debug = Debug.getInstance();

  /**
   * Sets the URL which is used for SM user authentication. Pass <code>null</code>
   * to use the default URL.
   */
  public void setURL(String url) {
    mURL = url;
  }

  /** Converts the cookie to string and passes to {@link #challengeAuthenticationCookie(String)} */
  public SiteMinderResult challengeAuthenticationCookie(HttpCookie aPELBETORCookie) {
    // A null cookie throws NullPointerException here, before any request is made.
    return challengeAuthenticationCookie(aPELBETORCookie.toString());
  }

  /**
   * "Challenges" the SM server by providing the cookie via <code>Cookie</code> HTTP
   * header. The username is extracted from the "sm-user" response header returned
   * by SM.
   * <br><strong>Note:</strong> If a different domain for the SM server is specified with {@link #setURL(String)},
   *  it MUST be the same domain that issued the cookie.
   *
   * @throws com.pelbetor.seattle.security.AWASecurityException if any problem is encountered while making GET request
   */
  public String challengeAuthentication(String aPELBETORCookieValue) {
    return challengeAuthenticationCookie(aPELBETORCookieValue).getUID();
  }


  /**
   * "Challenges" the SM server by providing the cookie via <code>Cookie</code> HTTP
   * header. The username is extracted from the "sm-user" response header returned
   * by SM.
   * <p>
   * <br><strong>Note:</strong> If a different domain for the SM server is specified with {@link #setURL(String)},
   * it MUST be the same domain that issued the cookie.
   * </p>
   *
   * @throws com.pelbetor.seattle.security.AWASecurityException if any problem is encountered while
   * making GET request
   */
  @SuppressWarnings("unchecked")
  public SiteMinderResult challengeAuthenticationCookie(String aPELBETORCookieValue) {
    SiteMinderResult returnValue = new SiteMinderResult();
    HttpURLConnection conn = null;
    try {
      URL link;
      // A null URL means the default user detection link is used.
      if (mURL != null)
        link = new URL(mURL);
      else
        link = new SiteMinderUserDetectLink().getLink();

      debug.msg("Challenging SiteMinder cookie via '" + link + "'...");
      conn = (HttpURLConnection) link.openConnection();
      // Caching is off so every challenge reaches the server instead of reusing an earlier
      // response.
      conn.setUseCaches(false);
      // Spaces in the cookie value are sent as '+' signs.
      conn.setRequestProperty("Cookie", StringUtil.replace(aPELBETORCookieValue, " ", "+"));
      conn.connect();
      int rc = conn.getResponseCode();
      if (rc != HttpURLConnection.HTTP_OK) {
        throw new AWASecurityException("SiteMinder cookie authentication failed!\n" +
            "URL: '" + link + "'\n" +
            "HTTP response: " + rc + " " +
            conn.getResponseMessage());
      }

      List<HttpCookie> aCookie = null;

      debug.msg("Returned header fields:");
      // Index 0 is the status line, whose key is null, so scanning starts at 1 and stops at the
      // first missing key.
      for (int i = 1; ; i++) {
        String key = conn.getHeaderFieldKey(i);
        if (key == null)
          break;
        // Cookie values are session tokens and are not logged.
        debug.msg(key + " => " + (key.equalsIgnoreCase("Set-Cookie") ? "***" : conn.getHeaderField(i)));
        // Header names are compared ignoring case; if the user header repeats, the last value
        // wins.
        if (key.equalsIgnoreCase(USER_HEADER)) {
          returnValue.setUID(conn.getHeaderField(i));
        }
        else if (key.equalsIgnoreCase("Set-Cookie")) {
          if (null == aCookie) {
            aCookie = new ArrayList<HttpCookie>(10);
          }
          // One header may parse into several cookies; a malformed header throws and is wrapped as
          // a security exception below.
          aCookie.addAll(HttpCookie.parse(conn.getHeaderField(i)));
        }
      }

      // The list stays null rather than empty when the response set no cookies.
      if (aCookie != null) {
        returnValue.setNewCookies(aCookie);
      }
      return returnValue;
    }
    catch (AWASecurityException x) {
      // Rethrown as is so the generic catch below does not wrap it a second time.
      throw x;
    } catch (Exception x) {
      throw new AWASecurityException(x);
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  /**
   * Authenticates to SM using the provided username and password, and returns
   * the SM session cookie. This cookie is used to gain access to SM-protected resources.
   * If the username contains no domain, the default domain is prepended.
   */
  public synchronized HttpCookie getAuthenticationCookie(String aUsername, String aPassword) {
    // A null password throws NullPointerException here, outside the wrapping done by the called
    // method.
    return getAuthenticationCookie(new LoginCredentials(aUsername, aPassword.toCharArray()));
  }

  /**
   * Authenticates to SM using the provided credentials, and returns
   * the SM session cookie. This cookie is used to gain access to SM-protected resources.
   * @param aCreds credentials that can potentially come from the call-back handler
   */
  @SuppressWarnings("unchecked")
  public HttpCookie getAuthenticationCookie(LoginCredentials aCreds) {
    HttpCookie aResponse = null;
    try {
      debug.msg("Authenticating via  SiteMinder...");
      URL link;
      if (mURL != null)
        link = new URL(mURL);
      else
        link = new SiteMinderUserDetectLink().getLink();
      HttpURLConnection con = (HttpURLConnection) link.openConnection();
      // The password is fed to this connection alone.
      con.setAuthenticator(new SiteMinderAuthenticator(aCreds));
      con.setDoOutput(true);
      // Sends the challenge cookie so that the request is treated as a challenge authentication.
      con.setRequestProperty("Cookie", getLoginCookie());
      // For statuses of 400 and above getInputStream throws, so those end in the wrapping catch
      // below rather than in the status check.
      InputStream is = con.getInputStream();
      try {
        int rc = con.getResponseCode();
        if (rc != HttpURLConnection.HTTP_OK) {
          throw new AWASecurityException("SiteMinder cookie authentication failed! HTTP response: " + rc + " " +
          con.getResponseMessage());
        }
        for (int i = 1; ; i++) {
          String key = con.getHeaderFieldKey(i);
          if (key == null)
            break;
          if (key.equalsIgnoreCase("Set-Cookie")) {
            String cookie = con.getHeaderField(i);
            // Only the first Set-Cookie header whose text starts with the session cookie name is
            // kept; if none matches, null is returned.
            if (cookie.startsWith(SMSESSION_COOKIE_NAME)) {
              aResponse = HttpCookie.parse(cookie).get(0);
              break;
            }
          }
        }
      }
      finally {
        is.close();
      }
    }
    catch (Exception x) {
      throw new AWASecurityException(x);
    }
    return aResponse;
  }

  /** Cookie that marks the request as a challenge authentication */
  private static String getLoginCookie() {
    return "SMCHALLENGE=YES; path=/; domain=.corp.example";
  }

  /**
   * Supplies the username and password when the connection is asked to authenticate.
   */
  private class SiteMinderAuthenticator extends Authenticator {
    private LoginCredentials mCredentials;

    public SiteMinderAuthenticator(LoginCredentials aCreds) {
      mCredentials = aCreds;
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
      debug.msg("Feeding username and password for " + getRequestingScheme());
      return new PasswordAuthentication(
              (mCredentials.getLogin().contains("\\") ? "" : DEFAULT_WINDOZE_DOMAIN + "\\") + mCredentials.getLogin(),
              mCredentials.getPassword());
    }
  }
}
