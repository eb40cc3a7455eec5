package com.pelbetor.seattle.statistics;

import com.pelbetor.seattle.exception.InvalidDataException;

/**
 * Base for numeric ranges. Both bounds are inclusive, a null bound leaves that side open, and the
 * setters keep min no greater than max.
 */
public abstract class NumberRange<T extends Number> implements Range<T>, Cloneable {
    /**
     * minValue
     */
    private T mMinValue;
    /**
     * maxValue
     */
    private T mMaxValue;

    /**
     * Default (empty) constructor
     */
    protected NumberRange() {
    }

    /**
     * Constructor
     *
     * @param minValue minValue
     * @param maxValue maxValue
     */
    protected NumberRange(T minValue, T maxValue) {
        setMinValue(minValue);
        setMaxValue(maxValue);
    }

    /**
     * Returns the min value.
     *
     * @return mMinValue
     */
    public T getMinValue() {
        return mMinValue;
    }

    /**
     * Sets the min value.
     *
     * @param minValue min value
     */
    public void setMinValue(T minValue) {
        // The check runs against the current max, so both bounds must be moved in an order that
        // never inverts the range: moving [1,3] to [5,7] needs the max set first. Equal bounds are
        // allowed.
        if (minValue != null && getMaxValue() != null && !min(minValue, getMaxValue()).equals(minValue)) {
            throw new InvalidDataException("The min value (" + minValue + ") cannot be greater than the max value (" + getMaxValue() + ")!");
        }

        mMinValue = minValue;
    }

    /**
     * Returns the max value.
     *
     * @return mMaxValue
     */
    public T getMaxValue() {
        return mMaxValue;
    }

    /**
     * Sets the max value.
     *
     * @param maxValue max value
     */
    public void setMaxValue(T maxValue) throws InvalidDataException {
        // The constructor sets min while max is still null, so a reversed pair is reported here.
        if (maxValue != null && getMinValue() != null && !min(getMinValue(), maxValue).equals(getMinValue())) {
            throw new InvalidDataException("The min value (" + getMinValue() + ") cannot be greater than the max value (" + maxValue + ")!");
        }

        mMaxValue = maxValue;
    }

    protected abstract int compareMax(T num);

    protected abstract int compareMin(T num);

    protected abstract T min(T num1, T num2);

    protected abstract T max(T num1, T num2);

    /**
     * Overrides {@link Object#clone()}.
     *
     * @return a clone of this object
     */
    public NumberRange clone() {
        // Shallow copy: the clone shares the bound objects.
        NumberRange result = null;
        try {
            result = (NumberRange) super.clone();
        } catch (CloneNotSupportedException e) {
            //This object implements Cloneable
        }
        return result;
    }

