/*
 * Holds one Double under a name on top of AbstractSingleValueSetting. The numeric constructors
 * widen int and float to double, and text from strings or Setting tags goes through
 * makeValueFromString, which turns bad numbers into InvalidSettingValueException.
 */
package com.pelbetor.seattle.xml.setting;

import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.xml.XMLTag;

public class DoubleSetting extends AbstractSingleValueSetting {

  // set up all the debugging utilities
  private static final Debug debug = Debug.getInstance();

  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  // BEGIN CONSTRUCTORS
  // ////////////////////////////////////////////////////////////////////
  // ////////////////

  public DoubleSetting(String name) {
    super(name);
  }

  public DoubleSetting(String name, int value) {
    super(name, new Double(value));
  }

  public DoubleSetting(String name, float value) {
    // Widening keeps the float's binary value, so 0.1f is stored as 0.10000000149011612, not 0.1.
    super(name, new Double(value));
  }

  public DoubleSetting(String name, double value) {
    super(name, new Double(value));
  }

  public DoubleSetting(String name, Double value) {
    super(name, value);
  }

  public DoubleSetting(String name, String value) {
    // Parsed through the base class, so "3" gives 3.0 and "abc" throws
    // InvalidSettingValueException.
    super(name, value);
  }

  public DoubleSetting(XMLTag settingTag) {
    super(settingTag);
  }

  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  // END CONSTRUCTORS
  // ////////////////////////////////////////////////////////////////////
  // ////////////////

  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  // BEGIN GETTERS
  // ////////////////////////////////////////////////////////////////////
  // ////////////////

  public Double getDoubleValue() {
    // Null when no value is set.
    return (Double) this.getValue();
  }

  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  // END GETTERS
  // ////////////////////////////////////////////////////////////////////
  // ////////////////

  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  // BEGIN JAVA.LANG.OBJECT METHOD IMPLEMENTATIONS
  // ////////////////////////////////////////////////////////////////////
  // ////////////////

  @Override
  public DoubleSetting clone() {
    // Double is immutable, so passing the same value object still gives an independent copy.
    return new DoubleSetting(this.getName(), this.getDoubleValue());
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
   * Take the String and convert it to the appropriate value (i.e. from "3" to the Double 3).
   */
  @Override
  protected Object makeValueFromString(String valueString) {
    Double result = null;
    // When StringUtil.isSet rejects the text, the value is null rather than 0.
    if (StringUtil.isSet(valueString)) {
      try {
        // A parse failure, such as NumberFormatException for "1,5", is rethrown as
        // InvalidSettingValueException naming this setting and the text.
        result = new Double(valueString);
      } catch (Exception e) {
        throw new InvalidSettingValueException(getName(), valueString);
      }
    }
    return result;
  }

  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  // END PROTECTED / ABSTRACT METHODS
  // ////////////////////////////////////////////////////////////////////
  // ////////////////

}
