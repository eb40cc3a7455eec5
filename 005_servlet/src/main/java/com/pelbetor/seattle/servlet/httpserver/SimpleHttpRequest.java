/*
 * Turns a raw HTTP request read from a connection stream into an HttpServletRequest. The
 * constructor's parse reads header lines up to the blank line and builds a SimpleHttpRequestHeader
 * from them. It then derives the context path, reads the body, fills the parameter map and finally
 * finds the session ID. Most getters return either those parsed fields or values read straight
 * from the header. Sessions live in one static synchronized map shared by every request:
 * getSession adds to it, and a daemon reaper thread started by the static block removes invalid or
 * expired sessions every 30 seconds.
 */
package com.pelbetor.seattle.servlet.httpserver;

import com.pelbetor.seattle.exception.UnimplementedMethodException;
import com.pelbetor.seattle.servlet.mock.MockHttpSession;
import com.pelbetor.seattle.util.AmgnStringBuilder;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.ThreadUtil;
import com.pelbetor.seattle.util.TimeSpan;
import com.pelbetor.seattle.util.io.FlowMeterReader;
import com.pelbetor.seattle.util.mime.ContentDisposition;
import com.pelbetor.seattle.util.mime.MimeEntity;
import com.pelbetor.seattle.util.mime.MultipartParser;
import com.pelbetor.seattle.util.net.HttpMethod;
import com.pelbetor.seattle.util.net.NetUtil;
import com.pelbetor.seattle.util.net.URLUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * An implementation of the <code>HttpServletRequest</code> interface, suitable for
 * use in an embedded HTTP server. 
 * An instance is created from the InputStream of an HTTP connection. 
 */
