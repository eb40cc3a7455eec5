/*
 * Tests time binning and span arithmetic. TimeSpanCountMap counts dates into labelled bins of one
 * TimeSpan, adds bins for the empty spans between entries, and can re-bin another map by its
 * labels. TimeSpan and DateUtil turn a date into a DateRange or into a fractional count of units.
 * Every date comes from at(), so all of them use the default time zone. The last test swaps the
 * default locale and restores it in a finally block, so later tests see the original locale.
 */
package com.pelbetor.seattle.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

import com.pelbetor.seattle.statistics.DateRange;
import java.util.Locale;

/** Dates and time spans. */
public class TimeTest {
    /**
     * Builds a date in 2024 in the default time zone. The month is zero-based, so 2 is March,
     * which the "Mar 04" labels below confirm. Milliseconds are set on a separate line because
     * this constructor takes no millisecond argument.
     */
    private static Date at(int month, int day, int hour, int minute, int second, int ms) {
        GregorianCalendar cal = new GregorianCalendar(2024, month, day, hour, minute, second);
        cal.set(GregorianCalendar.MILLISECOND, ms);
        return cal.getTime();
    }

    @Test
    public void countDatesIntoDayBins() throws Exception {
        TimeSpanCountMap map = new TimeSpanCountMap(TimeSpan.DAY);
        map.put(at(2, 4, 9, 0, 0, 0), "a");
        map.put(at(2, 4, 17, 0, 0, 0), "b");
        map.put(at(2, 6, 8, 0, 0, 0), "a");
        // The entries fall on days 4 and 6, yet the map holds three bins. The empty day between
        // them gets a bin too, and the range lookup for "Tue, Mar 05" depends on that bin.
        assertEquals(3, map.size());
        assertEquals(Integer.valueOf(2), map.get("2024, Mon, Mar 04"));
        assertEquals(2, map.getTotalCounts("a"));
        assertEquals(at(2, 5, 0, 0, 0, 0), map.getDateRange("2024, Tue, Mar 05").getBeginDate());
        ThreadSafeDateFormat format = new ThreadSafeDateFormat("yyyy-MM-dd HH:mm");
        // The pattern keeps nothing below minutes, so the round trip is exact only because the
        // sample has zero seconds and milliseconds.
        assertEquals(at(2, 4, 9, 30, 0, 0), format.parse(format.format(at(2, 4, 9, 30, 0, 0))));
        // An unknown span name yields null instead of an exception.
        assertNull(TimeSpan.valueOf("fortnight"));
    }

    @Test
    public void deltaKeepsFractionOfUnit() {
        // 36 hours over a 24-hour day gives 1.5, kept as a fraction and not rounded.
        assertEquals(1.5f, DateUtil.getDelta(new Date(0), new Date(36 * 3600000L), TimeSpan.DAY), 1e-6);
    }

    @Test
    public void shortSpansStepBackAcrossTheMinute() {
        DateRange sec = TimeSpan.SECOND.convertToDateRange(at(2, 4, 10, 0, 0, 500));
        // 10:00:00.500 gives a range that begins one whole second earlier, at 9:59:59.000, which
        // crosses into the previous minute. For MILLISECOND the step back is a single millisecond.
        assertEquals(at(2, 4, 9, 59, 59, 0), sec.getBeginDate());
        DateRange ms = TimeSpan.MILLISECOND.convertToDateRange(at(2, 4, 10, 0, 0, 0));
        assertEquals(at(2, 4, 9, 59, 59, 999), ms.getBeginDate());
    }

    @Test
    public void weekLabelsRebinIntoTheirOwnWeek() {
        TimeSpanCountMap weeks = new TimeSpanCountMap(TimeSpan.WEEK);
        weeks.put(at(2, 12, 12, 0, 0, 0));
        TimeSpanCountMap copy = new TimeSpanCountMap(TimeSpan.WEEK);
        // put(map) takes the week labels as its input. Equal key sets show that each label re-bins
        // into its own week, keeping its count of 1.
        copy.put(weeks);
        assertEquals(weeks.keySet(), copy.keySet());
        assertEquals(Integer.valueOf(1), copy.get(weeks.keySet().iterator().next()));
    }

    @Test
    public void hourBinsIncludeTheLastHour() {
        TimeSpanCountMap hours = new TimeSpanCountMap(TimeSpan.HOUR);
        hours.put(at(2, 4, 10, 15, 0, 0));
        assertEquals(1, hours.size());
        hours.put(at(2, 4, 12, 30, 0, 0));
        // Two entries two hours apart make three hourly bins, so the empty hour between them gets
        // a bin. The 12 PM bin counts the later entry.
        assertEquals(3, hours.size());
        assertEquals(Integer.valueOf(1), hours.get("2024, Mon, Mar 04 12 PM"));
    }

    @Test
    public void weekStartsOnTheSundayBeforeInAMondayFirstLocale() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            DateRange week = TimeSpan.WEEK.convertToDateRange(at(4, 15, 10, 0, 0, 0));
            // The German default locale starts weeks on Monday, yet the range still begins at
            // midnight on the 12th, the Sunday before.
            assertEquals(at(4, 12, 0, 0, 0, 0), week.getBeginDate());
        } finally {
            Locale.setDefault(saved);
        }
    }
}
