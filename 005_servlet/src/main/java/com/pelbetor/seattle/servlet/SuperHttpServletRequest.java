/*
 * Wraps an HTTP request so that its parameters and headers can be read and changed. The
 * constructor copies the wrapped request's parameters into a name-to-value-list map. When the body
 * is multipart/form-data, it then parses the parts and appends each part's text, or the path of
 * the file the part was saved to, to that same map. All parameter getters and setters work only on
 * that map. Header reads go to the wrapped request until the first setHeader call, which copies
 * all headers into a map keyed by upper-cased names; from then on that map serves every header
 * read. Most other methods delegate to the wrapped request and return null, false or 0 when there
 * is none.
 */
package com.pelbetor.seattle.servlet;

import com.pelbetor.seattle.exception.RuntimeIOException;
import com.pelbetor.seattle.servlet.mock.MockHttpServletRequest;
import com.pelbetor.seattle.util.AmgnOrderedMap;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.io.FileUtil;
import com.pelbetor.seattle.util.mime.ContentDisposition;
import com.pelbetor.seattle.util.mime.MimeEntity;
import com.pelbetor.seattle.util.mime.MimeParseException;
import com.pelbetor.seattle.util.mime.MultipartParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

public class SuperHttpServletRequest extends HttpServletRequestWrapper
{
  private HttpServletRequest mRequest;
  /**
   * Stays null until setHeader is first called. Once it is set, header lookups no longer go to the
   * wrapped request and are case-insensitive.
   */
  private Map<String, List<String>> mHeaders;
  /**
   * Holds every parameter value this object reports. It is filled in the constructor and changed
   * only through the setParameter and clearParameter methods.
   */
  private Map<String, List<String>> mParamMap;
  private String mQueryString;
  /**
   * Parts that carry files are written to disk, and getParameterFile works, only when this
   * directory is set and exists.
   */
  private File mFileUploadRootDir;
  private long mCreationTime;
  private SimpleDateFormat mDateFormatter;

  public SuperHttpServletRequest(String urlString)
  {
    // Builds the wrapped request from a URL string, for use outside a servlet container.
    this(new MockHttpServletRequest(urlString), null);
  }

  public SuperHttpServletRequest(HttpServletRequest request)
  {
    this(request, null);
  }

  public SuperHttpServletRequest(HttpServletRequest request, File fileUploadRootDir)
  {
    // The order of steps matters: the parameter map must exist before extractExistingParameters
    // fills it, and body parts are parsed after that, so multipart values are appended after any
    // values the container already reported for the same name.
    super(request);
    this.mRequest = request;
    this.mCreationTime = System.currentTimeMillis();
    this.mFileUploadRootDir = fileUploadRootDir;
    this.mParamMap = new AmgnOrderedMap();
    extractExistingParameters();
    this.mQueryString = this.mRequest.getQueryString();
    String contentType = getRequestContentType();
    if (contentType != null)
      if (contentType.toLowerCase().startsWith("multipart/form-data"))
        try {
          // If the content type has no boundary token, getBoundary returns null and that null is
          // passed to the parser.
          parseMultipartFormData(getBoundary(contentType));
        }
        catch (IOException e) {
          // The checked IOException is wrapped in an unchecked exception because a constructor
          // called through the wrapper API cannot declare it.
          throw new RuntimeIOException("Problem encountered when parsing multipart-mime form data!", e);
        }
  }

  private void init()
  {
  }

  /**
   * Gives the wall-clock time in milliseconds when this wrapper was constructed, not when the
   * request arrived.
   */
  public long getCreationTime() {
    return this.mCreationTime;
  }

  @Override
  public String getAuthType()
  {
    return this.mRequest != null ? this.mRequest.getAuthType() : null;
  }

  @Override
  public String getContextPath()
  {
    return this.mRequest != null ? this.mRequest.getContextPath() : null;
  }

  @Override
  public Cookie[] getCookies()
  {
    return this.mRequest != null ? this.mRequest.getCookies() : null;
  }

