/*
 * Unchecked exception for malformed multipart input, offering the four standard RuntimeException
 * constructors.
 */
package com.pelbetor.seattle.util.mime;

public class MimeParseException extends RuntimeException {
  public MimeParseException() {
    super();
  }

  public MimeParseException(String message) {
    super(message);
  }

  public MimeParseException(String message, Throwable cause) {
    super(message, cause);
  }

  public MimeParseException(Throwable cause) {
    super(cause);
  }
}
