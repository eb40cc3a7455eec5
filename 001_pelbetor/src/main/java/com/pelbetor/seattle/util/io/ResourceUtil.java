package com.pelbetor.seattle.util.io;

import java.io.IOException;

/**
 * Utilities to read resources
 */
public class ResourceUtil
{
	/**
	 * Reads a text file that exists as a resource on the classpath
	 *
	 * @param resourceName The name of the resource to read
	 * @return The contents of the file as a string
	 */
	public static String readResource(String resourceName) throws MissingResourceException, IOException {
		// With no class given, this class is passed as the class the resource is looked up by.
		return readResource(ResourceUtil.class, resourceName);
	}

	/**
	 * Reads a text file that exists as a resource on the classpath
	 *
	 * @param containingClass The class associated with the resource to read
	 * @param resourceName The name of the resource to read
	 * @return The contents of the file as a string
	 */
	public static String readResource(Class containingClass, String resourceName) throws MissingResourceException, IOException {
		// Errors from FileUtil propagate. Nothing here catches them.
		return FileUtil.readFile(FileUtil.getFileFromResource(containingClass, resourceName));
	}

}
