package com.pelbetor.seattle.xml;

import com.pelbetor.seattle.util.Debug;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class to contain existing handler classes that people have
 * already written so that the client has one handler to 
 * interact with and doesn't have to have a multitude of
 * handlers to deal with if the input XML is actually multiple
 * different xml files concatenated into one stream.
 *
 * Note that this class does not ensure that each run of the
 * run of the inner classes with the given input is what is
 * required.  It is up to the inner classes to somehow
 * signify (by throwing an exception, or setting some kind
 * of flag, or some other means) when they have finished with
 * the job that they were asked to do (it might help to 
 * maintain a state char array as member variable that tracks
 * where in the input we are so we don't repeat the same 
 * operation multiple times accidentally). 
 * 
 */
public class MultiDocHandler extends DefaultHandler {

    /**
     * Handlers receive each event in the order they were added.
     */
    private List mHandlers;
    
    private static Debug debug = Debug.getInstance();
    
    public MultiDocHandler(DefaultHandler dh) {
        mHandlers = new Vector();
        addHandler(dh);
    }

    /**
     * A null list or an element that is not a DefaultHandler is rejected; a null element fails in
     * addHandler.
     */
    public MultiDocHandler(List listOfDefHandlers) {
        mHandlers = new Vector();
        if(null == listOfDefHandlers) {
            throw new RuntimeException("The list of DefaultHandler objects " +
                    	                "cannot be null!");
        }
        Iterator hlrIter = listOfDefHandlers.iterator();
        while(hlrIter.hasNext()) {
            try {
                addHandler((DefaultHandler) hlrIter.next());
            }
            catch(ClassCastException cce) {
                throw new RuntimeException("Handler classes must extend " +
                        	                   "DefaultHandler!");
            }
        }
    }
    
    /**
     * Nulls are refused here so the event loops never need a null check.
     */
    public void addHandler(DefaultHandler dh) {
        if(null == dh) {
            throw new RuntimeException("Handler objects cannot be null!");
        }
        mHandlers.add(dh);
    }
    
    /**
     * Every callback fans out the same way: if one handler throws, the handlers after it do not
     * see that event.
     */
    public void startDocument() throws SAXException {
        Iterator i = mHandlers.iterator();
        
        while(i.hasNext()) {
            DefaultHandler dh = (DefaultHandler) i.next();
            dh.startDocument();
        }
    }
    
    public void endDocument() throws SAXException {
        Iterator i = mHandlers.iterator();
        
        while(i.hasNext()) {
            DefaultHandler dh = (DefaultHandler) i.next();
            dh.endDocument();
        }
    }
    
    
    public void startElement(String uri, 
                             String localName, 
                             String name, 
                             Attributes attributes) throws SAXException
    {
        // All handlers receive the same Attributes object; under SAX it is valid only during this
        // call, so handlers must copy what they keep.
        Iterator i = mHandlers.iterator();
        
        while(i.hasNext()) {
            DefaultHandler dh = (DefaultHandler) i.next();
            dh.startElement(uri, localName, name, attributes);
        }
    }
    
    public void endElement(String uri, 
                           String localName, 
                           String name) throws SAXException 
    {
        Iterator i = mHandlers.iterator();
        
        while(i.hasNext()) {
            DefaultHandler dh = (DefaultHandler) i.next();
            dh.endElement(uri, localName, name);
        }
    }
    
    public void characters(char[] ar, 
                           int start, 
                           int length) throws SAXException 
    {
        Iterator i = mHandlers.iterator();
        
        while(i.hasNext()) {
            DefaultHandler dh = (DefaultHandler) i.next();
            // Handlers share the array; none should change it, since later handlers read the same
            // range.
            dh.characters(ar, start, length);
        }
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        Iterator i = mHandlers.iterator();
        
        while(i.hasNext()) {
            DefaultHandler dh = (DefaultHandler) i.next();
            dh.endPrefixMapping(prefix);
        }
    }

    /**
     * Warnings and errors go to every handler; fatalError is not overridden, so DefaultHandler's
     * own behaviour of throwing the exception applies.
     */
    public void error(SAXParseException saxexcp) throws SAXException {
        Iterator i = mHandlers.iterator();
        
        while(i.hasNext()) {
            DefaultHandler dh = (DefaultHandler) i.next();
            dh.error(saxexcp);
        }
    }

    public void ignorableWhitespace(char[] ar, int start, int length) throws SAXException {
        Iterator i = mHandlers.iterator();
        
        while(i.hasNext()) {
            DefaultHandler dh = (DefaultHandler) i.next();
            dh.ignorableWhitespace(ar, start, length);
        }
    }

    public void notationDecl(String name, String publicId, String systemId) throws SAXException {
        Iterator i = mHandlers.iterator();
        
        while(i.hasNext()) {
            DefaultHandler dh = (DefaultHandler) i.next();
            dh.notationDecl(name, publicId, systemId);
        }
    }

    public void processingInstruction(String target, String data) throws SAXException {
        Iterator i = mHandlers.iterator();
        
        while(i.hasNext()) {
            DefaultHandler dh = (DefaultHandler) i.next();
            dh.processingInstruction(target, data);
        }
    }

    /**
     * The first handler that returns a non-null source wins and later handlers are not asked; null
     * lets the parser resolve the entity itself.
     */
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        Iterator i = mHandlers.iterator();
        
        InputSource isource = null;
        
        while(i.hasNext()) {
            DefaultHandler dh = (DefaultHandler) i.next();
            try {
                isource = dh.resolveEntity(publicId, systemId);
            }
            catch(IOException ioexcp) {
                // This override declares only SAXException, so an IOException from a handler is
                // wrapped.
                throw new SAXException(ioexcp);
            }
            if(isource != null) {break;}
        }
        
        return isource;
    }

    /**
     * Every handler gets the locator so each can report positions.
     */
    public void setDocumentLocator(Locator locator) {
        Iterator i = mHandlers.iterator();
        
        while(i.hasNext()) {
            DefaultHandler dh = (DefaultHandler) i.next();
            dh.setDocumentLocator(locator);
        }
    }

    public void skippedEntity(String name) throws SAXException {
        Iterator i = mHandlers.iterator();
        
        while(i.hasNext()) {
            DefaultHandler dh = (DefaultHandler) i.next();
            dh.skippedEntity(name);
        }
    }

    public void startPrefixMapping(String prefix,
                                   String uri) throws SAXException {
        Iterator i = mHandlers.iterator();
        
        while(i.hasNext()) {
            DefaultHandler dh = (DefaultHandler) i.next();
            dh.startPrefixMapping(prefix, uri);
        }        
    }

    public void unparsedEntityDecl(String name,
                                   String publicId,
                                   String systemId,
                                   String notationName) throws SAXException {
        Iterator i = mHandlers.iterator();
        
        while(i.hasNext()) {
            DefaultHandler dh = (DefaultHandler) i.next();
            dh.unparsedEntityDecl(name, publicId, systemId, notationName);
        }        
    }

    public void warning(SAXParseException saxexcp) throws SAXException {
        Iterator i = mHandlers.iterator();
        
        while(i.hasNext()) {
            DefaultHandler dh = (DefaultHandler) i.next();
            dh.warning(saxexcp);
        }        
    }
}
