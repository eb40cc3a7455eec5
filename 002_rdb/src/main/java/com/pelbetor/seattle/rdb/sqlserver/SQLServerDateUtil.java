/*
 * Turns a Date into a SQL Server convert expression, using one shared formatter.
 */
package com.pelbetor.seattle.rdb.sqlserver;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats dates as SQL Server datetime expressions.
 */
public class SQLServerDateUtil {
	private final static String JAVA_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static SimpleDateFormat sFormatter = new SimpleDateFormat(JAVA_DATE_FORMAT);

	/**
	 * SimpleDateFormat is not thread-safe, so the method is synchronized. Style 20 matches the
	 * yyyy-MM-dd HH:mm:ss text.
	 */
	public static synchronized String getSpecificSQLString(Date dateToConvert) {
		return "convert(datetime, '" + sFormatter.format(dateToConvert) + "', 20)";
	}
}
