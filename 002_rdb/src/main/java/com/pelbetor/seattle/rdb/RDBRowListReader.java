package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.xml.XMLException;
import com.pelbetor.seattle.xml.XMLTag;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Reads an XML list of RDBRows using my xml tags. This breaks off each row and
 * passes it to the listeners individually, so only the row being parsed is
 * kept in memory.
 */
public class RDBRowListReader {

	/**
	 * Tried only when the default XMLReaderFactory lookup throws.
	 */
	private static final String DEFAULT_PARSER = "org.apache.xerces.parsers.SAXParser";

	private InputStream mStream;

	private List mRowListeners = new ArrayList();

	/**
	 * The stream must start with a &lt;RDBRowList&gt; tag. The {@link #read}
	 * method fires every row in the stream to the listeners.
	 * 
	 * @param stream
	 *            The whole xml document.
	 */
	public RDBRowListReader(InputStream stream) {
		mStream = stream;
	}

	/**
	 * Add an interested listener. If you never add a listener, when you try to
	 * read, it will throw an error to prevent orphans.
	 */
	public void addListener(IRDBRowListener rowListener) {
		mRowListeners.add(rowListener);
	}

	/**
	 * Make the parsing run, assuming we can parse the XML. Will fail if we
	 * don't have any listeners, assuming that it's a big waste of time.
	 */
	public void read() {
		// Fails before the stream is touched.
		if (mRowListeners.size() == 0) {
			throw new ProgrammingException("No point parsing XML in RDBRowListReader if nobody's listening.");
		} else {
			RowReader reader = new RowReader();
			reader.parse(mStream);
		}
	}

	/**
	 * I'm a simple method that sends the message to all who are interested.
	 */
	private void broadcastRow(XMLTag tag) {
		// The row is built again for each listener. A SQLException from any listener stops the
		// broadcast and aborts the whole parse as an XMLException.
		for (Iterator it = mRowListeners.iterator(); it.hasNext();) {
			IRDBRowListener listener = (IRDBRowListener) it.next();
			try {
				listener.processRow(RDBRow.createRDBRowFromXMLTag(tag));
			} catch (SQLException e) {
				throw new XMLException(e);
			}
		}
	}

	/**
	 * SAX handler that builds XMLTags and broadcasts each completed row.
	 */
	private class RowReader extends DefaultHandler {

		// the parsing tool...
		private XMLReader mParser;

		// keeps track of the current tag...
		private Stack mStack = new Stack();

		/**
		 * All I do is instantiate the parser, and set the content handler to
		 * this object.
		 */
		public RowReader() {
			// tries to create a SAX Parser, assuming it's properly set
			// up.
			try {
				mParser = XMLReaderFactory.createXMLReader();
			} catch (SAXException e) {
				try {
					mParser = XMLReaderFactory.createXMLReader(DEFAULT_PARSER);
				} catch (SAXException e1) {
					throw new XMLException("Problem getting a SAX parser!", e1);
				}
			}
			// Keep external entities and DTDs from being loaded.
			disableFeature("http://xml.org/sax/features/external-general-entities");
			// Each feature is switched off on its own, so a parser that lacks one still gets the
			// others disabled.
			disableFeature("http://xml.org/sax/features/external-parameter-entities");
			disableFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd");

			// Set the handler to this guy...
			mParser.setContentHandler(this);
		}

		private void disableFeature(String feature) {
			try {
				// SAXNotRecognizedException and SAXNotSupportedException are SAXException
				// subclasses, so both are ignored here.
				mParser.setFeature(feature, false);
			} catch (SAXException e) {
				// the parser doesn't know this feature
			}
		}

		/**
		 * I parse the XML, translating it into XMLTags.
		 * 
		 * @param stream
		 *            Input stream containing the XML.
		 */
		synchronized public void parse(InputStream stream) {
			// The parser and tag stack belong to one RowReader, so parses on the same instance
			// must not interleave.
			try {
				// Any exception, including those thrown by handlers and listeners, is rethrown
				// wrapped in XMLException.
				mParser.parse(new InputSource(stream));
			} catch (Exception e) {
				throw new XMLException(e);
			}
		}

		/**
		 * Creates a tag and attaches it to its parent.
		 * 
		 * @see org.xml.sax.ContentHandler#startElement(java.lang.String,java.lang.String,java.lang.String,
		 *      org.xml.sax.Attributes)
		 */
		public void startElement(String uri, String tagName, String qName, Attributes atts) {

			// new tag...
			XMLTag current = new XMLTag(tagName);
			// Put this guy into the stack... but we're still building.
			if (mStack.empty()) {
				// Varify that the first tag is proper RDBRowList tag...
				if (!RDBRowList.isMyTag(tagName)) {
					throw new ProgrammingException("First tag in XML should be RDBRowList tag.  Instead it's " + StringUtil.singleQuote(tagName));
				}
			} else {
				XMLTag parent = (XMLTag) mStack.peek();
				parent.addSubTag(current);
			}
			// The stack holds the open tags. Depth 1 is the list tag, and depth 2 is a row.
			mStack.add(setAttributesOnTag(current, atts));
		}

		/**
		 * Handles matching up the attributes with the XML tag object.
		 */
		private XMLTag setAttributesOnTag(XMLTag current, Attributes atts) {
			// grab the atributes here.
			for (int a = 0; a < atts.getLength(); ++a) {
				// Tags are named by the local name SAX passes, but attributes are named by their
				// qualified name.
				current.setAttribute(atts.getQName(a), atts.getValue(a));
			}
			return current;
		}

		/**
		 * Finishes assigning the tag...
		 * 
		 * @see org.xml.sax.ContentHandler#endElement(java.lang.String,java.lang.String,java.lang.String)
		 */
		public void endElement(String uri, String tagName, String qName) throws SAXException {
			if (mStack.empty()) {
				return;
			}
			XMLTag comp = (XMLTag) mStack.pop();
			if (!comp.getTagName().equals(tagName)) {
				throw new XMLException("Bogus XML has tags that don't match");
			}
			// After the pop, a stack of size 1 means comp was a direct child of the list tag, so
			// it is a complete row.
			if (mStack.size() == 1) {
				if (!RDBRow.isXMLTag(comp)) {
					throw new ProgrammingException("RDBRow XML Tags should be " + "the the only subtags or RDBRowList");
				}
				// broadcast it to anybody who's listening.
				broadcastRow(comp);
			}
			if (mStack.empty() && !RDBRowList.isXMLTag(comp)) {
				throw new XMLException("Should see a match RDBRowList XML Tag at the end of the stream.");
			}
		}

		/**
		 * Adds character data to the content of the current tag.
		 */
		public void characters(char[] ch, int start, int length) {
			// SAX may deliver one element's text in several chunks, so content is appended rather
			// than replaced.
			XMLTag toFillUp = (XMLTag) mStack.peek();
			if (toFillUp != null) {
				toFillUp.addContent(new String(ch, start, length));
			}
		}
	}
}
