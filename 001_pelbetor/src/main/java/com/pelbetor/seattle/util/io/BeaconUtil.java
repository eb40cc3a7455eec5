package com.pelbetor.seattle.util.io;

import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.net.URLUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * These helpers locate resources that sit in the same package folder as a given class. The class
 * may have been loaded from a jar file or from a directory.
 */
public class BeaconUtil {


    /**
     * Jar entries are wrapped in File objects, and File.getPath() uses the platform separator. The
     * package prefix is therefore built with that separator too.
     */
    protected static final String SEP = System.getProperty("file.separator");

    /**
     * Returns a listing of file names found in the same directory underneath the
     * given class name.
     *
     * @param clazz The class used as the base for the package location; this
     * class must be present either in a .jar file, or within a directory
     * (typically under the classes root, aka 'WEB-INF/classes')
     * @return java.util.List A list of file names (excluding paths) found within
     * the same directory as the specified class.  This list may be <code>null</code>
     * if no files were found to be located with the class.
     */
    public static List<String> getFileNames ( Class<?> clazz ) throws IOException
    {

    		// A null filter accepts every file.
    		return getFileNames( clazz, null);

    }

    /**
     * Returns a listing of file names found in the same directory underneath the
     * given class name.
     *
     * @param clazz The class used as the base for the package location; this
     * class must be present either in a .jar file, or within a directory
     * (typically under the classes root, aka 'WEB-INF/classes')
     * @param fileFilter A filter on file names
     * @return java.util.List A list of file names (excluding paths) found within
     * the same directory as the specified class.  This list may be <code>null</code>
     * if no files were found to be located with the class.
     */
    public static List<String> getFileNames ( Class<?> clazz , FileFilter fileFilter) throws IOException
    {
        // The result stays null unless CollectionUtil.isSet accepts the list, so callers must
        // handle null as well as a list.
        List<String> fileNames = null;
    		// Unlike getFiles(Class), this overload does not refuse jars. In a jar, the returned
    		// File objects are built from entry names and do not point at files on disk.
    		List<File> files = getFiles( clazz, fileFilter );
    		if( CollectionUtil.isSet( files ) )
    		{
    			fileNames = new ArrayList<String>();
    			for( File file : files )
    			{
    				fileNames.add( file.getName() );
    			}
    		}
    		return fileNames;
    }


    /**
     * Retrieves a <code>File</code> object for the specified file name,
     * based on the location pointed to by the given class.
     *
     * @param clazz The class used as the base for the package location; this
     * class must be present either in a .jar file, or within a directory
     * (typically under the classes root, aka 'WEB-INF/classes')
     * @param logFileName The name of the file to return.
     * @return java.io.File A <code>File</code> object pointing to the
     * specified file, if it could be found.  Otherwise, <code>null</code> is
     * returned if no such file can be found under the package of the given
     * class.
     */
    public static File getFile ( Class<?> clazz, String logFileName ) throws
        IOException
    {
        File logFile = null;

        // File objects cannot point inside a jar, so jar locations are refused before any search.
        if ( isJarFile( clazz ) )
        {
            throw new IOException(
                "Cannot access File object from within jar file." );
        }

        // FileNameFilter accepts only an exact, case-sensitive name match.
        List<File> files = getFileList( clazz, new FileNameFilter(logFileName) );
        
        if( files.size() > 1 )
        throw new IOException(
            "More than one file with name '" +
            logFileName + "' accessed." );

        
        // When nothing matches, the result is null.
        if( CollectionUtil.isSet( files ) )
        {
        	logFile = files.get(0);
        }
        return logFile;
    }


    /**
     * Retrieves a <code>List</code> of <code>File</code> objects underneath
     * or in the same directory as the given class.
     *
     * @param clazz The class used as the base for the package location; this
     * class must be present either in a .jar file, or within a directory
     * (typically under the classes root, aka 'WEB-INF/classes')
     * @return java.util.List Either a listing of <code>File</code> objects that
     * were found underneath the specified class based on the given class'
     * location; if no files could be found, an empty <code>List</code> object
     * is returned.
     */
    public static List<File> getFiles ( Class<?> clazz ) throws IOException
    {
        if ( isJarFile( clazz ) )
        {
            throw new IOException(
                "Cannot access File object from within jar file." );
        }

        return getFileList(clazz, null);
    }
    
    /**
     * Retrieves a <code>List</code> of <code>File</code> objects underneath
     * or in the same directory as the given class.
     * @param clazz The class used as the base for the package location; this
     * class must be present either in a .jar file, or within a directory
     * (typically under the classes root, aka 'WEB-INF/classes')
     * @param fileFilter A filter on the list of files returned 
     * (if null returns all files)
     * @return java.util.List Either a listing of <code>File</code> objects that
     * were found underneath the specified class based on the given class'
     * location; if no files could be found, an empty <code>List</code> object
     * is returned.
     */
    public static List<File> getFiles ( Class<?> clazz , FileFilter fileFilter) throws IOException
    {
        return getFileList(clazz, fileFilter);
    }

