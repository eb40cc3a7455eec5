package com.pelbetor.seattle.statistics;

import com.pelbetor.seattle.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds a sample of data values and provides metrics for those values.
 *
 */
public class Stats {

  /**
   * True whenever values were added since the last calculate(). While it is false, the cached
   * metrics are current and mValues is in ascending order.
   */
  private boolean mNeedsRecalculating = true;

  private double mMean;
  private double mMax;
  private double mMin;
  private double mMedian;
  private double mSampleStandardDeviation;

  /**
   * Kept in insertion order until calculate() sorts it in place.
   */
  private List<Number> mValues = new ArrayList<Number>();

  /**
   * Creates a new Stats object without any data values.
   */
  public Stats() {
  }

  /**
   * Creates a new Stats object with the supplied data values.
   * @param values
   */
  public Stats(Collection<? extends Number> values) {
    this.addAll(values);
  }

  /**
   * Creates a new Stats object with the supplied data values.
   * @param values
   */
  public Stats(double[] values) {
    this.addAll(values);
  }

  /**
   * Adds the data values of another Stats object to the data set.
   * @param values The Stats object whose values to add.
   */
  public void addAll(Stats values) {
    if (null != values) {
      mValues.addAll(values.mValues);
      mNeedsRecalculating = true; // we need to recalculate any existing metrics.
    }
  }

  /**
   * Adds an array of data values to the data set.
   * @param values
   */
  public void addAll(double[] values) {
    for (int x = 0; x < values.length; x++) {
      mValues.add(new Double(values[x]));
    }
    mNeedsRecalculating = true; // we need to recalculate any existing metrics.
  }

  /**
   * Adds a collection of data values to the data set.
   * @param values The collection of values to add.
   */
  public void addAll(Collection<? extends Number> values) {
    if (CollectionUtil.isSet(values)) {
      mValues.addAll(values); // makes a shallow copy.
      mNeedsRecalculating = true; // we need to recalculate any existing metrics.
    }
  }

  /**
   * Adds an integer value to the value set.
   * @param value The integer value to add.
   */
  public void add(int value) {
    this.add(new Double(value));
  }

  /**
   * Adds a float value to the value set.
   * @param value The float value to add.
   */
  public void add(float value) {
    this.add(new Double(value));
  }

  /**
   * Adds a double value to the value set.
   * @param value The double value to add.
   */
  public void add(double value) {
    this.add(new Double(value));
  }

  /**
   * Adds a Number value to the value set.
   * @param value The Number value to add.
   */
  public void add(Number value) {
    // A null value is stored as 0, so it still counts toward the sample size and the mean.
    if (null == value)
      value = new Double(0);

    mValues.add(value);
    mNeedsRecalculating = true; // we need to recalculate any existing metrics.
  }

  /**
   * Returns the number of data values in the data set.
   * @return The number of data values in the data set.
   */
  public int getSampleSize() {
    return mValues.size(); }

  /**
   * Returns the maximum value in the data set.
   * @return The maximum value in the data set.
   */
  public double getMax() {
    if (mNeedsRecalculating)
      this.calculate();

    return mMax;
  }

  /**
   * Returns minimum value in the data set.
   * @return The minimum value in the data set.
   */
  public double getMin() {
    if (mNeedsRecalculating)
      this.calculate();

    return mMin;
  }

  /**
   * Returns the mean (average) of the data set.
   * @return The mean (average) of the data set.
   */
  public double getMean() {
    if (mNeedsRecalculating)
      this.calculate();

    return mMean;
  }

  /**
   * Returns the median of the data set. For an even number of values, the
   * lower of the two middle values is returned.
   * @return The median of the data set.
   */
  public double getMedian() {
    if (mNeedsRecalculating)
      this.calculate();

    return mMedian;
  }

  /**
   * Returns the sample standard deviation of the data set.
   * @return The sample standard deviation of the data set.
   */
  public double getSampleStandardDeviation() {
    if (mNeedsRecalculating)
      this.calculate();

    return mSampleStandardDeviation;
  }

