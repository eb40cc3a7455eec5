/*
 * Guesses the operating system from a browser user-agent string by splitting it on parentheses and
 * semicolons and checking each trimmed token's start; returns null when nothing matches.
 */
package com.pelbetor.seattle.util;

public class HttpUtil 
{
	public static OS getOSFromUserAgentString(String userAgentString)
	{
		OS os = null;
		
		if (StringUtil.isSet(userAgentString))
		{
			String[] values = userAgentString.split("[\\(;\\)]");
			
			for(String value : values)
			{
				value = value.trim();
				
				if ( value.toUpperCase().startsWith("WINDOWS"))
				{					
					// "Windows NT 10.0" gives "NT 10.0"; a later Windows token wins only if it
					// brings a version the earlier one lacked.
					String vers = (8 < value.length()) ? value.substring(8) : null;
					if ( (null == os) || ((vers != null) && (null == os.getVersionString())))
					{
						os = new OS(OSType.WINDOWS).setVersionString(vers);
					}
				}
				else if ( value.toUpperCase().startsWith("MACINTOSH"))
				{
					os = new OS(OSType.MAC);
					break;
				}
				else if ( value.toUpperCase().startsWith("LINUX"))
				{
					os = new OS(OSType.LINUX);
					break;
				}
			}
		}
		
		return os;		
	}
}
