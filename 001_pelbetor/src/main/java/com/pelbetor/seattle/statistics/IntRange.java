package com.pelbetor.seattle.statistics;

import com.pelbetor.seattle.util.NullUtil;
import com.pelbetor.seattle.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Integer range whose bounds are both inclusive; a null bound leaves that side open.
 */
public class IntRange extends NumberRange<Integer> implements Comparable<IntRange> {
    /**
     * Only unsigned digits are captured, so negative bounds cannot be parsed. The separator may be
     * '-' or ':', and "-3" reads as (null,3).
     */
    private static Pattern sPattern = Pattern.compile("\\s*(\\d*)\\s*[\\-\\:]\\s*(\\d*)\\s*");

    public IntRange() {
        super();
    }

    public IntRange(Integer minValue, Integer maxValue) {
        super(minValue, maxValue);
    }

    /**
     * Converts a string (without enclosing brackets) to an integer range.
     * <pre>
     *     Valid              Corresponding IntRange Object
     *     ------             -----------------------------
     *     1-3                (1,3)
     *     1-                 (1,null)
     *     -3                 (null,3)
     *     -                  (null,null)
     *
     *     Invalid            Reasons
     *     ------             -----------------------------
     *     a-b                not integers
     *     2-1                the min > max
     *     1,3                the dash is missing
     * </pre>
     *
     * @param range The string
     */
    public IntRange(String range) {
        // When StringUtil.isSet rejects the string, both bounds stay null.
        if (StringUtil.isSet(range)) {
            Matcher m = sPattern.matcher(range);
            if (!m.matches())
                throw new RuntimeException("The range string " + StringUtil.singleQuote(range) + " could not be parsed!");

            // Min is set while max is still null, so a reversed string such as "2-1" throws
            // InvalidDataException from setMaxValue. Digit runs too large for an int throw
            // NumberFormatException.
            setMinValue(StringUtil.isSet(m.group(1)) ? Integer.parseInt(m.group(1)) : null);
            setMaxValue(StringUtil.isSet(m.group(2)) ? Integer.parseInt(m.group(2)) : null);
        }
    }

    public IntRange clone() {
        return (IntRange) super.clone();
    }

    /**
     * Counts both ends, so 1-3 has length 3. Returns null when either side is open.
     */
    public Integer length() {
        if (getMaxValue() != null && getMinValue() != null) {
            return getMaxValue() - getMinValue() + 1;
        } else {
            return null;
        }
    }

    /**
     * A null offset does nothing; open ends stay null.
     */
    public void applyOffset(Integer offset) {
        if (offset != null) {
            // The max is cleared first so that moving the min never passes the old max.
            Integer max = getMaxValue();
            setMaxValue(null);
            if (getMinValue() != null) {
                setMinValue(getMinValue() + offset);
            }

            if (max != null) {
                setMaxValue(max + offset);
            }
        }
    }

    public IntRange intersect(Range<Integer> range) {
        return (IntRange) super.intersect((NumberRange<Integer>) range, new IntRange());
    }

    public IntRange union(Range<Integer> range) {
        return (IntRange) super.union((NumberRange<Integer>) range, new IntRange());
    }

    /**
     * Returns null when nothing remains, otherwise one or two pieces that stop one integer short
     * of the subtracted range, e.g. [1,10] minus [4,6] gives [1,3] and [7,10].
     */
    public IntRange[] subtract(Range<Integer> range) {
        IntRange[] result = null;

        if (!this.intersects(range)) {
            //No overlap. Returns a copy of this IntRange as the "remainder".
            result = new IntRange[1];
            result[0] = this.clone();
        } else if (range.contains(this) || this.equals(range)) {
            //The range contains this one. no remainder is returned.
            result = null;
        } else if (this.contains(range)) {
            //This one contains the range. We have one or two remainders.
            if (range.contains(this.getMinValue()) || (null == this.getMinValue() && null == range.getMinValue())) {
                //The range contains the beginning
                result = new IntRange[1];
                result[0] = new IntRange(range.getMaxValue() + 1, this.getMaxValue());
            } else if (range.contains(this.getMaxValue()) || (null == this.getMaxValue() && null == range.getMaxValue())) {
                //The range contains the end.
                result = new IntRange[1];
                result[0] = new IntRange(this.getMinValue(), range.getMinValue() - 1);
            } else {
                //The range is right in the middle.
                result = new IntRange[2];
                result[0] = new IntRange(this.getMinValue(), range.getMinValue() - 1);
                result[1] = new IntRange(range.getMaxValue() + 1, this.getMaxValue());
            }
        } else if (this.contains(range.getMinValue())) {
            //This one contains the start of the range.
            result = new IntRange[1];
            //The remainder will be from this one's start to one before the range's start
            result[0] = new IntRange(this.getMinValue(), range.getMinValue() - 1);
        } else {
            //This one contains the end of the range.
            result = new IntRange[1];
            //The remainder will be from one after the range's end to the end of this one.
            result[0] = new IntRange(range.getMaxValue() + 1, this.getMaxValue());
        }

        return result;
    }

    /**
     * Orders by min, then by max, with an open max last. A null argument sorts before this range.
     */
    public int compareTo(IntRange range) {
        int result = 0;
        if (range != null) {
            result = this.compareMin(range.getMinValue());
            if (0 == result) {
                result = this.compareMax(range.getMaxValue());
            }
        } else {
            result = 1;
        }

        return result;
    }

    /**
     * Both arguments must be non-null; unboxing a null throws NullPointerException.
     */
    public Integer min(Integer int1, Integer int2) {
        return Math.min(int1, int2);
    }

    public Integer max(Integer int1, Integer int2) {
        return Math.max(int1, int2);
    }

    protected int compareMin(Integer int1) {
        return NullUtil.compare(this.getMinValue(), int1);
    }

    /**
     * A null max counts as greater than any value.
     */
    protected int compareMax(Integer int1) {
        int result = 0;
        if (this.getMaxValue() != null) {
            if (int1 != null) {
                result = this.getMaxValue().compareTo(int1);
            } else {
                result = -1;
            }
        } else {
            if (int1 != null) {
                result = 1;
            } else {
                result = 0;
            }
        }

        return result;
    }

}
