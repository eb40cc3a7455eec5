package com.pelbetor.seattle.util;

/**
 * Helper enum for calculating checksums
 */
public enum Case {
  /**
   * INSENSITIVE upper-cases each byte before it goes into a CRC32.
   */
  SENSITIVE, INSENSITIVE;
  
}
