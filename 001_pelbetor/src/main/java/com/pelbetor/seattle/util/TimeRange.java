/*
 * Models an inclusive span between a begin and an end Date. The span is either set directly or
 * snapped to the calendar unit of a TimeSpan that holds a given date, and it ends one millisecond
 * before the next unit starts. next and previous produce the adjacent span, using millisecond
 * arithmetic for fixed-length units and calendar arithmetic for months and years. contains(Date)
 * reads a null begin or end as an open side. The set operations compare both ends of each range,
 * so they expect both to be set.
 */
package com.pelbetor.seattle.util;

import com.pelbetor.seattle.statistics.Range;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@Deprecated
public class TimeRange implements Range<Date> {
        
    /**
     * Inclusive bounds; contains(Date) treats a null on either side as unbounded.
     */
    private Date mBeginDate;
    private Date mEndDate;
    
    //-------------------------------------------------------------------------
    public TimeRange () { }
    
    //-------------------------------------------------------------------------    
    public TimeRange (Date beginDate, Date endDate) {
        mBeginDate = beginDate;
        mEndDate = endDate;
    }
    
    //-------------------------------------------------------------------------    
    public TimeRange (TimeSpan unit, Date date) {
        // Sunday-first weeks, and week 1 must hold all seven of its days in the new year, so
        // early-January days before the first Sunday belong to the last week of the previous year.
        Calendar cal = new GregorianCalendar();
        cal.setMinimalDaysInFirstWeek(7);
        cal.setFirstDayOfWeek(Calendar.SUNDAY);
        cal.setTime(date);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int week = cal.get(Calendar.WEEK_OF_YEAR);
        int day = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = 0;
        
        // The cases fall through, so each coarser unit also clears every finer field: for YEAR,
        // 14:35 on a June day becomes January 1 00:00:00.000, while for HOUR it becomes
        // 14:00:00.000 on the same day.
        switch (unit.getCalendarField()) {
        case Calendar.YEAR:
            month = 0;
        case Calendar.MONTH:
            day = 1;
        case Calendar.DATE:
            hour = 0;
        case Calendar.HOUR_OF_DAY:
            minute = 0;
        case Calendar.MINUTE:
            second = 0;
            cal.set(year, month, day, hour, minute, second);
            cal.set(Calendar.MILLISECOND, 0);
            break;

        case Calendar.WEEK_OF_YEAR:

            // An early-January date may still be in week 52 or 53 of the prior year; stepping the
            // year back first makes setting WEEK_OF_YEAR land in that prior-year week.
            if ((week >= 52)  &&  (month == 0)) cal.set(Calendar.YEAR, year - 1);

            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Setting the day of week and then the week moves to the Sunday that opens the week,
            // with the time already cleared.
            cal.set(Calendar.DAY_OF_WEEK, 1);  // SUNDAY
            cal.set(Calendar.WEEK_OF_YEAR, week);
        }
        
        mBeginDate = cal.getTime();
        
        // The end is the start of the next unit minus one millisecond, so neighbouring ranges
        // touch without overlapping: a day begun at 00:00:00.000 ends at 23:59:59.999.
        cal.add(unit.getCalendarField(), 1);
        cal.add(TimeSpan.MILLISECOND.getCalendarField(), -1);
        
        mEndDate = cal.getTime();
    }
    
    //-------------------------------------------------------------------------
    public void setBeginDate(Date beginDate) { mBeginDate = beginDate; }
    
    //-------------------------------------------------------------------------
    public Date getBeginDate() { return mBeginDate; }
    
    //-------------------------------------------------------------------------
    public void setEndDate(Date endDate) { mEndDate = endDate; }
    
    //-------------------------------------------------------------------------
    public Date getEndDate() { return mEndDate; }
    
