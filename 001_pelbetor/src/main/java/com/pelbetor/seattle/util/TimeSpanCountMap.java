/*
 * Tallies dates into bins of one TimeSpan. Each bin is keyed by a text label formatted from the
 * date, and inside each bin there is a separate count per group name, with null being a valid
 * group. Each increment widens the covered date range. Each change to that range's begin or end
 * drops the cached label-to-range map, which getDateRangeMap rebuilds through TimeSpanLabelSet. As
 * a result, keySet and size cover every label in the range, empty bins included, while the get
 * methods read only bins with counts. Labels parse back into dates, which is how maps with the
 * same bin size are merged.
 */
package com.pelbetor.seattle.util;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.statistics.DateRange;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Counts dates in bins of a given time span, optionally per group.
 */
public class TimeSpanCountMap implements Comparable<TimeSpanCountMap> {

    private String mName;
    /**
     * Spans every date counted. Change it only through setBeginDate and setEndDate, so the cached
     * label map is cleared.
     */
    private DateRange mRange = new DateRange();
    private TimeSpan mBinSize;
    private int mTotalCounts;
    
    /**
     * Maps each bin label to its group names and their counts; a bin entry exists only after
     * something has been counted in it.
     */
    private Map<String, Map<String, MutInt>> mCountMap = new HashMap<String, Map<String, MutInt>>();    
    /**
     * Maps each label to the date range of its bin; it is built lazily and is null after any
     * change to the bounds.
     */
    private Map<String, DateRange> mTimeRangeMap;  
    
    private static Debug debug = Debug.getInstance();
    
    //-------------------------------------------------------------------------
    public TimeSpanCountMap (TimeSpan binSize) {

        if (null == binSize) {
            throw new ProgrammingException("the bin size cannot be null!");
        }
        
        mBinSize = binSize;
    }
    
    //-------------------------------------------------------------------------
    public TimeSpanCountMap (DateRange dateRange, TimeSpan binSize) {

        // A null range leaves both ends unset, and the first increment then sets them.
        if (dateRange != null) {
            this.setBeginDate(dateRange.getBeginDate());
            this.setEndDate(dateRange.getEndDate());
        }
        
        if (null == binSize) {
            throw new ProgrammingException("the bin size cannot be null!");
        }
        
        mBinSize = binSize;
    }
    
    //-------------------------------------------------------------------------
    public TimeSpanCountMap (Date beginDate, Date endDate, TimeSpan binSize) {

        this.setBeginDate(beginDate);
        this.setEndDate(endDate);
        
        if (null == binSize) {
            throw new ProgrammingException("the bin size cannot be null!");
        }
        
        mBinSize = binSize;
    }    

    //-------------------------------------------------------------------------
    public TimeSpan getBinSize () { return mBinSize; }

    /**
     * Adds all bins of another TimeSpanCountMap, with the counts of every group
     * within those bins, to this TimeSpanCountMap.
     * 
     * @param other : the other count map that will be combined with this count map.
     */
    public void put (TimeSpanCountMap other) {

        if (null != other) {

            // Compared by identity, which works because TimeSpan instances are the shared
            // constants. With equal sizes, both maps format labels the same way.
            if (other.getBinSize() != mBinSize) {
                throw new RuntimeException(
                        "TimeSpanCountMaps of different bin sizes cannot be combined!");
            }

            // Walks the other map's labels across its whole range and skips bins with no counts.
            // Each label is parsed back into a date so that increment files the counts under this
            // map's label and widens this map's range.
            for (String binLabel : other.keySet()) {
                if (null != other.mCountMap.get(binLabel)) {
                    for (String group : other.mCountMap.get(binLabel).keySet()) {
                        this.increment(getDateForBinLabel(binLabel), 
                                other.mCountMap.get(binLabel).get(group).value, group);
                    }
                }
            }
        }
    }
    
    //-------------------------------------------------------------------------
    public void put (Date date) { increment(date, 1); }
    
    //-------------------------------------------------------------------------
    public void put (Date date, String group) { increment(date, 1, group); }
    
    //-------------------------------------------------------------------------
    public void increment (Date date, int counts) { increment(date, counts, null); }
    
    //-------------------------------------------------------------------------
    public void increment (Date date, int counts, String group) {

        // adjust the begin date to reflect without a doubt the earliest date counted
        if ((null == getBeginDate()) ||
            (date.compareTo(getBeginDate())  < 0)) {

            // The range only widens, and the first date counted sets both ends.
            this.setBeginDate(date);
        }

        // adjust the end date to reflect without a doubt the latest date counted
        if ((null == getEndDate()) ||
            (date.compareTo(getEndDate())  > 0)) {

            this.setEndDate(date);
        }
        
        // Creates the bin's group map and the group's counter on first use, then adds the counts
        // to both the counter and the running total.
        String bin = getBinLabelForDate(date);
        Map<String, MutInt> groupMap = mCountMap.get(bin);
        
        if (null == groupMap) {
            groupMap = new HashMap<String, MutInt>(10);
            mCountMap.put(bin, groupMap);
        }
        
        MutInt groupCount = groupMap.get(group);
        
        if (null == groupCount) {
            groupCount = new MutInt(0);
            groupMap.put(group, groupCount);
        }
        
        groupCount.value += counts;
        
        mTotalCounts += counts;        
    }
    
