/*
 * Checks Stats, Combinations, SigFigs and Histogram against values worked out by hand.
 */
package com.pelbetor.seattle.statistics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Statistics. */
public class StatisticsTest {
    @Test
    public void statsOfSample() {
        Stats stats = new Stats(new double[] {2, 4, 4, 4, 5, 5, 7, 9});
        assertEquals(5.0, stats.getMean(), 1e-9);
        assertEquals(9.0, stats.getMax(), 0);
        // Mean 40/8 = 5; the squared deviations sum to 9+1+1+1+0+0+4+16 = 32, and 32/7 is about
        // 4.571, whose root is about 2.138, so the divisor is n-1.
        assertEquals(2.138, stats.getSampleStandardDeviation(), 1e-3);
    }

    @Test
    public void countCombinationsIsNChooseR() {
        assertEquals(1, Combinations.countCombinations(5, 0));
        assertEquals(10, Combinations.countCombinations(5, 2));
        assertEquals(1, Combinations.countCombinations(5, 5));
    }

    @Test
    public void sigFigsRoundsAndKeepsZero() {
        assertEquals(12000.0, SigFigs.apply(12345.0, 2), 0);
        assertEquals(-0.0012, SigFigs.apply(-0.0012345, 2), 1e-12);
        assertEquals(0.0, SigFigs.apply(0.0, 3), 0);
    }

    @Test
    public void histogramBinsByStep() {
        Histogram<Float> h = new Histogram<Float>(new FloatRange(0f, 1f)).setNumBins(8);
        h.add(0.375f);
        h.add(0.625f);
        // Eight bins over 0..1 are 0.125 wide: 0.375/0.125 = 3 and 0.625/0.125 = 5 give the bin
        // indices.
        assertEquals(1, h.getBins().get(3).value);
        assertEquals(1, h.getBins().get(5).value);
    }
}
