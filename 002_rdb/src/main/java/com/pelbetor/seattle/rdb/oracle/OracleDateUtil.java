/*
 * Builds an Oracle to_date call from a Date, pairing a Java pattern with the Oracle mask that
 * reads the same 12-hour layout.
 */
package com.pelbetor.seattle.rdb.oracle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OracleDateUtil {

	/**
	 * SimpleDateFormat keeps state, so this shared instance is used only inside the synchronized
	 * method; Locale.US fixes the AM/PM text.
	 */
	private static SimpleDateFormat sFormatter = new SimpleDateFormat("yyyy MM dd hh:mm:ssa", Locale.US);
	
	private static final String JAVA_DATE_FORMAT 	= "yyyy MM dd hh:mm:ssa";
	private static final String ORACLE_DATE_FORMAT 	= "YYYY MM DD HH12:MI:SSAM";
	
	/**
	 * A time of 14:07:09 formats as 02:07:09PM, which HH12:MI:SSAM parses back.
	 */
	public static synchronized String getSpecificSQLString(Date inValue)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("to_date('");
		builder.append(sFormatter.format(inValue));
		builder.append("','");
		builder.append(ORACLE_DATE_FORMAT);
		builder.append("')");

		return builder.toString();
	}
}