    //-------------------------------------------------------------------------
    public TimeSpanCountMap setName (String name) { mName = name; return this; }

    //-------------------------------------------------------------------------
    public String getName () { return mName; }

    //-------------------------------------------------------------------------
    public int getTotalCounts () { return mTotalCounts; }
    
    //-------------------------------------------------------------------------
    /**
     * Gets the total count for a particular observation across all date units
     * 
     * @param group : the type of observation that we are looking for
     * 
     * @return the total count for the group
     */
    public int getTotalCounts (String group) {
       
        // Sums this group's count over the bins that have it; an unknown group gives 0.
        int totalCount = 0;
        
        for (String binLabel : mCountMap.keySet()) {
            Map<String, MutInt> groupMap = mCountMap.get(binLabel);
            
            if (groupMap != null) {
                MutInt groupCount = groupMap.get(group);
                totalCount += (null != groupCount ? groupCount.value : 0);
            }
        }
        
        return totalCount;
    }
    
    //-------------------------------------------------------------------------
    public int getDistinctGroupCount () {
        
        // A set, so a group counted in several bins is counted once.
        Set<String> groups = new HashSet<String>();
        
        for (String binLabel : mCountMap.keySet()) {
            Map<String, MutInt> groupMap = mCountMap.get(binLabel);

            if (groupMap != null) {
                groups.addAll(groupMap.keySet());
            }
        }
        
        return groups.size();
    }

    //-------------------------------------------------------------------------
    public Set<String> keySet () {
        
        Set<String> dateRangeLabels;
        
        // Labels come from the cached range map, which needs both ends, so before anything is
        // counted the set is empty.
        if (null != getBeginDate() && null != getEndDate()) {
            dateRangeLabels = getDateRangeMap().keySet();
        } else {
            dateRangeLabels = new HashSet<String>();
        }
        
        return dateRangeLabels;
    }

    //-------------------------------------------------------------------------
    public int size() { return keySet().size(); };

    //-------------------------------------------------------------------------
    public Integer get(String label) {

        // Adds up every group's count in the bin; a label with no counts gives 0.
        int count = 0;
        
        Map<String, MutInt> groupMap = mCountMap.get(label);
        
        if (groupMap != null) {
            for (MutInt groupCount : groupMap.values()) {
                if (groupCount != null) {
                    count += groupCount.value;
                }
            }
        }

        return count;
    }
    
    //-------------------------------------------------------------------------
    public Integer getNumDistinctGroups (String label) {

        int numGroups = 0;
        
        Map<String, MutInt> groupMap = mCountMap.get(label);
        
        if (groupMap != null) {
            numGroups += groupMap.size();
        }

        return numGroups;
    }    

    //-------------------------------------------------------------------------
    public Map<String, MutInt> getDistinctGroups (String label) {
        
        // Returns a read-only view of the bin's group counts, or null when nothing was counted
        // under that label.
        Map<String, MutInt> groupMap = mCountMap.get(label);

        if (groupMap != null) {
            groupMap = Collections.unmodifiableMap(groupMap);
        }

        return groupMap;
    }    
  
    //-------------------------------------------------------------------------
    public DateRange getDateRange (String label) { return getDateRangeMap().get(label); }

    //-------------------------------------------------------------------------
    public int compareTo (TimeSpanCountMap other) {
        
        int comparisonResult = 0;
                
        // Names are matched ignoring case. A map named Total sorts after all others, and one named
        // Other sorts just before Total. The rest, and two maps with the same one of those names,
        // sort by total count, largest first.
        if ("Total".equalsIgnoreCase(this.getName())) {
            if (!"Total".equalsIgnoreCase(other.getName())) {
                comparisonResult = 1;
            }
        } else if ("Total".equalsIgnoreCase(other.getName())) {
            comparisonResult = -1;
        } else if ("Other".equalsIgnoreCase(this.getName())) {
            if (!"Other".equalsIgnoreCase(other.getName())) {
                comparisonResult = 1;
            }
        } else if ("Other".equalsIgnoreCase(other.getName())) {
            comparisonResult = -1;
        }
            
        if (0 == comparisonResult) {
            comparisonResult = -IntUtil.compare(this.getTotalCounts(), other.getTotalCounts());
        }

        return comparisonResult;
    }
    
