/*
 * Holds a named list of strings for AbstractListSetting; input strings are stored as given because
 * no parsing is needed.
 */
package com.pelbetor.seattle.xml.setting;

import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.xml.XMLTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StringListSetting extends AbstractListSetting<String> {

  public StringListSetting(String name) {
    super(name);
  }

  public StringListSetting(String name, Collection c) {
    this(name);
    if (CollectionUtil.isSet(c)) {
      for (Object o : c) {
        String stringValue = null;
        // Each element is stored as its toString() text, so Integer 5 becomes "5", and null
        // elements stay null.
        if (o != null) {
          stringValue = o.toString();
        }
        this.add(stringValue);
      }
    }
  }

  public StringListSetting(String name, String[] values) {
    super(name, values);
  }

  public StringListSetting(XMLTag xml) {
    super(xml);
  }

  @Override
  public void addViaString(String strValue) {
    this.add(strValue);
  }

  @Override
  public StringListSetting clone() {
    List<String> value = null;
    if (getValue() != null) {
      // The clone gets a new ArrayList of the same strings, so later adds on either setting stay
      // separate.
      value = new ArrayList<String>(getValues().size());
      value.addAll(getValues());
    }
    return new StringListSetting(getName(), value);
  }
}
