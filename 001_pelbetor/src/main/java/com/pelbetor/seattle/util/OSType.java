/*
 * Names the operating-system families that are told apart. current checks the os.name prefixes in
 * order and falls back to UNKNOWN; for example, "SunOS" gives SOLARIS.
 */
package com.pelbetor.seattle.util;

public enum OSType {
	WINDOWS,
	MAC,
	LINUX,
	SOLARIS,
	AIX,
	UNKNOWN;

	/** 
	 * Determines the OS type from the "os.name" system property.
	 */
	public static OSType current() {
		OSType opsys = UNKNOWN;
		String name = System.getProperty("os.name");

		if ( name.startsWith("Windows") )  	{ opsys = WINDOWS;  } else 
		if ( name.startsWith("Mac OS") ) 		{ opsys = MAC;      } else 
		if ( name.startsWith("Linux") )  		{ opsys = LINUX;    } else 
		if ( name.startsWith("Solaris") || name.startsWith("SunOS") ) 	{ opsys = SOLARIS;  } else
		if ( name.startsWith("AIX") ) 		{ opsys = AIX;  }
		
		return opsys;
	}	
}
