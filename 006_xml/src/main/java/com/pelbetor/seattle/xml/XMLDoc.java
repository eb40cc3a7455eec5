package com.pelbetor.seattle.xml;

import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.io.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Class for creating XML output document and parsing XML input doc.
 * 
 * An <b>XMLTag</b>-based hierarchy of objects can be supplied to this
 * class in the "root tag" member variable.  The root tag component will
 * be tied into a well-formed XML document with a header element.  The
 * resulting XML document can then either be streamed or converted into
 * an XML string.
 * 
 * In addition, this class knows how to parse an input contained by an
 * InputStream (built from an XML file) and convert the XML document
 * into the "root tag."
 *
 * @see com.pelbetor.seattle.xml.XMLTag
 */
public class XMLDoc {

    private XMLVersion mXMLVersion = XMLVersion.XML1_0;
    /**
     * Static initializers run before any instance is built, so the default charset is already set
     * here.
     */
    private Charset mEncoding = DEFALUT_ENCODING;
    private boolean mIsStandalone = true;
    
    private XMLProducer mXMLProducer;
    private XMLTag mRootTag;
    
    private static final Charset DEFALUT_ENCODING =
            Charset.forName("UTF-8");
    
    public XMLDoc() { }
    
    public XMLDoc(InputStream istream) throws IOException {
        this(istream, DEFALUT_ENCODING);
    }

    public XMLDoc(InputStream istream, Charset encoding) throws IOException {
        // The charset must be set before parsing, since the reader decodes with it; a null stream
        // leaves an empty document.
        setEncoding(encoding);
        if(null != istream) {
            parse(istream);
        }
    }
    
    public XMLDoc(File xmlDocFile) throws IOException {
        this(xmlDocFile, DEFALUT_ENCODING);
    }
    
    public XMLDoc(File xmlDocFile, Charset encoding) throws IOException {
        setEncoding(encoding);
        if(null != xmlDocFile) {
            fromFile(xmlDocFile);
        }
    }
    
    public XMLDoc setXMLVersion(XMLVersion version) {
        mXMLVersion = version;
        return this;
    }
    
    public XMLDoc setEncoding(Charset encoding) {
        mEncoding = encoding;
        return this;
    }
    
    public XMLDoc setIsStandalone(boolean standalone) {
        mIsStandalone = standalone;
        return this;
    }
    
    public XMLDoc setXMLProducer(XMLProducer aXMLProducer) {
        mXMLProducer = aXMLProducer;
        return this;
    }
    
    public XMLDoc setRootTag(XMLTag rootTag) {
        mRootTag = rootTag;
        // The root tag also becomes the producer, so toXML writes it; a later setXMLProducer
        // replaces the output but not what getRootTag returns.
        mXMLProducer = rootTag;
        return this;
    }
    
    public XMLTag getRootTag() { return mRootTag; }
    
    public String toXML() throws IOException
    {
        StringBuilder bldr = new StringBuilder();
        
        bldr.append(composeXMLHeader());
        bldr.append(mXMLProducer.toXML());
        return bldr.toString();
    }
    
    public void toXML(File xmlDocFile) throws IOException {
        FileUtil.fileWritePreflight(xmlDocFile);
        FileOutputStream fos = new FileOutputStream(xmlDocFile);
        try {
            toXML(fos);
        }
        finally {
            fos.close();
        }
    }
    
    public void toXML(OutputStream ostream) throws IOException
    {
        if(null == mXMLProducer) {
            throw new RuntimeException(
                    "No XML producer or root tag has been specified!");
        }
        
        Writer w = null;

        try {
          w = new BufferedWriter(new OutputStreamWriter(ostream, mEncoding));
  
          // The header names the same charset the writer encodes with, so declared and actual
          // encoding agree. Closing the writer also closes the caller's stream.
          w.write(composeXMLHeader());
          mXMLProducer.toXML(w);        
        }
        finally {
          // Only failures while closing are ignored; write errors still propagate.
          try { if(null != w) w.close(); }
          catch(IOException e) {
            // Ignore any problems closing.
          }
        }
    }
    
    private String composeXMLHeader() {
        StringBuilder bldr = new StringBuilder();

        bldr.append("<?xml version=");
        bldr.append(StringUtil.singleQuote(mXMLVersion.getVersionString()));
        bldr.append(" encoding=");
        // With the default charset this reads encoding='UTF-8', and standalone becomes 'yes' or
        // 'no'.
        bldr.append(StringUtil.singleQuote(mEncoding.displayName()));
        bldr.append(" standalone=");
        bldr.append(StringUtil.singleQuote(mIsStandalone ? "yes" : "no"));
        bldr.append(" ?>\n");
        
        return bldr.toString();
    }
    
    public void fromFile(File xmlDocFile) throws IOException {
        parse(new FileInputStream(xmlDocFile));
    }
    
    /**
     * Closing the reader also closes the given stream, including the one fromFile opens.
     */
    private void parse(InputStream istream) throws IOException {
        BufferedReader br = null;
        
        try {
            br = new BufferedReader(new InputStreamReader(istream, mEncoding));
            mRootTag = new XMLTag(br);
        }
        finally {
            try { if(null != br) br.close(); }
            catch(IOException e) {
                // Ignore any problems closing.
            }
        }
    }
}
