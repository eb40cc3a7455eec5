package com.pelbetor.seattle.rdb.oracle;

import com.pelbetor.seattle.exception.ExceptionUtil;
import com.pelbetor.seattle.exception.ProgrammingException;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleErrorCode {

	/**
	 * Must stay above the code constants. Their constructors register here during class
	 * initialization; a map initialized later would still be null then.
	 */
	private static Map<String, OracleErrorCode> sUniqueMap = new HashMap<>();
	
	private Integer mCode;
	private String mDescription;
	
	/**
	 * Registers under name(). A second instance with the same number throws ProgrammingException.
	 */
	private OracleErrorCode(int inCode, String inDescription)
	{
		mCode = inCode;
		mDescription = inDescription;
		// Make sure there aren't any duplicates!!
		if (sUniqueMap.containsKey(name()))
		{
			throw new ProgrammingException("Oracle error code " +
					name() + " is already defined!");
		}
		
		// Now initialize the unique map
		sUniqueMap.put(name(), this);
	}

	/**
	 * Answers the description of this Oracle error code. 
	 *
	 * @return	the Oracle error code's description
	 */
	public String getDescription()
	{
		return mDescription;
	}
	
	public static OracleErrorCode valueOf(SQLException inSqle)
	{
		// Searches the full stack trace text, so the first ORA code found anywhere in it is used.
		return valueOf(ExceptionUtil.getStackTrace(inSqle));
	}
	
	public static OracleErrorCode valueOf(String inOracleSQLErrorMessage)
	{
		OracleErrorCode errorCode = null;
		if (inOracleSQLErrorMessage != null)
		{
			// Get pattern matching utility object
			Matcher matcher = sOraCodePattern.matcher(inOracleSQLErrorMessage);
			
			// See if you can find the pattern!
			if (matcher.find()) {
				synchronized (sUniqueMap) {
					// if its an ORA-##### code, look up the known error code
					errorCode = sUniqueMap.get(ORA_PREFIX + matcher.group(1));
					// An unknown code is created on first sight, which registers it. Later lookups and
					// values() return that same instance.
					if (null == errorCode) {
						errorCode = new OracleErrorCode(
								Integer.parseInt(matcher.group(1)),
								matcher.group(3));
					}
				}
			}
		}
		
		// Pass it back
		return errorCode;
	}
	
	public static Collection<OracleErrorCode> values()
	{
		return sUniqueMap.values();
	}

	/**
	 * Zero-pads to five digits, e.g. 60 gives ORA-00060. This is the same key that valueOf builds
	 * from the five matched digits.
	 */
	public String name()
	{
		StringBuilder name = new StringBuilder(ORA_PREFIX);
		name.append(String.format(ORACLE_ERROR_CODE_FORMAT, mCode));
		return name.toString();
	}
	
	public boolean equals(Object inObject)
	{
	  return	inObject != null 	&&
	  				inObject instanceof OracleErrorCode && 
	  				name().equals(((OracleErrorCode)inObject).name());
	}
	
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder(name());
		stringBuilder.append(": ");
		stringBuilder.append(mDescription);
		return stringBuilder.toString();
	}

	//----------------------------------------------
	// Oracle error code attributes
	//----------------------------------------------
	
	private static final String ORA_PREFIX	= "ORA-";
	private static final String ORACLE_ERROR_CODE_FORMAT	= "%05d";

	/**
	 * Group 1 is exactly five digits. Group 3 holds the description, the rest of the line after ": ",
	 * and is null when nothing follows the code.
	 */
	private static Pattern sOraCodePattern = Pattern.compile("ORA-(\\d{5})(:?: (.+))?");
	
	//----------------------------------------------
	// Oracle error code definitions
	//----------------------------------------------

	/**
	 * ORA-00001: Unique constraint violated
	 */
	public static final OracleErrorCode ORA_00001 =
		new OracleErrorCode(
				1, 
				"Unique constraint violated. (Invalid data has been rejected)");

	/**
	 * ORA-00060: deadlock detected while waiting for resource
	 */
	public static final OracleErrorCode ORA_00060 =
		new OracleErrorCode(
				60, 
				"deadlock detected while waiting for resource");
	
	/**
	 * ORA-00600: Internal error (contact support)
	 */
	public static final OracleErrorCode ORA_00600 =
		new OracleErrorCode(
				600, 
				"Internal error (contact support)");
	
	/**
	 * ORA-00942: Table or view does not exist
	 */
	public static final OracleErrorCode ORA_00942 =
		new OracleErrorCode(
				942, 
				"Table or view does not exist");
	
	/**
	 * ORA-00955: name is already used by an existing object
	 */
	public static final OracleErrorCode ORA_00955 =
		new OracleErrorCode(
				955, 
				"name is already used by an existing object");
	
	/**
	 * ORA-01017: Invalid Username/Password
	 */
	public static final OracleErrorCode ORA_01017 =
		new OracleErrorCode(
				1017, 
				"Invalid Username/Password");
	
	/**
	 * ORA-01031: Insufficient privileges
	 */
	public static final OracleErrorCode ORA_01031 =
		new OracleErrorCode(
				1031, 
				"Insufficient privileges");

	/**
	 * ORA-01034: Oracle not available (the database is down)
	 */
	public static final OracleErrorCode ORA_01034 =
		new OracleErrorCode(
				1034, 
				"Oracle not available (the database is down)");	
	
	/**
	 * ORA-01653: unable to extend table &lt;&gt; by 8192 in tablespace &lt;&gt;
	 */
	public static final OracleErrorCode ORA_01653 =
		new OracleErrorCode(
				1653, 
				"unable to extend table <> by 8192 in tablespace <>");
	
	/**
	 * ORA-01654: unable to extend index &lt;&gt; by 8192 in tablespace &lt;&gt;
	 */
	public static final OracleErrorCode ORA_01654 =
		new OracleErrorCode(
				1654, 
				"unable to extend index <> by 8192 in tablespace <>");

	/**
	 * ORA-03113: End-of-file on communication channel (Network connection lost)
	 */
	public static final OracleErrorCode ORA_03113 =
		new OracleErrorCode(
				3113, 
				"End-of-file on communication channel (Network connection lost)");
}
