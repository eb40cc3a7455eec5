/*
 * Keeps a named setting whose value is a Map and converts it to and from a Setting tag holding one
 * SettingValue subtag per entry, with the key in the name attribute and the value as content.
 * toXMLTag writes that form and importFromXML reads it back, checking the root tag and the setting
 * name first. It then clears the current map before refilling it, so an import replaces entries
 * rather than merging them. Keys are read back from the name attribute.
 */
package com.pelbetor.seattle.xml.setting;

import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.MapUtil;
import com.pelbetor.seattle.xml.XMLTag;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MapSetting extends AbstractSetting implements IXMLImporter {

  public MapSetting(String name) {
    super(name);
  }

  public MapSetting(String name, Map value) {
    super(name, value);
  }

  public MapSetting(XMLTag xml) {
    importFromXML(xml.toXML());
  }

  @SuppressWarnings("unchecked")
  public Map getValue() {
    return (Map) super.getValue();
  }

  public void clear() {
    Map value = (Map) super.getValue();
    if (value != null) {
      value.clear();
    }
  }

  @Override
  public XMLTag toXMLTag() {
    XMLTag parentTag = null;
    // When MapUtil.isSet rejects the map, null is returned instead of a Setting tag, so callers
    // must allow for no tag.
    if (MapUtil.isSet(getValue())) {
      parentTag = new XMLTag(SettingXML.SETTING);
      parentTag.setAttribute(SettingXML.NAME_ATT, getName());
      for (Object nameObject : getValue().keySet()) {
        String value = null;
        // A null entry value gives a SettingValue tag with null content, and a null key gives a
        // tag with no name attribute.
        if (getValue().get(nameObject) != null) {
          value = getValue().get(nameObject).toString();
        }
        XMLTag valueTag = new XMLTag(SettingXML.SETTING_VALUE, value);
        if (nameObject != null) {
          valueTag.setAttribute(SettingXML.NAME_ATT, nameObject.toString());
        }
        parentTag.addSubTag(valueTag);
      }
    }
    return parentTag;
  }

  @Override
  public void importFromXML(String xmlString) {
    importFromXML(new ByteArrayInputStream(xmlString.getBytes()));
  }

  public void importFromXML(InputStream xml) {
    XMLTag parentTag = new XMLTag(xml);
    if (!parentTag.getTagName().equalsIgnoreCase(SettingXML.SETTING)) {
      throw new InvalidSettingException("The root tag of the passed XML was '" + parentTag.getTagName() + "' and not '" + SettingXML.SETTING + "' as expected!");
    }
    String name = parentTag.getAttribute(SettingXML.NAME_ATT);
    // A setting built from an XML tag has no name yet and takes the one in the file. A named
    // setting only accepts a tag with the same name, compared ignoring case.
    if (null == getName()) {
      setName(name);
    }
    else if (!getName().equalsIgnoreCase(name)) {
      throw new InvalidSettingException("Mismatched tag names! Cannot replace setting '" + getName() + "' with a setting named '" + name + "'.");
    }
    // Existing entries are removed first, so keys that are not in the XML do not survive the
    // import.
    clear();
    if (CollectionUtil.isSet(parentTag.getSubTags()) && CollectionUtil.isSet(parentTag.getSubTags())) {
      Map value = getValue();
      // A setting created without a map gets a new HashMap here, so a tag with subtags always
      // leaves a non-null value.
      if (null == value) {
        value = new HashMap();
        setValue(value);
      }
      for (XMLTag valueTag: parentTag.getSubTags()) {
        if (!valueTag.getTagName().equalsIgnoreCase(SettingXML.SETTING_VALUE)) {
          throw new InvalidSettingException("A subtag of the passed XML was '" + valueTag.getTagName() + "' and not '" + SettingXML.SETTING_VALUE + "' as expected!");
        }
        else {
          value.put(valueTag.getAttribute(SettingXML.NAME_ATT), valueTag.getUnescapedContent());
        }
      }
    }
  }

  @Override
  public MapSetting clone() {
    Map value = null;
    if (getValue() != null) {
      // The copy is a new HashMap with the same key and value objects, so entries can be added or
      // removed on either setting without affecting the other.
      value = new HashMap(getValue().size());
      value.putAll(getValue());
    }
    return new MapSetting(getName(), value);
  }

}