    /**
     * Returns the span of the given length that starts one millisecond after this range's end,
     * which must be set.
     */
    public TimeRange next (TimeSpan timeSpan) {

        TimeRange nextRange = null;
        
        if (timeSpan.isConsistentDuration()) {
            // Fixed-length spans add milliseconds directly: an end of 999 with SECOND gives 1000
            // to 1999.
            nextRange = new TimeRange (
                    new Date (getEndDate().getTime() + 1),
                    new Date (getEndDate().getTime() + timeSpan.getMilliseconds()));            
        } else {
            // Month and year lengths vary, so the calendar adds one unit to the next begin, which
            // takes month length and leap years into account, and the end is 1 ms before that.
            Calendar cal = new GregorianCalendar();
            cal.setMinimalDaysInFirstWeek(7);
            cal.setTime(new Date(getEndDate().getTime() + 1));
            cal.add(timeSpan.getCalendarField(), 1);
            nextRange = new TimeRange(
                    new Date (getEndDate().getTime() + 1),
                    new Date (cal.getTimeInMillis() - 1));
        }
        
        return nextRange;
    }
    
    /**
     * Returns the span of the given length that ends one millisecond before this range's begin,
     * which must be set.
     */
    public TimeRange previous (TimeSpan timeSpan) {
        
        TimeRange previousRange = null;

        if (timeSpan.isConsistentDuration()) {
            previousRange = new TimeRange(
                    new Date (getBeginDate().getTime() - timeSpan.getMilliseconds()),
                    new Date (getBeginDate().getTime() - 1));
        } else {
            // Months and years step back one calendar unit, so a range starting March 1 gets a
            // previous range from February 1 through the last millisecond of February, whatever
            // February's length.
            Calendar cal = new GregorianCalendar();
            cal.setMinimalDaysInFirstWeek(7);
            cal.setTime(new Date(getBeginDate().getTime()));
            cal.add(timeSpan.getCalendarField(), -1);
            previousRange = new TimeRange(cal.getTime(), new Date (getBeginDate().getTime() - 1));
        }
        
        return previousRange;
    }
    
    //-------------------------------------------------------------------------
    public String toString () {
        return mBeginDate + " - " + mEndDate;
    }
    
    //-------------------------------------------------------------------------
    public boolean contains (Date date) { 
        // A null date is never contained. With a begin set, the date must be at or after it, and
        // at or before the end if one is set. With no begin, only the end applies. A range with
        // neither end set contains nothing.
        boolean containsDate = false;

        if (date != null) {

            if (mBeginDate != null) {
                if (date.getTime() >= mBeginDate.getTime()) {
                     if (mEndDate != null) {
                         if (date.getTime() <= mEndDate.getTime()) {
                             containsDate = true;
                         }
                     } else { // mEndDate == null
                         containsDate = true;
                     }
                }
                
            } else { // mBeginDate == null
                
                if (mEndDate != null  && date.getTime() <= mEndDate.getTime()) {
                    containsDate = true;
                }
            }
        }
            
        return containsDate;
    }
    
    
    //-------------------------------------------------------------------------
    public boolean contains (Range<Date> range) {
        
        boolean rangeContainedInThis = false;
        
        // Both ends of the other range must lie inside this one, and contains(Date) is false for
        // null, so a range with an open end never counts as contained.
        if (range != null  &&  this.contains(range.getMinValue())  &&  this.contains(range.getMaxValue())) {
            rangeContainedInThis = true;
        }
        
        return rangeContainedInThis;
    }
    
    //-------------------------------------------------------------------------
    public Date getMinValue() { return getBeginDate(); }
    
    //-------------------------------------------------------------------------
    public Date getMaxValue() { return getEndDate(); }
    
    //-------------------------------------------------------------------------
    public Date getMean() {
        // Requires both ends set. Half the length is rounded up: begin 0, end 999 gives
        // 0 + 1000 / 2 = 500.
        long mean = getBeginDate().getTime();
        mean += (getEndDate().getTime() - getBeginDate().getTime() + 1) / 2;
        return new Date(mean);
    }
    
