package com.pelbetor.seattle.xml.setting;

import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.xml.XMLTag;

/** A class intended to store a single string value in an XML DTD
 */
public class StringSetting extends AbstractSingleValueSetting {
  private static final Debug debug = Debug.getInstance();

  /** Constructs an StringSetting with a name but no value. */
  public StringSetting(String name) {
    super(name);
  }

  /** Constructs an StringSetting with a name and a value. */
  public StringSetting(String name, String strValue) throws NumberFormatException {
    super(name, strValue);
  }

  /** Constructs an StringSetting from an XML snippet. The snippet will be taken to represent a single Setting. */
  public StringSetting(XMLTag xml) {
    super(xml);
  }

  @Override
  public Object makeValueFromString(String strValue) {
    return strValue;
  }

  /** Returns the object's value. */
  public String getStringValue() {
    return (String) getValue();
  }

  /** Returns a clone of this object. */
  public StringSetting clone() {
    return new StringSetting(getName(), getStringValue());
  }

}
