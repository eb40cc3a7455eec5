package com.pelbetor.seattle.util;

import com.pelbetor.seattle.exception.RuntimeIOException;
import com.pelbetor.seattle.util.io.SuffixFileFilter;
import com.pelbetor.seattle.util.net.URLUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
* ClassUtil is a utility class for dynamically looking up classes at runtime.
*/
public class ClassUtil {

    // ========================================
    // Static Variables
    // ========================================

    /** @brief Static instance of default debug handler. */
    private static final Debug debug = Debug.getInstance();

    /// @brief A list of package prefixes that should be excluded when looking for assignable classes
    private static Set<String> sExcludedPackagePrefixes = 
           new HashSet< String >( 10 );

    // ========================================
    // Static Initialization
    // ========================================
    static
    {
        // We don't want to be looking for entire JVM classes
        sExcludedPackagePrefixes.add( "sun." );
        sExcludedPackagePrefixes.add( "com.sun." );
        // We also know what's in here & it's not going to be what we need
        // so no need to look here
        sExcludedPackagePrefixes.add( "bsh." );
    } // end static init
  
    // ========================================
    // Static Methods
    // ========================================

    /**
     * <p>
     * Obtains the simple name of the main class the application associated with the
     * the current JVM. This will be returned by this method without the package
     * qualification.
     * </p>
     * <p>
     * For example: if the main application class for the currently running program 
     * was com.pelbetor.shasta.monarch.Monarch, this method would return just "Monarch"
     * </p>
     *
     * @return the simple name of the main class for this application, or null if this
     * value couldn't be ascertained from the JVM.
     */
    public static String getMainClassSimpleName()
    {
        String mainClassSimpleName = null;
        final String mainClassQualifiedName = getMainClassName();
        if( StringUtil.isSet( mainClassQualifiedName ) )
        {
            final int lastPeriod = mainClassQualifiedName.lastIndexOf('.');
            // A qualified name with no period stays null, so a main class in the default package
            // yields null rather than its bare name.
            if( 0 <= lastPeriod )
            {
                mainClassSimpleName =
                        mainClassQualifiedName.substring( lastPeriod + 1 );
            }
        }
        return mainClassSimpleName;
    }

    /**
     * Obtains the fully qualified package and class name of the main class for this
     * application.
     * @return the fully qualified package and class name, or null if this value
     * couldn't be ascertained from the JVM.
     */
    public static String getMainClassName()
    {
        String qualifiedClassName = null;

        // We have to scan all of the threads and actually know a little about Thread
        // behaviour to figure out what the main thread for the application is...
        final Map<Thread,StackTraceElement[]> allThreadMap =
                Thread.getAllStackTraces();
        // Map key order is unspecified. The first thread whose bottom stack frame is a method
        // named main wins, and null is returned when no thread qualifies.
        for( final Thread thread : allThreadMap.keySet() )
        {
            final StackTraceElement[] element = allThreadMap.get( thread );
            // Threads can report an empty stack, so they are skipped before reading the last
            // element.
            if( 0 < element.length )
            {
                // We need to look at the last element of the stack
                final StackTraceElement lastElement = element[element.length-1];

                // The last element of the stack will be the call inside of the
                // JVM that launched the application's main( String[] ) thread.
                if( lastElement.getMethodName().equals("main") )
                {
                    qualifiedClassName = lastElement.getClassName();
                    break;
                } // end if element name is "main"
            } // end if found valid main thread candidate...
        } // end determining main class name.

        return qualifiedClassName;
    } // end getMainClassName()

    /**
     * Determines what class we're actually in.
     *
     * @return The class we are in.
     */
    public static Class getCurrentClass()
    {
        Class cls = null;
        try
        {
            // Index 0 is getStackTrace and index 1 is this method, so index 2 is the method that
            // called getCurrentClass.
            cls = Class.forName
            (
                Thread.currentThread().getStackTrace()[2].getClassName()
            );
        }
        catch( Exception e )
        {
            // Any failure is printed and null is returned; nothing is thrown to the caller.
            e.printStackTrace();
        }
        return cls;
    } // end getCurrentClass()
    
    /**
     * Allows the setting of classname prefixes that should be excluded from
     * potential results.
     * <p>
     * For example, probably not a good idea to allow matches from java.lang.*, 
     * java.util.* etc..
     * </p>
     * @param prefixes the class name prefixes to consider excluded and therefore
     * not return a checked match.
     */
    public static void setExcludedPackagePrefixes( final Set< String > prefixes )
    { sExcludedPackagePrefixes = prefixes; }

