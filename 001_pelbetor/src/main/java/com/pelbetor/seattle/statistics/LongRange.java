package com.pelbetor.seattle.statistics;

import com.pelbetor.seattle.util.NullUtil;

/**
 * Long range with inclusive bounds; a null bound leaves that side open.
 */
public class LongRange extends NumberRange<Long> {

    /**
     * Creates an open range used as the blank target for intersect and union.
     */
    protected LongRange() {
        super();
    }

    /**
     * Takes primitives, so both bounds are always set.
     */
    public LongRange(long minValue, long maxValue) {
        super(new Long(minValue), new Long(maxValue));
    }

    protected int compareMin(Long aLong) {
        return NullUtil.compare(this.getMinValue(), aLong);
    }

    /**
     * A null max counts as greater than any value.
     */
    protected int compareMax(Long aLong) {
        int result = 0;
        if (this.getMaxValue() != null) {
            if (aLong != null) {
                result = this.getMaxValue().compareTo(aLong);
            } else {
                result = -1;
            }
        } else {
            if (aLong != null) {
                result = 1;
            } else {
                result = 0;
            }
        }

        return result;
    }

    /**
     * Both arguments must be non-null; unboxing a null throws NullPointerException.
     */
    public Long min(Long aLong1, Long aLong2) {
        return Math.min(aLong1, aLong2);
    }

    public Long max(Long aLong1, Long aLong2) {
        return Math.max(aLong1, aLong2);
    }

    /**
     * Counts both ends, so [5,7] has length 3. Returns null when either side is open.
     */
    public Long length() {
        if (getMaxValue() != null && getMinValue() != null) {
            return getMaxValue() - getMinValue() + 1;
        } else {
            return null;
        }
    }

    public LongRange intersect(Range<Long> range) {
        return (LongRange) super.intersect((NumberRange<Long>) range, new LongRange());
    }

    public LongRange union(Range<Long> range) {
        return (LongRange) super.union((NumberRange<Long>) range, new LongRange());
    }

    public LongRange clone() {
        return (LongRange) super.clone();
    }

    /**
     * Returns null when nothing remains, otherwise one or two pieces that stop one short of the
     * subtracted range, e.g. [1,10] minus [4,6] gives [1,3] and [7,10].
     */
    public LongRange[] subtract(Range<Long> range) {
        LongRange[] result = null;

        if (!this.intersects(range)) {
            //No overlap. Returns a copy of this LongRange as the "remainder".
            result = new LongRange[1];
            result[0] = this.clone();
        } else if (range.contains(this) || this.equals(range)) {
            //The range contains this one. no remainder is returned.
            result = null;
        } else if (this.contains(range)) {
            //This one contains the range. We have one or two remainders.
            if (range.contains(this.getMinValue()) || (null == this.getMinValue() && null == range.getMinValue())) {
                //The range contains the beginning
                result = new LongRange[1];
                result[0] = newRange(range.getMaxValue() + 1, this.getMaxValue());
            } else if (range.contains(this.getMaxValue()) || (null == this.getMaxValue() && null == range.getMaxValue())) {
                //The range contains the end.
                result = new LongRange[1];
                result[0] = newRange(this.getMinValue(), range.getMinValue() - 1);
            } else {
                //The range is right in the middle.
                result = new LongRange[2];
                result[0] = newRange(this.getMinValue(), range.getMinValue() - 1);
                result[1] = newRange(range.getMaxValue() + 1, this.getMaxValue());
            }
        } else if (this.contains(range.getMinValue())) {
            //This one contains the start of the range.
            result = new LongRange[1];
            //The remainder will be from this one's start to one before the range's start
            result[0] = newRange(this.getMinValue(), range.getMinValue() - 1);
        } else {
            //This one contains the end of the range.
            result = new LongRange[1];
            //The remainder will be from one after the range's end to the end of this one.
            result[0] = newRange(range.getMaxValue() + 1, this.getMaxValue());
        }

        return result;
    }

    private static LongRange newRange(Long minValue, Long maxValue) {
        LongRange result = new LongRange();
        result.setMinValue(minValue);
        result.setMaxValue(maxValue);
        return result;
    }

    /**
     * A null offset does nothing; open ends stay null.
     */
    public void applyOffset(Long offset) {
        if (offset != null) {
            // The max is cleared first so that moving the min never passes the old max.
            Long max = getMaxValue();
            setMaxValue(null);
            if (getMinValue() != null) {
                setMinValue(getMinValue() + offset);
            }

            if (max != null) {
                setMaxValue(max + offset);
            }
        }
    }
}
