package com.pelbetor.seattle.xml;

import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;

import java.io.PrintStream;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
  <p>
  A SAX handler that builds XML from events passed to it.  It can insert line returns
  and indentation to make more readable output.
  */
public class XMLEmitter extends DefaultHandler
{
    public final static boolean PRETTY_PRINT = true;
    public final static boolean COMPACT_PRINT = false;
    
    private PrintStream mPrintStream = System.out;
    private StringBuffer mCurrentData = new StringBuffer();
    private boolean mPrettyPrint = COMPACT_PRINT;
    /**
     * Starts at -1 so the first start tag raises it to 0 and the root is not indented. The level
     * changes only in pretty-print mode.
     */
    private int mIndentLevel = -1;
    private int mIndent = 4;
    /**
     * Records whether the last tag written was a start or an end tag, which decides where a line
     * break goes.
     */
    private int mPreviousTag = -1;

    private static String nl = System.getProperty("line.separator");

    private static Debug debug = Debug.getInstance();

    /**
      <p>
      Creates an instance that writes XML to System.out.
      */
    public XMLEmitter()
    {
    }

    /**
      <p>
      Creates an instance that writes XML to the provided stream.
      */
    public XMLEmitter(PrintStream ps)
    {
        mPrintStream = ps;
    }

    /**
      <p>
      Sets whether or not output XMl should have indentation and line returns for
      easier readability.  By default this option is off (COMPACT_PRINT).
      
      @param prettyPrint One of setPrettyPrint(XMLEmitter.PRETTY_PRINT) or
      setPrettyPrint(XMLEmitter.COMPACT_PRINT) (equivalent to
      setPrettyPrint(true) and setPrettyPrint(false), respectively).
      */
    public void setPrettyPrint(boolean prettyPrint)
    {
        mPrettyPrint = prettyPrint;
    }

    // /////////////////////////
    // Algorithmic work
    // /////////////////////////

    /**
      <p>
      Starts a tag.
      */
    public void startElement(String uri, String localName,
            String qName, Attributes attributes)
    {
        Hashtable attributesHashtable = new Hashtable();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            attributesHashtable.put(attributes.getQName(i),
                attributes.getValue(i));
        }

        printCurrentData();
        if (mPrettyPrint)
        {
            mIndentLevel += 1;
            // End tags are written without a trailing newline, so a start tag that follows one has
            // to break the line first.
            if (mPreviousTag == END_TAG)
            {
                mPrintStream.println();
            }
            mPrintStream.print(StringUtil.catCharNTimes(' ',
                mIndent * mIndentLevel));
            mPreviousTag = START_TAG;
        }
        mPrintStream.print(XMLUtil.composeStartTag(qName, attributesHashtable));
        if (mPrettyPrint)
        {
            mPrintStream.print(nl);
        }
        // Text received before this start tag was written above, so only text after the most recent start
        // tag is printed at the next end tag.
        mCurrentData = new StringBuffer();
    }

    /**
     * Writes the text gathered since the last tag, if any.
     */
    private void printCurrentData()
    {
        if (mCurrentData.length() > 0)
        {
            if (mPrettyPrint)
            {
                // Text sits one level deeper than its tags. With an indent of 4 at level 1, tags
                // get 4 spaces and text gets 8.
                mPrintStream.print(StringUtil.catCharNTimes(' ',
                    mIndent *(mIndentLevel + 1)));
            }
            mPrintStream.print(XMLUtil.escapeContent(mCurrentData.toString()));
            if (mPrettyPrint)
            {
                mPrintStream.print(nl);
            }
        }
    }

    /**
      <p>
      Ends a tag.
      */
    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        debug.msg("in endElement()... mCurrentData = '" + mCurrentData +
            "'");
        printCurrentData();
        // Cleared so that the parent's end tag does not print this element's text a second time.
        mCurrentData = new StringBuffer();
        if (mPrettyPrint)
        {
            if (mPreviousTag == END_TAG)
            {
                mPrintStream.println();
            }
            mPrintStream.print(StringUtil.catCharNTimes(' ',
                mIndent * mIndentLevel));
            mIndentLevel -= 1;
            mPreviousTag = END_TAG;
        }
        mPrintStream.print(XMLUtil.composeEndTag(qName));
    }

    /**
      <p>
      Handles character data.
      */
    public void characters(char[] buf, int offset, int len)
    {
        // SAX may deliver one text run in several chunks, so the chunks are collected until the
        // end tag.
        mCurrentData.append(buf, offset, len);
    }

    private static final int START_TAG = 1;

    private static final int END_TAG = -1;
}
