package com.pelbetor.seattle.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Utility class for calculating the checksums of streams
 */
public class ChecksumUtil {
  
  /**
   * Calculates the MD5 checksum of a string.
   */
  public static byte[] calculateMD5(String in) {
    // getBytes uses the platform default charset, so non-ASCII strings can hash differently on
    // other platforms. A null string throws NullPointerException.
    return calculateMD5(new ByteArrayInputStream(in.getBytes()));
  }
   
  /**
   * Reads a file and calculates the MD5 checksum.
   */
  public static byte[] calculateMD5(File in) throws FileNotFoundException {
    return calculateMD5(new FileInputStream(in));
  }

  /**
   * Reads a stream and calculates the MD5 checksum.
   */
  public static byte[] calculateMD5(InputStream in) {
    InputStream mInputStream = null;
    
    MessageDigest mdMD5 = null;
    byte[] digMD5 = null;
    try {
      mdMD5 =  MessageDigest.getInstance("MD5");
      
      byte[] bytes = new byte[1024];
      int numRead = 0;
      while ((numRead = in.read(bytes)) != -1)
        mdMD5.update(bytes, 0, numRead);
      // The caller's stream is closed here once it has been read to the end.
      in.close();
	
    } catch (Exception e) {
      // Wraps I/O errors and a missing MD5 provider as unchecked exceptions.
      try { in.close(); } catch (Exception ignored) { }
      throw new RuntimeException("Problem calculating MD5 checksum!", e);
    }
      
    // An MD5 digest is always 16 bytes.
    digMD5 = mdMD5.digest();
    return digMD5;
  }

  /**
   * Reads a string and compares it to the given MD5 checksum.
   */
  public static boolean validateWithMD5(String in, byte[] md5) {
    return validateWithMD5(new ByteArrayInputStream(in.getBytes()), md5);
  }

  /**
   * Reads a file and compares it to the given MD5 checksum.
   */
  public static boolean validateWithMD5(File in, byte[] md5) throws FileNotFoundException {
    return validateWithMD5(new FileInputStream(in), md5);
  }

  /**
   * Reads a stream and compares it to the given MD5 checksum.
   */
  public static boolean validateWithMD5(InputStream in, byte[] md5) {
    // MessageDigest.isEqual compares the whole arrays, so a truncated expected digest fails.
    return MessageDigest.isEqual(calculateMD5(in), md5);
  }

  /**
   * Reads a string and calculates the CRC32 checksum.
   */
  public static long calculateCRC32(String in) {
    return calculateCRC32(new ByteArrayInputStream(in.getBytes()));
  }
  
  /**
   * Reads a string and calculates the CRC32 checksum.
   */
  public static long calculateCRC32(String in, Case cases) {
    return calculateCRC32(new ByteArrayInputStream(in.getBytes()), cases);
  }
   
  /**
   * Reads a file and calculates the CRC32 checksum.
   */
  public static long calculateCRC32(File in) throws FileNotFoundException {
    return calculateCRC32(new FileInputStream(in));
  }
    
  /**
   * Reads a file and calculates the CRC32 checksum.
   */
  public static long calculateCRC32(File in, Case cases) throws FileNotFoundException {
    return calculateCRC32(new FileInputStream(in), cases);
  }

  /**
   * Reads a stream and calculates the CRC32 checksum.
   */
  public static long calculateCRC32(InputStream in) {
    // The default leaves the bytes unchanged.
    return calculateCRC32(in, Case.SENSITIVE);
  }
  
  /**
   * Reads a stream and calculates the CRC32 checksum.
   */
  public static long calculateCRC32(InputStream in, Case cases) {
    Checksum checksum = new CRC32();
    
    try {
      byte[] bytes = new byte[1024];
      int numRead = 0;
      while ((numRead = in.read(bytes)) != -1) {
        if (cases == Case.INSENSITIVE) {
          for (int i = 0; i < numRead; i++) {
            // ASCII a-z become A-Z, so "abc" and "ABC" give the same CRC32. Multi-byte characters
            // are changed byte by byte, not as characters.
            bytes[i] = (byte)Character.toUpperCase((char)bytes[i]);
          }
        }
        checksum.update(bytes, 0, numRead);
      }
      in.close();
      	
    } catch (Exception e) {
      try { in.close(); } catch (Exception ignored) { }
      throw new RuntimeException("Problem calculating CRC32 checksum!", e);
    }
    
    // The CRC32 value sits in the low 32 bits, from 0 to 4294967295. A stored value must be
    // compared in this unsigned form, not as a signed int.
    return checksum.getValue();
  }

  /**
   * Reads a string and compares it to the given CRC32 checksum
   */
  public static boolean validateWithCRC32(String in, long crc) {
    return validateWithCRC32(new ByteArrayInputStream(in.getBytes()), crc);
  }
  
  /**
   * Reads a string and compares it to the given CRC32 checksum, ignoring case
   */
  public static boolean validateWithCaseInsensitiveCRC32(String in, long crc) {
    return validateWithCaseInsensitiveCRC32(new ByteArrayInputStream(in.getBytes()), crc);
  }

  /**
   * Reads a file and compares it to the given CRC32 checksum
   */
  public static boolean validateWithCRC32(File in, long crc) throws FileNotFoundException {
    return validateWithCRC32(new FileInputStream(in), crc);
  }
  
  /**
   * Reads a file and compares it to the given CRC32 checksum, ignoring case
   */
  public static boolean validateWithCaseInsensitiveCRC32(File in, long crc) throws FileNotFoundException {
    return validateWithCaseInsensitiveCRC32(new FileInputStream(in), crc);
  }

  /**
   * Reads a stream and compares it to the given CRC32 checksum
   */
  public static boolean validateWithCRC32(InputStream in, long crc) {
    return calculateCRC32(in) == crc;
  }
  
  /**
   * Reads a stream and compares it to the given CRC32 checksum, ignoring case
   */
  public static boolean validateWithCaseInsensitiveCRC32(InputStream in, long crc) {
    // The stored crc must also have been computed with Case.INSENSITIVE.
    return calculateCRC32(in, Case.INSENSITIVE) == crc;
  }
}
