package com.pelbetor.seattle.util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.SimpleTimeZone;

public class DateUtil
{
    // ========================================
    // Static Variables
    // ========================================
    
    private static SimpleDateFormat sLongDateFormatter =
	new SimpleDateFormat( "HH:mm aa dd MMM yyyy" );

    /**
     * These formatters are shared statics and SimpleDateFormat is not thread-safe, which is why
     * the methods using them are synchronized.
     */
    private static SimpleDateFormat sShortDateFormatter = 
	new SimpleDateFormat( "MM.dd.yyyy" );

	private static SimpleDateFormat sShortYearFirstDateFormatter = 
			new SimpleDateFormat( "yyyy-MM-dd" );

    /**
     * A HashSet, so the order in which parse tries the formats is not fixed; the first format that
     * consumes the whole string wins.
     */
    private static Collection<SimpleDateFormat> sFormats =
		new HashSet<SimpleDateFormat>();

	static
	{
	    sFormats.add( sLongDateFormatter );
	    sFormats.add( sShortDateFormatter );
	    sFormats.add( sShortYearFirstDateFormatter );
	    SimpleDateFormat sdf =
		new SimpleDateFormat( "M/d/yy h:mm a" );
	    // Only the formats added from here on are non-lenient; the three shared ones above keep
	    // the default leniency.
	    sdf.setLenient( false );
	    sFormats.add( sdf );
	    sdf = new SimpleDateFormat( "MMM dd, yyyy" );
	    sdf.setLenient( false );
	    sFormats.add( sdf );	    
	    sdf = new SimpleDateFormat( "MMM dd, yyyy hh:mm aa" );
	    sdf.setLenient( false );
	    sFormats.add( sdf );	    
	    sdf = new SimpleDateFormat( "E MMM dd HH:mm:ss zzz yyyy" );
	    sdf.setLenient( false );
	    sFormats.add( sdf );
	}
	
	private static SimpleDateFormat sYYYYMMDDFormatter =
					new SimpleDateFormat( "yyyyMMdd" );

    private static SimpleTimeZone sPDT = null;
    
    // ========================================
    // Class Methods
    // ========================================
	
	/**
     * Returns a String description of the elapsed time since the given start time.
     * @param startTimeInMillis
     */
    public static String
	getElapsedTimeEstimate( long startTimeInMillis )
    {
	return( getElapsedTimeEstimate( startTimeInMillis, 
					System.currentTimeMillis() ) );
    }

    /**
     * Returns a String description of the elapsed time between two points in
     * time; points in time are given by their longs in terms of milliseconds
     * elapsed since 1 January 1970.
     * @param startTimeInMillis
     * @param endTimeInMillis
     */
    public static String
    getElapsedTimeEstimate( long startTimeInMillis,
			    long endTimeInMillis )
    { 
	// The extra millisecond makes equal start and end times count as 1 ms rather than 0.
	long delta = 
		endTimeInMillis - startTimeInMillis + 1;
	TimeSpan span = TimeSpan.MILLISECOND;
	// The loop keeps the last span not longer than delta and stops at the first longer one. It
	// picks the largest fitting unit only if the TimeSpan values are declared shortest first.
	for( final TimeSpan ts : TimeSpan.values() )
	{
	    if( ts.getMilliseconds() > delta )
	    { break; }
	    span = ts;
	}// end for each span mapping
	
	// Integer division truncates, so the count is whole units only.
	int count = (int)( delta / span.getMilliseconds() );
	String deltaDescription = 
		count + " " + span.getShortName();
	
	// Only spans longer than a minute get a plural "s", and only when the count exceeds 1.
	if( span.getMilliseconds() > 
		    TimeSpan.MINUTE.getMilliseconds()	&& count > 1 )
	{ deltaDescription += "s"; }
	
	return( deltaDescription );
    }// end getElapsedTimeEstimate()
    
    /**
     * Returns a string of the form "HH:mm aa dd MMM yyyy",
     * e.g. "07:23 AM 03 Jan 2007"
     * @param date
     */
    public static synchronized String
    getLongDateString( Date date )
    {
	String dateString = "";
	if( null != date )
	{ dateString = sLongDateFormatter.format( date ); }
	return( dateString );
    }// end getLongDateString()
    

    /**
     * Returns a string of the form "yyyyMMdd"
     * @param date
     */
    public static synchronized String
    getYYYYMMDD( Date date )
    {
      String dateString = "";
      if( null != date )
      { dateString = sYYYYMMDDFormatter.format( date ); }
      return( dateString );
    }// end getYYYYMMDD()

