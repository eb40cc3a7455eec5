/*
 * Finds the non-source files of a named package in every entry of the running JVM's class path,
 * both jars and plain directories. The shared sInstance builds one Source per class path entry on
 * first use, and each Source indexes its package names when it is constructed. A lookup asks each
 * Source for URLs, and a Source searches only when it indexed that package. Without a caller's
 * filter, files ending in .java or .class are left out.
 */
package com.pelbetor.seattle.util.io;

import com.pelbetor.seattle.exception.RuntimeIOException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
* Class to find all resources (dirs and files) for java package(s), across
* jars and class dir(s).
* 
*/
public class Resourcerer {

	/**
	 * The Source classes are inner classes, so every lookup runs through this single instance,
	 * which holds the cached source list and the excluded package names.
	 */
	private static Resourcerer sInstance = new Resourcerer();

	private List<Source> mSources;

	/**
	 * Exclusion is a plain string prefix test, so any package name that begins with one of these
	 * strings is left out of the index.
	 */
	private String[] mExcludedPackages = { "java", "javax", "sun", "com.sun" };

	private static String FILE_SEP = System.getProperty("file.separator");
	private static String PATH_SEP = System.getProperty("path.separator");

	public static List<URL> getURLs(Package pkg) throws IOException {
		return getURLs(pkg, null);
	}

	public static List<URL> getURLs(Package pkg, FilenameFilter filter) throws IOException {
		return sInstance.innerGetURLs(pkg.getName(), filter);
	}

	public static List<URL> getURLs(String packageName) throws IOException {
		return getURLs(packageName, null);
	}

	public static List<URL> getURLs(String packageName, FilenameFilter filter) throws IOException {
		return sInstance.innerGetURLs(packageName, filter);
	}

	private List<URL> innerGetURLs(String packageName, FilenameFilter filter) throws IOException {
		List<URL> results = new ArrayList<URL>();

		FilenameFilter filterToUse = filter;
		if (filterToUse == null) {
			filterToUse = new DefaultFilenameFilter();
		}

		for (Source source : getSources()) {
			results.addAll(source.getURLs(packageName, filterToUse));
		}

		return results;
	}

	/**
	 * Synchronized so the list is built once; if building a Source throws, mSources stays null and
	 * the next call tries again from the start.
	 */
	private synchronized List<Source> getSources() throws IOException {
		if (null == mSources) {
			List<Source> sources = new ArrayList<Source>();

			for (String classpathSource : ManagementFactory.getRuntimeMXBean().getClassPath().split(PATH_SEP)) {

				// Each class path entry becomes a file URL, e.g. "/app/lib/x.jar" becomes
				// file:/app/lib/x.jar.
				URL sourceURL = new URL("file", "", -1, classpathSource);
				Source source = null;

				// Only entries ending in ".jar" are read as jars; every other entry must be an
				// existing directory, or DirSource throws an IOException.
				if (classpathSource.endsWith(".jar")) {
					source = new JarSource(sourceURL);
				}
				else {
					source = new DirSource(sourceURL);
				}

				sources.add(source);
			}
			mSources = sources;
		}

		return mSources;
	}

	private abstract class Source {

		public abstract List<URL> getURLs(String packageName, FilenameFilter filter) throws IOException;

		protected boolean isPackageExcuded(String packageName) {
			boolean isExcluded = false;
			// The top-level names com, org and net are excluded only on an exact match, so their
			// subpackages are still indexed.
			if (packageName.equals("com") || packageName.equals("org") || packageName.equals("net")) {
				isExcluded = true;
			}
			else {
				for (String excludedPackage : mExcludedPackages) {
					if (packageName.startsWith(excludedPackage)) {
						isExcluded = true;
						break;
					}
				}
			}
			return isExcluded;
		}
	}

	private class JarSource extends Source {

		private URL mJarURL;
		private JarFile mJarFile;

		private Set<String> mPackages;

		public JarSource(URL jarURL) throws IOException {
			mPackages = new HashSet<String>();
			// Gives a URL such as jar:file:/app/lib/x.jar!/, and entry names are appended to it
			// directly to form resource URLs.
			mJarURL = new URL("jar", "", -1, jarURL + "!/");

			try {
				indexPackages();
			}
			catch (IOException e) {
				throw new RuntimeIOException("Problem getting info from '" + jarURL + "'!", e);
			}
		}

		public List<URL> getURLs(String packageName, FilenameFilter filter) throws IOException {

			List<URL> results = new ArrayList<URL>();

			// A package is known only through its own directory entry in the jar, so a jar that
			// lists no directory entries yields no results here.
			if (mPackages.contains(packageName)) {
				for (Enumeration elements = mJarFile.entries(); elements.hasMoreElements();) {
					JarEntry jarEntry = (JarEntry)elements.nextElement();
					String jarEntryName = jarEntry.getName();

					// skip directory entries
					if (jarEntry.getName().endsWith("/"))
						continue;

					if (getPackageNameForJarEntry(jarEntry).equals(packageName)) {
						if (filter != null) {
							// The filter gets the entry's full path, such as "com/x/y/a.txt", not
							// the simple name, and the directory argument is null.
							if (filter.accept(null, jarEntryName)) {
								results.add(new URL(mJarURL + jarEntryName));
							}
						}
						else {
							results.add(new URL(mJarURL + jarEntryName));
						}
					}
				}
			}

			return results;
		}