    //-------------------------------------------------------------------------
    public Range<Date> intersect (Range<Date> range) {
        
        TimeRange intersection = null;
        Date beginDate = null;
        Date endDate = null;
        
        // There are three overlap cases. If the other range starts inside this one, its end is
        // clipped to ours. If only its end is inside, its start is clipped to ours. If it strictly
        // surrounds this one, the result is this range. Disjoint ranges give null. For example,
        // this 100–200 with other 150–300 gives 150–200.
        if (this.contains(range.getMinValue())) {
            beginDate = range.getMinValue(); 
            
            if (this.contains(range.getMaxValue())) {
                endDate = range.getMaxValue();
            } else {
                endDate = this.getMaxValue();
            }
            
        } else if (this.contains(range.getMaxValue())) {
            beginDate = this.getMinValue();
            endDate = range.getMaxValue();
            
        } else if (range.getMinValue().getTime() < this.getMinValue().getTime()  &&  
                range.getMaxValue().getTime()  > this.getMaxValue().getTime()) {            
            beginDate = this.getMinValue();
            endDate = this.getMaxValue();
        }

        if (beginDate != null  &&  endDate != null) {
            intersection = new TimeRange(beginDate, endDate);
        }
        
        return intersection;
    }
    
    //-------------------------------------------------------------------------
    public boolean intersects (Range<Date> range) {
        
        boolean rangesIntersect = false;
        
        // Testing this range's begin against the other range catches the case where the other
        // range surrounds this one, which neither endpoint check would find.
        if (range != null  &&  
                (this.contains(range.getMinValue())  ||  this.contains(range.getMaxValue())
                 ||  range.contains(this.getMinValue()))) {
            rangesIntersect = true;
        }
        
        return rangesIntersect;
    }
    
    
    //-------------------------------------------------------------------------
    // return the parts of this range that are outside the specified range
    public Range<Date>[] subtract (Range<Date> range) {
    
        TimeRange[] differences = null;

        // The other range starts after this begin and no later than this end, so a left piece
        // remains, ending one millisecond before that start.
        if (range.getMinValue().getTime() > this.getMinValue().getTime()
                &&  range.getMinValue().getTime() <= this.getMaxValue().getTime()) {
            
            // If the other range also ends before this end, a right piece remains too: 0–100 minus
            // 40–60 gives 0–39 and 61–100.
            if (range.getMaxValue().getTime() <  this.getMaxValue().getTime()) {
                differences = new TimeRange[2];
                differences[0] = new TimeRange(
                        this.getMinValue(), new Date(range.getMinValue().getTime() - 1));
                differences[1] = new TimeRange(
                        new Date(range.getMaxValue().getTime() + 1), this.getMaxValue());
                
            } else {
                differences = new TimeRange[1];
                differences[0] = new TimeRange(
                        this.getMinValue(), new Date(range.getMinValue().getTime() - 1));
            }
            
        } else if (range.getMaxValue().getTime() < this.getMaxValue().getTime()  &&
                range.getMaxValue().getTime() >= this.getMinValue().getTime()) {           
            // The other range starts at or before this begin and ends inside this range, leaving
            // only the right piece.
            differences = new TimeRange[1];
            differences[0] = new TimeRange(
                    new Date(range.getMaxValue().getTime() + 1), this.getMaxValue());
            
        } else if (range.contains (this)) {      // range totally contains this
            // Nothing remains, and the array's single slot is left null.
            differences = new TimeRange[1];
            
        } else {        // no overlap
            differences = new TimeRange[1];
            differences[0] = new TimeRange(this.getMinValue(), this.getMaxValue());
        }
        
        return differences;
    }
    
    //-------------------------------------------------------------------------
    public Range<Date> union (Range<Date> range) {      
        
        // Takes the earlier begin and the later end, so disjoint ranges give one range that also
        // spans the gap: 0–10 with 20–30 gives 0–30. Both ranges need both ends set.
        Date beginDate = getBeginDate();
        if (range.getMinValue().getTime() < beginDate.getTime()) {
            beginDate = range.getMinValue();
        }
        
        Date endDate = getEndDate();
        if (range.getMaxValue().getTime() > endDate.getTime()) {
            endDate = range.getMaxValue();        
        }
        
        return new TimeRange(beginDate, endDate);
    }
}
