package com.pelbetor.seattle.servlet.httpserver;

import com.pelbetor.seattle.exception.RuntimeIOException;
import com.pelbetor.seattle.exception.UnimplementedMethodException;
import com.pelbetor.seattle.util.io.InputProducer;
import com.pelbetor.seattle.util.net.HttpResponseHeader;
import com.pelbetor.seattle.util.net.HttpStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A simple HTTP response for use in an embedded HTTP server. An implementation
 * of the <code>HttpServletResponse</code> interface, but without all the fancy
 * chrome.
 *
 */
public class SimpleHttpResponse
    implements InputProducer, HttpServletResponse {
  private SimpleHttpResponseHeader mHeader;
  private ServletOutputStreamImpl mOutputStream;
  public PrintWriter mWriter;
  
  /**
   * Constructor
   */
  public SimpleHttpResponse() {
    mHeader = new SimpleHttpResponseHeader();
    mOutputStream = new ServletOutputStreamImpl();
  }
  /**
   * Constructor
   * @param content content of HTTP response, possibly null
   * @throws IOException
   */
  public SimpleHttpResponse(final String content)
      throws IOException {
    mHeader = new SimpleHttpResponseHeader();
    mOutputStream = new ServletOutputStreamImpl();
    setContent(content);
  }
  /**
   * Returns the HTTP response header
   * @return response header
   */
  public HttpResponseHeader getHeader() {
    return mHeader;
  }
  /**
   * Sets the content
   * @param bytes bytes of content (might be a plain-text data stream, a 
   *                GIF, an XML stream, or whatever). 
   * @throws IOException 
   */
  public void setContent(final byte[] bytes)
      throws IOException {
    if (bytes != null) {
      if (mWriter != null) {
        mWriter.write(new String(bytes));
      } else {
        mOutputStream.write(bytes);
      }
    }
  }
  /**
   * Sets the content.
   * @param content a plain-text data stream (and, thus, expressly NOT binary content
   *                such as a JPEG or a bitmap)
   * @throws IOException if the content can't be written
   */
  public void setContent(final String content)
      throws IOException {
    if (content != null) {
      if (mWriter != null) {
        mWriter.print(content);
      } else {
        mOutputStream.print(content);
      }
    }
  }
  /**
   * Returns the content produced so far. If a text writer was created by
   * <code>getWriter()</code>, call <code>getContent()</code> AFTER all your
   * calls to <code>writer.print()</code>, because that method flushes the stream.
   * @return content of response. If the writer hasn't been flushed before this, 
   * it will be.
   * @throws IOException
   */
  public byte[] getContent()
      throws IOException {
    if (mWriter != null) {
      mWriter.flush();
    }
    return mOutputStream.toByteArray();
  }

  public void setSessionId(String sessionId) {
    Cookie cookie = new Cookie(SimpleHttpRequest.SESSION_ID_COOKIE_NAME, sessionId);
    cookie.setMaxAge(-1);   // transient
    addCookie(cookie);
  }
  /**
   * Writes the HTTP response header and response content to the specified
   * output stream. Anything written through <code>getWriter()</code> is
   * flushed first.
   * @param stream destination
   * @throws IOException
   */
  public void writeToTarget(OutputStream stream) 
      throws IOException {
    if (mWriter != null) {
      mWriter.flush();  // Include anything written through the writer
    }
    mHeader.setContentLength(mOutputStream.size());
    stream.write(mHeader.toString().getBytes());
    if (mOutputStream.size() > 0) {
      try {
        stream.write(mOutputStream.toByteArray());
        stream.flush();
      } catch (IOException ex) {  // Broken pipe, connection reset and closed
                                  // sockets are ignored
        if ((ex.toString().indexOf("Broken pipe") < 0) &&
            (ex.toString().indexOf("Connection reset") < 0) &&
            (ex.toString().indexOf("Socket closed") < 0)) {
          throw new RuntimeIOException(ex);
        }
      }
    }
  }

  @Override
  public void addCookie(Cookie cookie) {
    mHeader.addCookie(cookie);
  }
  @Override
  public void addDateHeader(String name, long milliseconds) {
    mHeader.addDateField(name, milliseconds);
  }
  @Override
  public void addHeader(String name, String value) {
    mHeader.addField(name, value);
  }
  @Override
  public void addIntHeader(String name, int value) {
    mHeader.addIntField(name, value);
  }
  @Override
  public boolean containsHeader(String name) {
    return mHeader.containsField(name);
  }
  @Override
  public String encodeRedirectURL(String url) {
    throw new UnimplementedMethodException();
  }
  @Override
  public String encodeRedirectUrl(String url) {
    throw new UnimplementedMethodException();
  }
  @Override
  public String encodeURL(String url) {
    // The session id travels in its cookie, so the URL needs none added.
    return url;
  }
  @Override
  public String encodeUrl(String url) {
    return encodeURL(url);
  }
  @Override
  public void sendError(int sc)
      throws IOException {
    throw new UnimplementedMethodException();  
  }
  @Override
  public void sendError(int sc, String msg)
      throws IOException {
    throw new UnimplementedMethodException();
  }
  @Override
  public void sendRedirect(String location)
      throws IOException {
    mHeader.setStatus(HttpStatus.CODE_307_TEMPORARY_REDIRECT);
    mHeader.setLocation(location);
  }
  @Override
  public void setDateHeader(String name, long date) {
    mHeader.setDateField(name, date);
  }
  @Override
  public void setHeader(String name, String value) {
    mHeader.setField(name, value);
  }
  @Override
  public void setIntHeader(String name, int value) {
    mHeader.setIntField(name, value);
  }
  @Override
  public void setStatus(int sc) {
    throw new UnimplementedMethodException();
  }
  @Override
  public void setStatus(int sc, String sm) {
    throw new UnimplementedMethodException();
  }
  @Override
  public void flushBuffer()
      throws IOException {
    throw new UnimplementedMethodException();
  }
  @Override
  public int getBufferSize() {
    throw new UnimplementedMethodException();
  }
  @Override
  public String getCharacterEncoding() {
    throw new UnimplementedMethodException();
  }
  @Override
  public String getContentType() {
    throw new UnimplementedMethodException();
  }
  @Override
  public Locale getLocale() {
    throw new UnimplementedMethodException();
  }
  @Override
  public ServletOutputStream getOutputStream()
      throws IOException {
    return mOutputStream;
  }
  @Override
  public PrintWriter getWriter()
      throws IOException {
    if (null == mWriter) {
      mWriter = new PrintWriter(mOutputStream);
    }
    return mWriter;
  }
  @Override
  public void setCharacterEncoding(String charset) {
    throw new UnimplementedMethodException();
  }
  @Override
  public boolean isCommitted() {
    return false;
  }
  @Override
  public void reset() {
    throw new UnimplementedMethodException();
  }
  @Override
  public void resetBuffer() {
    throw new UnimplementedMethodException();
  }
  @Override
  public void setBufferSize(int size) {
    throw new UnimplementedMethodException();
  }
  @Override
  public void setContentLength(int len) {
    mHeader.setContentLength(len);
  }
  @Override
  public void setContentType(String type) {
    mHeader.setContentType(type);
  }
  @Override
  public void setLocale(Locale loc) {
    throw new UnimplementedMethodException();
  }
  
  
  private class ServletOutputStreamImpl extends ServletOutputStream {
    private ByteArrayOutputStream mContent;

    private ServletOutputStreamImpl() {
      mContent = new ByteArrayOutputStream();
    }
    @Override
    public void write(int content) 
        throws IOException {
      mContent.write(content);
    }
    public int size() {
      return mContent.size();
    }
    public byte[] toByteArray() {
      return mContent.toByteArray();
    }
  }
}
