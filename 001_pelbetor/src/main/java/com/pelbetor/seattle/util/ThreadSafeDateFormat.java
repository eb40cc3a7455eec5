package com.pelbetor.seattle.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class is a thread-safe wrapper around the DateFormat class. Most (if not all) methods in DateFormat aren't
 * thread-safe.
 * <p>
 * The way this is implemented is that there's a separate date format instance per thread. The date format for a
 * thread is created from the stored pattern and locale the first time that thread uses it.
 * <p>
 * You need to do <u>all</u> date formatting through this wrapper - any time you keep your own reference to an instance
 * of this type, you run the risk of keeping the same reference around and using it across multiple threads.
 */ 
public class ThreadSafeDateFormat {

    /**
     * A ThreadLocal to store the date format per thread.
     */
    private ThreadLocal<DateFormat> mFormatter = new ThreadLocal<DateFormat>();
    
    /**
     * The pattern to use when creating the date format, and the locale to use when creating
     * it.
     */
    private String mPattern;
    private Locale mLocale;

    /**
     * <p>
     * This is the default constructor. It takes in a string which will
     * be the pattern used to generate the format.
     * </p>
     * <p>
     * The pattern format is identical to SimpleDateFormat.
     * </p>
     * 
     * @param pattern The date format pattern 
     */
    public ThreadSafeDateFormat(String pattern) {
        // The default locale is read once here; a later change to the JVM default does not affect
        // this instance.
        this(pattern, Locale.getDefault());
    }

    /**
     * <p>
     * This constructor makes it possible to specify a locale to use
     * in transforming a date object, in addition to the pattern to use
     * for the date.
     * </p>
     * 
     * @param pattern The date format pattern
     * @param locale  The locale to use for internationalized formats
     */
    public ThreadSafeDateFormat(String pattern, Locale locale) {
        mPattern = pattern;
        mLocale = locale;
    }
    
    /**
     * Set the timezone to use for formatting. This has to be done every time a new thread is used.
     * 
     * @param timeZone the timezone to use when formatting a date
     */
    public synchronized void setTimeZone(TimeZone timeZone) {
        // Changes only the calling thread's formatter; other threads keep the default zone until
        // they call this themselves.
        getFormatter().setTimeZone(timeZone);
    }
    
    /**
     * Format a date object using the pattern given when this class was constructed.
     * 
     * @param date the date to format
     * 
     * @return the formatted date
     */
    public synchronized String format(Date date) {
        return getFormatter().format(date);
    }
    
    /**
     * Parse a date string into an date object based on the pattern passed in during construction.
     * 
     * @param dateString the string to parse
     * 
     * @return the parsed date
     * 
     * @throws ParseException if the date can't be parsed with the given pattern
     * 
     * @see DateFormat#parse(String)
     */
    public synchronized Date parse(String dateString) throws ParseException {
        // SimpleDateFormat parses leniently by default, so an out-of-range field such as month 13
        // rolls over into the next year instead of failing.
        return getFormatter().parse(dateString);
    }

    /**
     * Retrieve the date format for this thread.
     * 
     * @return this threads date format
     */
    private DateFormat getFormatter() {
        
        // The ThreadLocal belongs to this instance, so two instances never share a formatter, even
        // on the same thread.
        DateFormat formatter = mFormatter.get();
        
        if (null == formatter) {
            // Each thread builds its own SimpleDateFormat on first use, so an invalid pattern
            // throws IllegalArgumentException at the first format, parse or setTimeZone call in
            // each thread, not in the constructor.
            formatter = new SimpleDateFormat(mPattern, mLocale);
            mFormatter.set(formatter);
        }
        
        return formatter;
    }

    
}
