package com.pelbetor.seattle.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnotationUtil
{
    /**
     * Enum to identify scope.
     */
    private enum Scope
    {
        DECLARED,
        INHERIT,
    };

    /**
     * Off until enableCaching is called; while it is off, every lookup rescans the class.
     */
    private static boolean sCacheEnabled;

    /**
     * Keyed by the runtime class of source, then by annotation type, so instances of the same
     * class share entries while subclasses get their own.
     */
    private static Map<Class, Map<Class<? extends Annotation>, List<Method>>> sInheritedCache;
    /**
     * Kept apart from sInheritedCache because the DECLARED and INHERIT scans return different
     * methods for the same class.
     */
    private static Map<Class, Map<Class<? extends Annotation>, List<Method>>> sDeclaredCache;

    /**
     * Enable the caching of AnnotationUtil.  When caching is enabled, both declared and all
     * annotated members will be cached.  This should <b>NOT</b> be done without specific
     * testing / knowledge of the side-effects.
     *
     * @see #disableCaching()
     */
    public static void enableCaching()
    {
        sCacheEnabled = true;
    }

    /**
     * Disable caching of AnnotationUtil.
     */
    public static synchronized void disableCaching()
    {
        sCacheEnabled = false;
        // Dropping both maps means a later enableCaching starts from empty caches instead of
        // reusing old entries.
        sInheritedCache = null;
        sDeclaredCache = null;
    }

    /**
     * Search for methods annotated with the specified annotation.  This search will include traversal of class
     * hierarchy.
     *
     * @param source         the instance that should be used for discovering the {@code annotation}
     * @param annotationType the annotation type that is used for identifying the class members
     *
     * @return a possibly empty list of the annotated methods
     *
     * @see #getAnnotatedDeclaredMethods(Object, Class)
     * @see #getAnnotatedMethods(Object, Collection)
     */
    public static List<Method> getAnnotatedMethods(Object source,
            Class<? extends Annotation> annotationType)
    {
        Collection<Class<? extends Annotation>> annotationTypes =
                new ArrayList<Class<? extends Annotation>>();
        annotationTypes.add(annotationType);

        // Only annotationType was requested, so its list is taken from the returned map.
        return getAnnotatedMethods(source, annotationTypes, Scope.INHERIT).get(annotationType);
    }

    /**
     * Search for methods annotated with the specified annotation.  This search will <b>NOT</b> include traversal of class
     * hierarchy.
     *
     * @param source         the instance that should be used for discovering the {@code annotation}
     * @param annotationType the annotation type that is used for identifying the class members
     *
     * @return a possibly empty list of the annotated methods
     *
     * @see #getAnnotatedMethods(Object, Class)
     * @see #getAnnotatedDeclaredMethods(Object, Collection)
     */
    public static List<Method> getAnnotatedDeclaredMethods(Object source,
            Class<? extends Annotation> annotationType)
    {
        Collection<Class<? extends Annotation>> annotationTypes =
                new ArrayList<Class<? extends Annotation>>();
        annotationTypes.add(annotationType);

        return getAnnotatedMethods(source, annotationTypes, Scope.DECLARED).get(annotationType);
    }

    /**
     * Search for methods annotated with the specified annotation(s).  This search will include traversal of class
     * hierarchy.
     *
     * @param source  the instance that should be used for discovering the {@code annotation}
     * @param annoSet a possibly empty list of annotations to identify
     *
     * @return a map from each requested annotation to a possibly empty list of the annotated methods
     *
     * @see #getAnnotatedDeclaredMethods(Object, Collection)
     * @see #getAnnotatedMethods(Object, Class)
     */
    public static Map<Class<? extends Annotation>, List<Method>> getAnnotatedMethods(Object source,
            Collection<Class<? extends Annotation>> annoSet)
    {
        return getAnnotatedMethods(source, annoSet, Scope.INHERIT);
    }

    /**
     * Search for methods annotated with the specified annotation(s).  This search will <b>NOT</b> include traversal of class
     * hierarchy.
     *
     * @param source  the instance that should be used for discovering the {@code annotation}
     * @param annoSet a possibly empty list of annotations to identify
     *
     * @return a map from each requested annotation to a possibly empty list of the annotated methods
     *
     * @see #getAnnotatedMethods(Object, Collection)
     * @see #getAnnotatedDeclaredMethods(Object, Class)
     */
    public static Map<Class<? extends Annotation>, List<Method>> getAnnotatedDeclaredMethods(Object source,
            Collection<Class<? extends Annotation>> annoSet)
    {
        return getAnnotatedMethods(source, annoSet, Scope.DECLARED);
    }

    /**
     * Static synchronized locks on AnnotationUtil.class, so the cache reads here and the cache
     * writes in extractAnnotatedMethods run under one lock.
     */
    private static synchronized Map<Class<? extends Annotation>, List<Method>> getAnnotatedMethods(Object source,
            Collection<Class<? extends Annotation>> annoSet, Scope scope)
    {
        Map<Class<? extends Annotation>, List<Method>> ret = null;

        if(sCacheEnabled && null != source)
        {
           Map<Class, Map<Class<? extends Annotation>, List<Method>>> cache = null;

           if(scope == Scope.DECLARED)
           {
              cache = sDeclaredCache;
           }
           else
           {
              cache = sInheritedCache;
           }

           if(null != cache)
           {
              Map<Class<? extends Annotation>, List<Method>> classCache = cache.get(source.getClass());
              if(null != classCache)
              {
                 // A new map is built for each call, but the lists come straight from the cache,
                 // so callers must not modify returned lists.
                 ret = new HashMap<Class<? extends Annotation>, List<Method>>();
                 Collection<Class<? extends Annotation>> uncached = new ArrayList<Class<? extends Annotation>>(annoSet.size());
                 for(Class<? extends Annotation> anno : annoSet)
                 {
                    List<Method> methodSet = classCache.get(anno);
                    if(null != methodSet)
                    {
                       ret.put(anno, methodSet);
                    }
                    else
                    {
                       // Annotation types not yet scanned for this class are collected and scanned
                       // together, then merged into the cache by extractAnnotatedMethods.
                       uncached.add(anno);
                    }
                 }

                 if(CollectionUtil.isSet(uncached))
                 {
                    ret.putAll(extractAnnotatedMethods(source, uncached, scope));
                 }
              }
           }
        }

        // Reached when caching is off, source is null, or the class has no cache entry yet.
        if(null == ret)
        {
           ret = extractAnnotatedMethods(source, annoSet, scope);
        }

        return ret;
    }

    private static Map<Class<? extends Annotation>, List<Method>> extractAnnotatedMethods(Object source,
            Collection<Class<? extends Annotation>> annoSet, Scope scope)
    {
        Map<Class<? extends Annotation>, List<Method>> ret = new HashMap<Class<? extends Annotation>, List<Method>>();
        for(Class<? extends Annotation> anno : annoSet)
        {
            // Every requested annotation gets a list before scanning, so a type with no annotated
            // methods, or a null source, maps to an empty list instead of a missing key.
            ret.put(anno, new ArrayList<Method>(10));
        }

        if(null != source && CollectionUtil.isSet(annoSet))
        {
            Method[] methodSet;

            if(scope == Scope.DECLARED)
            {
                // getDeclaredMethods returns methods of any access declared by this class only,
                // while getMethods returns public methods including inherited ones; neither
                // guarantees an order.
                methodSet = source.getClass().getDeclaredMethods();
            }
            else
            {
                methodSet = source.getClass().getMethods();
            }

            for(Method m : methodSet)
            {
                for(Class<? extends Annotation> anno : annoSet)
                {
                    // A method that carries several requested annotations is added to each of
                    // their lists.
                    if(m.isAnnotationPresent(anno))
                    {
                        List<Method> methodSubSet = ret.get(anno);
                        methodSubSet.add(m);
                    }
                }
            }
        }

        if(sCacheEnabled && null != source)
        {
           Map<Class, Map<Class<? extends Annotation>, List<Method>>> cache = null;

           if(scope == Scope.DECLARED)
           {
              if(null == sDeclaredCache)
              {
                 sDeclaredCache = new HashMap<Class, Map<Class<? extends Annotation>, List<Method>>>();
              }

              cache = sDeclaredCache;
           }
           else
           {
              if(null == sInheritedCache)
              {
                 sInheritedCache = new HashMap<Class, Map<Class<? extends Annotation>, List<Method>>>();
              }

              cache = sInheritedCache;
           }

           Map<Class<? extends Annotation>, List<Method>> classCache = cache.get(source.getClass());
           if(null == classCache)
           {
              // A copy of the returned map becomes the cache entry, so later merges for this class
              // do not show up in maps returned earlier from here.
              cache.put(source.getClass(), new HashMap<Class<? extends Annotation>, List<Method>>(ret));
           }
           else
           {
              for(Class<? extends Annotation> annotationClass : ret.keySet())
              {
                 // Merging one key at a time keeps the entries cached by earlier calls for other
                 // annotation types.
                 classCache.put(annotationClass, ret.get(annotationClass));
              }
           }
        }

        return ret;
    }
}
