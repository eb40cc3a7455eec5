package com.pelbetor.seattle.statistics;

import com.pelbetor.seattle.util.TimeSpan;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Objects which interact with the Date (retrieval, storage, and so forth) can use this method to easily represent a 
 * beginning and ending time span.
 *
 */
public class DateRange implements Range<Date>, Cloneable {
	/**
	 * A null bound is open on that side as long as the other bound is set; with both null,
	 * contains returns false for every date.
	 */
	private Date mBeginDate;
	private Date mEndDate;

	public DateRange() {}

	/**
	 * 
	 * @param pSpan The time span that describes the range of values
	 * @param pDate A date that falls within the specified span of time.
	 */
	public DateRange(TimeSpan pSpan, Date pDate) {
		Calendar c = new GregorianCalendar();
		// Week 1 is the first week lying wholly in the year; next and previous use the same
		// setting.
		c.setMinimalDaysInFirstWeek(7);
		c.setFirstDayOfWeek(Calendar.SUNDAY);
		c.setTime(pDate);
		int y = c.get(Calendar.YEAR);
		int M = c.get(Calendar.MONTH);
		int wY = c.get(Calendar.WEEK_OF_YEAR);
		int d = c.get(Calendar.DAY_OF_MONTH);
		int H = c.get(Calendar.HOUR_OF_DAY);
		int m = c.get(Calendar.MINUTE);
		// Cases fall through: each coarser span zeroes its own field and every finer one, e.g.
		// MONTH sets day 1, hour 0 and minute 0. Fields not listed leave the date untruncated.
		switch(pSpan.getCalendarField()) {
		case Calendar.YEAR:
			M = 0;
		case Calendar.MONTH:
			d = 1;
		case Calendar.DATE:
			H = 0;
		case Calendar.HOUR_OF_DAY:
			m = 0;
		case Calendar.MINUTE:
			c.set(y, M, d, H, m, 0);
			c.set(Calendar.MILLISECOND, 0);
			break;
		case Calendar.WEEK_OF_YEAR:
			// An early-January date can still belong to the last week of the prior year, so the
			// year steps back before the week is set again.
			if (wY >= 52 && M == 0) c.set(Calendar.YEAR, y - 1);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			c.set(Calendar.DAY_OF_WEEK, 1);//Weeks begin on Sunday
			c.set(Calendar.WEEK_OF_YEAR, wY);
			break;
		}
		mBeginDate = c.getTime();
		// The end is one millisecond before the next span starts, so both ends are inclusive; a
		// DATE span ends at 23:59:59.999.
		c.add(pSpan.getCalendarField(), 1);
		c.add(TimeSpan.MILLISECOND.getCalendarField(), -1);
		mEndDate = c.getTime();
	}

	/**
	 * Represents a range of dates.
	 * 
	 * @param beginDate The beginning date of the range.
	 * @param endDate The end of the date range.
	 */
	public DateRange(Date beginDate, Date endDate) {
		mBeginDate = beginDate;
		mEndDate = endDate;
	}

	/**
	 * Beginning date of the range.
	 * 
	 * @param beginDate The beginning date of the range.
	 */
	public void setBeginDate(Date beginDate) {
		mBeginDate = beginDate;
	}

	public Date getBeginDate() {
		return mBeginDate;
	}

	/**
	 * End of the date range.
	 * 
	 * @param endDate The end of the date range.
	 */
	public void setEndDate(Date endDate) {
		mEndDate = endDate;
	}

	public Date getEndDate() {
		return mEndDate;
	}
	
	/**
	 * Retrieve the date range for the next window of time.
	 * @param timeSpan The duration of the new date range.
	 * @return The calculated date range for the following span of time.
	 */
	public DateRange next(TimeSpan timeSpan) {
		DateRange rV;
		// The new range starts 1 ms after the old end; with both ends inclusive it holds exactly
		// getMilliseconds milliseconds.
		if (timeSpan.isConsistentDuration()) rV = new DateRange(new Date(getEndDate().getTime()+1), 
				new Date(getEndDate().getTime()+timeSpan.getMilliseconds()));
		else {
			Calendar c = new GregorianCalendar();
			c.setMinimalDaysInFirstWeek(7);
			c.setTime(new Date(getEndDate().getTime()+1));
			// Calendar arithmetic from the new begin: a range ending Feb 29 23:59:59.999 is
			// followed by one ending Mar 31 23:59:59.999.
			c.add(timeSpan.getCalendarField(), 1);
			rV = new DateRange(new Date(getEndDate().getTime()+1), 
					new Date(c.getTimeInMillis()-1));
		}
		return rV;
	}