  /**
   * Returns -1 when the header is absent. A present value must match the HTTP date pattern in
   * getDateFormatParser, or an IllegalArgumentException wrapping the parse error is thrown.
   */
  public long getDateHeader(String name)
  {
    long result = -1L;
    String dateStr = getHeader(name);
    if (dateStr != null)
      try {
        result = getDateFormatParser().parse(dateStr).getTime();
      } catch (Exception e) {
        throw new IllegalArgumentException(e);
      }
    return result;
  }

  public void setHeader(String key, String value)
  {
    // A null or unset key is ignored. Otherwise every existing value under the key is replaced by
    // the single given value.
    if (StringUtil.isSet(key)) {
      // The first call copies all current headers of the wrapped request, so headers that were
      // never set keep their values.
      if (null == this.mHeaders)
        initializeHeaders();
      List values = new ArrayList(1);
      values.add(value);
      // Keys are upper-cased, so later calls with "content-type" and "Content-Type" change the
      // same entry.
      this.mHeaders.put(key.toUpperCase(), values);
    }
  }

  @Override
  public String getHeader(String key) {
    String result = null;
    // Returns the first value only. Before any setHeader call the lookup is done by the wrapped
    // request; afterwards it uses the upper-cased local copy.
    if (StringUtil.isSet(key)) {
      if (this.mHeaders != null) {
        List values = (List)this.mHeaders.get(key.toUpperCase());
        if (CollectionUtil.isSet(values)) {
          result = (String)values.get(0);
        }
      } else if (this.mRequest != null) { result = this.mRequest.getHeader(key);
      }
    }
    return result;
  }

  @Override
  public Enumeration getHeaderNames()
  {
    Enumeration result = null;
    // After setHeader has been called, the names come back in upper case and in HashMap order.
    if (this.mHeaders != null)
      result = Collections.enumeration(this.mHeaders.keySet());
    else if (this.mRequest != null) {
      result = this.mRequest.getHeaderNames();
    }
    return result;
  }

  @Override
  public Enumeration getHeaders(String name)
  {
    Enumeration result = null;
    // An unknown name gives an empty enumeration, not null. An unset name skips the local map and
    // goes to the wrapped request, or to an empty enumeration if there is none.
    if ((this.mHeaders != null) && (StringUtil.isSet(name))) {
      List values = (List)this.mHeaders.get(name.toUpperCase());
      if (null == values)
        values = new ArrayList();
      result = Collections.enumeration(values);
    }
    else if (this.mRequest != null) {
      result = this.mRequest.getHeaders(name);
    } else {
      List dummy = new ArrayList();
      result = Collections.enumeration(dummy);
    }
    return result;
  }

  public int getIntHeader(String name)
  {
    String header = getHeader(name);
    // Returns -1 when the header is absent. A non-numeric value makes Integer.parseInt throw
    // NumberFormatException.
    return header != null ? Integer.parseInt(header) : -1;
  }

  @Override
  public String getMethod()
  {
    return this.mRequest != null ? this.mRequest.getMethod() : null;
  }

  @Override
  public String getPathInfo()
  {
    return this.mRequest != null ? this.mRequest.getPathInfo() : null;
  }

  @Override
  public String getPathTranslated()
  {
    return this.mRequest != null ? this.mRequest.getPathTranslated() : null;
  }

  @Override
  public String getQueryString()
  {
    // This is the wrapped request's query string as it was at construction, unless setQueryString
    // has replaced it. It is not rebuilt from the parameter map.
    return this.mQueryString;
  }

  public void setQueryString(String queryString) {
    this.mQueryString = queryString;
  }

  @Override
  public String getRemoteUser()
  {
    return this.mRequest != null ? this.mRequest.getRemoteUser() : null;
  }

  @Override
  public String getRequestURI()
  {
    return this.mRequest != null ? this.mRequest.getRequestURI() : null;
  }

  @Override
  public StringBuffer getRequestURL()
  {
    return this.mRequest != null ? this.mRequest.getRequestURL() : null;
  }

  @Override
  public String getRequestedSessionId()
  {
    return this.mRequest != null ? this.mRequest.getRequestedSessionId() : null;
  }

  @Override
  public String getServletPath()
  {
    return this.mRequest != null ? this.mRequest.getServletPath() : null;
  }