		private void indexPackages() throws IOException {

			mJarFile = ((JarURLConnection)mJarURL.openConnection()).getJarFile();

			for (Enumeration entries = mJarFile.entries(); entries.hasMoreElements();) {
				JarEntry jarEntry = (JarEntry)entries.nextElement();

				// Only directory entries name packages; for instance "com/x/y/" is recorded as
				// "com.x.y".
				if (jarEntry.getName().endsWith("/")) {

					String pkgName = getPackageNameForJarEntry(jarEntry);

					if (!isPackageExcuded(pkgName)) {
						mPackages.add(pkgName);
					}
				}
			}
		}

		private String getPackageNameForJarEntry(JarEntry jarEntry) {
			String jarEntryName = jarEntry.getName();
			String pkgName = jarEntryName;
			int lastDirSeparatorIndex = jarEntryName.lastIndexOf("/");

			// The name is cut at the last slash and the slashes become dots: "com/x/y/a.txt" gives
			// "com.x.y". An entry without a slash, at the jar's root, keeps its whole name.
			if (lastDirSeparatorIndex >= 0) {
				String packagePath = jarEntryName.substring(0, lastDirSeparatorIndex);
				pkgName = packagePath.replaceAll("/", ".");
			}

			return pkgName;
		}
	}

	private class DirSource extends Source {

		private URL mSourceURL;

		private Set<String> mPackages;

		private int mRootDirStringLen;

		public DirSource(URL sourceURL) throws IOException {
			mPackages = new HashSet<String>();

			mSourceURL = sourceURL;
			// The length of the root path, which getPackageNameForDir uses to strip the root and
			// the separator after it.
			mRootDirStringLen = new File(sourceURL.getFile()).getPath().length();

			indexPackages();
		}

		@Override
		public List<URL> getURLs(String packageName, FilenameFilter filter) throws IOException {

			List<URL> results = new ArrayList<URL>();

			if (mPackages.contains(packageName)) {
				// The package name is turned back into a path; on a "/" separator the replacement
				// "\/" yields a plain "/", so "com.x" becomes root/com/x.
				File[] files = new File(mSourceURL.getFile() + FILE_SEP
						+ packageName.replaceAll("\\.", "\\" + FILE_SEP)).listFiles();
				for (File file : files) {
					if (!file.isDirectory()) {
						if (filter != null) {
							if (filter.accept(file.getParentFile(), file.getName())) {
								results.add(new URL("file", "", -1, file.getPath()));
							}
						}
						else {
							results.add(new URL("file", "", -1, file.getPath()));
						}
					}
				}
			}

			return results;
		}

		private void indexPackages() throws IOException {

			File rootDir = new File(mSourceURL.getFile());

			if (!rootDir.exists()) {
				throw new IOException("The source dir '" + rootDir.getPath() + "' doesn't exist!");
			}
			else if (!rootDir.isDirectory()) {
				throw new IOException("The source dir '" + rootDir.getPath() + "' isn't a directory!");
			}

			// Files at the root are not in any package, so only subdirectories start the recursive
			// walk, and each directory found is recorded as a package unless excluded.
			for (File file : rootDir.listFiles()) {
				if (file.isDirectory()) {
					indexPackages(file);
				}
			}
		}

		private void indexPackages(File dir) throws IOException {
			String pkgName = getPackageNameForDir(dir);

			if (!isPackageExcuded(pkgName)) {
				mPackages.add(pkgName);
			}

			File[] files = dir.listFiles();
			if (files == null) {
				return;
			}
			for (File file : files) {
				if (file.isDirectory()) {
					indexPackages(file);
				}
			}
		}

		private String getPackageNameForDir(File dir) {
			// With root "/cp" (length 3), the directory "/cp/com/x" gives substring(4), "com/x",
			// and then "com.x"; the separator is escaped because replaceAll takes a regular
			// expression.
			String pkgName = dir.getPath().substring((mRootDirStringLen + 1));

			if (pkgName.contains(FILE_SEP)) {
				pkgName = pkgName.replaceAll("\\" + FILE_SEP, ".");
			}

			return pkgName;
		}
	}

	private class DefaultFilenameFilter implements FilenameFilter {

		public boolean accept(File dir, String name) {
			boolean accepted = true;

			// Without a caller's filter, only files ending in .java or .class are rejected, so
			// other resources such as properties files pass.
			if (name.endsWith(".java") || name.endsWith(".class")) {
				accepted = false;
			}

			return accepted;
		}
	}
}
