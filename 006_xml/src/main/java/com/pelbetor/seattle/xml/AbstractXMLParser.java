/*
 * Supplies the SAX XMLReader plumbing and IXMLNamespace lookups so that a subclass only implements
 * parse(InputSource). The subclass reports elements through the protected startElement, endElement
 * and characters helpers. These helpers forward each event to the registered ContentHandler,
 * splitting a QName into its URI, local and qualified names. A ContentHandler must be set before
 * parsing, because the helpers call it without a null check. Feature and property calls are
 * accepted but have no effect.
 */
package com.pelbetor.seattle.xml;

import com.pelbetor.seattle.util.Debug;

import java.io.IOException;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Abstract wrapper for handling IXMLNamespace stuff.
 * 
 */
public abstract class AbstractXMLParser implements XMLReader, IXMLNamespace {
	
	private ContentHandler mContentHandler;
	private DTDHandler mDTDHandler;
	private EntityResolver mEntityResolver;
	private ErrorHandler mErrorHandler;
	
	private boolean mProcessNamespaces = true;

	private String mNamespacePrefix = "bioimnx";
	private String mNamespacePrefixURI = "http://namespace.example";
	/**
	 * Prefix-to-URI table read by getURIFromPrefix; the constructor seeds it with the one default
	 * prefix.
	 */
	private HashMap mPrefixMap = new HashMap();
	
	private static Debug debug = Debug.getInstance();
	
	protected AbstractXMLParser() {
		mPrefixMap.put(mNamespacePrefix, mNamespacePrefixURI);
	}
	
	public abstract void parse(InputSource source) 
        throws SAXException, IOException;
	
	public void parse(String systemId) 
    throws SAXException, IOException {
		// Wraps the system ID in an InputSource so both parse overloads end in the subclass's
		// parse(InputSource).
		parse(new InputSource(systemId));
	}
	
	public ContentHandler getContentHandler() {
		return mContentHandler;
	}
	
	public void setContentHandler(ContentHandler handler) {
		// Null is refused here, so once a handler is set the forwarding helpers can rely on it.
		if(null == handler) {
			throw new NullPointerException("ContentHandler is null");
		}
		
		mContentHandler = handler;
	}
	
	public DTDHandler getDTDHandler() {
		return mDTDHandler;
	}
	
	public void setDTDHandler(DTDHandler handler) {
		if(null == handler) {
			throw new NullPointerException("DTDHandler is null");
		}
		
		mDTDHandler = handler;
	}
	
	public EntityResolver getEntityResolver() {
		return mEntityResolver;
	}
	
	public void setEntityResolver(EntityResolver resolver) {
		mEntityResolver = resolver;
	}
	
	public ErrorHandler getErrorHandler() {
		return mErrorHandler;
	}
	
	public void setErrorHandler(ErrorHandler handler) {
		mErrorHandler = handler;
	}
	
	public boolean getFeature(String name) 
	throws SAXNotRecognizedException, SAXNotSupportedException {
		// No features are recognised: every query answers false and setFeature discards its value.
		return false;
	}
	
	public void setFeature(String name, boolean value) 
	throws SAXNotRecognizedException, SAXNotSupportedException {
		
	}
	
	public Object getProperty(String name) 
	throws SAXNotRecognizedException, SAXNotSupportedException {
		return null;
	}
	
	public void setProperty(String name, Object value) 
	throws SAXNotRecognizedException, SAXNotSupportedException {
		
	}

	/**
	 * QName reads this flag: when it is false, a name that is exactly "xmlns" or carries the xmlns
	 * prefix gets no local name.
	 */
	protected void setNamespacePrefixes(boolean value) {
		mProcessNamespaces = value;
	}
	
	public boolean getNamespacePrefixes() {
		return mProcessNamespaces;
	}

	public String getURIFromPrefix(String pname) {
		// Unknown prefixes map to an empty string rather than null; for example "bioimnx" yields
		// the seeded URI and any other prefix yields "".
		String retval = "";
		if(mPrefixMap.containsKey(pname)) {
			retval = (String)mPrefixMap.get(pname);
		}
		
		return retval;
	}
	
	/**
	 * Returns the class specific namespace prefix.
	 */
	public String getNamespacePrefix() { return mNamespacePrefix; }
	
	protected String prefix(String name) throws SAXException {
		// Builds a qualified name under the class prefix, e.g. prefix("item") gives
		// "bioimnx:item".
		return mNamespacePrefix.concat(":").concat(name);
	}
	
	protected void startElement(QName name, Attributes attr) throws SAXException {
		mContentHandler.startElement(name.getURI(), name.getLocalName(), name.getQName(), attr);
	}
	
	protected void endElement(QName name) throws SAXException {
		mContentHandler.endElement(name.getURI(), name.getLocalName(), name.getQName());
	}
	
	protected void characters(char[] ch, int start, int length) throws SAXException {
		debug.msg("in characters()...");
		mContentHandler.characters(ch, start, length);
	}
}