    /**
     * Will return the current set of package name prefixes that are considered excluded
     * from return values.
     * @return the set of defined package name prefixes used for exclusion.
     */
    public static Set< String > getExcludedPackagePrefixes()
    { return sExcludedPackagePrefixes; }

    /**
     * Get all the classes in this package which are assignable to a class you provide.
     * This method will scan the local classpath and any Jars on that path for classes
     * within the same package.
     *
     * @param clazz The Class that we want to know is assignable or not to all of the
     * classes returned
     *
     * @param packageName The package to check in or null for all classes
     *
     * @return Collection of all the classes that were found and can be assigned to the
     * clazz
     */
    public static Set<Class> getAssignableClasses( final Class clazz, String packageName )
    {
        // A null class is rejected before any classpath scanning starts.
        if( null == clazz )
        { throw new RuntimeException( "A Class must be specified!" ); }
        final Set<Class> classes = new HashSet< Class >( 20 );

        // Get the system class loader and also setup the suffix name filter
        // that finds the class files in the directory
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        final SuffixFileFilter filter = new SuffixFileFilter( ".class" );
        // A set, so a jar reached both through a classpath property and through a resource URL is
        // scanned once, if both path strings are equal.
        final Set< String > jars = new HashSet< String >( 50 );

        // Determine what jars exist on the classpath - find any suffixed with ".class.path"
        final Properties props = System.getProperties();
        for( final Object prop : props.keySet() )
        {
            final String property = (String)prop;
            // Any property ending ".class.path" counts, for example "java.class.path". Entries are
            // split on ':' and only those ending ".jar" are kept. Directory entries are reached
            // through the package scan below.
            if( property.endsWith( ".class.path" ) )
            {
                debug.msg( "Extracting " + property + " jars" );
                final String classpath = (String)props.get( property );
                for( final String jar : classpath.split( File.pathSeparator ) )
                {
                    if( jar.endsWith( ".jar" ) )
                    {
                        jars.add( jar );
                    } // end if jar path
                } // end for each potential jar path
            } // end if .class.path suffixed property
        } // end for each system property

        // An empty prefix matches every package name, so null means search all packages.
        if( null == packageName )
        { packageName = ""; }
        
        // We need to turn the .'s into /'s, as resource names use them whether
        // we are in a jar or a file folder, and search through all packages
        for( final Package pkg : Package.getPackages() )
        {
            // This is a plain string prefix test, so "com.a" also matches "com.ab".
            if( pkg.getName().startsWith( packageName ) )
            {
                final String pathPackageName = pkg.getName().replace( ".", "/" );
                try
                {
                    // Now search
                    final Enumeration< URL > enm = loader.getResources( pathPackageName );
                    while( enm.hasMoreElements() )
                    {
                        final String decodedPath =
                                URLUtil.decode( enm.nextElement().getPath() );
                        // A resource inside a jar has a path such as "file:/lib/a.jar!/com/x".
                        // Only such paths, with ".jar!" after index 0, are treated as jars.
                        final int jarPos = decodedPath.indexOf( ".jar!" );
                        if( jarPos > 0 )
                        {
                            // If a jar, cache it
                            jars.add( decodedPath.substring(5, jarPos + 4 ) );
                        }
                        else
                        {
                            final File rootDir = new File( decodedPath );
                            if( rootDir.exists() )
                            {
                                for( final String fileName : rootDir.list( filter ) )
                                {
                                    // Strips the 6-character ".class" suffix, so "Foo.class" in
                                    // package com.x becomes "com.x.Foo".
                                    final String className = pkg.getName()
                                            + '.'
                                            + fileName.substring( 0, fileName.length() - 6 );
                                    // The target class itself is left out even though it is
                                    // assignable to itself.
                                    if( ! className.equals( clazz.getName() ) )
                                    {
                                        try
                                        {
                                            // The excluded-prefix list is not consulted for
                                            // directory classes; only jar entries are filtered by
                                            // it.
                                            if( debug.isDebugOn() )
                                            {
                                                debug.msg( "Checking " + className + "..." );
                                            } // end if debug on
                                            // Class.forName(String) initializes the class, so
                                            // static initializers of every scanned class run here.
                                            final Class cls = Class.forName( className );
                                            if( clazz.isAssignableFrom( cls ) )
                                            {
                                                classes.add( cls );
                                            } // end if assignable to the Class specified
                                        } // end try load class for debug
                                        catch( Exception e )
                                        {
                                            // A class that fails to load is logged and skipped;
                                            // the scan continues.
                                            debug.msg( e.getMessage() );
                                        } // end catch load class for debug
                                    } // end if specified Class does not match found Class
                                } // end for each file
                            } // end if we can access the file path found
                        } // end if local file system path
                    } // end while we have more results to consider
                }
                catch( Exception e )
                {
                    // Any other failure while resolving or listing a package aborts the whole
                    // call, including the jar pass that would follow.
                    throw new RuntimeException( e );
                } // end catch access classpath files and validate classes
            } // end if package is in base package
        } // end for each package found.
        
        // Now that we've extracted everything off the classpath, check each jar
        classes.addAll( getAssignableClassesFromJars( jars, clazz, packageName ) );
        
        return classes;
    } // end static getAssignableClasses()
    
