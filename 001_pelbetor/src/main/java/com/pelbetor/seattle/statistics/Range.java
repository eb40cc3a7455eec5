package com.pelbetor.seattle.statistics;

/**
 * A range of values with inclusive bounds, where a null bound leaves that side open. In
 * NumberRange and its subclasses, intersect returns null when there is no overlap, and subtract
 * returns null rather than an empty array when nothing remains. contains never accepts a null
 * value.
 */
public interface Range<T> {
    /**
     * Gets the min value (first value).
     *
     * @return min value
     */
    public T getMinValue();

    /**
     * Gets the max value (last value).
     *
     * @return max value
     */
    public T getMaxValue();

    /**
     * Determines if this Range contains the specified value.
     * <p/>
     * <em>Note: null values for the min or max value of a range
     * are interpreted as infinity/negative infinity, depending on which
     * direction they represent.</em>
     *
     * @param val The value in question.
     * @return true if this Range contains the value in question; false otherwise.
     */
    public boolean contains(T val);

    /**
     * Determines if this Range contains all of the values of the supplied Range.
     * <p/>
     * <em>Note: null values for the min or max value of a range
     * are interpreted as infinity/negative infinity, depending on which
     * direction they represent.</em>
     *
     * @param range The range in question.
     * @return true if this Range contains the range in question; false otherwise.
     */
    public boolean contains(Range<T> range);

    /**
     * Determines if this Range intersects the supplied Range in any way.
     * <p/>
     * <em>Note: null values for the min or max value of a range
     * are interpreted as infinity/negative infinity, depending on which
     * direction they represent.</em>
     *
     * @param range The range in question.
     * @return true if this Range intersects the range in any way; false otherwise.
     */
    public boolean intersects(Range<T> range);

    /**
     * Determines if this range intersects the supplied Range and returns a Range
     * object containing the overlap, if the ranges intersect. If they don't,
     * returns null.
     * <p/>
     * <em>Note: null values for the min or max value of a range
     * are interpreted as infinity/negative infinity, depending on which
     * direction they represent.</em>
     *
     * @param range The range in question.
     * @return a new range of the intersection of this range and the supplied range (if any); null otherwise.
     */
    public Range<T> intersect(Range<T> range);

    /**
     * Returns a Range spanning both this range and the supplied Range.
     * <p/>
     * <em>Note: null values for the min or max value of a range
     * are interpreted as infinity/negative infinity, depending on which
     * direction they represent.</em>
     *
     * @param range The range in question.
     * @return a new range of the union of this range and the supplied range.
     */
    public Range<T> union(Range<T> range);

    /**
     * Subtracts the supplied range from this range.
     * <p/>
     * <em>Note: null values for the min or max value of a range
     * are interpreted as infinity/negative infinity, depending on which
     * direction they represent.</em>
     *
     * @param range The range in question.
     * @return The remainder of this range after subtracting the supplied range. There can be up to two remainders.
     */
    public Range<T>[] subtract(Range<T> range);

    /**
     * Redeclared so implementations compare bounds. NumberRange also requires the same class and
     * keeps hashCode consistent with it.
     */
    public boolean equals(Object o);
}
