package com.pelbetor.seattle.xml.setting;

import com.pelbetor.seattle.xml.IXMLSerializable;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Set;

/**
 * A container for Settings objects.
 *
 */
public interface ISettings extends Cloneable, IXMLSerializable {
	
	// ////////////////////////////////////////////////////////////////////
  // ////////////////
  // BEGIN GETTERS
  // ////////////////////////////////////////////////////////////////////
  // ////////////////
	
	public ISetting getSetting(String settingName);
	
	/**
	 * For list settings the value is the list itself, not one element.
	 */
	public Object getValue(String settingName);
	
	public boolean containsName(String settingName);
	
	/**
	 * Each name identifies exactly one contained setting.
	 */
	public Set<String> getNames();
	
	public int size();

	// ////////////////////////////////////////////////////////////////////
	// ////////////////
	// BEGIN XML SERIALIZATION
	// ////////////////////////////////////////////////////////////////////
	// ////////////////

	@Override
	public String toXML();
	
	public void toXML(PrintWriter writer);

	/**
	 * Returns a stream over the same XML that toXML() produces.
	 */
	public InputStream toXMLStream();
	
	@Override
	public String toString();

	// ////////////////////////////////////////////////////////////////////
	// ////////////////
	// BEGIN clone PATTERN
	// ////////////////////////////////////////////////////////////////////
	// ////////////////

	/**
	 * Need to implement the clone method to make a duplicate that does not
	 * overlap with the original instance.
	 */
	public ISettings clone();

	// ////////////////////////////////////////////////////////////////////
	// ////////////////
	// END clone PATTERN
	// ////////////////////////////////////////////////////////////////////
	// ////////////////

	
}
