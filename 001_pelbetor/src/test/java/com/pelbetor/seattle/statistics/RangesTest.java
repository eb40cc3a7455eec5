/*
 * Tests of the range types: parsing, intersection, union, subtraction and offsets, and date and
 * time spans, with bounds given as numbers or as millisecond Dates, and null standing for an open
 * end.
 */
package com.pelbetor.seattle.statistics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

import com.pelbetor.seattle.exception.InvalidDataException;
import com.pelbetor.seattle.util.TimeRange;
import com.pelbetor.seattle.util.TimeSpan;

/** Ranges. */
public class RangesTest {
    private static Date d(long ms) {
        return new Date(ms);
    }

    @Test
    public void intRangeParseIntersectUnionSubtract() {
        // Subtracting [4,6] from [1,10] leaves [1,3] and [7,10], since the cut ends sit one whole
        // number inside the removed range; the text "-3" has no lower bound, so it parses to an
        // open start with 3 as maximum.
        IntRange r = new IntRange("1-10");
        assertEquals(new IntRange(3, 5), r.intersect(new IntRange("3-5")));
        assertEquals(new IntRange(1, 12), r.union(new IntRange(8, 12)));
        assertArrayEquals(new IntRange[] {new IntRange(1, 3), new IntRange(7, 10)}, r.subtract(new IntRange(4, 6)));
        assertEquals(new IntRange(null, 3), new IntRange("-3"));
    }

    @Test(expected = InvalidDataException.class)
    public void reversedBoundsAreRefused() {
        new IntRange("2-1");
    }

    @Test
    public void intersectWithEnclosingRange() {
        assertEquals(new IntRange(3, 5), new IntRange(3, 5).intersect(new IntRange(0, 10)));
        // A range built with no bounds is open at both ends, so intersecting with it gives back
        // the bounded range.
        assertEquals(new IntRange(3, 5), new IntRange(3, 5).intersect(new IntRange()));
        assertNull(new IntRange(3, 5).intersect(new IntRange(6, 9)));
    }

    @Test
    public void intersectOfRangesOpenOnTheSameSide() {
        // Open below on both sides, the result keeps the smaller maximum whichever range calls;
        // open above, it keeps the larger minimum; ranges up to 3 and from 5 leave a gap and do
        // not meet.
        assertEquals(new IntRange(null, 3), new IntRange(null, 5).intersect(new IntRange(null, 3)));
        assertEquals(new IntRange(null, 3), new IntRange(null, 3).intersect(new IntRange(null, 5)));
        assertEquals(new IntRange(4, null), new IntRange(1, null).intersect(new IntRange(4, null)));
        assertEquals(new IntRange(4, null), new IntRange(4, null).intersect(new IntRange(1, null)));
        assertNull(new IntRange(null, 3).intersect(new IntRange(5, null)));
    }

    @Test
    public void applyOffsetMovesBothBounds() {
        IntRange i = new IntRange(1, 3);
        i.applyOffset(5);
        assertEquals(new IntRange(6, 8), i);
        LongRange l = new LongRange(1L, 3L);
        l.applyOffset(5L);
        assertEquals(new LongRange(6L, 8L), l);
        FloatRange f = new FloatRange(1f, 3f);
        f.applyOffset(5f);
        assertEquals(new FloatRange(6f, 8f), f);
    }

    @Test
    public void unionWithOpenBoundStaysOpen() {
        // The expected union is open on any side where either input is open, whatever the other's
        // bound there.
        assertEquals(new IntRange(null, 10), new IntRange(1, 10).union(new IntRange(null, 5)));
        assertEquals(new IntRange(1, null), new IntRange(1, 10).union(new IntRange(5, null)));
    }

    @Test
    public void dateRangeCloneAndSubtract() {
        DateRange r = new DateRange(d(0), d(30));
        assertEquals(r, r.clone());
        assertArrayEquals(new DateRange[] {r}, r.subtract(new DateRange(d(40), d(50))));
        // Dates are cut to the millisecond: removing 10..20 ms from 0..30 ms leaves 0..9 and
        // 21..30, while a range that misses, 40..50, leaves the original as the only piece.
        assertArrayEquals(new DateRange[] {new DateRange(d(0), d(9)), new DateRange(d(21), d(30))},
                r.subtract(new DateRange(d(10), d(20))));
    }

    @Test
    public void nextMonthEndsOnItsLastDay() {
        // GregorianCalendar months count from zero, so month 1 is February and month 3 April, and
        // the end of March is one millisecond before April 1; a month span in February moved on
        // one month must end there, for both range classes.
        Date feb = new GregorianCalendar(2024, 1, 10).getTime();
        Date endOfMarch = new Date(new GregorianCalendar(2024, 3, 1).getTimeInMillis() - 1);
        assertEquals(endOfMarch, new DateRange(TimeSpan.MONTH, feb).next(TimeSpan.MONTH).getEndDate());
        assertEquals(endOfMarch, new TimeRange(TimeSpan.MONTH, feb).next(TimeSpan.MONTH).getEndDate());
    }

    @Test
    public void timeRangeIntersectsAndSubtract() {
        TimeRange r = new TimeRange(d(10), d(20));
        assertTrue(r.intersects(new TimeRange(d(0), d(30))));
        assertFalse(r.intersects(new TimeRange(d(21), d(30))));
        // The pieces are compared by their text; each cut again sits one millisecond off the
        // removed bound 15.
        assertEquals(new TimeRange(d(10), d(14)).toString(), r.subtract(new TimeRange(d(15), d(30)))[0].toString());
        assertEquals(new TimeRange(d(16), d(20)).toString(), r.subtract(new TimeRange(d(0), d(15)))[0].toString());
        assertEquals(r.toString(), r.subtract(new TimeRange(d(25), d(30)))[0].toString());
    }

    @Test
    public void longRangeSubtractKeepsOpenBound() {
        LongRange r = new LongRange(1, 20);
        // With the maximum cleared, the upper piece left after removing 5..10 stays open; removing
        // 1..10 leaves nothing below, so the open piece comes first.
        r.setMaxValue(null);
        LongRange[] rest = r.subtract(new LongRange(5, 10));
        assertEquals("[1,4]", rest[0].toString());
        assertEquals("[11,null]", rest[1].toString());
        assertEquals("[11,null]", r.subtract(new LongRange(1, 10))[0].toString());
    }
}
