/*
 * Objects that write themselves as XML, reload from XML, and clone.
 */
package com.pelbetor.seattle.xml;

import java.io.InputStream;

public interface IXMLSerializable extends Cloneable {
  String toXML();

  void fromXML(String xml);

  void fromXML(InputStream stream);

  IXMLSerializable clone();
}
