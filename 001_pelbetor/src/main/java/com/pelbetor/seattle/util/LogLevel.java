/*
 * Ranks log levels by number, with OFF highest; a level passes a threshold when its number is at
 * least the threshold's.
 */
package com.pelbetor.seattle.util;

public enum LogLevel 
{
	OFF		(30),
	ERROR	(25),
	WARNING	(20),
	DEFAULT	(15),
	INFO	(10),
	DEBUG	(5),
	DEBUG_VERBOSE	(0);

	private int mLevel;

	private LogLevel(int level) {
		mLevel = level;
	}

	public boolean atOrAboveLevel(LogLevel logLevel) {
		return IntUtil.compare(mLevel, logLevel.mLevel) >= 0;
	}
}
