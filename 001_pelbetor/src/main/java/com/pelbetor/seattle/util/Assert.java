package com.pelbetor.seattle.util;

/**
 * Conditions and equality verifications.
 */
public class Assert {
  /**
   * Global switch shared by every caller in the JVM. Once it is false, each check and fail()
   * returns instead of throwing.
   */
  private static boolean assertionsOn = true;

  /**
   * Turns every check off for the whole JVM. Nothing in this class sets the switch back to true.
   */
  public static void disableAssertions() {
    assertionsOn = false;
  }

  /** asserts that a condition is true. if it isn't it throws an
   *  AssertionFailedError with the given message.
   */
  public static void assertTrue(String message, boolean condition) {
    if (!assertionsOn) return;
    if (!condition)
      fail(message);
  }
  /**
   * isTrue asserts that a condition is true. if it isn't it throws an
   *  AssertionFailedError with the given message.
   */
  public static void isTrue(String message, boolean condition) {
    assertTrue(message, condition);
  }
  /** asserts that a condition is true. if it isn't it throws an
   *  AssertionFailedError.
   */
  public static void assertTrue(boolean condition) {
    assertTrue(null, condition);
  }
  /**
   * asserts that a condition is true. if it isn't it throws an
   *  AssertionFailedError.
   */
  public static void isTrue(boolean condition) {
    assertTrue(null, condition);
  }

  /** asserts that a condition is false. if it isn't it throws an
   *  AssertionFailedError with the given message.
   */
  public static void assertFalse(String message, boolean condition) {
    if (!assertionsOn) return;
    if (condition)
      fail(message);
  }
  /** asserts that a condition is false. if it isn't it throws an
   *  AssertionFailedError with the given message.
   */
  public static void isFalse(String message, boolean condition) {
    assertFalse(message, condition);
  }
  /** asserts that a condition is false. if it isn't it throws an
   *  AssertionFailedError.
   */
  public static void assertFalse(boolean condition) {
    assertFalse(null, condition);
  }

  /** asserts that a condition is false. if it isn't it throws an
   *  AssertionFailedError.
   */
  public static void isFalse(boolean condition) {
    assertFalse(null, condition);
  }

  /** asserts that two doubles are equal concerning a delta. If they are
   *  not an AssertionFailedError is thrown.
   */

  public static void assertEquals(double expected, double actual, double delta) {
    assertEquals(null, expected, actual, delta);
  }
  
  /**
   * Static with three arguments, so this overloads Object.equals rather than overriding it.
   */
  public static void equals(double expected, double actual, double delta) {
    assertEquals(null, expected, actual, delta);
  }

  /** asserts that two longs are equal. If they are not an
   * AssertionFailedError is thrown
   */

  public static void assertEquals(long expected, long actual) {
    if (!assertionsOn) return;
    // The null literal resolves to the (String, long, long) overload, which boxes both values to
    // Long.
    equals(null, expected, actual);
  }
  
  public static void equals(long expected, long actual) {
    assertEquals(expected, actual);
  }

  /** asserts that two objects are equal. If they are not an
   * AssertionFailedError is thrown
   */

  public static void assertEquals(Object expected, Object actual) {
    // Overload choice follows the static types. Strings held as Object come here and get the short
    // message, not the character-by-character report.
    assertEquals(null, expected, actual);
  }
  
  public static void equals(Object expected, Object actual) {
    assertEquals(expected, actual);
  }

  /** asserts that two objects are equal. If they are not an
   * AssertionFailedError is thrown with the given message.
   */

  public static void assertEquals(String message, Object expected, Object actual) {
    if (!assertionsOn) return;
    if (expected == null && actual == null)
      return;
    // Equality is decided by expected.equals, so a null expected with a non-null actual fails.
    if (expected != null && expected.equals(actual))
      return;
    failNotEquals(message, expected, actual);
  }
  
  public static void equals(String message, Object expected, Object actual) {
    assertEquals(message, expected, actual);
  }

  /** asserts that two Strings are equal. If they are not
   *  a detailed comparison is presented
   */
  public static void equals(String expected, String actual) {
    assertEquals(expected, actual);
  }

  /**
   * Detailed report. For expected "abcdefgh" against actual "abcdXfgh" the mismatch is at i = 4,
   * reported as character 5.
   */
  public static void assertEquals(String expected, String actual) {
    if (!assertionsOn) return;
    if (null == expected && null == actual)
      return;
    if (null != expected) {
      if (expected.equals(actual))
        return;
      else if (null == actual)
        failNotEquals(null, expected, actual);
      else {
        int i = 0;
        // i stops at the first differing index, or at the shorter length when one string is a
        // prefix of the other.
        for (; i < expected.length() && i < actual.length(); i++) {
          if (expected.charAt(i) != actual.charAt(i))
            break;
        }
        // Reached only when actual extends expected, because equal strings have already returned.
        if (i == expected.length()) {
          fail("expected:'" + expected + "' but was:'" + actual + "'\n" +
          "The strings are identical over their common length, but " +
          "the actual string is longer.");
        }
        else if (i == actual.length()) {
          fail("expected:'" + expected + "' but was:'" + actual + "'\n" +
          "The strings are identical over their common length, but " +
          "the expected string is longer.");
        }
        String expchar = "" + expected.charAt(i); // puts the char onto a string
        if (expchar.equals("\n"))
          expchar = "\\n"; // escaped so the control character is shown as text
        else if (expchar.equals("\r"))
          expchar = "\\r";
        else if (expchar.equals("\t"))
          expchar = "\\t";
        String achar = "" + actual.charAt(i);
        if (achar.equals("\n"))
          achar = "\\n";
        else if (achar.equals("\r"))
          achar = "\\r";
        else if (achar.equals("\t"))
          achar = "\\t";
        FormatArgumentList args = new FormatArgumentList();
        // The context window starts up to five characters before the mismatch, clamped at 0. With
        // i = 12 it shows 7..12, then 13..16 after it.
        args.add(i-5 > 0 ? i-5 : 0);
        args.add(expected.substring(i-5 > 0 ? i-5 : 0, i+1));
        // The end is clamped to the length, so a mismatch on the last character gives an empty
        // tail.
        args.add(expected.substring(i+1, i+5 < expected.length() ? i+5 : expected.length()));
        args.add(i-5 > 0 ? i-5 : 0);
        args.add(actual.substring(i-5 > 0 ? i-5 : 0, i+1));
        args.add(actual.substring(i+1, i+5 < actual.length() ? i+5 : actual.length()));
        fail("expected:'" + expected + "' but was:'" + actual + "'\n" +
             "The first difference is at character " + (i+1) + ": '" + 
        expchar + "' vs. '" + achar + "'\n\n" +
        Format.sprintf("Exp.%5d: %5s%-4s\n                X\nAct.%5d: %5s%-4s\n\n",
        args));
      }
    }
    // Reached only when expected is null and actual is not. Every other path has already thrown or
    // returned.
    failNotEquals(null, expected, actual);
  }

