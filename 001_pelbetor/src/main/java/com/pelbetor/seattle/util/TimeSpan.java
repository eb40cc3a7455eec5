/*
 * Defines a fixed set of named time units from millisecond to year. Each unit pairs a
 * java.util.Calendar field with a nominal length in milliseconds. Each constructor registers its
 * instance in a static name map, which valueOf searches and values lists sorted by length. Month
 * and year are flagged as having no consistent duration, which makes TimeRange step them by
 * calendar rather than by their 31 and 365 days. convertToDateRange turns a unit into the range
 * from the unit's start, in the default time zone, up to a given moment.
 */
package com.pelbetor.seattle.util;

import com.pelbetor.seattle.math.LongUtil;
import com.pelbetor.seattle.statistics.DateRange;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

//-----------------------------------------------------------------------------------
public class TimeSpan implements Comparable<TimeSpan> {
    
    private String mName;
    private String mShortName;
    private long mMilliseconds;
    private int mCalendarField;
    private boolean mIsConsistentDuration = true;  
    
    /**
     * Declared before the constants so it already exists when their constructors register
     * themselves. Static initializers run top to bottom, so placing it below the constants would
     * leave it null during registration.
     */
    private static Map<String, TimeSpan> sMap = new HashMap<String, TimeSpan>();
    
    public static final TimeSpan MILLISECOND = 
        new TimeSpan("millisecond", "ms", Calendar.MILLISECOND, 1);
    /**
     * Each length is built from the constant above it, so the constants must stay in this order.
     */
    public static final TimeSpan SECOND = 
        new TimeSpan("second", "sec", Calendar.SECOND, MILLISECOND.getMilliseconds() * 1000);
    public static final TimeSpan MINUTE = 
        new TimeSpan("minute", "min", Calendar.MINUTE, SECOND.getMilliseconds() * 60);
    public static final TimeSpan HOUR = 
        new TimeSpan("hour", "hr", Calendar.HOUR_OF_DAY, MINUTE.getMilliseconds() * 60);
    public static final TimeSpan DAY = 
        new TimeSpan("day", "day", Calendar.DATE, HOUR.getMilliseconds() * 24);
    public static final TimeSpan WEEK = 
        new TimeSpan("week", "week", Calendar.WEEK_OF_YEAR, DAY.getMilliseconds() * 7);
    /**
     * 31 and 365 days are nominal lengths only; the false flag marks the real length as varying
     * with the calendar.
     */
    public static final TimeSpan MONTH = 
        new TimeSpan("month", "month", Calendar.MONTH, DAY.getMilliseconds() * 31, false);
    public static final TimeSpan YEAR = 
        new TimeSpan("year", "yr", Calendar.YEAR, DAY.getMilliseconds() * 365, false);        
    
    //-------------------------------------------------------------------------------
    private TimeSpan (String name, String shortName, int calendarField, long milliseconds) {
        this (name, shortName, calendarField, milliseconds, true);
    }
    
    //-------------------------------------------------------------------------------
    private TimeSpan (String name, String shortName, int calendarField, long milliseconds, 
            boolean isConsistentDuration) {
        mName = name;
        mShortName = shortName;
        mCalendarField = calendarField;
        mMilliseconds = milliseconds;
        mIsConsistentDuration = isConsistentDuration;
        // Registers by name; a later instance with the same name would replace the earlier one in
        // the map.
        sMap.put(mName, this);
    }
    
    /**
     * Gets the time span with the specified name.
     * 
     * @param    name : name of the time span to find.
     * @return the match or null if not found.
     */
    public static TimeSpan valueOf (String name) {
        
        TimeSpan value = null;
        
        if (name != null) {
            // Every registered name is lower case, so the lookup ignores case: "Week" finds WEEK.
            value = sMap.get(name.toLowerCase());
        }
        
        return value;
    }

    //-------------------------------------------------------------------------
    public static List<TimeSpan> values () {
        // Copies the map's values and sorts them with compareTo, giving ascending length from
        // MILLISECOND to YEAR.
        List<TimeSpan> list = new ArrayList<TimeSpan>(sMap.values());
        Collections.sort(list);      
        return list;
    }
    
