/*
 * Holds a named list of Long values that can be built from a list, an array or an XML tag, or
 * filled one string at a time, with storage left to AbstractListSetting.
 */
package com.pelbetor.seattle.xml.setting;

import com.pelbetor.seattle.xml.XMLTag;

import java.util.ArrayList;
import java.util.List;

public class LongListSetting extends AbstractListSetting<Long> {
  public LongListSetting(String name) {
    super(name);
  }

  public LongListSetting(String name, List<Long> value) {
    super(name, value);
  }

  public LongListSetting(String name, Long[] values) {
    super(name, values);
  }

  public LongListSetting(XMLTag xml) {
    super(xml);
  }

  @Override
  public LongListSetting clone() {
    List<Long> value = null;
    if (getValue() != null) {
      // The clone gets its own list of the same Long elements, so adding to either setting leaves
      // the other unchanged.
      value = new ArrayList<Long>(getValues().size());
      value.addAll(getValues());
    }
    return new LongListSetting(getName(), value);
  }

  @Override
  public void addViaString(String strValue) {
    Long lValue = null;
    if (strValue != null) {
      // A null string adds a null element; otherwise "12" adds 12, and a non-numeric string throws
      // NumberFormatException.
      lValue = new Long(strValue);
    }
    getValues().add(lValue);
  }
}