    private static boolean isJarFile ( Class<?> clazz )
    {
        boolean isJar = false;

        URL location = BeaconUtil.getLocation( clazz );
        // Any location ending in ".jar" counts as a jar here. getFileList and getURLList
        // additionally treat a location ending in "ant.jar" as a directory.
        if ( location != null &&
            location.getPath().endsWith( ".jar" ) )
        {
            isJar = true;
        }

        return isJar;
    }


    private static List<File> getFileList ( Class<?> clazz, FileFilter fileFilter ) throws IOException
    {
        URL location = BeaconUtil.getLocation( clazz );

        List<File> fileList = null;

        /* Only if we're in a .jar file do we do this; otherwise we just look
        within the same or under directory as the original class above. */
        if ( location != null &&
            ( ( location.getPath().endsWith( ".jar" ) ) &&
             ( !location.getPath().endsWith( "ant.jar" ) ) ) )
        {
            // Jar search applies only to a .jar location other than ant.jar. Every other location,
            // including a null one, falls through to the directory search.
            fileList = getFilesFromJar( location, clazz, fileFilter );
        }
        else
        {
            fileList = getFilesFromDirectory( clazz, fileFilter );
        }

        return fileList;
    }

    /**
     * Retrieves a <code>List</code> of <code>URL</code> objects underneath
     * or in the same directory as the given class.
     *
     * @param clazz The class used as the base for the package location; this
     * class must be present either in a .jar file, or within a directory
     * (typically under the classes root, aka 'WEB-INF/classes')
     * @return java.util.List Either a listing of <code>URL</code> objects that
     * were found underneath the specified class based on the given class'
     * location; if no files could be found, an empty <code>List</code> object
     * is returned.  These objects may be used with either the
     * {@link java.net.URL#getFile} or {@link java.net.URL#openStream}
     * method calls to retrieve the contents/stream of the given file.
     * Although {@link java.net.URL#getFile} can be used to retrieve the name
     * of the file, {@link java.io.File#getName} would return a cleaner,
     * file-name only.
     */
    public static List<URL> getURLs ( Class<?> clazz ) throws IOException
    {
        return getURLList( clazz, null );
    }


    
    /**
     * Returns the entire contents of the given file name <code>String</code>,
     * based on the location pointed to by the given class.
     *
     * @param clazz The class used as the base for the package location; this
     * class must be present either in a .jar file, or within a directory
     * (typically under the classes root, aka 'WEB-INF/classes')
     * @param fileName The name of the file to return.
     * @return java.lang.String All of the contents of the given file, if it
     * could be found; otherwise, an <code>IOException</code> is thrown if no
     * such file can be found in the package of the given class.
     */
    public static String readContents ( Class<?> clazz, String fileName ) throws IOException
    {
    	FileNameFilter fileFilter = new FileNameFilter( fileName );
         return readContents( clazz, fileFilter );
    }

    /**
     * Returns the entire contents of the file accepted by the given filter,
     * based on the location pointed to by the given class.
     *
     * @param clazz The class used as the base for the package location; this
     * class must be present either in a .jar file, or within a directory
     * (typically under the classes root, aka 'WEB-INF/classes')
     * @param fileFilter A filter selecting the file to return.
     * @return java.lang.String All of the contents of the given file, if it
     * could be found; otherwise, an <code>IOException</code> is thrown if no
     * such file can be found in the package of the given class.
     */
    public static String readContents ( Class<?> clazz, FileFilter fileFilter  ) throws IOException
    {
         return StreamUtil.readInputStream( openStream( clazz, fileFilter ) );
    }

    /**
     * Open a stream to the given file name; this method handles when a java
     * archive (.jar) file is being used.
     *
     * @param clazz The class used as the base for the package location; this
     * class must be present either in a .jar file, or within a directory
     * (typically under the classes root, aka 'WEB-INF/classes')
     * @param fileName The name of the file to open on.
     * @return java.io.InputStream A stream is returned to the given file
     * located underneath the given class' package.
     */
    public static InputStream openStream ( Class<?> clazz, String fileName ) throws IOException
    {
    	return openStream(clazz, new FileNameFilter( fileName ) );

    }

    /**
     * Open a stream to the given file name; this method handles when a java
     * archive (.jar) file is being used.
     *
     * @param clazz The class used as the base for the package location; this
     * class must be present either in a .jar file, or within a directory
     * (typically under the classes root, aka 'WEB-INF/classes')
     * @param fileFilter A filter determining which files are valid.
     * @return java.io.InputStream A stream is returned to the given file
     * located underneath the given class' package.
     */
    public static InputStream openStream ( Class<?> clazz, FileFilter fileFilter ) throws IOException
    {
        // Exactly one match is required. Zero matches or several matches both throw an
        // IOException. The caller owns the returned stream and must close it.
        List<URL> files = getURLs( clazz, fileFilter );

        if( !CollectionUtil.isSet( files ) )
        {
        	// The filter's toString() is what identifies the file in this message.
        	throw new IOException( "Unable to read file '" + fileFilter.toString() + "'" );
        }
        else if( files.size() > 1 )
        {
        	throw new IOException( "Filename '" + fileFilter.toString() + "' corresponds to multiple files.");
        }
        else
        {
        	URL url = files.get(0);

            return url.openStream();
        }

    }

