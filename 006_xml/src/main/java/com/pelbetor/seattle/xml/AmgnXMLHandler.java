package com.pelbetor.seattle.xml;

import com.pelbetor.seattle.exception.ExceptionUtil;

import java.io.InputStream;
import java.io.Reader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Abstraction of SAX content handler.  This class creates an
 * <b>XMLTag</b> data structure (an object hierarchy similar to a
 * DOM) for easy processing of XML input.
 * 
 * @see XMLTag
 */
public class AmgnXMLHandler extends DefaultHandler {
	
	private XMLReader mParser;
	private XMLTag mTopTag;
	private Stack<XMLTag> mTagHierarchy;
	private Stack<Boolean> mInsideTargetStack;
	private StringBuffer mCurrentData;
	private boolean mInUse;
	
	private Set<String> mTargetTagNames;
	private XMLTagListener mTagListener;
	
	public AmgnXMLHandler() {
		mTagHierarchy = new Stack<XMLTag>();
		mInsideTargetStack = new Stack<Boolean>();
		mCurrentData = new StringBuffer();
		mInUse = false;
		mParser = XMLUtil.getXMLReader();
		// The reader feeds its events back into this object, so each handler owns one reader and
		// the synchronized parse methods allow one parse at a time.
		mParser.setContentHandler(this);
	}
	
	public void reserve() {
		mInUse = true;
	}
	
	public boolean isInUse() {
		return mInUse;
	}
	
	/**
	 * Parse a <b>Reader</b> that contains an XML document.
	 * 
	 * @return The top-level tag.
	 */
	public synchronized XMLTag parse(Reader inputReader) {
		return parse(new InputSource(inputReader));
	}
	
	/**
	 * Parse an <b>InputStream</b> that contains an XML document.
	 * 
	 * @return The top-level tag.
	 */
	public synchronized XMLTag parse(InputStream istream) {
		return parse(new InputSource(istream));
	}
	
	/**
	 * Parse an <b>InputSource</b> that contains an XML document.
	 * 
	 * @return The top-level tag.
	 */
	public synchronized XMLTag parse(InputSource inputSrc) {
		try {
			mInUse = true;
			mParser.parse(inputSrc);
		}
		catch(Exception e) {
			throw new XMLException(e);
		}
		finally {
			// Cleared even on failure; the flag set by reserve() lasts only until the next parse
			// ends.
			mInUse = false;
		}
		
		return mTopTag;
	}
	
	/**
	 * Parse an <b>InputStream</b> that contains an XML document.  Instead
	 * of returning a top-level tag, this method passes specific tags to
	 * a <b>XMLTagListener</b> instance.
	 * 
	 * @param inputStream XML document input.
	 * @param targetTagNames List of XML tag names to be supplied to the
	 *                       <b>XMLTagListener</b>.
	 * @param tagListener Event listener that processes XML tags in
	 *                    parallel with the processing of the input document
	 *                    by this method.
	 */
	public synchronized void parse(InputStream inputStream, 
			                       Collection<String> targetTagNames,
                                   XMLTagListener tagListener) {
		try {
			mInUse = true; 
			mTargetTagNames = new HashSet<String>();
			mTargetTagNames.addAll(targetTagNames);
			mTagListener = tagListener;
			mParser.parse(new InputSource(inputStream));
		}
		catch(Exception e) {
			throw new XMLException(e);
		}
		finally {
			// Dropping the target set and listener puts later parses back into whole-tree mode.
			mTargetTagNames = null;
			mTagListener = null;
			mInUse = false;
		}
	}
	
	// Standard SAX callback methods:
	public void startDocument() {
		mTagHierarchy.clear();
		mInsideTargetStack.clear();
		mTopTag = null;
		if(null != mTagListener) { mTagListener.startDocument(); }
	}
	
	public void endDocument() {
		if(null != mTagListener) { mTagListener.endDocument(); }
	}
	
	public void startElement(String uri, 
			                 String localName, 
			                 String qName, 
			                 Attributes attributes) {
		// Text is cleared at every start and end tag, so a tag keeps only the text after its last
		// child closed; text before a child is lost.
		mCurrentData.setLength(0);
		XMLTag tag = new XMLTag(localName);
		
		for(int i = 0; i < attributes.getLength(); ++i) {
			tag.setAttribute(attributes.getQName(i), attributes.getValue(i));
		}
		
		// The first element becomes the top tag even in target mode.
		if(null == mTopTag) { mTopTag = tag; }
		
		if( (null == mTargetTagNames) ||
		    insideTargetTag() ||
		    mTargetTagNames.contains(localName) ) {
			// A target reached from outside any target starts its own tree and is not attached to
			// a parent.
			if((mTagHierarchy.size() > 0) &&
			   ((null == mTargetTagNames) || insideTargetTag())) {
				mTagHierarchy.peek().addSubTag(tag);
			}
			
			mTagHierarchy.push(tag);
			if(null != mTargetTagNames) {
				// insideTargetTag still reads the parent's frame here, so the pushed frame is true
				// when the element is a target or lies within one.
				mInsideTargetStack.push(
						insideTargetTag() || 
						mTargetTagNames.contains(localName));
			}
		}
	}
	
	private boolean insideTargetTag()
	{
		return (mInsideTargetStack.size() > 0) &&
		       mInsideTargetStack.peek().booleanValue();
	}
	
	public void endElement(String uri, 
			               String localName, 
			               String qName) throws SAXException {
		// Uses the same test as startElement so pops match pushes; elements outside any target
		// were never pushed and are skipped.
		if( (null == mTargetTagNames) ||
		    insideTargetTag() ||
		    mTargetTagNames.contains(localName) ) {
			XMLTag tag = null;
			try {
				tag = mTagHierarchy.pop();
				String xmlContent = mCurrentData.toString();
				if(xmlContent.length() > 0) { 
					tag.addContent(xmlContent);
				}
			}
			catch(Exception e) {
				throw new SAXException(ExceptionUtil.getStackTrace(e));
			}
			
			if(null != mTargetTagNames) {
				if(mTargetTagNames.contains(localName)) {
					// Nested targets are reported too, each after its own subtree is complete.
					mTagListener.handleTag(tag);
				}
				
				mInsideTargetStack.pop();
			}
		}
		
		mCurrentData.setLength(0);
	}
	
	public void characters(char[] ch, 
			               int start, 
			               int length) {
		mCurrentData.append(ch, start, length);
	}
}
