/*
 * Unchecked exception for a user id that cannot be resolved to one numeric employee id in the
 * directory.
 */
package com.pelbetor.seattle.security.ldap;

public class InvalidUIDException extends RuntimeException {

  public InvalidUIDException(String message) {
    super(message);
  }
  
  public InvalidUIDException(Throwable t) {
    super(t);
  }
  
  public InvalidUIDException(String message, Throwable t) {
    super(message, t);
  }
}