    //-------------------------------------------------------------------------
    public String toString () {
        
        StringBuilder output = new StringBuilder();
 
        if (StringUtil.isSet(mName)) {
            output.append(mName + " ");
        }
       
        output.append(mRange);
        output.append(" (" + mTotalCounts + ")");
        
        return output.toString();
    }
    
    //-------------------------------------------------------------------------
    protected void setTimeRange (String label, DateRange timeRange) {
        // Called back while TimeSpanLabelSet builds the label map; the map is created on the first
        // call after the cache was cleared.
        if (null == mTimeRangeMap) mTimeRangeMap = new AmgnOrderedMap<String, DateRange>();
        mTimeRangeMap.put(label, timeRange);
    }
 
    //-------------------------------------------------------------------------
    protected String getBinLabelForDate (Date date) {
        
        // Week 1 must hold seven days of the new year, matching TimeRange and the parsing
        // formatter.
        Calendar cal = new GregorianCalendar();
        cal.setMinimalDaysInFirstWeek(7);
        cal.setTime(date);
        
        if (mBinSize == TimeSpan.WEEK) {
            int week = cal.get(Calendar.WEEK_OF_YEAR);
            
            // Pattern letter yyyy prints the calendar year, so an early-January date still in week
            // 52 or 53 would carry the new year. Moving into that week of the previous year labels
            // it with the year the week belongs to.
            if ((week >= 52)  &&  (cal.get(Calendar.MONTH) == 0)) {
                cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
                cal.set(Calendar.DAY_OF_WEEK, 1);  // SUNDAY
                cal.set(Calendar.WEEK_OF_YEAR, week);
            }
            
        }
        
        SimpleDateFormat formatter = getFormatter();
        // The formatter takes this calendar, so week numbers follow the same rule as the
        // adjustment above.
        formatter.setCalendar(cal);
        
        String bin = formatter.format(cal.getTime());
        
        debug.msg("LABEL FOR '" + date + "': " + bin);
        
        return bin;
    }
    
    //-------------------------------------------------------------------------
    private Date getDateForBinLabel (String binLabel) {

        Date date;
        
        try {
            // Parses with the same pattern the label was made with; a label that doesn't match
            // surfaces as a RuntimeException wrapping the ParseException.
            date = getFormatter().parse(binLabel);
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }
        
        debug.msg("DATE FOR '" + binLabel + "': " + date);
        
        return date;
    }
    
    //-------------------------------------------------------------------------
    private SimpleDateFormat getFormatter () {
        
        SimpleDateFormat formatter;
        
        // Only these spans have a label pattern. Any other bin size, such as MILLISECOND, fails
        // here on the first count or lookup, not at construction.
        if (mBinSize == TimeSpan.YEAR) {
            formatter = new SimpleDateFormat("yyyy");
        } else if (mBinSize == TimeSpan.MONTH) {
            formatter = new SimpleDateFormat("MMM yyyy");
        } else if (mBinSize == TimeSpan.WEEK) {
            formatter = new SimpleDateFormat("yyyy 'Week' ww");
        } else if (mBinSize == TimeSpan.DAY) {
            formatter = new SimpleDateFormat("yyyy, EEE, MMM dd");
        } else if (mBinSize == TimeSpan.HOUR) {
            formatter = new SimpleDateFormat("yyyy, EEE, MMM dd h a");
        } else if (mBinSize == TimeSpan.MINUTE) {
            formatter = new SimpleDateFormat("yyyy, EEE, MMM dd h:mm a");
        } else if (mBinSize == TimeSpan.SECOND) {
            formatter = new SimpleDateFormat("yyyy, EEE, MMM dd h:mm:ss a");
        } else {
            throw new ProgrammingException(mBinSize + " is not a supported bin size!");
        }
        // Parsing a label uses the same 7-day first-week rule that made it.
        formatter.getCalendar().setMinimalDaysInFirstWeek(7);
        
        return formatter;
    }
    
    //-------------------------------------------------------------------------
    private Map<String, DateRange> getDateRangeMap () {

        // the label set fills mTimeRangeMap through setTimeRange
        if (null == mTimeRangeMap) { new TimeSpanLabelSet<>(this, mRange); }

        return mTimeRangeMap;
    }

    //-------------------------------------------------------------------------
    private Date getBeginDate () { return mRange.getBeginDate(); }

    //-------------------------------------------------------------------------
    private void setBeginDate (Date date) { 
        mRange.setBeginDate(date);
        // New bounds change the per-label ranges, so the cache is dropped and rebuilt on next use.
        mTimeRangeMap = null; 
    }

    //-------------------------------------------------------------------------
    private Date getEndDate () { return mRange.getEndDate(); }

    //-------------------------------------------------------------------------
    private void setEndDate (Date date) { 
        mRange.setEndDate(date);
        mTimeRangeMap = null;
    }
}