public class SimpleHttpRequest
    implements HttpServletRequest {
  
  /**
   * Matched case-insensitively against both request cookies and request parameters when looking
   * for the session ID. SimpleHttpResponse.setSessionId also uses it to send the cookie back.
   */
  public static final String SESSION_ID_COOKIE_NAME = "JSESSIONID";
  
  private SimpleHttpRequestHeader mHeader;
  /**
   * Maps each parameter name to its values in arrival order. Query-string values are added before
   * body values, so getParameter returns the query-string value first.
   */
  private Map<String, String[]> mParameters = new HashMap<String, String[]>();
  private Map<String, Object> mAttributes = new HashMap<String, Object>(); 
  private Collection<Cookie> mCookies;   // Lazy-loaded from Header
  private Vector<Locale> mLocales = new Vector<Locale>();

  private String mSessionId;        // Depending on what client sent
  private MockHttpSession mHttpSession;   
  private String mContextPath;
  private int mContentLength;

  private String mCharacterEncoding;
  private URL mURL;
  private String mAuthType;
  private String mProtocol;
  private String mServletPath;
  private String mPathInfo;
  private String mRequestURI;
  private String mContentType;
  private String mMethod;
  private String mRemoteHost;
  private String mRemoteUser;
  private String mRemoteAddr;
  
  private String mPathTranslated;
  private String mRequestedSessionId;
  private Locale mLocale;
  private Principal mUserPrincipal;
  private int mLocalPort;              // This is diff from getServerPort()
  
  /*-----------------------------------------------
   * Static variables for managing session expiry
   *-----------------------------------------------*/

  private static boolean sSessionMgrIsAlive = true;
  /**
   * Keyed by session ID and shared by all requests and the reaper thread, which is why it has a
   * synchronized wrapper.
   */
  private static Map<String, MockHttpSession> sSessionMap = 
      Collections.synchronizedMap(new HashMap<String, MockHttpSession>(20)); 
  
  private static Debug debug = Debug.getInstance();
  
  static {
    // A static block has no enclosing instance for the inner class, so it builds a throwaway
    // request with the private no-argument constructor to host the SessionReaper. As a daemon
    // thread, the reaper does not keep the JVM running.
    Thread thread = new Thread((new SimpleHttpRequest()).new SessionReaper());
    thread.setName("SimpleHttpRequest session reaper");
    thread.setDaemon(true);
    thread.start();
  }
  
  /**
   * Constructor.
   * @param in stream from an HTTP connection (including full HTTP header)
   * @throws IOException if there's a problem reading from the stream
   */
  public SimpleHttpRequest(InputStream in) 
      throws IOException {
    // All parsing happens here, so the request is fully built only after the whole body has been
    // read or the stream has ended.
    parse(in);
  }
  /**
   * Used only by the static block. mHeader stays null, which is why getCookies, getHeaderNames and
   * getHeaders check it.
   */
  private SimpleHttpRequest() {
  }
  
  @Override
  public String  getAuthType() {
    return mAuthType;
  }

  @Override
  public String  getContextPath() {
    return mContextPath;
  }

  @Override
  public Cookie[]  getCookies() {
    // Parses the Cookie header once and caches the list. With no cookies an empty array is
    // returned rather than null.
    if ((null == mCookies) && (mHeader != null)) {
      mCookies = mHeader.getCookies();
    }
    return CollectionUtil.isSet(mCookies) ? mCookies.toArray(new Cookie[0]) : new Cookie[0];
  }

  public long getDateHeader(String name) {
    // Stays -1 when getDateField gives no date for the name.
    long retval = -1;
    Date date = mHeader.getDateField(name);
    if (date != null) {
      retval = date.getTime();
    }
    return retval;
  }

  @Override
  public String  getHeader(String name) {
    return mHeader.getField(name);
  }

  @Override
  public Enumeration  getHeaderNames() {
    Enumeration retval = null;
    if (mHeader != null) {
      retval = Collections.enumeration(mHeader.getFieldMap().keySet());
    }
    return retval;
  }

  @Override
  public Enumeration  getHeaders(String name) {
    // Yields at most one value, the single string getField returns. An empty name or a missing
    // value gives an empty enumeration.
    Enumeration retval = Collections.enumeration(Collections.emptyList());
    if ((mHeader != null) && StringUtil.isSet(name)) {
      String value = mHeader.getField(name);
      if (StringUtil.isSet(value)) {
        List<String> list = new ArrayList<String>(1);
        list.add(value);
        retval = Collections.enumeration(list);
      }
    }
    return retval;
  }

  public int getIntHeader(String name) {
    return mHeader.getIntField(name);
  }

  @Override
  public String  getMethod() {
    return mHeader.getMethod().toString();
  }

  @Override
  public String  getPathInfo() {
    return mPathInfo;
  }
 
  @Override
  public String  getPathTranslated() {
    return mPathTranslated;
  }
 
  @Override
  public String  getQueryString() {
    return mHeader.getQueryString();
  }
 
  @Override
  public String  getRemoteUser() {
    return mRemoteUser;
  }
 
  @Override
  public String  getRequestURI() {
    String uri = mHeader.getURI();
    // Drops the query part, so "/app/x?a=1" gives "/app/x". Because the check is query > 0, a '?'
    // at index 0 is not treated as the start of a query.
    int query = uri.indexOf("?");
    return (query > 0 ? uri.substring(0, query) : uri);
  }
 
  @Override
  public StringBuffer  getRequestURL() {
    StringBuffer retval = new StringBuffer("http://");
    retval.append(mHeader.getHost());
    Integer port = mHeader.getPort();
    if ((port != null) && (port.intValue() != 80)) {
      retval.append(":" + port);
    }
    retval.append(getRequestURI());
    return retval;
  }
 
  @Override
  public String  getRequestedSessionId() {
    return mRequestedSessionId;
  }
 
  @Override
  public String  getServletPath() {
    return mServletPath;
  }

  @Override  
  public HttpSession getSession() {
    return getSession(true);
  }

  @Override  
  public HttpSession  getSession(boolean isRequiredInd) {
    // First looks up the ID found by populateSessionId in the shared map. Only if that fails and a
    // session is required does it create one, take its ID and register it, so later requests
    // carrying that ID find it. The result is cached. With isRequiredInd false and no known
    // session, null is returned.
    if (null == mHttpSession) {
      if (mSessionId != null) {
        mHttpSession = sSessionMap.get(mSessionId);
      }
      if ((null == mHttpSession) && (isRequiredInd)) {
        mHttpSession = new MockHttpSession();
        mSessionId = mHttpSession.getId();
        debug.msg("Allocated a new session. ID: " + mSessionId);
        sSessionMap.put(mHttpSession.getId(), mHttpSession);
      }
    }
    return mHttpSession;
  }

  @Override 
  public Principal  getUserPrincipal() {
    return mUserPrincipal;
  }
 
  @Override 
  public boolean  isRequestedSessionIdFromCookie() {
    return false;
  }
 
  @Override 
  public boolean  isRequestedSessionIdFromURL() {
    return false;
  }

  @Override 
  public boolean  isRequestedSessionIdFromUrl() {
    return false;

  }

  @Override 
  public boolean  isRequestedSessionIdValid() {
    return false;
  }

  @Override
  public boolean  isUserInRole(String role) {
    return false;
  }

  @Override
  public Object  getAttribute(String key) {
    return mAttributes.get(key);
  }
 
  @Override
  public Enumeration  getAttributeNames() {
    return new Vector<String>(mAttributes.keySet()).elements();
  }
 
  @Override
  public String  getCharacterEncoding() {
    return mCharacterEncoding;
  }
 
  @Override
  public int  getContentLength() {
    return mContentLength;
  }
 
  @Override
  public String  getContentType() {
    return mContentType;
  }

  @Override
  public ServletInputStream  getInputStream()
      throws IOException {
    throw new UnimplementedMethodException();
  }

  @Override
  public Locale  getLocale() {
    return mLocale;
  }

  @Override 
  public Enumeration  getLocales() {
    return mLocales.elements();  
  }

  @Override
  public String  getParameter(String key) {
    String retval = null;
    // Only the first value is returned, or null when the name is absent or its array is empty.
    String[] values = mParameters.get(key);
    if ((values != null) && (values.length >= 1)) {
      retval = values[0];
    }
    return retval;
  }

  @Override
  public Map  getParameterMap() {
    // Returns the internal map itself, so changes made through it are seen by later getParameter
    // calls.
    return mParameters;
  }

  @Override 
  public Enumeration  getParameterNames() {
    return new Vector<String>(mParameters.keySet()).elements();
  }

  @Override
  public String[]  getParameterValues(String key) {
    return mParameters.get(key);
  }

  @Override
  public String  getProtocol() {
    return mProtocol;
  }

  @Override
  public BufferedReader  getReader()
      throws IOException {
    throw new UnimplementedMethodException();
  }

  @Override
  public String  getRealPath(String path) {
    throw new UnimplementedMethodException();
  }
  public int getRemotePort() {
    throw new UnimplementedMethodException();
  }
  public String getLocalName() {
    return NetUtil.getLocalHostname(); 
  }
  public String getLocalAddr() {
    String retval;
    try {
      // An UnknownHostException is wrapped in a RuntimeException because this method declares no
      // checked exception.
      retval = InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException ex) {
      throw new RuntimeException(ex);
    }
    return retval;
  }
  
  @Override
  public String  getRemoteAddr() {
    return mRemoteAddr;
  }

  @Override
  public String  getRemoteHost() {
    return mRemoteHost;
  }

  @Override
  public RequestDispatcher  getRequestDispatcher(String path) {
    throw new UnimplementedMethodException();
  }

  @Override
  public String  getScheme() {
    // Falls back to http when no URL has been set.
    return mURL != null ? mURL.getProtocol() : "http";
  }

  @Override
  public String  getServerName() {
    return mHeader.getHost();
  }

  @Override
  public int getServerPort() {
    Integer portNum = mHeader.getPort();
    // A header without a port means the HTTP default.
    if (null == portNum) {
      portNum = 80;  // Default for HTTP
    }
    return portNum;
  }

  @Override
  public boolean isSecure() {
    return false;
  }

  @Override
  public void removeAttribute(String key) {
    mAttributes.remove(key);
  }

  @Override
  public void setAttribute(String key,  Object value) {
    mAttributes.put(key, value);
  }

  @Override
  public void setCharacterEncoding(String charsetName)
      throws UnsupportedEncodingException {
    mCharacterEncoding = charsetName;
  }
  public int getLocalPort() {
    // Uses the server port whenever mLocalPort is zero or negative.
    return mLocalPort > 0 ? mLocalPort : getServerPort();
  }

  private void parse(InputStream inStream) 
      throws IOException {
    // Bytes available before anything is read. This is used later to estimate the body length when
    // there is no Content-Length header.
    int readbleByteCount = inStream.available();
    AmgnStringBuilder headerStr = new AmgnStringBuilder();  
    String line;
    // ISO-8859-1 makes each byte one char, so the body is counted and handed on byte for byte.
    FlowMeterReader reader = new FlowMeterReader(new BufferedReader(
        new InputStreamReader(inStream, "ISO-8859-1")));
    final AmgnStringBuilder content = new AmgnStringBuilder();
    
    debug.msg("Reading Request Header...");
    do {
      line = reader.readLine();
      if (null == line) {  
        break;   // Socket has been closed
      }
      // Blank lines are appended while nothing has been collected yet. After that, the first blank
      // line ends the header and leaves the reader at the start of the body. A null line means the
      // stream ended, and whatever was gathered is parsed as it is.
      if (StringUtil.isSet(line) || !StringUtil.isSet(headerStr.toString())) { // Continue consuming line
        headerStr.appendln(line);
      } else {    // Content now begins
        break;
      }
    } while (true);
    mHeader = new SimpleHttpRequestHeader(new StringReader(headerStr.toString()));
    debug.msg("Request Header:\n" + mHeader.toString());

    // The context path is taken from the request URI after the query string is cut off.
    mContextPath = mHeader.getURI();
    if (mContextPath != null) {
      int index = mContextPath.indexOf("?");
      if (index > 0) {
        mContextPath = mContextPath.substring(0, index);     
      }
      // Only the first segment of the path: "/app/page" gives "/app", and "/" gives "".
      mContextPath = mContextPath.replaceFirst("^(/[^/]+)?.*$", "$1");
    }
    
    String contentLength = mHeader.getField("Content-Length");
    // Without a Content-Length header, the body size is estimated as the bytes available at the
    // start minus what the reader has metered so far. A non-numeric Content-Length makes
    // Integer.parseInt throw NumberFormatException.
    mContentLength = 
        StringUtil.isSet(contentLength) ? Integer.parseInt(contentLength) :
            (int)(readbleByteCount - reader.getFlowSize());
    if (mContentLength > 0) {
      debug.msg("Reading " + mContentLength + " bytes of content...");
      // Reads one char per byte until the declared length is reached. An early end of stream
      // leaves the content shorter than mContentLength.
      while (content.length() < mContentLength) {
        int ch = reader.read();
        if (ch == -1) {
          break;  // connection broken
        }
        content.append((char)ch);
      }
      if (debug.isDebugOn()) { 
        debug.msg("Content (" + content.length() + " bytes): " +
            StringUtil.singleQuote(content));
      }
    }
    // Parameters must be filled before populateSessionId, because the session ID can come from a
    // parameter.
    populateRequestParameters(content.toString());
    populateSessionId();
  }
  
  private void populateRequestParameters(String content) 
      throws IOException {
    
    // Pairs may be separated by either '&' or ';'.
    final String delims = "[&;]";   
    
    if (StringUtil.isSet(mHeader.getQueryString())) {
      
      String[] aParameter = mHeader.getQueryString().split(delims);
      for (String parameter : aParameter) {
        // Splits on the first '=' only, so "a=b=c" gives key a with value "b=c". A pair with no
        // '=', such as "flag", stores a null value.
        String[] keyValue = parameter.split("=", 2);
        addParameter(URLUtil.decode(keyValue[0]), keyValue.length == 2 ? URLUtil.decode(keyValue[1]) : null);
      }
    }
    
    // Only POST bodies are read as parameters.
    if (mHeader.getMethod() == HttpMethod.POST) {
      String contentType = mHeader.getField("Content-Type");
      if ((contentType != null) && 
          (contentType.startsWith("multipart/form-data;"))) {
        // The boundary is everything after "boundary=" up to the end of the Content-Type value.
        String boundary = contentType.substring(
            contentType.indexOf("boundary=") + "boundary=".length());

        // Encoding with ISO-8859-1 turns each char back into the byte it was read from, so file
        // parts keep their exact bytes.
        MultipartParser mparser = 
            new MultipartParser(new ByteArrayInputStream(content.getBytes("ISO-8859-1")), boundary);
        List<MimeEntity> mimeEntitys = mparser.parse();
        for (MimeEntity mimeEntity : mimeEntitys) {
          ContentDisposition disp = mimeEntity.getContentDisposition();
          final String name = disp.getName();
          // Parts whose Content-Disposition has no name are skipped.
          if (name != null) {
            addParameter(disp.getName(), mimeEntity.getContent());
          }
        }
      } else if (StringUtil.isSet(content)) {
        // A URL-encoded body is trimmed first so a trailing line break does not end up in the last
        // value. Here a pair without '=' gets an empty string, unlike the null used for the query
        // string.
        String[] aParameter = content.trim().split(delims);
        for (String parameter : aParameter) {
          String[] keyValue = parameter.split("=", 2);
          String key = URLUtil.decode(keyValue[0]);
          String value = keyValue.length > 1 ? URLUtil.decode(keyValue[1]) : "";
          addParameter(key, value);
        }
      }
    }

  }
  
  private void addParameter(String parameter, String value) 
      throws IOException {
    String[] values = mParameters.get(parameter);
    // Grows the array by one and copies the old values, so a repeated name keeps every value in
    // order: ["1"] plus "2" becomes ["1","2"].
    final String[] valuesNew = new String[values != null ? values.length + 1 : 1];
    if (values != null) {
      for (int k=0; k < values.length; k++) {
        valuesNew[k] = values[k];
      }          
    } 
    valuesNew[valuesNew.length - 1] = value;  
    mParameters.put(parameter, valuesNew);
  }
  
  private void populateSessionId() {
    // A JSESSIONID cookie takes precedence over a parameter of that name, and the first match in
    // each list is used.
    for (Cookie cookie : mHeader.getCookies()) {
      if (cookie.getName().equalsIgnoreCase(SESSION_ID_COOKIE_NAME)) {
        mSessionId = cookie.getValue();
        break;
      }
    }
    if (null == mSessionId) { // ...find non-cookie from the client
      for (String key : mParameters.keySet()) {
        if (key.equalsIgnoreCase(SESSION_ID_COOKIE_NAME)) {
          mSessionId = getParameter(key);
          break;
        }
      }
    }
    if (mSessionId != null) {
      debug.msg("Found session ID: " + mSessionId);
      MockHttpSession session = sSessionMap.get(mSessionId);
      // poke() is called only when the ID belongs to a session still in the shared map. With an
      // unknown ID, mSessionId stays set, and getSession will create a fresh session if one is
      // required.
      if (session != null) {
        session.poke();
      }
    }
  }
  
  /*-----------------------------------------------
   * Inner classes for managing session expiry
   *-----------------------------------------------*/
  
  private class SessionReaper 
      implements Runnable {
    
    @Override
    public void run() {
      // Runs while sSessionMgrIsAlive holds. Any Throwable is printed and the loop goes on, so one
      // failed scan does not stop later ones.
      while (sSessionMgrIsAlive) {
        try {
          ThreadUtil.sleep(30L * TimeSpan.SECOND.getMilliseconds());
          debug.msg("Searching for expired sessions...");
          terminateExpiredSessions();
        } catch (Throwable ex) {
          ex.printStackTrace();
        }
      }
      debug.msg("Session Reaper run() done");
    }
    private void terminateExpiredSessions() {
      if (sSessionMap != null) {
        // Iterates over a copy of the values so that removing entries from the shared map does not
        // disturb the iteration.
        List<MockHttpSession> sessionList = new ArrayList<MockHttpSession>(sSessionMap.values());
        Iterator<MockHttpSession> sessionIter = sessionList.iterator();
        MockHttpSession session;
        while (sessionIter.hasNext()) {
          session = sessionIter.next();
          // A session is removed once it is invalid or hasExpired reports true. MockHttpSession
          // decides what expired means.
          if ((!session.isValid()) || (session.hasExpired())) {
            debug.msg("Reaping session " + session.getId() +
                "  [Valid: " + session.isValid() +
                "; Created: " + new Date(session.getCreationTime()) +
                "; Time since last activity: " + 
                ((System.currentTimeMillis() - session.getLastAccessedTime()) / 1000) + 
                    " sec]");
            sSessionMap.remove(session.getId());
          }
        }
      }
    }
  }
}