    //-------------------------------------------------------------------------
    public String toString () { return name(); }
    
    //-------------------------------------------------------------------------
    public String name () { return mName; }
    
    //-------------------------------------------------------------------------    
    public String getShortName () { return mShortName; }
    
    //-------------------------------------------------------------------------
    public boolean isConsistentDuration () { return mIsConsistentDuration; }
    
    //-------------------------------------------------------------------------
    public long getMilliseconds () { return mMilliseconds; }

    //-------------------------------------------------------------------------
    public long getSeconds () { return mMilliseconds / 1000; }    
    
    //-------------------------------------------------------------------------    
    public int getCalendarField () { return mCalendarField; }
    
    //-------------------------------------------------------------------------    
    public int compareTo(TimeSpan timeSpan) {
        
        int comparison = 0;
        
        // A null argument sorts after this span; otherwise spans are ordered by their length in
        // milliseconds.
        if (null == timeSpan) {
            comparison = -1;
        } else {
            comparison = LongUtil.compare(this.getMilliseconds(), timeSpan.getMilliseconds());
        }
        
        return comparison;
    }

    /**
     * Converts this {@link TimeSpan} into a {@link DateRange}.
     * 
     * <p>The {@link DateRange} is based on the current date and time.
     * 
     * @see #convertToDateRange(Date)
     */
    public DateRange convertToDateRange () { return convertToDateRange(new Date()); }
    
    /**
     * Converts this {@link TimeSpan} into a {@link DateRange}.
     * 
     * @param date : the date and time on which to base the {@link DateRange}; the current
     * date and time if null.
     * @return : a new {@link DateRange} ending at the specified date. The begin date is
     * derived from the specified date by resetting it to the start of the span represented
     * by this {@link TimeSpan}.
     */
    public DateRange convertToDateRange (Date date) {

        if (date == null) date = new Date();
        
        // Two calendars hold the same moment: dateCal is only read for the year and month, while
        // cal is moved to the begin of the span.
        Calendar dateCal = Calendar.getInstance(TimeZone.getDefault());
        dateCal.setTime(date);

        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(date);

        switch (this.mCalendarField) {

        case Calendar.YEAR:
            cal.set(dateCal.get(Calendar.YEAR), 0, 1, 0, 0, 0);
            cal.set(Calendar.MILLISECOND, 0);
            break;

        case Calendar.MONTH:
            cal.set(dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH), 1, 0, 0, 0);
            cal.set(Calendar.MILLISECOND, 0);
            break;

        case Calendar.WEEK_OF_YEAR:
            
            // With Sunday as the first day, roll changes only the day within the current week and
            // leaves the other fields alone, so the loop walks back to that week's Sunday. On a
            // Sunday, the first step wraps to Saturday and the loop ends on the same Sunday.
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            do {
                cal.roll(Calendar.DAY_OF_WEEK, -1);   // go back a day
            } while (cal.get(Calendar.DAY_OF_WEEK) != 1);
            
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            break;

        case Calendar.DATE:
            cal.set(Calendar.HOUR_OF_DAY, 0);        
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            break;

        case Calendar.HOUR_OF_DAY:
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            break;

        case Calendar.MINUTE:
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            break;

        case Calendar.SECOND:
            // SECOND and MILLISECOND step back one unit instead of truncating: at 10:00:05.300,
            // the begin is 10:00:04.000 for SECOND and 10:00:05.299 for MILLISECOND.
            cal.add(Calendar.SECOND, -1);   // go back a second
            cal.set(Calendar.MILLISECOND, 0);
            break;

        case Calendar.MILLISECOND:
            cal.add(Calendar.MILLISECOND, -1);  // go back a millisecond
            break;
        }

        // The end is the given moment itself, so DAY at 14:30 gives 00:00 to 14:30 of that day.
        return new DateRange(cal.getTime(), date);
    }
}