    /**
     * A null value is never contained. Relies on compareMin and compareMax to treat open bounds as
     * unbounded.
     */
    public boolean contains(T num) {
        boolean result = false;

        if (num != null) {
            int min = this.compareMin(num);
            if (min <= 0) {
                int max = this.compareMax(num);
                if (max >= 0) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Since contains(null) is false, an open bound in the other range only fits when this range is
     * open on the same side.
     */
    public boolean contains(Range<T> range) {
        boolean result = false;
        if (range != null)
        {
            //Determines whether or not the min value is contained.
            boolean minIn = contains(range.getMinValue()) || (null == this.getMinValue() && null == range.getMinValue());
            //Determines whether or not the max value is contained.
            boolean maxIn = contains(range.getMaxValue()) || (null == this.getMaxValue() && null == range.getMaxValue());

            result = minIn && maxIn;
        }
        return result;
    }

    public abstract NumberRange<T> intersect(Range<T> range);

    /**
     * The last two clauses cover ranges open on the same side, which the contains checks miss
     * because contains(null) is false. A null range never intersects.
     */
    public boolean intersects(Range<T> range) {
        boolean result = false;
        if (range != null)
        {
            //Determines if this range contains the other range's min value
            result = this.contains(range.getMinValue())
                     //Determines if this range contains the other range's max value
                     || this.contains(range.getMaxValue())
                     //Determines if the other range contains this range's min value
                     || range.contains(this.getMinValue())
                     //Determines if the other range contains this range's max value
                     || range.contains(this.getMaxValue())
                     
                    || (null == this.getMinValue() && null == range.getMinValue())
                    || (null == this.getMaxValue() && null == range.getMaxValue());
        }

        return result;
    }

    public abstract NumberRange<T> union(Range<T> range);

    public abstract NumberRange<T>[] subtract(Range<T> range);

    /**
     * Requires the same class, so an IntRange never equals a LongRange with the same bounds.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NumberRange that = (NumberRange) o;

        if (mMaxValue != null ? !mMaxValue.equals(that.getMaxValue()) : that.getMaxValue() != null) return false;
        if (mMinValue != null ? !mMinValue.equals(that.getMinValue()) : that.getMinValue() != null) return false;

        return true;
    }

    /**
     * Uses the same fields as equals, so equal ranges hash alike.
     */
    public int hashCode() {
        int result;
        result = (mMinValue != null ? mMinValue.hashCode() : 0);
        result = 31 * result + (mMaxValue != null ? mMaxValue.hashCode() : 0);
        return result;
    }

    /**
     * Converts the Object to a string.
     *
     * @return a string interpretation of the Object.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(getMinValue());
        sb.append(",");
        sb.append(getMaxValue());
        sb.append("]");

        return sb.toString();
    }

    /**
     * Fills and returns target, or returns null when no overlap is found. For [1,5] and [3,9] the
     * result is [3,5].
     */
    protected NumberRange<T> intersect(NumberRange<T> range, NumberRange<T> target) {
        T minValue = null;
        T maxValue = null;
        if (this.contains(range.getMinValue())) {
            //This range contains the other range's minimum so our result will start there
            minValue = range.getMinValue();
            if (this.contains(range.getMaxValue())) {
                //This range contains the other range's maximum so our result will end there
                maxValue = range.getMaxValue();
            } else {
                //This range's maximum comes before the other range's max so our result will end there.
                maxValue = this.getMaxValue();
            }
        } else if (this.contains(range.getMaxValue())) {
            //This range contains the other range's max but not its min, so the result
            //starts at this range's min and ends at the other range's max.
            minValue = this.getMinValue();
            maxValue = range.getMaxValue();
        } else if (this.compareMin(range.getMinValue()) >= 0 &&
                this.compareMax(range.getMaxValue()) <= 0) {
            //Otherwise the result spans this range's own bounds (equal only where both are open).
            minValue = this.getMinValue();
            maxValue = this.getMaxValue();
        } else {
            //There is no range in common.
            target = null;
        }

        //A null bound left in the result is an open end.
        if (target != null) {
            target.setMinValue(minValue);
            target.setMaxValue(maxValue);
        }

        return target;
    }

    /**
     * Takes the smaller min and larger max through the subclass min and max; a null range copies
     * this range's bounds. The target starts open, so setting min then max cannot trip the order
     * check.
     */
    protected NumberRange<T> union(NumberRange<T> range, NumberRange<T> target) {
        if (range != null) {
            //This is a union, so the smallest minimum is the target's minimum
            T minVal = this.getMinValue() == null || range.getMinValue() == null ? null : this.min(this.getMinValue(), range.getMinValue());
            //This is a union, so the largest maximum is the target's maximum
            T maxVal = this.getMaxValue() == null || range.getMaxValue() == null ? null : this.max(this.getMaxValue(), range.getMaxValue());

            target.setMinValue(minVal);
            target.setMaxValue(maxVal);
        } else {
            target.setMinValue(this.getMinValue());
            target.setMaxValue(this.getMaxValue());
        }

        return target;
    }

}
