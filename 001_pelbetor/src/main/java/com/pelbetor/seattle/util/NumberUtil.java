/*
 * Converts any object to a Double, or returns null for null input. A Double passes through
 * unchanged. Other objects are converted through toString, where nan, inf and infinity, in any
 * case and optionally negative, map to the special values.
 */
package com.pelbetor.seattle.util;

public class NumberUtil {

	public static Double toDouble(Object aNumber) {
		Double result = null;

		if (aNumber != null) {
			if (aNumber instanceof Double) {
				result = (Double) aNumber;
			}
			else {
				String str = aNumber.toString();

				if (str.toLowerCase().equals("nan")) {
					result = new Double(Double.NaN);
				}
				else if (str.toLowerCase().equals("infinity") ||
				         str.toLowerCase().equals("inf")) {
				
					result = new Double(Double.POSITIVE_INFINITY);
				}
				else if (str.toLowerCase().equals("-infinity") ||
		                 str.toLowerCase().equals("-inf")) {

		            result = new Double(Double.NEGATIVE_INFINITY);
				}
				else {
					try {
						// Example: an Integer 7 becomes "7" and then 7.0, while "abc" throws and
						// the result stays null.
						result = new Double(str);
					}
					catch (Exception exception) {
						// Return null...
					}
				}
			}
		}

		return result;
	}
}
