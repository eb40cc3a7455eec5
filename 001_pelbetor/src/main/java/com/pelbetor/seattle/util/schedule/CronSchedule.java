package com.pelbetor.seattle.util.schedule;

import com.pelbetor.seattle.exception.InvalidDataException;
import com.pelbetor.seattle.exception.ParseException;
import com.pelbetor.seattle.util.AmgnOrderedSet;
import com.pelbetor.seattle.util.AmgnStringBuilder;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.StringUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to provide scheduling capability similar to UNIX cron.
 * Intended to program the behavior of Tasks in order to create a
 * TaskScheduler.
 */
public class CronSchedule implements Schedule
{
    /**
     * Cached text form. Every setter clears it so that toString rebuilds it from the fields.
     */
    private String           mCronString;
    /**
     * A null field means "*", any value. Months are stored 0-11 as in Calendar.MONTH, days of week
     * 1-7 as in Calendar.DAY_OF_WEEK, and other fields as written.
     */
    private Set<Integer>     mMinuteField;
    private Set<Integer>     mHourField;
    private Set<Integer>     mDayOfMonthField;
    private Set<Integer>     mMonthField;
    private Set<Integer>     mDayOfWeekField;

    /**
     * Group 1 is the single value or range start; group 3 is the range end, when present.
     */
    private static final Pattern mCronFieldPattern = Pattern.compile("(\\d+)(:?-(\\d+))?");


    /** Trivial constructor; all fields are left unset. */
    public CronSchedule() {
    }

    /** Create a schedule according to the given String, parsing it as it
     * does a cron string.
     */
    public CronSchedule(String scheduleSpec) {
        // Leading whitespace yields an empty first token and so fails the count of five. A null
        // spec throws NullPointerException.
        String[] fields = scheduleSpec.split("\\s+");
        if (fields.length != 5)
            throw new ParseException("The cron value " + StringUtil.singleQuote(scheduleSpec) + " could not be parsed!");

        setMinute(fields[0]);
        setHour(fields[1]);
        setDayOfMonth(fields[2]);
        setMonth(fields[3]);
        setDayOfWeek(fields[4]);

        // Assigned after all setters, because each setter clears it. toString then returns the
        // caller's own text.
        mCronString = scheduleSpec;
    }

    /**
     * Returns the String representation of the schedule in the form of a cron string.
     * @return The cron string corresponding to this schedule.
     */
    public String toString() {
        if (null == mCronString) {
            AmgnStringBuilder builder = new AmgnStringBuilder().setDelimeter(" ");
            Set[] fields = new Set[] {mMinuteField, mHourField, mDayOfMonthField, mMonthField, mDayOfWeekField};
            // Months and days of week are stored as Calendar values; these undo the setters' shift.
            int[] offsets = new int[] {0, 0, 0, 1, -1};
            for (int i = 0; i < fields.length; i++) {
                Set field = fields[i];
                if (CollectionUtil.isSet(field)) {
                    Set<String> tokens = compressToRanges(field, offsets[i]);
                    builder.delimitedAppend(StringUtil.join(tokens,","));
                }
                else
                    builder.delimitedAppend("*");
            }
            mCronString = builder.toString();
        }

        return mCronString;
    }

    /**
     * Sets the minute field of the schedule. Valid values are in the range of 0-59.
     * @param minutes The minutes value of the cron string.
     */
    public CronSchedule setMinute(String minutes) {
        mCronString = null;
        mMinuteField = parseField(minutes);
        if (CollectionUtil.isSet(mMinuteField)) {
            for (int field : mMinuteField) {
                if (field < 0 || field > 59)
                    throw new InvalidDataException("Invalid value '" + field + "'! Minute values must be in the range of 0-59.");
            }
        }

        return this;
    }

    /**
     * Sets the hour field of the schedule. Valid values are in the range of 0-23.
     * @param hours The hours value of the cron string.
     */
    public CronSchedule setHour(String hours) {
        mCronString = null;
        mHourField = parseField(hours);
        if (CollectionUtil.isSet(mHourField)) {
            for (int field : mHourField) {
                if (field < 0 || field > 23)
                    throw new InvalidDataException("Invalid value '" + field + "'! Hour values must be in the range of 0-23.");
            }
        }

        return this;
    }

    /**
     * Sets the day of month field of the schedule. Valid values are in the range of 1-31.
     * @param days The day of month value of the cron string.
     */
    public CronSchedule setDayOfMonth(String days) {
        mCronString = null;
        mDayOfMonthField = parseField(days);
        if (CollectionUtil.isSet(mDayOfMonthField)) {
            for (int field : mDayOfMonthField) {
                if (field < 1 || field > 31)
                    throw new InvalidDataException("Invalid value '" + field + "'! Day of month values must be in the range of 1-31.");
            }
        }

        return this;
    }

