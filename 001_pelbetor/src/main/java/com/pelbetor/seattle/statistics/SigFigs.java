/*
 * Rounds a number to a given count of significant digits from 1 to 14, with the float and int
 * overloads going through the double version.
 */
package com.pelbetor.seattle.statistics;

import com.pelbetor.seattle.util.StringUtil;

public class SigFigs {
    public static final double LOG10 = Math.log(10);

    public static float apply(float val, int sigFigs) {
        return (float) apply((double) val, sigFigs);
    }

    public static int apply(int val, int sigFigs) {
        return (int) apply((double) val, sigFigs);
    }

    public static double apply(double val, int sigFigs) {
        if (sigFigs < 1 || sigFigs > 14)
            throw new IllegalArgumentException("Sig figs value of " + StringUtil.singleQuote(sigFigs + "") + " is out of range!");

        double scale = Math.abs(val);
        // For 1234 with 3 figures, ceil(log10) gives order 4 and factor 10, and rint(123.4)·10
        // gives 1230.
        double order = (int) Math.ceil(Math.log(scale) / LOG10);
        double factor = Math.pow(10, order - sigFigs);

        // Zero returns directly because its log is negative infinity.
        return val == 0 ? 0 : (val < 0 ? -1 : 1) * Math.rint(scale / factor) * factor;
    }
}
