package com.pelbetor.seattle.xml;

/**
 * Interface for handling stuff related to XML namespaces.
 * 
 */
public interface IXMLNamespace {
	boolean getNamespacePrefixes();
	/**
	 * QName stores the result directly as the element URI.
	 */
	String getURIFromPrefix(String pname);
}