    /**
     * Sets the month field of the schedule. Valid values are in the range of 1-12.
     * @param months The month value of the cron string.
     */
    public CronSchedule setMonth(String months) {
        mCronString = null;
        mMonthField = parseField(months);
        if (CollectionUtil.isSet(mMonthField)) {

            // Adjust value for Calendar month (0-11)
            Set<Integer> monthAdjustedField = new AmgnOrderedSet<Integer>();

            for (int field : mMonthField) {
                if (field < 1 || field > 12)
                    throw new InvalidDataException("Invalid value '" + field + "'! Month values must be in the range of 1-12.");
                // Worked example: "5" (May) is stored as 4.
                monthAdjustedField.add(field-1);
            }

            mMonthField = monthAdjustedField;
        }

        return this;
    }

    /**
     * Sets the day of week field of the schedule. Valid values are in the range of 0-6.
     * 0 corresponds to Sunday, 1 to Monday, etc.
     * @param days The day of week value of the cron string.
     */
    public CronSchedule setDayOfWeek(String days) {
        mCronString = null;
        mDayOfWeekField = parseField(days);
        if (CollectionUtil.isSet(mDayOfWeekField)) {

            // Adjust value for Calendar day of week (1-7):
            Set<Integer> dayAdjustedField = new AmgnOrderedSet<Integer>();

            for (int field : mDayOfWeekField) {
                if (field < 0 || field > 6)
                    throw new InvalidDataException("Invalid value '" + field + "'! Day of week values must be in the range of 0-6 (0 = Sun).");
                // Worked example: 0 (Sunday) is stored as 1, which is Calendar.SUNDAY, and 6 is
                // stored as 7, Calendar.SATURDAY.
                dayAdjustedField.add(field+1);
            }

            mDayOfWeekField = dayAdjustedField;
        }

        return this;
    }

    /**
     * Returns the next scheduled Date for this schedule.
     * @return The Date of the next scheduled run.
     */
    public Date next() {
        // Initialize to the start of the current minute:
        GregorianCalendar gc = new GregorianCalendar();
        // Zeroing seconds and millis makes the result fall exactly on a minute boundary.
        gc.set(Calendar.MILLISECOND, 0);
        gc.set(Calendar.SECOND, 0);

        // Order matters: each step only moves forward, and a later step that moves resets the lower
        // fields to their first allowed values. The extra minute in adjustForMinute keeps the
        // result strictly after the current minute.
        adjustForMinute(gc);
        adjustForHour(gc);
        adjustForDay(gc);
        adjustForMonth(gc);

        return gc.getTime();
    }

    private void adjustForMinute(Calendar calendar) {
        // Adjust to next minute:
        calendar.add(Calendar.MINUTE, 1);

        if (CollectionUtil.isSet(mMinuteField)) {
            // Every stored minute is 0-59, so this loop ends within 60 steps.
            while (! mMinuteField.contains(calendar.get(Calendar.MINUTE))) {
                calendar.add(Calendar.MINUTE, 1);
            }
        }
    }

    private void adjustForHour(Calendar calendar) {
        if (CollectionUtil.isSet(mHourField)) {
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            while (! mHourField.contains(calendar.get(Calendar.HOUR_OF_DAY))) {
                calendar.add(Calendar.HOUR_OF_DAY, 1);
            }

            // When the hour moved, start from the first allowed minute: at 10:37 with hour "14",
            // 14:37 becomes 14:00, or 14:15 with minutes "15,45".
            if (hour != calendar.get(Calendar.HOUR_OF_DAY)) {
                calendar.set(Calendar.MINUTE, first(mMinuteField));
            }
        }
    }

    private void adjustForDay(Calendar calendar) {
        // Adjust for the desired day:
        if (CollectionUtil.isSet(mDayOfMonthField) || CollectionUtil.isSet(mDayOfWeekField)) {
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            int dayOfWeek  = calendar.get(Calendar.DAY_OF_WEEK);

            // Both day fields must match at once: day of month "13" with day of week "5" advances
            // to the next Friday the 13th.
            while (   (mDayOfMonthField != null && ! mDayOfMonthField.contains(calendar.get(Calendar.DAY_OF_MONTH)))
                   || (mDayOfWeekField != null  && ! mDayOfWeekField.contains(calendar.get(Calendar.DAY_OF_WEEK)))) {
                calendar.add(Calendar.DATE, 1);
            }

            if (dayOfMonth != calendar.get(Calendar.DAY_OF_MONTH) || dayOfWeek != calendar.get(Calendar.DAY_OF_WEEK)) {
                calendar.set(Calendar.MINUTE, first(mMinuteField));
                calendar.set(Calendar.HOUR_OF_DAY, first(mHourField));
            }
        }
    }

