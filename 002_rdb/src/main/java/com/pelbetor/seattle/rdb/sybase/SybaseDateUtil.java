package com.pelbetor.seattle.rdb.sybase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class to handle the requirement of converting java.util.Date objects to Sybase
 * date format. */

public class SybaseDateUtil
{
  private static final String SYBASE_DATE_FORMAT = "MMM dd yyyy hh:mm:ssa";      // May 10 2001 01:24:00PM
  /**
   * SimpleDateFormat is not thread-safe, so this one shared instance is used only inside the
   * synchronized method below. It writes English month names and uses the JVM default time zone.
   */
  private static SimpleDateFormat sFormatter = new SimpleDateFormat(SYBASE_DATE_FORMAT, Locale.US);

  public static synchronized String getSpecificSQLString(Date date)
  { StringBuffer buf = new StringBuffer();
    // Date values are wrapped in single quotes for use as SQL literals.

    buf.append("'");
    buf.append( sFormatter.format(date) );
    buf.append("'");

    return buf.toString();
  }
}