  @Override
  public HttpSession getSession()
  {
    return this.mRequest != null ? this.mRequest.getSession() : null;
  }

  @Override
  public HttpSession getSession(boolean create)
  {
    return this.mRequest != null ? this.mRequest.getSession(create) : null;
  }

  @Override
  public Principal getUserPrincipal()
  {
    return this.mRequest != null ? this.mRequest.getUserPrincipal() : null;
  }

  @Override
  public boolean isRequestedSessionIdFromCookie()
  {
    return this.mRequest != null ? this.mRequest.isRequestedSessionIdFromCookie() : false;
  }

  @Override
  public boolean isRequestedSessionIdFromURL()
  {
    return this.mRequest != null ? this.mRequest.isRequestedSessionIdFromURL() : false;
  }

  @Override
  public boolean isRequestedSessionIdFromUrl()
  {
    return this.mRequest != null ? this.mRequest.isRequestedSessionIdFromUrl() : false;
  }

  @Override
  public boolean isRequestedSessionIdValid()
  {
    return this.mRequest != null ? this.mRequest.isRequestedSessionIdValid() : false;
  }

  @Override
  public boolean isUserInRole(String role)
  {
    return this.mRequest != null ? this.mRequest.isUserInRole(role) : false;
  }

  @Override
  public Object getAttribute(String key)
  {
    return this.mRequest != null ? this.mRequest.getAttribute(key) : null;
  }

  @Override
  public Enumeration getAttributeNames()
  {
    return this.mRequest != null ? this.mRequest.getAttributeNames() : null;
  }

  @Override
  public String getCharacterEncoding()
  {
    return this.mRequest != null ? this.mRequest.getCharacterEncoding() : null;
  }

  @Override
  public int getContentLength()
  {
    return this.mRequest != null ? this.mRequest.getContentLength() : 0;
  }

  @Override
  public String getContentType()
  {
    return this.mRequest != null ? this.mRequest.getContentType() : null;
  }

  @Override
  public ServletInputStream getInputStream() throws IOException
  {
    return this.mRequest != null ? this.mRequest.getInputStream() : null;
  }

  @Override
  public Locale getLocale()
  {
    return this.mRequest != null ? this.mRequest.getLocale() : null;
  }

  @Override
  public Enumeration getLocales()
  {
    return this.mRequest != null ? this.mRequest.getLocales() : null;
  }

  @Override
  public String getParameter(String key) {
    String result = null;
    // Returns the first stored value, or null when the name is unknown or CollectionUtil.isSet
    // rejects the list.
    List values = (List)this.mParamMap.get(key);
    if (CollectionUtil.isSet(values)) {
      result = (String)values.get(0);
    }
    return result;
  }

  public void setParameter(String key, String value) {
    // Replaces all values of the name with the one given. An existing list is reused, so the name
    // keeps its place in the map.
    List values = (List)this.mParamMap.get(key);
    if (null == values) {
      values = new ArrayList(5);
      this.mParamMap.put(key, values);
    } else {
      values.clear();
    }
    values.add(value);
  }

  /**
   * Like the single-value setter, this replaces all existing values with the given values, in
   * iteration order.
   */
  public void setParameter(String key, Collection<String> values) {
    List paramList = (List)this.mParamMap.get(key);
    if (null == paramList) {
      paramList = new ArrayList(5);
      this.mParamMap.put(key, paramList);
    } else {
      paramList.clear();
    }
    for (String value : values) {
      paramList.add(value);
    }
  }

  public void setParameter(String key, String[] values) {
    List paramList = (List)this.mParamMap.get(key);
    if (null == paramList) {
      paramList = new ArrayList(5);
      this.mParamMap.put(key, paramList);
    } else {
      paramList.clear();
    }
    for (String value : values) {
      paramList.add(value);
    }
  }

  /**
   * Removes the name entirely, so getParameterValues then returns null rather than an empty array.
   */
  public void clearParameter(String key) {
    this.mParamMap.remove(key);
  }