    /**
     * Returns a string of the form "yyyyMMdd"
     */
    public static String
    getCurrentYYYYMMDD()
    {
      return( getYYYYMMDD( new Date() ) );
    }// end getCurrentYYYYMMDD()

    /**
     * Returns a string of the form 09.13.2007
     * @param d
     */
    public static synchronized String
    getShortDateString( Date d )
    {
	String dateString = "";
	if( null != d )
	{ dateString = sShortDateFormatter.format( d ); }
	return( dateString );
    }// end getShortDateString()

	/**
	 * Returns a string of the form 2007-09-13
	 * @param d
	 */
	public static synchronized String
	getShortYearFirstDateString( Date d )
	{
	String dateString = "";
	if( null != d )
	{ dateString = sShortYearFirstDateFormatter.format( d ); }
	return( dateString );
	}// end getShortYearFirstDateString()
	
	/**
	 * Returns a description of the time elapsed since the given start time.
	 * @param startTimeInMillis
     */
    public static String getElapsedTimeString( final long startTimeInMillis )
    {
        return getElapsedTimeString( startTimeInMillis, System.currentTimeMillis() );
    } // end getElapsedTimeString()

    /**
     * Returns a description of the time elapsed between two points in time in HH:MM:SS
     * format; points in time are given by their longs in terms of milliseconds
     * elapsed since 1 January 1970.
     * @param startTimeInMillis start time in milliseconds
     * @param endTimeInMillis end time in milliseconds
     */
    public static String getElapsedTimeString( final long startTimeInMillis,
                                               final long endTimeInMillis )
    {
        String deltaDescription;

        final long delta = endTimeInMillis - startTimeInMillis;

        // For example, 3,725,500 ms is 3725 s, which is 62 min 5 s, which is 1 h 2 min 5 s, giving
        // "01:02:05". Hours do not wrap at 24, and the leftover millis are not shown.
        if( delta >= 1000 )
        {
            // Convert the millis into seconds
            long remainingSeconds = delta / 1000;

            // Pull off the UI leftover millis
            final long remainingMillis = delta % 1000;

            long minutes = 0;
            long hours = 0;
            if( remainingSeconds >= 60 )
            {
                minutes = remainingSeconds / 60;
                remainingSeconds = remainingSeconds % 60;
                if( minutes >= 60 )
                {
                    hours = minutes / 60;
                    minutes = minutes % 60;
                }
            } // end if hour+min+sec value
            deltaDescription =
                    String.format("%02d:%02d:%02d", hours, minutes, remainingSeconds);
        }
        else
        { deltaDescription = String.format("%02d:%02d:%02d.%03d",0,0,0,delta); }
        return( deltaDescription );
    } // end getElapsedTimeString()

    /**
     * Returns a string that describes the uptime in "x day(s), HH:MM:SS"
     * format where x is an integer representing the number of days, HH is
     * a 0-padded 2-character representation of the number of hours, MM is
     * a 0-padded 2-character representation of the number of minutes, ss is
     * a 0-padded 2-character representation of the number of seconds
     * @param uptime
     */
    public static String getUptimeString( long uptime )
    {
	// uptime is a start timestamp, not a duration. Whole days since then are counted first.
	int days =
		(int)((System.currentTimeMillis() - uptime) /
							TimeSpan.DAY.getMilliseconds());

	String uptimeDescription = null;
	if( days > 0 )
	{
	    // Moving the start forward by the whole days leaves only the sub-day remainder. A start 26
	    // h ago gives "1 day, 02:00:00".
	    uptime += (days * TimeSpan.DAY.getMilliseconds());

	    uptimeDescription =
		String.format( "%d day%s, %s",
			       days,
			       ((days > 1) ? "s" : ""),
			       getElapsedTimeString( uptime ) );
	} // end if days up
	else
        {
            uptimeDescription = getElapsedTimeString( uptime );
        }// end if no days have passed

	return( uptimeDescription );
    }// end getUptimeString()
    
    /**
     * Attempts to parse the string with each of the known formats; a format
     * matches only if it consumes the whole string.
     * @param timeString to parse
     * @return the parsed Date, or null if no format matched
     */
     public static Date parse( final String timeString )
     { return( parse( timeString, sFormats ) ); }

