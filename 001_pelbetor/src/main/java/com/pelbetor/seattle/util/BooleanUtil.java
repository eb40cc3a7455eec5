package com.pelbetor.seattle.util;

/**
 * Utility for interacting with unknown boolean-like objects.
 */
public class BooleanUtil {

  public static boolean valueOf(Boolean aBoolean) {
    boolean result = false;
    if (aBoolean != null)
      result = aBoolean.booleanValue();
    return result;
  }

  /**
   * Checks for boolean equivalences, "1", "t", "true", "y", and "yes", ignoring case.
   */
  public static boolean valueOf(String s) {
    boolean result = false;
    // Null or unset strings give false, as does anything outside the list, such as "no" or "2".
    if (StringUtil.isSet(s)) {
      s = s.toLowerCase();
      if (s.equals("1") || s.equals("t") || s.equals("true") || s.equals("y") || s.equals("yes"))
        result = true;
    }
    return result;
  }

  /**
   * Checks for valid object, then for boolean equivalences, "1", "t", "true", "y", and "yes", ignoring case
   */
  public static boolean valueOf(Object o) {
    boolean result = false;
    if (o != null) {
      // Goes through toString, so Boolean.TRUE and Integer 1 both read as true here.
      result = valueOf(o.toString());
    }
    return result;
  }

  /**
   * Treats 1 as true, else false
   */
  public static boolean valueOf(Integer i) {
    boolean result = false;
    // Only exactly 1 is true; 2 and -1 are false.
    if (i != null && i.intValue() == 1)
      result = true;
    return result;
  }
}