	/**
	 * Step back in the calculation.
	 * @param timeSpan The duration of the a single window of time.
	 * @return The calculated date range for the date range prior to the current span of time.
	 */
	public DateRange previous(TimeSpan timeSpan) {
		DateRange rV;
		// The mirror of next: the new range ends 1 ms before the old begin.
		if (timeSpan.isConsistentDuration()) rV = new DateRange(new Date(getBeginDate().getTime()-timeSpan.getMilliseconds()),
				new Date(getBeginDate().getTime()-1));
		else {
			Calendar c = new GregorianCalendar();
			c.setMinimalDaysInFirstWeek(7);
			c.setTime(new Date(getBeginDate().getTime()));
			c.add(timeSpan.getCalendarField(), -1);
			rV = new DateRange(c.getTime(),
					new Date(getBeginDate().getTime()-1));
		}
		return rV;
	}

	/**
	 * Output the basic beginning and end date of this calculation.
	 */
	public String toString() {
		return mBeginDate + " - " + mEndDate;
	}

	/**
	 *  @see Range#contains(Object)
	 */
	public boolean contains(Date pItem) {
		boolean rV = false;
		if (null != pItem) {
			if (null != mBeginDate) {
				if (pItem.getTime() >= mBeginDate.getTime()) {
					if (null != mEndDate) {
						if (pItem.getTime() <= mEndDate.getTime()) rV = true;
					}
					else rV = true;
				}
			}
			else if (null != mEndDate && pItem.getTime() <= mEndDate.getTime()) rV = true;
		}
		return rV;
	}

	/**
	 *  @see Range#contains(Range)
	 */
	public boolean contains(Range<Date> pRange) {
		boolean rV = false;
		if (pRange != null && contains(pRange.getMinValue()) && contains(pRange.getMaxValue())) rV = true;
		return rV;
	}

	/**
	 *  @see Range#getMinValue()
	 */
	public Date getMinValue() {return getBeginDate();}
	/**
	 *  @see Range#getMaxValue()
	 */
	public Date getMaxValue() {return getEndDate();}

	/**
	 *  @see Range#getMean()
	 */
	public Date getMean() {
		// With begin 0 and end 9 this gives 0 + 10 / 2 = 5.
		return new Date(getBeginDate().getTime()+((getEndDate().getTime()-getBeginDate().getTime()+1)/2));
	}

	/**
	 *  @see Range#intersect(Range)
	 */
	public Range<Date> intersect(Range<Date> pRange) {
		Date beginDate = null;
		Date endDate = null;

		// Three overlap cases: the other range starts inside this one, ends inside it, or spans it
		// entirely; otherwise null is returned. pRange must not be null.
		if (contains(pRange.getMinValue())) {
			//begin view is included in the old view set
			beginDate = pRange.getMinValue();
			if (contains(pRange.getMaxValue())) endDate = pRange.getMaxValue();
			else endDate = getMaxValue();
		}
		else if (contains(pRange.getMaxValue())) {
			beginDate = getMinValue();
			endDate = pRange.getMaxValue();
		}
		else if (pRange.getMinValue().getTime() < getMinValue().getTime() 
				&& pRange.getMaxValue().getTime() > getMaxValue().getTime()) {
			beginDate = getMinValue();
			endDate = getMaxValue();
		}

		DateRange rV = null;
		if (beginDate != null && endDate != null)  rV = new DateRange(beginDate, endDate);
		return rV;
	}

	/**
	 *  @see Range#intersects(Range)
	 */
	public boolean intersects(Range<Date> pRange) {
		boolean rV = false;
		// Checking both directions covers one range lying wholly inside the other.
		if (pRange != null && (contains(pRange.getMinValue()) || contains(pRange.getMaxValue())
				|| pRange.contains(getMinValue()) || pRange.contains(getMaxValue())))
			rV = true;
		return rV;
	}

	/**
	 *  @see Range#clone()
	 */
	public DateRange clone() {
		DateRange rV = null;
		try {
			// The copy is shallow, so both copies share the same Date objects.
			rV = (DateRange)super.clone();
		} catch (CloneNotSupportedException e) {
			//even though this should never happen.
		}
		return rV;
	}

