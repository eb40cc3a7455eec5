package com.pelbetor.seattle.util.io;

import com.pelbetor.seattle.util.Debug;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
 * This class returns an iterator that iterates over the complete directory
 * tree returning all files and sub files.
 *
 */
public class FileFinder implements Iterator<File>
{
	//
	//	Private Fields
	//
	private List<File>			mFiles			= new LinkedList<File>();
	/**
	 * Every file is gathered eagerly in the constructor. Iteration walks that fixed list, so later
	 * filesystem changes are not seen.
	 */
	private Iterator<File>		mFilesIterator	= null;

	private static Debug		debug			= Debug.getInstance();

	
	/**
	 * Given the file object (either a directory or just a single file), this
	 * constructor will add all the files to the iterator.
	 *
	 * @param file		The file object to start with.
	 * @throws FileNotFoundException	If the given file does not exist.
	 */
	public FileFinder(final File file) throws FileNotFoundException
	{
		this(file, null);
	}
	
	/**
	 * Given the file object (either a directory or just a single file), this
	 * constructor will add all the files to the iterator.
	 *
	 * @param file		The file object to start with.
	 * @param filter	A file filter that filters out the desired files.
	 * @throws FileNotFoundException	If the given file does not exist.
	 */
	public FileFinder(final File file, final FileFilter filter) throws FileNotFoundException
	{
		// Existence is checked only once, here.
		if (!file.exists())
		{
			throw new FileNotFoundException("Couldn't find '" + file.getPath() + "'");
		}
		
		// Use a stack to keep track of directories we need to traverse in the filesystem.
		Stack<File> dirsToVisit = new Stack<File>();
		
		// Add the file we were called with to the stack.
		dirsToVisit.add(file);
		
		// Simulate recursion using the stack.  As long as the stack is not empty
		// keep pulling out entries (directories), adding files in them to the
		// iterator and adding subdirectories to the stack for later traversal.
		// This will implement a depth first search of the filesystem.
		while (!dirsToVisit.empty())
		{
			// A stack pops the most recently pushed entry first. The walk is depth-first, and
			// siblings come out in reverse of listFiles order.
			File f = dirsToVisit.pop();
			
			// The starting file and every directory are also tested by the filter. A rejected
			// directory is left out of the results but is still descended into.
			if (filter == null || filter.accept(f))
			{
				if (debug.isDebugOn())	debug.msg("Adding " + f.getPath());
				mFiles.add(f);
			}
			else
			{
                if (debug.isDebugOn()) debug.msg("Skipping " + f.getPath());
			}
			
			// If the current file entry is a directory, then get all the subdirectories to add.
			if (f.isDirectory())
			{
			    List<File> newDirs = getFileList(f, filter);
			    dirsToVisit.addAll(newDirs);
			}
		}
		mFilesIterator = mFiles.iterator();
	}
	
	/** @see Iterator#hasNext()*/
	public boolean hasNext()
	{
		return mFilesIterator.hasNext();
	}
	
	/** @see Iterator#next() */
	public File next()
	{
		// Past the end, this throws the list iterator's NoSuchElementException.
		return mFilesIterator.next();
	}

	/** Does nothing; removal is not supported. */
	public void remove() throws UnsupportedOperationException
	{
	}
	
	//
	//	Private methods
	//
	
	/**
	 * This method returns a list of all the files that are in the
	 * specified directory.  The files returned will be accepted
	 * by the specified file filter, or be directories.  If the file filter
	 * is null, then all the files in this directory will be returned.
	 * 
	 * @param dir			The directory to look in.
	 * @param filter		A file filter to filter the results.
	 * @return				A list of files that are in that directory.
	 */
	private List<File> getFileList(final File dir, final FileFilter filter)
	{
        List<File> list = new ArrayList<File>();
        File[] files = dir.listFiles();
        if (files == null)
        {
            return list;
        }
		for (File f : files)
		{
			// Directories are always kept, so their contents are still searched even when the
			// filter rejects the directory itself.
			if (filter == null || f.isDirectory() || filter.accept(f))
			{
				list.add(f);
			}
		}
		return list;
	}
}
