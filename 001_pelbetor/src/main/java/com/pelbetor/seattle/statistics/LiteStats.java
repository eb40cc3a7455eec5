/*
 * Accumulates the count, sum, sum of squares, min and max of numbers, so the mean and the sample
 * standard deviation come out without keeping the values. Every add overload ends in addNTimes(),
 * while addAll(LiteStats) merges another accumulator's totals directly.
 */
package com.pelbetor.seattle.statistics;

import com.pelbetor.seattle.util.CollectionUtil;

import java.util.Collection;

public class LiteStats {
    private int mSampleSize;
    private double mSumX;
    private double mSumX2;
    private Double mMax;
    private Double mMin;

    public LiteStats() {
        // empty
    }

    public LiteStats(Collection<? extends Number> nums) {
        addAll(nums);
    }

    public LiteStats(double[] nums) {
        addAll(nums);
    }

    public void addAll(LiteStats other) {
        if (other != null) {
            mSampleSize += other.mSampleSize;
            mSumX += other.mSumX;
            mSumX2 += other.mSumX2;

            // an empty other has no min/max to merge
            if (other.mMin != null && (null == mMin || other.mMin < mMin))
                mMin = other.mMin;

            if (other.mMax != null && (null == mMax || other.mMax > mMax))
                mMax = other.mMax;
        }
    }

    public void addAll(double[] nums) {
        for (double d : nums)
            add(d);
    }

    public void addAll(Collection<? extends Number> nums) {
        if (CollectionUtil.isSet(nums)) {
            for (Number n : nums)
                add(n);
        }
    }

    /**
     * A null number is counted as a sample of 0.0.
     */
    public void add(Number num) {
        add(num != null ? num.doubleValue() : 0.0);
    }

    public void add(long num) {
        add((double) num);
    }

    public void add(int num) {
        add((double) num);
    }

    public void add(float num) {
        add((double) num);
    }

    public void add(double num) {
        addNTimes(num, 1);
    }

    /**
     * Min and max are checked once per call, even when numTimes is zero. Adding 3 twice gives a
     * count of 2, a sum of 6 and a sum of squares of 18.
     */
    public void addNTimes(double num, int numTimes) {
        if (null == mMin || num < mMin)
            mMin = num;

        if (null == mMax || num > mMax)
            mMax = num;

        mSampleSize += numTimes;
        mSumX += (num * numTimes);
        mSumX2 += (num * num * numTimes);
    }

    public int getSampleSize() {
        return mSampleSize;
    }

    public double getMax() {
        // With no samples the null field fails to unbox and throws NullPointerException. getMin()
        // behaves the same way.
        return mMax;
    }

    public double getMin() {
        return mMin;
    }

    public double getMean() {
        return mSumX / mSampleSize;
    }

    public double getSampleStandardDeviation() {
        // Computes sqrt((Σx² − (Σx)²/n)/(n−1)). For the values 1 and 3 this is (10 − 16/2)/1 = 2,
        // giving about 1.414. A single sample gives 0/0, which is NaN.
        return Math.sqrt((mSumX2 - Math.pow(mSumX, 2) / mSampleSize) / (mSampleSize - 1));
    }
}
