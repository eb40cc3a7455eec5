/*
 * Accepts files whose simple name starts with a fixed, case-sensitive prefix; both accept methods
 * test only the name, so the directory argument never affects the result.
 */
package com.pelbetor.seattle.util.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

/**
 * FileFilter that matches beginning of filename.
 */
public class PrefixFileFilter implements FileFilter, FilenameFilter
{
	private String mPrefix;

	public PrefixFileFilter(String prefix)
	{
		super();
		mPrefix = prefix;
	}

	public boolean accept(File file)
	{
		return file.getName().startsWith(mPrefix);
	}

	public boolean accept(File dir, String name)
	{
		return name.startsWith(mPrefix);
	}
}
