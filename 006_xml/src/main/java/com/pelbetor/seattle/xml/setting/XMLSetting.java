package com.pelbetor.seattle.xml.setting;

import com.pelbetor.seattle.xml.XMLTag;

import java.util.Hashtable;

/** This setting is designed to hold an XML snippet as its value.
 */
public class XMLSetting extends StringSetting {

  /** Constructs an XMLSetting with a name but no value. */
  public XMLSetting(String name) {
    super(name);
  }

  /** Constructs an XMLSetting with a name and a value. */
  public XMLSetting(String name, String strValue) {
    super(name, strValue);
  }

  /** Constructs an XMLSetting from an XML snippet. The snippet will be taken to represent a single Setting. */
  public XMLSetting(XMLTag xml) {
    super(xml);
  }

  @Override
  public Object makeValueFromString(String strValue) {
    return strValue;
  }

  /** Sends this setting into an XMLTag sent back to a client. */
  public XMLTag toXMLTag() {
    //  <Setting name="testName">&lt;A>inner content&lt;/A></Setting>
    XMLTag xml = null;
    if (getValue() != null) {
      Hashtable atts = new Hashtable();
      atts.put(SettingXML.NAME_ATT, getName());
      xml = new XMLTag(SettingXML.SETTING, atts);
      if (getValue() != null) {
        xml.addContent(getValue().toString());
      }
    }
    return xml;
  }

  /** Returns a clone of this object. */
  public XMLSetting clone() {
    return new XMLSetting(getName(), getStringValue());
  }
}