  /**
   * Gets the value that represents the supplied percentile in the data set.
   * @param percentile The percentile to determine a threshold value for.
   * @return The value that represents the supplied percentile in the data set.
   */
  public double getPercentileThreshold(int percentile) {
    double threshold = 0d;

    if (percentile < 0 || percentile > 100)
      throw new RuntimeException("The percentile must be >= 0 and <= 100");

    // calculate() also sorts mValues ascending, and the index lookup below depends on that order.
    // It throws on an empty data set.
    if (mNeedsRecalculating)
      this.calculate();

    // The index is the percentile's share of the sample size, truncated. For example, 50 with 10
    // values gives 5, the fifth-smallest value, and 100 gives the largest. Results below 1 are
    // raised to 1, so 0 returns the smallest value.
    int index = (int)((((float)percentile)/100f) * mValues.size());
    if (index < 1)
      index = 1;

    threshold = mValues.get(index - 1).doubleValue();

    return threshold;
  }

  /**
   * Produces a histogram of the distribution of the values in the data set.
   * @param binCount The number of bins in the histogram.
   * @return The Histogram object that represents the histogram of these values.
   */
  public Histogram<Float> getHistogram(int binCount) {

    // The range of values is based on the min and max value of the data.
    Histogram<Float> histogram = new Histogram<Float>(
                                                      new FloatRange((float)this.getMin(), (float)this.getMax()))
                                                      .setNumBins(binCount);

                                                      // count the number of values in each range.
                                                      for (Number value : mValues) {

                                                        Float floatValue = value.floatValue();

                                                        histogram.add(floatValue);
                                                      }

                                                      return histogram;
  }

  /**
   * Calculates the stats for the data set.
   */
  private void calculate() {
    // Every metric getter and getHistogram reach here on first use, so they all throw on an empty
    // set.
    if (mValues.size() == 0)
      throw new RuntimeException("No data values defined!");

    double sum = 0;
    double squaredSum = 0;

    // initialize the max and min values.
    mMax = -Double.MAX_VALUE;
    // Double.MIN_VALUE is the smallest positive double, so the maximum starts at -MAX_VALUE
    // instead. The first value replaces both bounds.
    mMin = Double.MAX_VALUE;

    for (Number value:mValues) {
      double dbl = value.doubleValue();

      sum += dbl;
      squaredSum += Math.pow(dbl,2);

      if (dbl > mMax)
        mMax = dbl;

      if (dbl < mMin)
        mMin = dbl;
    }

    mMean = sum / mValues.size();

    // Computational form sqrt((Σx² − (Σx)²/n)/(n−1)). For 2, 4, 6: 56 − 144/3 = 8, then 8/2 = 4,
    // giving 2. With a single value this is 0/0, so the result is NaN.
    mSampleStandardDeviation = Math.sqrt( (squaredSum - (Math.pow(sum,2)/mValues.size()) ) / (mValues.size() - 1)  );  

    // Sorting in place keeps mValues ordered for getPercentileThreshold until the next add sets
    // the flag again.
    Collections.sort(mValues, new NumberComparator());

    // middle value for an odd count, lower middle value for an even count.
    int index = (mValues.size() % 2 == 1) ? (mValues.size()/2) : (mValues.size()/2) - 1;
    if (index < 0)
      index = 0;

    // For 4 values the index is 1, the second smallest. For 5 values it is 2, the true middle.
    mMedian = mValues.get(index).doubleValue();

    mNeedsRecalculating = false;
  }

  /**
   * Implementation of Comparator suitable for sorting doubles.
   */
  private class NumberComparator implements Comparator<Number> {
    /**
     * Orders by double value. Nulls sort before any number, and two nulls compare equal.
     */
    public int compare(Number n1, Number n2) {
      int diff = 0;

      if (n1 != null) {
        if (n2 != null) {
          if (n1.doubleValue() > n2.doubleValue())
            diff = 1;
          else if (n1.doubleValue() < n2.doubleValue())
            diff = -1;
        } else {
          diff = 1;
        }
      } else if (n2 != null) {
        diff = -1;
      }

      return diff;
    }
  }  
}
