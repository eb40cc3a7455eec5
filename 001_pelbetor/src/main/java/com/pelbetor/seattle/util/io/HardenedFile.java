package com.pelbetor.seattle.util.io;

import com.pelbetor.seattle.util.ThreadUtil;
import com.pelbetor.seattle.util.TimeSpan;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;

/**
 * This class is meant to harden up the java.io.File by retrying operations that fail,
 * waiting a little longer before each retry.
 */
public class HardenedFile extends File {
	
	/**
	 * Retry k sleeps k times this many seconds. The checks start k at 2 and the stream getters
	 * start it at 1.
	 */
	private int mInitialRetryDelaySec = 1;
	/**
	 * With the defaults, exists, canRead and canWrite make up to 5 checks and sleep 2+3+4+5 = 14
	 * s. The getters make up to 6 attempts and sleep 1+2+3+4+5 = 15 s.
	 */
	private int mMaxRetries = 4;

	
	public HardenedFile(String pathname) {
		super(pathname);
	}
	
	public HardenedFile(String parent, String child) {
		super(parent, child);
	}
	
	public HardenedFile(File parent, String child) {
		super(parent, child);
	}
	
	public HardenedFile(URI uri) {
		super(uri);
	}
	
	public void setInitialRetryDelaySec(int seconds) {
		mInitialRetryDelaySec = seconds;
	}
	
	public int getInitialRetryDelaySec() {
		return mInitialRetryDelaySec;
	}
	
	public void setMaxRetries(int maxRetries) {
		mMaxRetries = maxRetries;
	}
	
	public int getMaxRetries() {
		return mMaxRetries;
	}
	
	/**
	 * Determines if the file does NOT exist, without retrying.
	 */
	public boolean absent() {
		// There is no retry here, so mkdirs can test for the path without waiting up to 14 s.
		return (!super.exists());
	}
	
	@Override
	public boolean exists() {
		boolean exists = super.exists();
		int count = 1;
		// count is bumped before the sleep, so the first wait is 2 * mInitialRetryDelaySec. A max
		// of 0 or less gives a single check.
		while (!exists && (count++ <= mMaxRetries)) {
			ThreadUtil.sleep((count * mInitialRetryDelaySec) * TimeSpan.SECOND.getMilliseconds());
			exists = super.exists();
		}
		return exists;
	}
	
	@Override
	public boolean canRead() {
		int count = 1;
		boolean readable = super.canRead();
		while (!readable && (count++ <= mMaxRetries)) {
			ThreadUtil.sleep((count * mInitialRetryDelaySec) * TimeSpan.SECOND.getMilliseconds());
			readable = super.canRead();
		}
		return readable;
	}
	
	@Override
	public boolean canWrite() {
		int count = 1;
		boolean writable = super.canWrite();
		while (!writable && (count++ <= mMaxRetries)) {
			ThreadUtil.sleep((count * mInitialRetryDelaySec) * TimeSpan.SECOND.getMilliseconds());
			writable = super.canWrite();
		}
		return writable;
	}
	
	@Override
	public HardenedFile[] listFiles() {
		// A null listing, for a path that is not a directory or on an I/O error, stays null.
		return convertFileArray(super.listFiles());
	}
	
	@Override
	public HardenedFile[] listFiles(FilenameFilter filter) {
		return convertFileArray(super.listFiles(filter));
	}
	
	@Override
	public HardenedFile[] listFiles(FileFilter filter) {
		return convertFileArray(super.listFiles(filter));
	}
	
	/**
	 * Reads the content of the file into a string.
	 * 
	 * @return The content of the file.
	 * @throws IOException
	 */
	public String read() throws IOException {
		FileReader inFile = null;
		String content = "";
		// The reader is closed even when reading throws. Opening it is retried.
		try {
				inFile = getFileReader();
				content = StreamUtil.read(inFile);
		} finally {
			if (inFile != null)	{
				inFile.close();
			}
		}
		return content;
	}
	
	/**
	 * Creates the dir, retrying a few times with increasing delays.
	 */
	@Override
	public boolean mkdirs() {
		
		// Any existing path, file or directory, returns false, as File.mkdirs does.
		if (absent()==false) {
			return false;
		}

		// try to create the dir.
		if (doMkdirs() == false) {
			// If doMkdirs failed but the path now exists, it counts as created and true is
			// returned.
			if (absent()) {

				// try again, after 1, 2 and 5 s. mMaxRetries is left as the caller set it: no
				// check here retries.

				ThreadUtil.sleep(TimeSpan.SECOND.getMilliseconds());
				if (doMkdirs() == false) {
					if (absent()) {
						ThreadUtil.sleep(2 * TimeSpan.SECOND.getMilliseconds());
						if (doMkdirs()==false) {
							if (absent()) {
								ThreadUtil.sleep(5 * TimeSpan.SECOND.getMilliseconds());
								if (doMkdirs() == false) {
									System.out.println("the dir '" + getPath()
											+ "' could not be created!");
									return false;
								}
							}

						}
					}
				}
			}
		}
		
		return true;
	}

