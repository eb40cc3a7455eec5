/*
 * Builds, in its constructor, the chronological list of bin labels a TimeSpanCountMap needs to
 * cover a date range. While walking the bins it also stores each label's DateRange back into that
 * map through setTimeRange. Afterwards the set queries, iteration, first and last read the
 * internal ArrayList in the order the labels were generated. Removal and clear pass straight
 * through to the list. Adding, the comparator and the sub-set views throw
 * UnsupportedOperationException.
 */
package com.pelbetor.seattle.util;

import com.pelbetor.seattle.statistics.DateRange;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

/**
 * TimeSpanLabelSet Description:
 * Responsible for determining which labels are required to be in the bin list.
 * Also sets each bin label's corresponding DateRange within the map so that the map is
 * ready to be used by the client.
 */
class TimeSpanLabelSet<E extends String> implements SortedSet<String>
{
    /**
     * Labels in the order the constructor generated them, beginning with the start date's bin.
     */
    private List<String> mLabelList;
    private static Debug debug = Debug.getInstance();

    public TimeSpanLabelSet(TimeSpanCountMap map, DateRange dr)
    {
        this(map, dr.getBeginDate(), dr.getEndDate());
    }
    public TimeSpanLabelSet(TimeSpanCountMap map, Date rawBeginDate, Date rawEndDate)
    {
        mLabelList = new ArrayList<String>();
        // Both raw dates are wrapped in DateRanges built from the map's bin size; only the begin
        // dates of these ranges are used below.
        DateRange nativeStartBin = new DateRange(map.getBinSize(), rawBeginDate);
        DateRange nativeEndBin = new DateRange(map.getBinSize(), rawEndDate);
        Calendar cal = new GregorianCalendar();
        // Week 1 of a year must be a full seven-day week; both calendars here set this so
        // week-based bin fields are computed the same way.
        cal.setMinimalDaysInFirstWeek(7);
        cal.setTime(nativeEndBin.getBeginDate());
        // The stop label is the bin after the end bin, so the end bin is included.
        cal.add(map.getBinSize().getCalendarField(), 1);
        // This label is the loop's stop sentinel: the bin one step past the end bin, which is
        // never added to the list.
        String finalBinLabel = map.getBinLabelForDate(cal.getTime());
        debug.msg("endLabel: " + finalBinLabel);
        Date currentBeginDate = nativeStartBin.getBeginDate();
        cal = new GregorianCalendar();
        cal.setMinimalDaysInFirstWeek(7);
        cal.setTime(currentBeginDate);
        String currentBinLabel = null;
        currentBinLabel = map.getBinLabelForDate(nativeStartBin.getBeginDate());
        // If the start bin's label already equals the stop label, the body never runs and the set
        // stays empty.
        while(!currentBinLabel.equals(finalBinLabel))
        {
            mLabelList.add(currentBinLabel);
            // Keeps the begin of the bin being recorded before cal advances to the next bin.
            Date currentEndDate = currentBeginDate;
            cal.add(map.getBinSize().getCalendarField(), 1);
            currentBeginDate = cal.getTime();
            map.setTimeRange(currentBinLabel,
                new DateRange(currentEndDate, new Date(currentBeginDate.getTime()-1)));
            debug.msg(currentBinLabel + ": '" + currentEndDate + "' - '" + currentBeginDate + "'");
            currentBinLabel = map.getBinLabelForDate(currentBeginDate);
        }
    }
    /**
     * Ordering comes only from the generated list, so no comparator or range views are offered.
     */
    public Comparator comparator()
    {
        throw new UnsupportedOperationException("This set cannot be added to.");
    }
    public SortedSet<String> subSet(String s, String s1)
    {
        throw new UnsupportedOperationException("This set cannot be added to.");
    }
    public SortedSet<String> headSet(String s)
    {
        throw new UnsupportedOperationException("This set cannot be added to.");
    }
    public SortedSet<String> tailSet(String s)
    {
        throw new UnsupportedOperationException("This set cannot be added to.");
    }
    /**
     * Returns null when the list is empty; last behaves the same way.
     */
    public String first()
    {
        String retval = null;
        if(mLabelList.size() > 0)
            retval = mLabelList.get(0);

        return retval;
    }
    public String last()
    {
        String retval = null;
        if(mLabelList.size() > 0)
            retval = mLabelList.get(mLabelList.size()-1);

        return retval;
    }
    public int size()
    {
        return mLabelList.size();
    }
    public boolean isEmpty()
    {
        return mLabelList.isEmpty();
    }
    public boolean contains(Object o)
    {
        return mLabelList.contains(o);
    }
    public Iterator<String> iterator()
    {
        return mLabelList.iterator();
    }
    public Object[] toArray()
    {
        return mLabelList.toArray();
    }
    public Object[] toArray(Object[] objects)
    {
       return mLabelList.toArray(objects);
    }
    public boolean add(String e)
    {
        throw new UnsupportedOperationException("This set cannot be added to.");
    }
    /**
     * Removal is allowed even though adding is not, and it leaves the DateRange the constructor
     * stored in the map for that label.
     */
    public boolean remove(Object o)
    {
        return mLabelList.remove(o);
    }
    public boolean containsAll(Collection<?> objects)
    {
        return mLabelList.containsAll(objects);
    }
    public boolean addAll(Collection<? extends String> es)
    {
        throw new UnsupportedOperationException("This set cannot be added to.");
    }
    public boolean retainAll(Collection<?> objects)
    {
        return mLabelList.retainAll(objects);
    }
    public boolean removeAll(Collection<?> objects)
    {
        return mLabelList.removeAll(objects);
    }
    public void clear()
    {
        mLabelList.clear();
    }
}