    public static List<URL> getURLs ( Class<?> clazz, FileFilter fileFilter ) throws IOException
    {
        return getURLList( clazz, fileFilter );
    }

    public static URL getLocation ( Class<?> clazz )
    {
        // This is the jar file, or the classes root directory, that the class was loaded from.
        return clazz.getProtectionDomain().getCodeSource().getLocation();
    }

    private static List<URL> getURLList ( Class<?> clazz, FileFilter fileFilter ) throws IOException
    {
        URL location = getLocation( clazz );

        List<URL> urlList = null;

        /* Only if we're in a .jar file do we do this; otherwise we just look
        within the same or under directory as the original class above. */
        if ( location != null &&
            ( ( location.getPath().endsWith( ".jar" ) ) &&
             ( !location.getPath().endsWith( "ant.jar" ) ) ) )
        {
            urlList = getURLsFromJar( location, clazz, fileFilter );
        }
        else
        {
            urlList = getURLsFromDirectory( clazz, fileFilter );
        }

        return urlList;
    }

    private static List<File> getFilesFromJar ( URL location, Class<?> clazz, FileFilter fileFilter ) throws IOException {
        JarFile jar = new JarFile( URLUtil.decode( location.getPath() ) );
        try
        {

            String packagePrefix = getSystemIndependentPackagePrefix( clazz );

            List<File> files = new ArrayList<File>();

            Enumeration entries = jar.entries();
            while ( entries.hasMoreElements() )
            {
                JarEntry entry = (JarEntry) entries.nextElement();

                File f = new File( entry.getName() );

                // An entry is kept when it is not a directory and its path ends with the package
                // prefix plus its own name. For example, with prefix "com/x/", "com/x/a.txt" is kept
                // but "com/x/sub/a.txt" is not.
                if ( ( !entry.isDirectory() ) &&
                    ( f.getPath().endsWith( packagePrefix + f.getName() ) ) )
                {
                    if( fileFilter != null )
                    {
                    	if( fileFilter.accept( f ) )
                    	{
                        	files.add( f );
                    	}
                    }
                    else
                    	files.add( f );
                }
            }


            return files;
        }
        finally
        {
            jar.close();
        }
    }

    private static List<URL> getURLsFromJar ( URL location, Class<?> clazz, FileFilter fileFilter ) throws IOException
    {
        List<URL> urls = new ArrayList<URL>();

        for ( File f : getFilesFromJar( location, clazz, fileFilter ) )
        {
            // The bare name is resolved by Class.getResource relative to the class's package, so
            // the URL comes through the class loader rather than the jar path.
            urls.add( clazz.getResource( f.getName() ) );
        }

        return urls;
    }

    private static List<File> getFilesFromDirectory ( Class<?> clazz, FileFilter fileFilter )
    {
        // The class is found underneath a directory rather than in a jar,
        // e.g., under the directory 'WEB-INF/classes'.

        String className = clazz.getName();
        // This strips the package part to get the class file name. For example, "com.x.Foo" gives
        // "Foo". For a class in the default package, lastIndexOf returns -1 and the whole name is
        // kept.
        int firstLetterFilePos = className.lastIndexOf( '.' ) + 1;
        String classStubName = className.substring( firstLetterFilePos );
        URL url = clazz.getResource( classStubName + ".class" );
        // The parent of the .class file is the package directory that gets listed. Percent-escapes
        // such as "%20" are decoded.
        File f = new File( URLUtil.decode( url.getFile() ) );

        // Get the directory containing the class...
        File dir = new File( f.getParent() );

        // With a null filter, every entry is returned, including subdirectories. Arrays.asList
        // returns a fixed-size list backed by this array.
        File[] subFiles = dir.listFiles( fileFilter );
        return Arrays.asList( subFiles );
    }

    private static List<URL> getURLsFromDirectory ( Class<?> clazz, FileFilter fileFilter ) throws MalformedURLException
    {
        // The class is found underneath a directory rather than in a jar,
        // e.g., under the directory 'WEB-INF/classes'.

        String className = clazz.getName();
        int firstLetterFilePos = className.lastIndexOf( '.' ) + 1;
        String classStubName = className.substring( firstLetterFilePos );
        URL classURL = clazz.getResource( classStubName + ".class" );
        File f = new File( URLUtil.decode( classURL.getFile() ) );

        // Get the directory containing the class...
        File dir = new File( f.getParent() );

        File[] subFiles = dir.listFiles( fileFilter );

        List<URL> fileURLs = new ArrayList<URL>();
        for( File file : subFiles )
        {
        	// Each file becomes a file: URL, so openStream reads it straight from disk.
        	fileURLs.add( file.toURI().toURL() );
        }

        return fileURLs;
    }


    public static String getSystemIndependentPackagePrefix( Class<?> clazz )
    {
        String packageName = clazz.getPackage().getName();
        if( packageName != null )
        {
            // For example, "com.x.util" becomes "com/x/util/" on a system that uses "/" as its
            // separator.
            packageName = StringUtil.replace( packageName, ".", SEP ) + SEP;
        }

        return packageName;
    }
}