	/**
	 * Gets a java.io.FileInputStream in a hardened way.
	 * 
	 * @throws FileNotFoundException
	 */
	public FileInputStream getFileInputStream() throws FileNotFoundException {
		FileInputStream fis = null;
		int count = 0;
		while (null == fis) {
			try {
				fis = new FileInputStream(this);
			} catch (FileNotFoundException e) {
				// count++ compares before it increments, so with 4 retries the 6th failure is
				// rethrown.
				if (count++ > mMaxRetries) {
					throw e;
				} else {
					ThreadUtil.sleep((count * mInitialRetryDelaySec)
							* TimeSpan.SECOND.getMilliseconds());
					continue;
				}
			}
		}
		return fis;
	}
	
	/**
	 * Gets a java.io.FileOutputStream in a hardened way.
	 * 
	 * @throws FileNotFoundException
	 */
	public FileOutputStream getFileOutputStream() throws FileNotFoundException {
		FileOutputStream output = null;
		int count = 0;
		while (null == output) {
			try {
				output = new FileOutputStream(this);
			} catch (FileNotFoundException e) {
				if (count++ > mMaxRetries) {
					throw e;
				} else {
					ThreadUtil.sleep((count * mInitialRetryDelaySec)
							* TimeSpan.SECOND.getMilliseconds());
					continue;
				}
			}
		}
		return output;
	}
	
	/**
	 * Gets a java.io.FileReader in a hardened way.
	 * 
	 * @throws FileNotFoundException
	 */
	public FileReader getFileReader() throws FileNotFoundException {
		FileReader reader = null;
		int count = 0;
		while (null == reader) {
			try {
				reader = new FileReader(this);
			} catch (FileNotFoundException e) {
				if (count++ > mMaxRetries) {
					throw e;
				} else {
					ThreadUtil.sleep((count * mInitialRetryDelaySec)
							* TimeSpan.SECOND.getMilliseconds());
					continue;
				}
			}
		}
		return reader;
	}
	
	/**
	 * Gets a java.io.FileWriter in a hardened way.
	 * 
	 * @throws IOException
	 */
	public FileWriter getFileWriter() throws IOException {
		FileWriter writer = null;
		int count = 0;
		while (null == writer) {
			try {
				// Only FileNotFoundException is retried. Any other IOException from FileWriter
				// propagates at once.
				writer = new FileWriter(this);
			} catch (FileNotFoundException e) {
				if (count++ > mMaxRetries) {
					throw e;
				} else {
					ThreadUtil.sleep((count * mInitialRetryDelaySec)
							* TimeSpan.SECOND.getMilliseconds());
					continue;
				}
			}
		}
		return writer;
	}

    
	/**
	 * Converts an array of java.io.File into an array of HardenedFile.
	 * 
	 * @param files
	 * @return the converted array, or null if files is null
	 */
	private HardenedFile[] convertFileArray(File[] files) {
		HardenedFile[] hardenedFiles = null;
		if (files != null) {
			hardenedFiles = new HardenedFile[files.length];
			int count = 0;
			for (File file : files) {
				// Each entry is rebuilt from parent and name, so it keeps the listed path but gets
				// default retry settings, not this instance's.
				hardenedFiles[count++] = new HardenedFile(file.getParentFile(), file.getName());
			}
		}
		return hardenedFiles;
	}
	
	/**
	 * Helper for "mkdirs()" that mimics what java.io.File#mkdirs does: <br>
	 * 1. Check the .mkdir's return value <br>
	 * 2. Get the canonical file and its parent<br>
	 * 3. Create the canonical parent dirs, then call CanonicalFile.mkdir <br>
	 * 4. Check CanonicalFile's return value.<br>
	 * 
	 * @return true when the directory was created. <BR>
	 *         false when it could not be created.
	 */
	private boolean doMkdirs() {
		// A plain mkdir is tried first. It succeeds when the parent already exists.
		if (this.mkdir())
			return true;
		File canonFile = null;

		try {
			// The canonical form resolves '..' and links, so parents are made along the real path.
			canonFile = this.getCanonicalFile();
		} catch (IOException e) {
			return false;
		}

		String parent = canonFile.getParent();

		try {
			// False when the canonical path has no parent (a root), when the parent is neither
			// a directory nor made by mkdirs, or when the final mkdir returns false.
			if (parent == null) {
				return false;
			}
			File parentDir = (new File(parent)).getCanonicalFile();
			return (parentDir.isDirectory() || parentDir.mkdirs()) && canonFile.mkdir();
		} catch (IOException e) {
		}

		return false;
	}
}
