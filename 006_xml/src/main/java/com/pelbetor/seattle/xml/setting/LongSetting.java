package com.pelbetor.seattle.xml.setting;

import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.xml.XMLTag;

/** This class represents a single setting with an Long value.  Users can instantiate this
 * class with a value, from a string or from an XML tag.
 */
public class LongSetting extends AbstractSingleValueSetting {
  private static final Debug debug = Debug.getInstance();
  
  /** Instantiates an LongSetting with a name but no value. */
  public LongSetting(String name) {
    super(name);
  }

  /** Instantiates an LongSetting with a name and a value. */
  public LongSetting(String name, long value) {
    super(name, new Long(value));
  }

  /** Instantiates an LongSetting with a name and a value. */
  public LongSetting(String name, Long value) {
    super(name, value);
  }

  /** Constructs an LongSetting with a name and a value. */
  public LongSetting(String name, int value) {
    super(name, new Long(value));
  }

  public LongSetting(String name, String strValue) throws NumberFormatException {
    super(name, strValue);
  }

  /** Instantiates an LongSetting from an XML snippet.   The snippet will be taken to represent a single Setting. */
  public LongSetting(XMLTag xml) {
    super(xml);
  }

  /** Returns the object's value. */
  public Long getLongValue() {
    return (Long) getValue();
  }

  /** Returns a clone of this object. */
  public LongSetting clone() {
    return new LongSetting(getName(), getLongValue());
  }

  @Override
  protected Object makeValueFromString(String strValue) {
    Long value = null;
    if (StringUtil.isSet(strValue)) {
      try {
        value = new Long(strValue);
      }
      catch (Exception e) {
        throw new InvalidSettingValueException(getName(), strValue);
      }
    }
    return value;
  }

}
