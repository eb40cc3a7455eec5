/*
 * A list setting whose elements are Doubles. AbstractListSetting holds the list, and this class
 * adds the parse of one element from text and a copy that does not share the list.
 */
package com.pelbetor.seattle.xml.setting;

import com.pelbetor.seattle.xml.XMLTag;

import java.util.ArrayList;
import java.util.List;

public class DoubleListSetting extends AbstractListSetting<Double> {

  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  // BEGIN CONSTRUCTORS
  // ////////////////////////////////////////////////////////////////////
  // ////////////////

  public DoubleListSetting(String name) {
    super(name);
  }

  public DoubleListSetting(String name, List<Double> values) {
    super(name, values);
  }

  public DoubleListSetting(String name, Double[] values) {
    super(name, values);
  }

  public DoubleListSetting(XMLTag settingTag) {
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
  public DoubleListSetting clone() {
    // Unchecked cast of the stored value to a list of Double.
    List<Double> oldValues = (List<Double>) this.getValue();
    List<Double> newValues = null;

    if (oldValues != null) {
      // The new ArrayList holds the same immutable Double objects, so adding or removing elements
      // on one copy leaves the other alone.
      newValues = new ArrayList<Double>(oldValues.size());
      newValues.addAll(oldValues);
    }

    // A null list stays null in the copy.
    return new DoubleListSetting(this.getName(), newValues);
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
   * Add the passed in value to the existing list of values (i.e. from "3" to the Double 3).
   */
  @Override
  public void addViaString(String elemString) {
    // new Double(String) trims surrounding whitespace and accepts forms such as "3", "-2.5" or
    // "1e3"; other text throws NumberFormatException. A null string appends a null element to the
    // list returned by getValues().
    this.getValues().add(elemString != null ? new Double(elemString) : null);
  }

  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  // END PROTECTED / ABSTRACT METHODS
  // ////////////////////////////////////////////////////////////////////
  // ////////////////

}