    /**
     * Determine if the passed in name conforms to a set of package-names
     * that are filtered out from finding assignable classes
     * @param name package-name to check
     * @return inclusion success or failure
     */
    private static boolean isPackageExcluded( final String name )
    {
        boolean isExcluded = false;
        // A null set turns exclusion off. The setter stores the caller's set itself and the getter
        // returns the same live set, so edits through either affect this check.
        if( sExcludedPackagePrefixes != null )
        {
            for ( final String excluded : sExcludedPackagePrefixes )
            {
                if ( name.startsWith( excluded ) )
                {
                    isExcluded = true;
                    break;
                } // end if name from arg starts with match in set
            } // end for each prefix to compare against

        } // end if sExcludedPackagePrefixes not null
        return isExcluded;
    } // end isPackageExcluded()
    
    /**
     * Loop through all jars and perform a lookup based on the supplied Class and
     * package name.
     * @param jars the list of absolute path jar locations.
     * @param clazz the class to check assignability against
     * @param packageName the package to filter
     * @return the set of matches
     */
    private static Set< Class> getAssignableClassesFromJars( final Set< String> jars,
            final Class clazz, final String packageName )
    {
        final Set< Class> classes = new HashSet< Class >( 20 );
        final FilenameFilter filter = new SuffixFileFilter( ".class" );
        // Now go through all the jars looking for matches
        final String packageNamePrefix = packageName.replace( ".", "/" );
        for( final String jarPath : jars )
        {
            debug.msg( "Checking jar "
                    + StringUtil.singleQuote( jarPath )
                    + " for classes assignable to "
                    + clazz
                    + "..." );
            if ( jarPath.endsWith( ".jar" ) )
            {
                try
                {
                    // A path is used as given; only a path not found as given is UTF-8 decoded
                    final String filePath = new File( jarPath ).exists() ? jarPath
                            : java.net.URLDecoder.decode
                    (
                        jarPath
                            ,  "UTF-8"
                    );
                    // Are we finding the file
                    final File filePathFile = new File( filePath );
                    // Paths that do not exist are skipped silently.
                    if( filePathFile.exists() )
                    {
                        final JarFile jarFile = new JarFile( filePath );
                        try
                        {
                            final Enumeration< JarEntry > e = jarFile.entries();
                            while( e.hasMoreElements() )
                            {
                                final String fileName = e.nextElement().getName();
                                // With an empty package name the prefix is empty and every entry
                                // passes this test.
                                if( fileName.startsWith( packageNamePrefix )
                                    // Check that the base package name matches the
                                    // prefix string used to limit the search
                                    && filter.accept( null, fileName ) )
                                {
                                    // XXX Minor hacking for windows - it shouldn't
                                    // break anything for normal stuff
                                    String className =
                                            fileName.substring( 0, fileName.length() - 6 );
                                    // Jar entries always use "/", so the entry "com/x/Foo.class"
                                    // becomes "com.x.Foo".
                                    className = className.replace( "/", "." );

                                    // Don't load the super class, skip any classes that are
                                    // on the exclude list
                                    if( ! className.equals( clazz.getName() )
                                            && ! isPackageExcluded( className ) )
                                    {
                                        // Throwable is caught so linkage errors as well as exceptions
                                        // skip the entry silently.
                                        try
                                        {
                                            final Class cls = Class.forName( className );
                                            if( clazz.isAssignableFrom( cls ) )
                                            {
                                               classes.add( cls );
                                            }
                                        }
                                        catch( Throwable e2 )
                                        {
                                            // Don't throw
                                        } // end catch checking jar class for assignability
                                    } //end if fileName must by loaded
                                } // end if matches package & .class
                            } // end while more entries
                        }
                        finally
                        {
                            jarFile.close();
                        }
                    } // end if jar file exists
                } // end try processing jar files
                catch( IOException e )
                {
                    // A failure on one jar is printed and the remaining jars are still processed;
                    // classes found so far are kept.
                    new RuntimeIOException( "Error processing '"
                          + jarPath + "'!", e ).printStackTrace();
                } // end catch processing jar files
            } // end if path is a jar
        } // end for each found jar
        return classes;
    } // end static getAssignableClassesFromJars()

} // end class ClassUtil
