package com.pelbetor.seattle.util.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

/**
 * FileNameFilter is a filename filter that accepts files whose name
 * exactly matches the given name.
 *
 */
public class FileNameFilter implements FileFilter, FilenameFilter
{
	protected static final String SEP = System.getProperty("file.separator");

	private String mFileName;


	/** Ctor for a FileNameFilter. The name argument defines a filename to be included.
	 * @param name The filename to include */
	public FileNameFilter(final String name)
	{
		mFileName = name;
	}

	/**
	 * Does the file pass the filter?
	 * @param file The file to check
	 * @return True if the file matches the filename for this file filter, false otherwise.
	 */
	public boolean accept(final File file)
	{
		// The match is exact and case-sensitive against the last path component only. For example,
		// "dir/a.txt" matches the name "a.txt".
		return file.getName().equals(mFileName);
	}

	/**
	 * Does the file pass the filter?
	 * @param dir The driectory as a File object
	 * @param file The name of the file (does not include the containing directorty)
	 * @return True if the file matches the filename for this file filter, false otherwise.
	 */
	public boolean accept(final File dir, final String file)
	{
		// A configured name containing the separator is compared with the whole name argument.
		// Otherwise only the last component of the argument is compared.
		String fileName = (mFileName.indexOf(SEP) >= 0) ? file : new File(file).getName();
		return (mFileName.equals(fileName));
	}

	/**
	 * Returns a String representation of this FileNameFilter.
	 * @return a String representation of this FileNameFilter.
	 */
	public String toString()
	{
		// BeaconUtil puts this text into its error messages, for example "FileName = 'a.txt".
		return ("FileName = '" + mFileName);
	}

}