    private void adjustForMonth(Calendar calendar) {
        // Adjust for the desired month:
        if (CollectionUtil.isSet(mMonthField)) {
            int year   = calendar.get(Calendar.YEAR);
            int month  = calendar.get(Calendar.MONTH);
            int date   = calendar.get(Calendar.DAY_OF_MONTH);

            // Day fields are rechecked here because changing the month can break a day that
            // matched before.
            while (   ! mMonthField.contains(calendar.get(Calendar.MONTH))
                   || (mDayOfMonthField != null && ! mDayOfMonthField.contains(calendar.get(Calendar.DAY_OF_MONTH)))
                   || (mDayOfWeekField  != null && ! mDayOfWeekField.contains(calendar.get(Calendar.DAY_OF_WEEK)))) {
                // The Gregorian calendar repeats every 400 years, so a date not found within that
                // span never occurs.
                if (calendar.get(Calendar.YEAR) > year + 400)
                    throw new InvalidDataException("The schedule " + StringUtil.singleQuote(toString()) + " never occurs!");
                // On the month's last day, jump to the first day of the next allowed month instead
                // of stepping day by day. DATE is set to 1 before the month is added, so 31
                // January plus one month does not clamp to 28 February.
                if (calendar.get(Calendar.DAY_OF_MONTH) == calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    calendar.set(Calendar.DATE, 1);
                    calendar.add(Calendar.MONTH, 1);
                    while (! mMonthField.contains(calendar.get(Calendar.MONTH))) {
                        calendar.add(Calendar.MONTH, 1);
                    }
                }
                else {
                    calendar.add(Calendar.DATE, 1);
                }
            }

            // If the date moved, minute and hour are reset to their first allowed values.
            if (   year  != calendar.get(Calendar.YEAR)
                || month != calendar.get(Calendar.MONTH)
                || date  != calendar.get(Calendar.DAY_OF_MONTH)) {
                calendar.set(Calendar.MINUTE, first(mMinuteField));
                calendar.set(Calendar.HOUR_OF_DAY, first(mHourField));
            }
        }
    }

    /*
     * The first allowed value of a minute or hour field; 0 when the field is unrestricted.
     */
    private int first(Set<Integer> field) {
        return CollectionUtil.isSet(field) ? Collections.min(field) : 0;
    }

    /*
     * Parse a cron String value.  The valid forms are:
     *
     *   *                  Any value
     *   value              Single value (e.g., "4")
     *   value,value...     List of values (e.g., "4,6,8")
     *   value-value        Range of values (e.g., "1-5")
     *   value-value,...    List of ranges
     */
    private Set<Integer> parseField(String field) {
        Set<Integer> values = null;

        // A value rejected by StringUtil.isSet, or "*", yields null, meaning any value.
        if (StringUtil.isSet(field) && ! field.equals("*")) {
            values = new AmgnOrderedSet<Integer>();
            // Commas and whitespace both separate tokens; a leading separator leaves an empty
            // token, which fails the pattern.
            String[] tokens = field.split("[,\\s]+");

            for (String token : tokens) {
                Matcher matcher = mCronFieldPattern.matcher(token);
                if (! matcher.matches()) {
                    throw new ParseException("The field value " + StringUtil.singleQuote(field) + " could not be parsed!");
                }
                // A digit run too long for an int throws NumberFormatException.
                int value0 = Integer.parseInt(matcher.group(1));
                int value1 = matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : value0;

                // Descending ranges such as "5-1" are rejected.
                if (value1 < value0) {
                    throw new ParseException("The field value " + StringUtil.singleQuote(field) + " could not be parsed!");
                }

                // Ranges are inclusive, so "1-3" adds 1, 2 and 3. Repeated values collapse in the
                // set, so "1-3,2" gives 1, 2 and 3.
                for (int value=value0; value<=value1; value++) {
                    values.add(value);
                }
            }
        }

        return values;
    }


    /*
     * Compresses a set of values to an equivalent set of ranges.  For example, the set (1,4,5,6,7,9)
     * would be compressed to (1,4-7,9).
     */
    private Set<String> compressToRanges(Set<Integer> field, int offset) {
        AmgnOrderedSet<String> tokens = new AmgnOrderedSet<String>();

        // startVal != endVal compares Integer references. This matches value comparison here
        // because autoboxed values from -128 to 127 are cached, and every stored field value lies
        // in 0-59.
        Integer startVal = null, endVal = null;
        for (Integer value : field) {
            value += offset;
            if (null == startVal)
                startVal = value;
            if (null == endVal) {
                endVal = value;
                continue;
            }
            // Any step but +1 closes the current run: in 1,4,5,6,7,9 the jump from 1 to 4 emits
            // "1" and starts a new run at 4, and in 30,0 the step back emits "30".
            if (value - endVal != 1) {
                tokens.add(startVal != endVal ? startVal+"-"+endVal : startVal+"");
                startVal = value;
            }

            endVal = value;
        }

        // Emits the last run. This relies on the field holding at least one value; toString only
        // calls it for set fields.
        tokens.add(startVal != endVal ? startVal+"-"+endVal : startVal+"");

        return tokens;
    }
}
