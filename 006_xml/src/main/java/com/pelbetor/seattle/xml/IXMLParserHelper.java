package com.pelbetor.seattle.xml;

import java.util.List;

import org.xml.sax.SAXException;

/**
 * Interface for obtaining helper class that assists XML parsers with XML processing.
 * 
 */
public interface IXMLParserHelper {
	/**
	 * Returns tags built from the input; may throw SAXException.
	 */
	List<XMLTag> extractInfo(String input) throws SAXException;
}