  /** asserts that two doubles are equal concerning a delta. If the are not
   * an AssertionFailedError is thrown with the given message
   */

  public static void assertEquals(String message, double expected,
  double actual, double delta) {
    if (!assertionsOn) return;
    // The delta is inclusive: 1.0 against 1.5 with delta 0.5 passes.
    if (Math.abs(expected-actual) > delta)
      failNotEquals(message, new Double(expected), new Double(actual));
  }
  
  public static void equals(String message, double expected,
  double actual, double delta) {
    assertEquals(message, expected,
    actual, delta);
  }

  /** asserts that two longs are equal. If they are not
   * an AssertionFailedError is thrown with the given message.
   */

  public static void assertEquals(String message, long expected, long actual) {
    if (!assertionsOn) return;
    // Boxing to Long sends the comparison through the Object overload, so the report shows both
    // numbers.
    equals(message, new Long(expected), new Long(actual));
  }
  
  public static void equals(String message, long expected, long actual) {
    assertEquals(message, expected, actual); 
  }

  /** asserts that an object isn't null.  */
  public static void assertNotNull(Object object) {
    assertNotNull(null, object);
  }
  /** asserts that an object isn't null.  */
  public static void isNotNull(Object object) {
    assertNotNull(object);
  }

  /** asserts that an object isn't null.  If it is
   *  an AssertionFailedError is thrown with the given message.
   */
  public static void assertNotNull(String message, Object object) {
    if (!assertionsOn) return;
    // The failure carries only the given message with no value shown, and is null when none is
    // given.
    isTrue(message, object != null);
  }
  /** asserts that an object isn't null.  If it is
   *  an AssertionFailedError is thrown with the given message.
   */
  public static void isNotNull(String message, Object object) {
    assertNotNull(message, object);
  }

  /** asserts that an object is null.  If it is not
   *  an AssertionFailedError is thrown.
   */
  public static void assertNull(Object object) {
    assertNull(null, object);
  }

  /** asserts that an object is null.  If it is not
   *  an AssertionFailedError is thrown.
   */
  public static void isNull(Object object) {
    assertNull(object);
  }

  /** asserts that an object is null.  If it is not
   *  an AssertionFailedError is thrown with the given message.
   */
  public static void assertNull(String message, Object object) {
    if (!assertionsOn) return;
    isTrue(message, object == null);
  }

  /** asserts that an object is null.  If it is not
   *  an AssertionFailedError is thrown with the given message.
   */
  public static void isNull(String message, Object object) {
    assertNull(message, object);
  }

  /** asserts that two objects refer to the same object. If they are not 
   * an AssertionFailedError is thrown.
   */
  public static void assertSame(Object expected, Object actual) {
    assertSame(null, expected, actual);
  }
  
  public static void same(Object expected, Object actual) {
    assertSame(null, expected, actual);
  }

  /** asserts that two objects refer to the same object. If they are not 
   * the same an AssertionFailedError is thrown with the given message.
   */
  public static void assertSame(String message, Object expected, Object actual) {
    if (!assertionsOn) return;
    // Reference identity only. Two equal but distinct objects fail, and two nulls pass.
    if (expected == actual)
      return;
    failNotSame(message, expected, actual);
  }
  
  public static void same(String message, Object expected, Object actual) {
    assertSame(message, expected, actual);
  }

  /** fails unconditionally. an 
   * AssertionFailedError is thrown.
   */
  public static void fail() {
    // With assertions off this returns, so code after a fail() call keeps running.
    if (!assertionsOn) return;
    fail(null);
  }
  /**
   * fails unconditionally. an
   * AssertionFailedError is thrown with the given message.
   */
  public static void fail(String message) {
    if (!assertionsOn) return;
    throw new AssertionFailedError(message);
  }

  private static void failNotEquals(String message, Object expected, Object actual) {
    if (!assertionsOn) return;
    String formatted= "";
    if (message != null) {
      // Message "count" gives "count expected:'3' but was:'4'".
      formatted= message+" ";
    }
    fail(formatted+"expected:'"+expected+"' but was:'"+actual+"'");
  }

  private static void failNotSame(String message, Object expected, Object actual) {
    if (!assertionsOn) return;
    String formatted= "";
    if (message != null) {
      formatted= message+" ";
    }
    // Only the optional message prefix is included, not the values.
    fail(formatted+"expected same");
  }
}