  /**
   * Treats the parameter value as a file path, such as the path stored for an uploaded part. The
   * file is returned only if it lies inside the upload root; in every other case the result is
   * null.
   */
  public File getParameterFile(String key) {
    File result = null;
    if ((this.mFileUploadRootDir != null) && (this.mFileUploadRootDir.exists())) {
      String parameter = getParameter(key);
      if (parameter != null) {
        File file = new File(parameter);
        if (isWithinUploadRootDir(file)) {
          result = file;
        }
      }
    }
    return result;
  }

  /**
   * Compares canonical paths, so ".." and symbolic links are resolved first. With root /tmp/up,
   * /tmp/up/form_data/a.txt passes; /tmp/up/../x resolves to /tmp/x and fails; /tmp/upload/x fails
   * because the prefix includes the trailing separator. The root itself also fails.
   */
  private boolean isWithinUploadRootDir(File file) {
    try {
      String rootPath = this.mFileUploadRootDir.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
      return filePath.startsWith(rootPrefix);
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  public Map<String, String[]> getParameterMap()
  {
    // Builds a new HashMap of array copies on each call, so changing the result does not change
    // this request, and the key order of the parameter map is not kept.
    Map params = new HashMap();
    for (String key : this.mParamMap.keySet()) {
      List values = (List)this.mParamMap.get(key);
      String[] valuesArray = new String[values.size()];
      for (int i = 0; i < values.size(); i++) {
        valuesArray[i] = ((String)values.get(i));
      }
      params.put(key, valuesArray);
    }
    return params;
  }

  @Override
  public Enumeration getParameterNames()
  {
    // Copies the key set into a Vector first, so the enumeration is a snapshot that later
    // setParameter calls do not affect.
    return this.mParamMap != null ? new Vector(this.mParamMap.keySet()).elements() : null;
  }

  @Override
  public String[] getParameterValues(String key)
  {
    // Returns null for an unknown name. Otherwise it returns a fresh array copy of the stored
    // list.
    String[] result = null;
    List values = (List)this.mParamMap.get(key);
    if (values != null) {
      result = new String[values.size()];
      for (int i = 0; i < values.size(); i++) {
        result[i] = ((String)values.get(i));
      }
    }
    return result;
  }

  @Override
  public String getProtocol()
  {
    return this.mRequest != null ? this.mRequest.getProtocol() : null;
  }

  @Override
  public BufferedReader getReader() throws IOException
  {
    return this.mRequest != null ? this.mRequest.getReader() : null;
  }

  @Override
  public String getRealPath(String path)
  {
    return this.mRequest != null ? this.mRequest.getRealPath(path) : null;
  }

  @Override
  public String getRemoteAddr()
  {
    return this.mRequest != null ? this.mRequest.getRemoteAddr() : null;
  }

  @Override
  public String getRemoteHost()
  {
    return this.mRequest != null ? this.mRequest.getRemoteHost() : null;
  }

  @Override
  public RequestDispatcher getRequestDispatcher(String path)
  {
    return this.mRequest != null ? this.mRequest.getRequestDispatcher(path) : null;
  }

  @Override
  public String getScheme()
  {
    return this.mRequest != null ? this.mRequest.getScheme() : null;
  }

  @Override
  public String getServerName()
  {
    return this.mRequest != null ? this.mRequest.getServerName() : null;
  }

  @Override
  public int getServerPort()
  {
    return this.mRequest != null ? this.mRequest.getServerPort() : 0;
  }

  @Override
  public boolean isSecure()
  {
    return this.mRequest != null ? this.mRequest.isSecure() : false;
  }

  @Override
  public void removeAttribute(String key)
  {
    if (this.mRequest != null)
      this.mRequest.removeAttribute(key);
  }

  @Override
  public void setAttribute(String key, Object value)
  {
    if (this.mRequest != null)
      this.mRequest.setAttribute(key, value);
  }

  @Override
  public void setCharacterEncoding(String env)
    throws UnsupportedEncodingException
  {
    if (this.mRequest != null)
      this.mRequest.setCharacterEncoding(env);
  }

  private void initializeHeaders()
  {
    // Header names are upper-cased as keys, so two names that differ only in case end up as one
    // entry, and the later name's values replace the earlier one's.
    this.mHeaders = new HashMap();
    if (this.mRequest != null) {
      Enumeration headerNames = this.mRequest.getHeaderNames();
      while (headerNames.hasMoreElements()) {
        String headerName = (String)headerNames.nextElement();
        List values = new ArrayList(5);
        Enumeration requestHeadersValues = this.mRequest.getHeaders(headerName);
        while (requestHeadersValues.hasMoreElements()) {
          values.add((String)requestHeadersValues.nextElement());
        }
        this.mHeaders.put(headerName.toUpperCase(), values);
      }
    }
  }

  /**
   * The date format is created on first use and kept for the life of this object. It uses
   * Locale.US so that English day and month names parse whatever the default locale is.
   */
  private SimpleDateFormat getDateFormatParser() {
    if (null == this.mDateFormatter) {
      this.mDateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    }
    return this.mDateFormatter;
  }

  private String getRequestContentType() {
    String contentType = null;
    // Checks both the raw Content-Type header and getContentType and keeps the longer one. For
    // example, given "multipart/form-data" and "multipart/form-data; boundary=abc", the second is
    // chosen because it carries the boundary.
    if (this.mRequest.getHeader("Content-Type") != null) {
      contentType = this.mRequest.getHeader("Content-Type");
    }
    if ((this.mRequest.getContentType() != null) && ((null == contentType) || (this.mRequest.getContentType().length() > contentType.length())))
    {
      contentType = this.mRequest.getContentType();
    }
    return contentType;
  }

  private String getBoundary(String contentType) {
    String boundary = null;
    // The delimiters are '=', double quote, single quote, ';' and space, so 'multipart/form-data;
    // boundary="abc"' splits into multipart/form-data, boundary and abc, and "abc" is returned.
    // Without a boundary token the result is null.
    StringTokenizer stringTokenizer = new StringTokenizer(contentType, "=\"'; ");
    while (stringTokenizer.hasMoreTokens()) {
      String token = stringTokenizer.nextToken();
      if (token.equals("boundary")) {
        boundary = stringTokenizer.nextToken();
        break;
      }
    }

    return boundary;
  }

  private void parseMultipartFormData(String boundary) throws IOException
  {
    MultipartParser parser = new MultipartParser(this.mRequest.getInputStream(), boundary);
    // Without an existing upload root, no file directory is set on the parser. Parts are saved
    // under a "form_data" temporary directory that is marked for deletion when the JVM exits.
    if ((this.mFileUploadRootDir != null) && (this.mFileUploadRootDir.exists())) {
      File uploadDir = FileUtil.initializeTempDir(this.mFileUploadRootDir.getPath(), "form_data");
      uploadDir.deleteOnExit();
      parser.setDirectoryForFiles(uploadDir);
    }
    List<MimeEntity> entities = (List<MimeEntity>)(List)parser.parse();
    for (MimeEntity entity : entities) {
      ContentDisposition cd = entity.getContentDisposition();
      // Every part must name its field through Content-Disposition; a part without one aborts the
      // whole parse.
      if (null == cd) {
        throw new MimeParseException("Encountered MIME entity without a Content-Disposition!");
      }
      List values = (List)this.mParamMap.get(cd.getName());
      if (null == values) {
        values = new ArrayList();
        this.mParamMap.put(cd.getName(), values);
      }
      // A part the parser saved to disk contributes its file path, which getParameterFile can
      // later turn back into a File. Any other part contributes its content. Repeated field names
      // gather all their values in order.
      values.add(entity.getFile() != null ? entity.getFile().getPath() : 
        entity.getContent());
    }
  }

  private void extractExistingParameters()
  {
    // A null enumeration from the wrapped request is treated as having no parameters.
    Enumeration parameterNames = this.mRequest.getParameterNames();
    if (parameterNames != null) {
      while (parameterNames.hasMoreElements()) {
        String paramName = (String)parameterNames.nextElement();
        String[] parameterValues = this.mRequest.getParameterValues(paramName);
        List values = (List)this.mParamMap.get(paramName);
        if (null == values) {
          values = new ArrayList();
          this.mParamMap.put(paramName, values);
        }
        for (int i = 0; i < parameterValues.length; i++)
          values.add(parameterValues[i]);
      }
    }
  }
}
