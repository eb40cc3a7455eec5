package com.pelbetor.seattle.xml.setting;

import com.pelbetor.seattle.xml.XMLTag;

import java.io.InputStream;
import java.io.PrintWriter;

/**
 * A "Setting" contains a name, which uniquely identifies the setting, and a
 * value.
 *
 */
public interface ISetting extends Cloneable {

  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  // BEGIN GETTERS
  // ////////////////////////////////////////////////////////////////////
  // ////////////////

  /**
   * The unique key for the setting.
   */
  public String getName();

  /**
   * The value set for this setting. If this setting is defined as a scalar,
   * this will return a scalar. Otherwise, it is a List or Map or some other
   * Collection.
   */
  public Object getValue();
  
  /**
   * Returns true if the setting has never been changed.
   */
  public boolean isDefaultValue();

  /**
   * Flag the setting as "no longer modified" but instead considered the
   * current value the default value.
   */
  public void  markValueAsDefault();  
 
 // ////////////////////////////////////////////////////////////////////
  // ////////////////
  // BEGIN XML EXPORT METHODS
  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  
  /**
   * Returns an XMLTag representation of this Setting.
   */
  public XMLTag toXMLTag();
  
  /**
   * Returns a String representation of this Setting's xml.
   */
  public String toXML();
  
  /**
   * Prints a String representation of this Setting's xml to the
   * PrintWriter.
   * @param writer
   */
  public void toXML(PrintWriter writer);
  
  /**
   * Returns an InputStream representation of this Setting's xml.
   */
  public InputStream toXMLStream();
  
  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  // END XML EXPORT METHODS
  // ////////////////////////////////////////////////////////////////////
  // ////////////////

  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  // BEGIN CLONE METHOD 
  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  
  /**
   * Need to implement the clone method to make a duplicate that does not
   * overlap with the original instance.
   */
  public Object clone();
  
  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  // END CLONE METHOD
  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  
}
