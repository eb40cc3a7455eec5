package com.pelbetor.seattle.util.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** FileFilter that matches the whole filename against a regular expression. */
public class RegexFileFilter implements FileFilter, FilenameFilter
{

	Pattern mPattern;
	
	public RegexFileFilter(String regex)
	{
		super();
		// Compiled once. An invalid regex throws PatternSyntaxException here.
		mPattern = Pattern.compile(regex);
	}

	public boolean accept(File pathname)
	{
		Matcher m = mPattern.matcher(pathname.getName());
		// matches() needs the whole name to fit: "a.*" accepts "abc" but not "xabc".
		return m.matches();
	}

	public boolean accept(File dir, String name)
	{
		Matcher m = mPattern.matcher(name);
		return m.matches();
	}
}
