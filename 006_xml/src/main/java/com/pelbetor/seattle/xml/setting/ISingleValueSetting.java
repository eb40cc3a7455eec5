package com.pelbetor.seattle.xml.setting;

/**
 * A setting with one value that can be set from its text form.
 */
public interface ISingleValueSetting extends ISetting {

  /**
   * Take the String and convert it to the appropriate value (i.e. from "3" to the Integer 3).
   */
   void setValueFromString(String valueString);
  
}
