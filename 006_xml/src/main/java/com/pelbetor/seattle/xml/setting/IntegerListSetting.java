/*
 * A list setting whose elements are Integers. It parses one element at a time from text and copies
 * without sharing the list, while AbstractListSetting holds the list itself.
 */
package com.pelbetor.seattle.xml.setting;

import com.pelbetor.seattle.xml.XMLTag;

import java.util.ArrayList;
import java.util.List;

public class IntegerListSetting extends AbstractListSetting<Integer> {

  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  // BEGIN CONSTRUCTORS
  // ////////////////////////////////////////////////////////////////////
  // ////////////////

  public IntegerListSetting(String name) {
    super(name);
  }

	public IntegerListSetting(String name, List<Integer> values) {
		super(name, values);
	}

  public IntegerListSetting(String name, Integer[] values) {
    super(name, values);
  }

  public IntegerListSetting(XMLTag settingTag) {
    super(settingTag);
  }

  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  // END CONSTRUCTORS
  // ////////////////////////////////////////////////////////////////////
  // ////////////////

  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  // BEGIN JAVA.LANG.OBJECT METHOD IMPLEMENTATIONS
  // ////////////////////////////////////////////////////////////////////
  // ////////////////

  @Override
	public IntegerListSetting clone() {
		ArrayList<Integer> copy = null;
		// Unchecked cast of the stored value to a list of Integer.
		List<Integer> currentValues = (List<Integer>) this.getValue();
    if (currentValues != null) {
	    	// The copy holds the same Integer objects in the same order; a null list stays null.
	    	copy = new ArrayList<Integer>(currentValues);
    }
    return new IntegerListSetting(this.getName(), copy);
  }

  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  // END JAVA.LANG.OBJECT METHOD IMPLEMENTATIONS
  // ////////////////////////////////////////////////////////////////////
  // ////////////////

  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  // BEGIN PROTECTED / ABSTRACT METHODS
  // ////////////////////////////////////////////////////////////////////
  // ////////////////

  /**
   * Add the passed in value to the existing list of values (i.e. from "3" to the Integer 3).
   */
  @Override
  public void addViaString(String elemString) {
    // new Integer(String) reads decimal integers only, without trimming. It throws
    // NumberFormatException for "3.0", " 3" or "2147483648", which is past Integer.MAX_VALUE. A
    // null string appends a null element.
    this.getValues().add(elemString != null ? new Integer(elemString) : null);
  }

  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  // END PROTECTED / ABSTRACT METHODS
  // ////////////////////////////////////////////////////////////////////
  // ////////////////

}
