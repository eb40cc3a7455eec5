/*
 * Constants for the Content-Type header name and the multipart form media type.
 */
package com.pelbetor.seattle.util.mime;

public class MIME {
  public static final String CONTENT_TYPE = "Content-Type";

  public static final String MULTIPART_FORM_DATA = "multipart/form-data";
}
