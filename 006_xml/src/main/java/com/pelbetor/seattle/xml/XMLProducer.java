package com.pelbetor.seattle.xml;

import java.io.Writer;

/**
  An object that knows how to write itself out to an XML stream
  */
public interface XMLProducer
{

    /**
     * Returns the XML representation of this object as a String.
     */
    public String toXML();

    /**
      <P>
      Writes the XML representation of this object to anoutput stream.
      */
    public void toXML(Writer writer) throws XMLException;

}
