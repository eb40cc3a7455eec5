package com.pelbetor.seattle.util;

/**
 * Utility methods that are useful when working with floats objects.
 */

public class FloatUtil {
    /**
     * Compares two objects that could be null.
     * <p/>
     * Nulls are always considered to be greater than non-null objects.
     * This routine can be used as a compareTo object within a Comparable object.
     *
     * @param o1 one object to use in the comparison
     * @param o2 The other object to use in the comparison
     * @return a negative integer if the first number is less than the second;
     *         zero if they are equal; and a positive integer if the first number
     *         is greater.
     */

    public static int compare(Float o1, Float o2) {
        // Both null gives 0; Float.compareTo orders NaN above every number and -0.0 below 0.0.
        int cmp = 0;
        if (null == o1) {
            if (null != o2) {
                cmp = 1;
            }
        } else {
            if (null == o2) {
                cmp = -1;
            } else {
                cmp = o1.compareTo(o2);
            }
        }
        return cmp;
    }

    /**
     * Compares two float values.
     *
     * @param f1 one number to use in the comparison
     * @param f2 the other number to use in the comparison
     * @return a negative integer if the first number is less than the second;
     *         zero if they are equal; and a positive integer if the first number
     *         is greater.
     *         */

    public static int compare(float f1, float f2) {
        // Unlike the boxed overload, NaN compares equal (0) to anything here, and -0.0 equals 0.0,
        // since both tests are false.
        if (f1 < f2) {
            return -1;
        }
        if (f1 > f2) {
            return 1;
        }
        return 0;
    }

    /**
     * Absolute value comparison.
     * <p/>
     * Math.abs(a) is less than Math.abs(b) => -1
     * Math.abs(a) is the same as Math.abs(b) => 0
     * Math.abs(a) is greater than Math.abs(b) => +1
     *
     * @param a - a floating value
     * @param b - a floating value
     * @return -1, 0, +1
     */

    public static int absCompare(float a, float b) {
        final int c;
        // For example, a = -3 and b = 2 compares 3 with 2 and returns 1.
        c = FloatUtil.compare(Math.abs(a), Math.abs(b));
        return c;
    }
}
