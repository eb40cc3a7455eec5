/*
 * Holds an operating system's type with an optional name and version, either taken from the
 * running JVM's os.name and os.version properties or parsed from text. toString appends the name,
 * the version and then the type in brackets, with " " as the delimiter, which is the shape
 * valueOf's pattern reads back. Text without a bracketed type falls back to a keyword guess of the
 * type and keeps no name or version.
 */
package com.pelbetor.seattle.util;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Captures an operating system's type, name and version.
 */
public class OS implements Serializable {

	/**
	 * Group 1 is optional text before a space, and group 2 is the type inside brackets. For
	 * example, "Mac OS X 10.6 [MAC]" gives "Mac OS X 10.6" and "MAC".
	 */
	private static final Pattern sPattern = Pattern.compile("(?:(.+) )?\\[(.+)\\]");

	private OSType mType;
	private String mName;
	private String mVersionString;

	public OS(OSType type) {
		if (null == type) {
			throw new RuntimeException("The OSType cannot be null!");
		}

		mType = type;
	}

	public OS(OSType type, String versionString) {
		this(type);
		mVersionString = versionString;
	}

	public static OS current() {
		return new OS(OSType.current()).setName(System.getProperty("os.name")).setVersionString(System.getProperty("os.version"));
	}

	public static OS valueOf(String aOsStr) {
		OS os;
		Matcher matcher = sPattern.matcher(aOsStr);

		if (matcher.matches()) {
			// This is the enum name lookup, so a bracketed value that is not an exact constant
			// name, such as [mac], throws IllegalArgumentException.
			os = new OS(OSType.valueOf(matcher.group(2)));

			if (StringUtil.isSet(matcher.group(1))) {
				String nameAndVersion = matcher.group(1).trim();

				// The version is the last space-separated token; the rest is the name.
				int pos = nameAndVersion.lastIndexOf(" ");

				if (pos > 0) {
					os.setName(nameAndVersion.substring(0, pos));
					os.setVersionString(nameAndVersion.substring(pos + 1));
				}
				else {
					// A single token, as in "Linux [LINUX]", becomes the name with no version.
					os.setName(nameAndVersion);
				}
			}
		}
		else {
			OSType type;
			// The checks run in the order Windows, Mac, Linux, Solaris against the upper-cased
			// text. AIX and UNKNOWN are never produced here, and unmatched text throws.
			String osStr = aOsStr.toUpperCase();

			if (osStr.contains("WINDOWS")) {
				type = OSType.WINDOWS;
			}
			else if (osStr.contains("MAC")) {
				type = OSType.MAC;
			}
			else if (osStr.contains("LINUX")) {
				type = OSType.LINUX;
			}
			else if (osStr.contains("SOLARIS")) {
				type = OSType.SOLARIS;
			}
			else {
				throw new RuntimeException("Unexpected OS String structure: " + StringUtil.singleQuote(aOsStr));
			}

			os = new OS(type);
		}

		return os;
	}

	public OS setName(String name) {
		mName = name;
		return this;
	}

	public String getName() {
		return mName;
	}

	public OSType getType() {
		return mType;
	}

	public OS setVersionString(String versionString) {
		mVersionString = versionString;
		return this;
	}

	public String getVersionString() {
		return mVersionString;
	}


	@Override
	public String toString() {
		AmgnStringBuilder buf = new AmgnStringBuilder().setDelimeter(" ");

		if (StringUtil.isSet(getName())) {
			buf.append(getName());
		}

		if (StringUtil.isSet(getVersionString())) {
			buf.delimitedAppend(getVersionString());
		}

		buf.delimitedAppend("[" + getType() + "]");
		return buf.toString();
	}


}
