/*
 * Sorts float values into equal-width bins spanning a Range, counting each bin and feeding every
 * value to a LiteStats for min, max, mean and deviation. Either the bin-size constructor,
 * setNumBins() or setBinSize() must run before add(). Each of them rebuilds the bins through
 * initialize(), and both setters refuse once data exists. add() finds the bin with precision-aware
 * rounding in getBinIndex(), then updates the bin, the total count and the largest bin count. The
 * text display scales the largest bin to 75 hashes.
 */
package com.pelbetor.seattle.statistics;

import com.pelbetor.seattle.util.AmgnStringBuilder;
import com.pelbetor.seattle.util.Format;
import com.pelbetor.seattle.util.MutLong;
import com.pelbetor.seattle.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class Histogram<T extends Number & Comparable> {
    private boolean mInitialized;
    private boolean mContainsData;

    /**
     * When set, this takes precedence over mBinSize in initialize().
     */
    private Integer mNumBins;
    private Float mBinSize;

    private List<MutLong> mHistogram;
    private Range<T> mRange;

    /**
     * Width of one bin, for example 2.5 for a 0 to 10 range split into 4 bins.
     */
    private Float mStepSize;
    private long mTotalCounts;
    /**
     * Largest count held by any single bin, used to scale the bars in toASCIIDisplay().
     */
    private long mMaxCounts;

    private LiteStats mStats = new LiteStats();
    /**
     * Stays 1 until initialize() finds a decimal point in the step's text.
     */
    private int mPrecision = 1;

    /**
     * INT means bin labels show only the bin start, because an Integer range with a whole step
     * gives whole bin starts.
     */
    private Mode mMode;

    private enum Mode {INT, FLOAT}

    ;

    /**
     * Bins are not built here, so add() throws until a bin count or size is set.
     */
    public Histogram(Range<T> range) {
        mRange = range;
    }

    public Histogram(Range<T> range, float binSize) {
        mRange = range;
        setBinSize(binSize);
    }

    public Histogram<T> setNumBins(int numBins) {
        if (mContainsData) {
            throw new RuntimeException("The number of bins cannot be reconfigured after data has been added!");
        }

        mNumBins = numBins;
        initialize();

        return this;
    }

    public Histogram<T> setBinSize(float binSize) {
        if (mContainsData) {
            throw new RuntimeException("The bin size cannot be reconfigured after data has been added!");
        }

        mBinSize = binSize;
        initialize();

        return this;
    }

    public void add(int value) {
        add((float) value);
    }

    public void add(int value, int times) {
        add((float) value, times);
    }

    public void add(float value) {
        add(value, 1);
    }

    /**
     * An out-of-range value throws in getBinIndex() before any count changes.
     */
    public void add(float value, int times) {
        if (!mInitialized) {
            throw new RuntimeException("Data cannot be added until a bin size has been specified!");
        }

        int binIndex = getBinIndex(value);

        MutLong bin = mHistogram.get(binIndex);
        bin.value += times;

        mTotalCounts += times;
        mContainsData = true;
        if (bin.value > mMaxCounts) {
            mMaxCounts = bin.value;
        }

        // The stats get the value once per repetition, so for positive times their sample size
        // grows with mTotalCounts.
        for (int i = 0; i < times; i++)
            mStats.add(value);
    }

    @Override
    public String toString() {
        return toASCIIDisplay(false);
    }

    public String toTrimmedASCIIDisplay() {
        return toASCIIDisplay(true);
    }

    public Range<T> getRange() {
        return mRange;
    }

    public Float getStepSize() {
        return mStepSize;
    }

    public List<MutLong> getBins() {
        return mHistogram;
    }

    /**
     * Returns the start of the first bin at which the share of counts in earlier bins reaches
     * percentile, truncated to a whole percent. For counts [5,5] and percentile 50, i=0 gives 0%,
     * then i=1 gives 50%, so the answer is min plus one step. If no bin qualifies the result is 0.
     * With no data the long division throws ArithmeticException.
     */
    public float getPercentileThreshold(int percentile) {
        float val = 0;
        long cum = 0;
        for (int i = 0; i < mHistogram.size(); i++) {
            long pct = 100 * cum / mTotalCounts;
            if (pct >= percentile) {
                val = i * mStepSize + mRange.getMinValue().floatValue();
                break;
            }

            cum += mHistogram.get(i).value;
        }

        return val;
    }

    public int getSampleSize() {
        return mStats.getSampleSize();
    }

    public double getMax() {
        return mStats.getMax();
    }

    public double getMin() {
        return mStats.getMin();
    }

    public double getMean() {
        return mStats.getMean();
    }

    public double getSampleStandardDeviation() {
        return mStats.getSampleStandardDeviation();
    }

    protected long getMaxCounts() {
        return mMaxCounts;
    }

    /**
     * For range 0 to 10 with step 2.5, the loop adds bins at 0, 2.5, 5 and 7.5, and then one more
     * bin is appended, so the max value 10 has bin 4.
     */
    private void initialize() {
        if (mNumBins != null)
            mStepSize = (mRange.getMaxValue().floatValue() - mRange.getMinValue().floatValue()) / mNumBins;
        else if (mBinSize != null)
            mStepSize = mBinSize;
        else
            throw new RuntimeException("Either setNumBins() or setBinSize() must be called before data can be added!");

        // mPrecision is ten to the power of the number of decimals in the step's text, e.g. 0.25
        // gives 100 and 2.0 gives 10.
        if (mStepSize.toString().indexOf(".") >= 0)
            mPrecision = (int) Math.pow(10, mStepSize.toString().length() - mStepSize.toString().indexOf(".") - 1);

        mMode = mRange.getMinValue() instanceof Integer && mStepSize.floatValue() == mStepSize.intValue() ? Mode.INT : Mode.FLOAT;

        mHistogram = new ArrayList<MutLong>();
        for (float i = mRange.getMinValue().floatValue(); i < mRange.getMaxValue().floatValue(); i += mStepSize)
            mHistogram.add(new MutLong(0));
        mHistogram.add(new MutLong(0));

        mInitialized = true;
    }

    /**
     * With min 0, step 0.25 and precision 100, a raw value of 0.7499999 rounds to 0.75, divides to
     * 3.0, scales to 300 and integer-divides to bin 3. The first rounding absorbs float error so
     * that bin edges are not missed, and the last integer division truncates. A raw value of 0.74
     * gives 2.96 and lands in bin 2.
     */
    private int getBinIndex(float raw) {
        float offset = raw - mRange.getMinValue().floatValue();

        // Pay attention to the order:
        // 1) adjust for precision, 2) round, 3) undo precision adjustment, 4) divide by step size, 5) adjust for precision again,
        // 6) round, and 7) undo precision adjustment
        int index = Math.round((float) Math.round(offset * mPrecision) / mPrecision / mStepSize.floatValue() * mPrecision) / mPrecision;

        // This rejects values below the min and values past the extra last bin.
        if (index < 0 || index >= mHistogram.size()) {
            throw new RuntimeException("The value " + raw + " is outside of the Histogram range " + mRange + "!");
        }

        return index;
    }

    /**
     * Labels are padded to the longer of the min and max texts and take their decimals from the
     * step's text. Trimming drops leading empty bins and stops at the first bin that starts above
     * the largest value added.
     */
    private String toASCIIDisplay(boolean doTrim) {
        float scale = mMaxCounts / 75.0f;

        int digits = Math.max(mRange.getMinValue().toString().length(),
                mRange.getMaxValue().toString().length());

        String format = "%" + digits + "d";
        if (mStepSize.intValue() != mStepSize.floatValue()) {
            int decimals = mStepSize.toString().length() - mStepSize.toString().indexOf(".") - 1;
            format = "%" + digits + "." + decimals + "f";
        }

        boolean firstNonEmpty = true;

        AmgnStringBuilder sb = new AmgnStringBuilder();
        for (int i = 0; i < mHistogram.size(); i++) {
            MutLong bin = mHistogram.get(i);
            float stepStart = i * mStepSize + mRange.getMinValue().floatValue();
            float stepEnd = (i + 1) * mStepSize + mRange.getMinValue().floatValue();

            // skipping empty leading bins if we're trimming
            if (doTrim && firstNonEmpty) {
                if (bin.value == 0) continue;
                else firstNonEmpty = false;
            } else if (doTrim && getMax() < stepStart)
                break;

            // For example, a largest bin of 150 gives a scale of 2, so a bin holding 30 draws 15
            // hashes.
            int numHash = (int) (bin.value / scale);
            String hashes = StringUtil.catCharNTimes('#', numHash);
            if (mMode == Mode.INT)
                sb.appendln(Format.sprintf(format + "  %s%s%d", stepStart, hashes, numHash > 0 ? " " : "", bin.value));
            else
                sb.appendln(Format.sprintf(format + "-" + format + "  %s%s%d", stepStart, stepEnd, hashes, numHash > 0 ? " " : "", bin.value));
        }

        return sb.toString();
    }
}