     public static synchronized
     Date parse( final String timeString, 
					   Collection<? extends DateFormat> formatters )
     {
		 Date date = null;
		 for( final DateFormat sdf : formatters )
		 {
			 try
			 {
				 // If the string from user got parsed and still has
				 // unparsed portions, user
				 // input not a direct match for this particular sdf
				 final ParsePosition position = new ParsePosition( 0 );
				 // A format may parse only a prefix. For example, "MM.dd.yyyy" stops at index 10
				 // in "09.13.2007 extra", which is shorter than the full length of 16, so that
				 // result is dropped.
				 date = sdf.parse( timeString, position );
				 if( date != null )
				 { 
					 if ( position.getIndex() != timeString.length() )
					 {
						 date=null;
						 continue;
					 }
					 break; 
				 }
			 }
			 catch( Exception e )
			 {
			//if parsing failed, user input not a direct match for this 
					// particular sdf
			 }
		 } // end of if for each sdf
		 return( date );
     }// end parse()

	 /**
	  * Access the pacific standard time calendar zone.
	  */
	 public static synchronized Calendar
	 getPacificStandardTimeCalendar()
	 {
	     if( null == sPDT )
	     {
		 // The standard offset is -8 h, which is -28,800,000 ms. The zone is built once and reused
		 // by later calls.
		 sPDT = new SimpleTimeZone( -8 * 60 * 60 * 1000,
											   "US/Pacific" ); 
		 // Daylight time starts on the second Sunday of March and ends on the first Sunday of
		 // November, each at 2:00, which is 7,200,000 ms.
		 sPDT.setStartRule( Calendar.MARCH, 2, 1, 
				2 * 60 * 60 * 1000 );
		 sPDT.setEndRule( Calendar.NOVEMBER, 1, 1, 
				 2 * 60 * 60 * 1000 );
	     }// end if sPDT got to be not null
	     // A fresh calendar is returned on every call, so callers may change it freely.
	     return( new GregorianCalendar( sPDT ) );
	 }//end getPacificStandardTimeCalendar()

	// Returns the delta from the given date to now, in units of the given span.
	 public static synchronized float getDeltaFromNow( Date d, TimeSpan ts )
	 {
	     return( getDelta( d, 
				   new Date(), 
				   ts ) );
	 }// end getDeltaFromNow()
	
	 public static synchronized float getDelta( final Date startDate,
						final Date endDate,
						final TimeSpan truncateTime )
	 {
	     float deltaFromStartToEnd = 0.0f;
	     // Fixed-length spans are a direct division; calendar spans such as months are stepped
	     // below.
	     if( truncateTime.isConsistentDuration() )
	     {
		 deltaFromStartToEnd =
		     ( endDate.getTime() - startDate.getTime() ) /
			(float) truncateTime.getMilliseconds();
	     } // end if consistent duration
	     else
	     {
		 Calendar calCtrl1 = getPacificStandardTimeCalendar();
		 Calendar calCtrl2 = getPacificStandardTimeCalendar();
		 calCtrl1.setTime( startDate );
		 calCtrl2.setTime( endDate );
		 calCtrl1.add( truncateTime.getCalendarField(),
			       1 );
		 // Counts whole units by stepping one unit at a time from the start. For a MONTH span, Jan
		 // 15 to Mar 20 reaches Feb 15 and Mar 15, then stops at Apr 15.
		 while( calCtrl1.compareTo( calCtrl2 ) <= 0 )
		 {
		     deltaFromStartToEnd += 1;
		     calCtrl1.add( truncateTime.getCalendarField(),
			       1 );
		 }// end while not reached calCtrl2 in iteration
		 // Steps back to the last whole unit not after the end (Mar 15 in the example). The 5
		 // remaining days are divided by March's 31 days, giving about 2.16. Only MONTH uses
		 // days-in-month; other calendar spans use days-in-year.
		 calCtrl1.add( truncateTime.getCalendarField(),
			       -1 );
		 // Whole remaining days as a fraction of the span's length in days;
		 // the division is a cheap approximation
		 deltaFromStartToEnd+=
		    ( (float)( ( calCtrl2.getTimeInMillis() - 
			calCtrl1.getTimeInMillis() ) / 
			TimeSpan.DAY.getMilliseconds() ) ) /
		    calCtrl2.getActualMaximum
			( 
			    truncateTime == TimeSpan.MONTH ? 
			    Calendar.DAY_OF_MONTH : Calendar.DAY_OF_YEAR 
			);
	     } // end if inconsistent duration
	     return( deltaFromStartToEnd );
	 }//end getDelta()
    
} // end class DateUtil