	/**
	 *  @see Range#subtract(Range)
	 */
	public DateRange[] subtract(Range<Date> pRangeIn) {
		DateRange[] rV = null;

		// Returns null when pRangeIn covers this range completely or equals it.
		if (!intersects(pRangeIn)) {
			//no such luck
			rV = new DateRange[1];
			rV[0] = clone();
		}
		else if (!pRangeIn.contains(this) && !equals(pRangeIn)) {
			//look for a simple case...
			if (contains(pRangeIn)) {
				//the range totally contains the range to remove...
				if (!pRangeIn.contains(getMinValue()) && (null != getMinValue() || null != pRangeIn.getMinValue())) {
					//the range was trimmed on the left side 
					if (!pRangeIn.contains(getMaxValue()) && (null != getMaxValue() || null != pRangeIn.getMaxValue())) {
						//nice, the thing removed wasn't even touching this...
						rV = new DateRange[2];
						// Pieces stop 1 ms short of the removed range, e.g. removing [10,20] from
						// [0,30] leaves [0,9] and [21,30].
						rV[0] = new DateRange(getMinValue(), new Date(pRangeIn.getMinValue().getTime()-1));
						rV[1] = new DateRange(new Date(pRangeIn.getMaxValue().getTime()+1), getMaxValue());
					} else {
						rV = new DateRange[1];
						rV[0] = new DateRange(getMinValue(), new Date(pRangeIn.getMinValue().getTime()-1));	
					}
				} else {
					//the range was trimmed on the right side only
					rV = new DateRange[1];
					rV[0] = new DateRange(new Date(pRangeIn.getMaxValue().getTime()+1), getMaxValue());
				}
			} else if (contains(pRangeIn.getMinValue())) {
				//bound left side
				rV = new DateRange[1];
				rV[0] = new DateRange(getMinValue(), new Date(pRangeIn.getMinValue().getTime()-1));
			} else {
				//bound right side
				rV = new DateRange[1];
				rV[0] = new DateRange(new Date(pRangeIn.getMaxValue().getTime()+1), getMaxValue());
			}
		}

		return rV;
	}

	/**
	 *  @see Range#union(Range)
	 */
	public Range<Date> union(Range<Date> pRange) {
		//take the lowest starting point and the highest ending point...
		Date beginDate = getBeginDate();
		// Both ranges need non-null bounds here, since getTime is called on each.
		if (pRange.getMinValue().getTime() < beginDate.getTime()) beginDate = pRange.getMinValue();

		Date endDate = getEndDate();
		if (pRange.getMaxValue().getTime() > endDate.getTime()) endDate = pRange.getMaxValue();

		return new DateRange(beginDate, endDate);
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		// The getClass check means a subclass instance never equals a plain DateRange.
		if (o == null || getClass() != o.getClass()) return false;

		DateRange dateRange = (DateRange) o;

		if (mBeginDate != null ? !mBeginDate.equals(dateRange.mBeginDate) : dateRange.mBeginDate != null) return false;
		if (mEndDate != null ? !mEndDate.equals(dateRange.mEndDate) : dateRange.mEndDate != null) return false;

		return true;
	}

	public int hashCode() {
		int result = mBeginDate != null ? mBeginDate.hashCode() : 0;
		result = 31 * result + (mEndDate != null ? mEndDate.hashCode() : 0);
		return result;
	}
	
	/**
	 * Adds the specified offset to the low and high values of this range.
	 * 
	 * As an example, if this range were 20 to 40 and the pRangeOffset were 5 then this would result in 25 to 45.
	 * 
	 * @param pRangeOffset The amount to add to the low and high of this range.
	 */
	public void addOffset(TimeSpan pRangeOffset) {
		if (pRangeOffset != null) {
			// A null bound stays null, so an open side stays open.
			if (getMinValue() != null) setBeginDate(new Date(getMinValue().getTime()+pRangeOffset.getMilliseconds()));
			if (getMaxValue() != null) setEndDate(new Date(getMaxValue().getTime()+pRangeOffset.getMilliseconds()));
		}
	}
	
	/**
	 * Subtracts the specified offset from the low and high values of this range.
	 * 
	 * As an example, if this range were 20 to 40 and the pRangeOffset were 5 then this would result in 15 to 35.
	 * 
	 * @param pRangeOffset The amount to subtract from the low and high of this range.
	 */
	public void subtractOffset(TimeSpan pRangeOffset) {
		if (pRangeOffset != null) {
			if (getMinValue() != null) setBeginDate(new Date(getMinValue().getTime()-pRangeOffset.getMilliseconds()));
			if (getMaxValue() != null) setEndDate(new Date(getMaxValue().getTime()-pRangeOffset.getMilliseconds()));
		}
	}
}
