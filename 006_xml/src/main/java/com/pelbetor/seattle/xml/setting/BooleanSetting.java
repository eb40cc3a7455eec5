/*
 * Holds one Boolean under a name. AbstractSingleValueSetting handles naming and XML, and this
 * class adds a typed getter, a copy method and the text parse that the base class calls for string
 * and Setting-tag input.
 */
package com.pelbetor.seattle.xml.setting;

import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.xml.XMLTag;

public class BooleanSetting extends AbstractSingleValueSetting {

    // set up all the debugging utilities
    private static final Debug debug = Debug.getInstance();

    // ////////////////////////////////////////////////////////////////////
    // ////////////////
    // BEGIN CONSTRUCTORS
    // ////////////////////////////////////////////////////////////////////
    // ////////////////

    public BooleanSetting(String name) {
      super(name);
    }

    public BooleanSetting(String name, boolean value) {
      super(name, new Boolean(value));
    }

    public BooleanSetting(String name, Boolean value) {
      super(name, value);
    }

    public BooleanSetting(String name, String value) {
      // Goes through the base class String constructor, which parses with makeValueFromString, so
      // "T" gives true and "yes" throws InvalidSettingValueException.
      super(name, value);
    }

    public BooleanSetting(XMLTag settingTag) {
      // Name and value come from the Setting tag through the base class importer.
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

 
    public Boolean getBooleanValue() {
      // Null when no value is set.
      return (Boolean) this.getValue();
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
    public BooleanSetting clone() {
      // Boolean is immutable, so passing the same value object still gives an independent copy.
      return new BooleanSetting(this.getName(), this.getBooleanValue());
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
     * Take the String and convert it to the appropriate value (i.e. from "T"
     * or "true" to the Boolean for true).
     */
    @Override
    protected Object makeValueFromString(String valueString) {
      Boolean result = null;
      // When StringUtil.isSet rejects the text, the result is null rather than false.
      if (StringUtil.isSet(valueString)) {
        // Matching ignores case, so "TRUE", "t" and "1" give true, and "False", "F" and "0" give
        // false.
        if (valueString.equalsIgnoreCase("true")
            || valueString.equalsIgnoreCase("t")
            || valueString.equalsIgnoreCase("1")) {
          result = new Boolean(true);
        } else if (valueString.equalsIgnoreCase("false")
            || valueString.equalsIgnoreCase("f")
            || valueString.equalsIgnoreCase("0")) {
          result = new Boolean(false);
        } else {
          // Any other text, such as "yes" or " true" with a leading space, throws instead of
          // falling back to a default.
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
