package com.pelbetor.seattle.xml;

import com.pelbetor.seattle.util.AmgnQueue;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.GZIP;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.ThreadUtil;
import com.pelbetor.seattle.util.io.FlowMeterAlarm;
import com.pelbetor.seattle.util.io.FlowMeterOutputStream;
import com.pelbetor.seattle.util.io.NoCloseBufferedInputStream;
import com.pelbetor.seattle.util.io.TextInputProducer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

/** An XMLTag represents a named tag in XML with optional attributes, content,
 *  and subtags.
 */
public class XMLTag
        implements TextInputProducer, XMLProducer {

    /** This is the byte array output stream that must be reused each time a String
     *  content chunk is compressed since it can be fairly expensive.
     */
    private ByteArrayOutputStream mByteStream = new ByteArrayOutputStream();

    /** The content chunks: Strings, compressed byte[]s or XMLTags.
     */
    private List mContentChunks;

    /** Map of attributes for this tag.
     */
    private SortedMap<String, String> mAttributes;

    /** The name of the tag.
     */
    private String mName;

    /** The namespace of the tag, if specified.
     */
    private String mNamespace;

    /** Any subtags of this tag.
     */
    private List<XMLTag> mSubTags;

    /** The default name of the attribute that tells the class name for XMLTag-object reflection.
     */
    public static String XML_CLASS_ATTRIBUTE_NAME = "class";

    /** XMLTag constructor that takes an XMLName to use as the tag name.
     *  @param name XMLName to be used as the name of this XMLTag
     */
    public XMLTag(XMLName name) {
        setTagName(name);
        setNamespace(name.getNamespace());
    }

    /** XMLTag constructor that takes a String to use as the tag name.
     *  @param name String to be used as the name of this XMLTag
     *  @throws XMLException if the XML name provided is empty
     *  (or otherwise invalid according to the fairly lenient XML rules.
     */
    public XMLTag(String name) {
        setTagName(name);
    }

    /** XMLTag constructor that takes an XMLName to use as the tag name
     *  and a table of attributes for this tag.
     *  @param name XMLName to be used as the name of this XMLTag
     *  @param attributes Map of attributes to be applied to this XMLTag
     *  @throws XMLException if the XML name provided is empty
     *  (or otherwise invalid according to the fairly lenient XML rules.
     */
    public XMLTag(XMLName name, Hashtable<String, String> attributes) {
        this(name);
        setAttributes(attributes);
    }

    /** XMLTag constructor that takes an String to use as the tag name
     *  and a table of attributes for this tag.
     *  @param name String to be used as the name of this XMLTag
     *  @param attributes Map of attributes to be applied to this XMLTag
     *  @throws XMLException if the XML name provided is empty
     *  (or otherwise invalid according to the fairly lenient XML rules.
     */
    public XMLTag(String name, Hashtable<String, String> attributes) {
        this(name);
        setAttributes(attributes);
    }

    /** XMLTag constructor that takes an XMLName to use as the tag name
     *  and a String to use as the tag content.
     *  @param name XMLName to be used as the name of this XMLTag
     *  @param content A String to be used as the content of the tag
     *  @throws XMLException if the XML name provided is empty
     *  (or otherwise invalid according to the fairly lenient XML rules).
     */
    public XMLTag(XMLName name, String content) {
        this(name);
        setContent(content);
    }

    /** XMLTag constructor that takes an String to use as the tag name
     *  and a String to use as the tag content.
     *  @param name String to be used as the name of this XMLTag
     *  @param content A String to be used as the content of the tag
     *  @throws XMLException if the XML name provided is empty
     *  (or otherwise invalid according to the fairly lenient XML rules).
     */
    public XMLTag(String name, String content) {
        this(name);
        setContent(content);
    }

    /** XMLTag constructor that takes an XMLName to use as the tag name
     *  and a Hashtable of attributes along with a String to use as the tag
     *  content.
     *  @param name XMLName to be used as the name of this XMLTag
     *  @param content A String to be used as the content of the tag
     *  @throws XMLException if the XML name provided is empty
     *  (or otherwise invalid according to the fairly lenient XML rules).
     */
    public XMLTag(XMLName name, Hashtable<String, String> attributes, String content) {
        this(name, attributes);
        setContent(content);
    }

    /** XMLTag constructor that takes a String to use as the tag name
     *  and a Hashtable of attributes along with a String to use as the tag
     *  content.
     *  @param name String to be used as the name of this XMLTag
     *  @param content A String to be used as the content of the tag
     *  @throws XMLException if the XML name provided is empty
     *  (or otherwise invalid according to the fairly lenient XML rules).
     */
    public XMLTag(String name, Hashtable<String, String> attributes, String content) {
        this(name, attributes);
        setContent(content);
    }

    /** Take a byte InputStream and parse it as XML to produce an XMLTag tree.
     *  This is an expensive operation, especially when parsing small strings,
     *  so use this alternative carefully.
     *  
     *  @param xmlInputStream The XML data to be parsed.
     */
    public XMLTag(InputStream xmlInputStream) {
        XMLTag xml = getXMLHandlerPool().getXMLHandler().parse(new NoCloseBufferedInputStream(xmlInputStream));

        // The parsed tag is a separate object, and a constructor cannot return a different one, so
        // its data is moved onto this instance.
        this.transferData(xml);
    }

    /** Take a Reader and parse it as XML to produce an XMLTag tree.
     *  This is an expensive operation, especially when parsing small strings,
     *  so use this alternative carefully.
     *  
     *  @param xmlReader The XML data to be parsed.
     */
    public XMLTag(Reader xmlReader) {
        XMLTag xml = getXMLHandlerPool().getXMLHandler().parse(xmlReader);

        this.transferData(xml);
    }

    /** Transfers all of the data from the provided XMLTag into this XMLTag.
     * 
     *  @param xml The XMLTag from which to copy the data.
     */
    private void transferData(XMLTag xml) {
        this.setTagName(xml.getTagName());
        // setAttributes copies and re-validates every parsed attribute, so a name this class
        // rejects throws here.
        this.setAttributes(xml.getAttributes());
        // The subtag and content lists are shared with the parsed tag, not copied.
        this.setSubTags(xml.getSubTags());
        this.mContentChunks = xml.mContentChunks;
    }

    /** When true, each added String is saved internally as GZIP-compressed
     *  byte[] chunks.
     */
    private static boolean sCompressContent = false;

    /** This is the pool of XML parsers.
     */
    private static XMLHandlerPool sXMLHandlerPool;

    /** We use this to improve performance when checking the format/validity of an
     *  XML tag name. The purpose of this class is to store tag names that have
     *  been previously checked for XML validity so we don't keep checking them
     *  over and over again.
     */
    private static TagNameCache sTagNameCache = new TagNameCache();

    /** Set whether or not the content will be compressed.
     *  
     *  @param compressContent True if the content should be compressed, false if it
     *                         should not be compressed.
     */
    public static void compressContent(boolean compressContent) {
        // The setting is global for all tags and affects only later String adds. Existing chunks
        // keep their form.
        sCompressContent = compressContent;
    }

    /** Get the content compression setting.
     *  
     *  @return True if the content should be compressed, false if it
     *                         should not be compressed.
     */
    public static boolean compressContent() {
        return sCompressContent;
    }

    /** Set the namespace for this XMLTag.
     *  
     *  @param namespace The namespace to be associated with Tag 
     *                   elements/attributes.
     */
    public XMLTag setNamespace(String namespace) {
        mNamespace = namespace;
        return this;
    }

    /** Get the namespace for this XMLTag.
     *  
     *  @return The namespace associated with this tag.
     */
    public String getNamespace() {
        return mNamespace;
    }

    /** Calculate the length of the XML string corresponding to this XMLTag
     *  without keeping it in memory.
     *
     *  @return The length of the XML version of this XMLTag.
     */
    public long calculateXMLLength() {
        return this.calculateXMLLength(null);
    }

    /** Calculate the length of the XML string corresponding to this XMLTag
     *  without keeping it in memory.
     *
     *  @param alarmSize The size at which the flow meter raises its alarm; may be null.
     *  @return The length of the XML version of this XMLTag.
     */
    public long calculateXMLLength(Long alarmSize) {
        // The XML is streamed into a counting stream and discarded, so the full string is never
        // held in memory.
        FlowMeterOutputStream fmos = new FlowMeterOutputStream();

        fmos.setAlarmSize(alarmSize);

        // A PrintWriter over an OutputStream encodes with the platform default charset, so the
        // result is a byte count, not a character count. It also buffers, so bytes reach the meter
        // in batches and at close.
        Writer out = new PrintWriter(fmos);

        try {
            try {
                this.toXML(out);
            }
            finally {
                // Closing flushes the last buffered output into the meter. The count read
                // afterwards is complete only because of this.
                out.close();
            }
        }
        catch (IOException ioe) {
        }

        return fmos.getFlowSize();
    }

    /** Calculate whether or not the string generated from this XMLTag is
     *  larger than the specified Long value. The method will stop as soon as it 
     *  figures this out.
     *
     *  @param targetSize The size to use as a comparison.
     *  @return True if the XMLTag is larger than the provided Long, false if it is not.
     */
    public boolean XMLLengthIsLargerThan(Long targetSize) {
        boolean largerThanTarget = false;

        try {
            // FlowMeterAlarm is unchecked, since it is caught here without being declared, so it
            // passes up through the PrintWriter and calculateXMLLength. Output reaches the meter
            // in batches, so the alarm can only fire when a batch or the final flush is passed
            // down, not at the exact character.
            this.calculateXMLLength(targetSize);
        }
        catch (FlowMeterAlarm w) {
            largerThanTarget = true;
        }

        return largerThanTarget;
    }

    /** Get the actual XML String for this XMLTag.
     *  This includes all of the subtags.
     *  @return The String representation of this XMLTag in XML.
     */
    @Override
	public String toXML() {
        // Output order is start tag, then subtags, then content. toXML(Writer) keeps the same
        // order, so calculateXMLLength measures this same text.
        StringBuilder sb = new StringBuilder();

        // Prepend the start tag.
        sb.append(XMLUtil.composeStartTag(getQualifiedName(), mAttributes, isEmptyTag()));

        // Add any subtags.

        if (mSubTags != null) {
            for (XMLTag curTag : mSubTags) {
                sb.append(curTag.toXML());
            }
        }

        // And then the content.

        if ((mContentChunks != null) && (mContentChunks.size() > 0)) {
            sb.append(this.getContent().toString());
        }

        // isEmptyTag() also goes into the start tag, so a tag with no chunks and no subtags gets
        // no end tag. Both calls must agree.
        if (!isEmptyTag()) {
            sb.append(XMLUtil.composeEndTag(getQualifiedName()));
        }

        return sb.toString();
    }

    /** Write the actual XML for this XMLTag to the specified Writer.
     *  This includes all of the subtags.
     *  @param writer The Writer to which to generate the XML String.
     */
    @Override
    public void toXML(Writer writer) throws XMLException {
        try {
            // Prepend the start tag.
            writer.write(XMLUtil.composeStartTag(getQualifiedName(), mAttributes, isEmptyTag()));

            // Add any subtags.
            if (mSubTags != null) {
                for (XMLTag curTag : mSubTags) {
                    curTag.toXML(writer);
                }
            }

            // And finally, the content.
            writer.write(getContent());

            if (!isEmptyTag()) {
                writer.write(XMLUtil.composeEndTag(getQualifiedName()));
            }
        } catch (IOException e) {
            throw new XMLException("Problem while generating XML!", e);
        }
    }

    /** Figure out whether or not this XMLTag has any content or subtags. Used
     *  to determine if it should have an end tag or not.
     *
     *  @return true if this tag has neither content nor subtags, false otherwise.
     */
    public boolean isEmptyTag() {
        // A chunk counts even when it is empty text. new XMLTag("a", "") holds one "" chunk and is
        // written with an end tag, while new XMLTag("a") is written as an empty tag. A list
        // emptied by clear counts as empty.
        boolean emptyTag = true;

        if ((null != mContentChunks) && (mContentChunks.size() > 0)) {
            emptyTag = false;
        }

        if ((null != mSubTags) && (mSubTags.size() > 0)) {
            emptyTag = false;
        }

        return emptyTag;
    }

    /** Set this tag's name from an XMLName.
     *
     *  @param name The XMLName of the tag.
     *  @throws XMLException if the XML name is empty.
     *  (or otherwise invalid according to the fairly lenient XML rules.
     */
    public void setTagName(XMLName name) {
        setTagName(name.name());
        setNamespace(name.getNamespace());
    }

    /** Set this tag's name using a String.
     *
     *  @param name The name of the tag; may not be null.
     *  @throws XMLException if the XML name is empty.
     *  (or otherwise invalid according to the fairly lenient XML rules.
     */
    public void setTagName(String name) {
        // Validation runs before assignment, so a rejected name leaves the old one in place. The
        // namespace is not changed here.
        checkXMLNameForValidity(name);
        mName = name;
    }

    /** Get this tag's name.
     *
     *  @return The tag's name.
     */
    public String getTagName() {
        return mName;
    }

    /** Set this tag's content using a String.
     *
     *  @param content The content of the tag; may not be null.
     */
    public void setContent(String content) {
        // Null is rejected before anything is cleared, so a failed call keeps the existing
        // content. addContent(String), in contrast, ignores null silently.
        if (null == content) {
            throw new XMLException("Content cannot be set to null. An empty String is acceptable.");
        }

        // Clearing first makes this a replace. The chunk list object itself is kept.
        if (null != mContentChunks) {
            mContentChunks.clear();
        }

        this.addContent(content);
    }

    /** Add to this tag's content using a String. The String will be escaped,
     *  so avoid passing a previously XML escaped String to this method.
     *
     *  @param content The content to be added to the tag.
     */
    public void addContent(String content) {
        this.addContent(content, true);
    }

    /** Add to this tag's content using a byte array, which is stored
     *  GZIP-compressed.
     *
     *  @param content The byte[] to be compressed and included in the tag's content.
     */
    public void addContent(byte[] content) {
        if (content != null) {
            if (null == mContentChunks) {
                mContentChunks = new ArrayList(3);
            }

            // The bytes are compressed regardless of the global compression setting. getContent
            // uncompresses them and appends the result without escaping.
            mContentChunks.add(GZIP.compress(content));
        }
    }

    /** Add to this tag's content using an XMLTag. The XMLTag's XML is included
     *  as-is when the content is generated.
     *
     *  @param xmlTag The xmlTag to be added to the tag.
     */
    public void addContent(XMLTag xmlTag) {
        if (xmlTag != null) {
            if (null == mContentChunks) {
                mContentChunks = new ArrayList(3);
            }

            // The tag is stored by reference and rendered only when content is read, so later
            // changes to it show in the output. It is not a subtag, so getSubTags and
            // getNumTagsInTree do not see it.
            mContentChunks.add(xmlTag);
        }
    }

    /** Unlike addContent(String content), you can add a String using this method
     *  without the data being escaped!
     *  
     *  WARNING!! Calling this method can introduce serious problems!  Best to
     *  do some of your own escaping if you must, but only call this method
     *  if you can gaurantee that you don't have any of the special escape
     *  characters.
     *
     *  @param content The String (not XML escaped) to be added to the tag's content.
     */
    public void addContentWithoutEscaping(String content) {
        this.addContent(content, false);
    }

    /** Get this tag's content.
     *
     *  @return The tag's content; an empty String if it has none.
     */
    public synchronized String getContent() {
        // Synchronized on the same monitor as the private addContent, so a read does not run
        // during a String add on this tag. The text is rebuilt on every call, and compressed
        // chunks are uncompressed each time.
        String content = "";

        if (CollectionUtil.isSet(mContentChunks)) {
            StringBuilder strContent = new StringBuilder();

            for (int i = 0; i < mContentChunks.size(); i++) {
                Object curChunk = mContentChunks.get(i);

                if (curChunk instanceof String) {
                    strContent.append(curChunk);
                }
                else if (curChunk instanceof XMLTag) {
                    strContent.append(((XMLTag) curChunk).toXML());
                }
                else if (curChunk instanceof byte[]) {
                    strContent.append(GZIP.uncompressToString((byte[]) curChunk));
                }
                else {
                    // Only String, XMLTag and byte[] chunks are ever added, so any other type is
                    // rejected.
                    throw new XMLException("What the chunk?!");
                }
            }

            content = strContent.toString();
            strContent = null;
        }

        return content;
    }

    /** Get an unescaped version of this tag's content.
     *
     *  @return The tag's unescaped content; an empty String if it has none.
     */
    public String getUnescapedContent() {
        return XMLUtil.unescapeContent(getContent());
    }

    /** Set an attribute that takes an XMLName object as its name, if the
     *  value is not null.
     *
     *  @param name Attribute name in XMLName form.
     *  @param value Attribute value in Object form.
     */
    public void setAttributeIfNotNull(XMLName name, Object value) {
        setAttributeIfNotNull(name.name(), value);
    }

    /** Set an attribute that takes an Object to use an attribute value and
     *  must have a non-null toString return value.
     *
     *  @param name Attribute name in String form.
     *  @param value Attribute value in Object form.
     *  @throws XMLException if the attribute name or value (converted toString)
     *          is null.
     */
    public void setAttributeIfNotNull(String name, Object value) {
        if (value != null) {
            setAttribute(name, value.toString());
        }
    }

    /** Set a formatted attribute that takes an Object to use an attribute value
     *  when it is not null. This format can be used to set numbers, dates, etc.
     *  to specific format. The formatting method is described in Java.util.Formatter
     *
     *  @param name Attribute name in String form.
     *  @param value Attribute value in Object form.
     *  @param format the translation formatt. example "%02d%%"
     */
    public void setFormattedAttributeIfNotNull(String name, Object value, String format) {
        if (value != null) {
            setAttribute(name, String.format(format, value));
        }
    }

    /** Set an XML namespace declaration attribute in this tag.
     *
     *  @param namespace An identifier for this namespace that can be used by subtags.
     *                   this argument may be null for default
     *  @param namespaceURI A URI identifying this namespace
     */
    public void setNamespaceDeclaration(String namespace, String namespaceURI) {
        if (null == mAttributes) {
            mAttributes = new TreeMap<String, String>();
        }

        // This bypasses the name and null checks of setAttribute. Example: ("x", uri) stores key
        // "xmlns:x", while a null or empty namespace stores plain "xmlns".
        mAttributes.put("xmlns" + (StringUtil.isSet(namespace) ? ":" + namespace : ""), namespaceURI);
    }

    /** Set an attribute that takes an XMLName object as its name.
     *
     *  @param name Attribute name in XMLName form.
     *  @param value Attribute value.
     *  @throws XMLException if the attribute name or value is null.
     */
    public void setAttribute(XMLName name, String value) {
        setAttribute(name.name(), value);
    }

    /** Set an attribute that takes an Object to use an attribute value.
     *  Note that this manages optional namespace prefix in the name.
     *
     *  @param name The name of the attribute, possibly including a namespace prefix.
     *  @param value Attribute value.
     *  @throws XMLException if the attribute name or value is null.
     */
    public void setAttribute(String name, String value) {
        if (null == name) {
            throw new XMLException("The attribute name cannot be null!");
        }

        if (null == value) {
            throw new XMLException("The '" + name + "' attribute value cannot be null!");
        }

        String prefix = null;

        // Extract the namespace prefix, if there is one.

        if (name.indexOf(":") > 0) {
            // Example: "xlink:href" gives prefix "xlink" and name "href"; only "href" is
            // validated, and the stored key is "xlink:href". "a:b:c" gives three parts and is
            // rejected. "a:" splits to one part, because trailing empties are dropped, and is
            // rejected too.
            String[] parts = name.split(":");

            if (parts.length != 2) {
                throw new XMLException("'" + name + "' is not a valid XML tag/element name!");
            }

            prefix = parts[0];
            name   = parts[1];
        }

        // Check the attribute name for XML validity.

        checkXMLNameForValidity(name);

        // Add the namespace prefix as appropriate.

        String attrName = (StringUtil.isSet(prefix) ? prefix + ":" : "") + name;

        // Create the collection if necessary.

        if (null == mAttributes) {
            mAttributes = new TreeMap<String, String>();
        }

        // Setting an existing name overwrites its value. The TreeMap keeps attributes sorted by
        // name.
        mAttributes.put(attrName, value);
    }

    /** Set the attributes for this XMLTag using a Map.
     *
     *  @param attrMap The Map of attributes to be used with this XMLTag.
     *  @throws XMLException if any of the attribute names or values is null.
     */
    public void setAttributes(Map<String, String> attrMap) {
        // This replaces all attributes. If an entry fails validation, the entries applied before
        // it stay set and the remaining ones are not set.
        mAttributes = null;

        if (null != attrMap) {
            for (Map.Entry<String, String> curEntry : attrMap.entrySet()) {
                setAttribute(curEntry.getKey(), curEntry.getValue());
            }
        }
    }

    /** Get this tag's attributes.
     *
     *  @return The tag's attributes; an empty Map if it has none.
     */
    public Map<String, String> getAttributes() {
        // Returns the live map when one exists, so changes to it change this tag. With no
        // attributes it returns a fresh map, and changes to that map are lost.
        Map<String, String> attrMap = mAttributes;

        if (null == attrMap) {
            attrMap = new TreeMap<String, String>();
        }

        return attrMap;
    }

    /** determine if a given attribute (by XMLName) is defined for this tag
     * 
     *  @param name The name of the attribute to be searched for 
     *  @return true if the attribute is defined, false otherwise
     */
    public boolean hasAttribute(XMLName name) {
        return this.hasAttribute(name.name());
    }

    /** determine if a given attribute (by name) is defined for this tag
     * 
     *  @param overallName The name of the attribute to be searched for 
     *  @return true if the attribute is defined, false otherwise
     */
    public boolean hasAttribute(String overallName) {
        boolean exists = false;

        // The lookup uses the full stored key, prefix included, e.g. "xlink:href". The tag's own
        // namespace is not applied.
        if (mAttributes != null) {
            exists = mAttributes.containsKey(overallName);
        }

        return exists;
    }

    /** Get this tag's attribute based on an XMLName if it has one. 
     *
     *  @param name The name of the attribute requested
     *  @return The value of the attribute, if defined, or null otherwise
     */
    public String getAttribute(XMLName name) {
        return this.getAttribute(name.name());
    }

    /** Get this tag's attribute based on a String if it has one. 
     *
     *  @param attrName The name of the attribute requested
     *  @return The value of the attribute, if defined, or null otherwise
     */
    public String getAttribute(String attrName) {
        String overallName = attrName;
        String attrValue = null;

        if (mAttributes != null) {
            attrValue = mAttributes.get(overallName);
        }

        return attrValue;
    }

    /** Remove this tag's attribute based on an XMLName if it has one. 
     *
     *  @param name The name of the attribute requested
     */
    public void removeAttribute(XMLName name) {
        this.removeAttribute(name.name());
    }

    /** Remove this tag's attribute based on a String name if it has that attribute. 
     *
     *  @param attrName The name of the attribute requested
     */
    public void removeAttribute(String attrName) {
        if (mAttributes != null) {
            mAttributes.remove(attrName);
        }
    }

    /** Clear out all subtags.
     */
    public void clearSubTags() {
        if (mSubTags != null) {
            mSubTags.clear();
        }
    }

    /** Add an XMLTaggable object as a subtag of this XMLTag, if the 
     *  XMLTaggable is not null.
     *
     *  @param subTag The XML object to be added to this object.
     */
    public void addSubTagIfNotNull(XMLTaggable subTag) {
        if (subTag != null) {
            this.addSubTag(subTag.toXMLTag());
        }
    }

    /** Add an empty subtag using an XMLName.
     *
     *  @param name The XMLName of the tag to be added and returned.
     *  @return The tag that was added to this tag; null means that no tag was
     *          added because the name was empty.
     */
    public XMLTag addSubTag(XMLName name) {
        XMLTag subTag = this.addSubTag(name.name());

        if (subTag != null) {
            // The namespace is set only when a subtag was actually created.
            subTag.setNamespace(name.getNamespace());
        }

        return subTag;
    }

    /** Add an empty subtag using a String name.
     *
     *  @param name The name of the tag to be added and returned. If the tag name
     *         is empty (null or size 0), then no tag is added and null is returned.
     *  @return The tag that was added to this tag; null means that no tag was
     *          added because the name was empty.
     */
    public XMLTag addSubTag(String name) {
        XMLTag subTag = null;

        // A null or empty name adds nothing and returns null instead of throwing. Other invalid
        // names still throw from the constructor.
        if (StringUtil.isSet(name)) {
            subTag = new XMLTag(name);

            if (null == mSubTags) {
                mSubTags = new ArrayList(3);
            }

            mSubTags.add(subTag);
        }

        return subTag;
    }

    /** Add a fully populated subtag.
     *
     *  @param subTag The subtag to be added
     */
    public void addSubTag(XMLTag subTag) {
        if (subTag != null) {
            if (null == mSubTags) {
                mSubTags = new ArrayList(3);
            }

            mSubTags.add(subTag);
        }
    }

    /** Set the entire list of subtags.
     *  @param subTags The subtags to to be used by this tag.
     */
    public void setSubTags(List<XMLTag> subTags) {
        // The given list is used as is, not copied, so later changes by the caller show up in this
        // tag. Null means no subtags.
        mSubTags = subTags;
    }

    /** Get all the subtags of this tag.
     *
     *  @return The List of subtags for this tag; empty if there are none.
     */
    public List<XMLTag> getSubTags() {
        // The same rule as getAttributes applies: the live list when present, otherwise a new
        // empty list not connected to this tag.
        List subTags = mSubTags;

        if (null == subTags) {
            subTags = new ArrayList<XMLTag>(1);
        }

        return subTags;
    }

    /** Get all the subtags with a specific name.
     *
     *  @param name Name of the tag to be searched for in the XMLTag's subtags.
     *  @return The List of subtags for this tag that have the specified name;
     *          empty if there are none.
     */
    public List<XMLTag> getSubTagsByName(XMLName name) {
        return getSubTagsByName(name.name());
    }

    /** Get all the subtags with a specific name.
     *
     *  @param name Name of the tag to be searched for in the XMLTag's subtags.
     *  @return The List of subtags for this tag that have the specified name;
     *          empty if there are none.
     */
    public List<XMLTag> getSubTagsByName(String name) {
        List<XMLTag> subTags = null;

        if ((null == mSubTags) || (mSubTags.size() == 0)) {
            subTags = new ArrayList<XMLTag>(1);
        }
        else {
            subTags = new ArrayList<XMLTag>(mSubTags.size());

            for (XMLTag subTag : mSubTags) {
                // This is an exact, case-sensitive match on the bare name, and the namespace is
                // not compared. isTag and checkTagName ignore case instead.
                if (subTag.getTagName().equals(name)) {
                    subTags.add(subTag);
                }
            }
        }

        return subTags;
    }

    /** Does this XMLTag have at least one subtag with the given tag name?
     *
     *  @param name The name of the tag to be searched for among the subtags of this tag.
     *  @return True if this tag has at least one subtag with the given tag name;
     *          false otherwise.
     */
    public boolean hasSubtag(XMLName name) {
        return hasSubtag(name.name());
    }

    /** Does this XMLTag have at least one subtag with the given tag name?
     *
     *  @param name The name of the tag to be searched for among the subtags of this tag.
     *  @return True if this tag has at least one subtag with the given tag name;
     *          false otherwise.
     */
    public boolean hasSubtag(String name) {
        return getSubTagsByName(name).size() > 0;
    }

    /** Remove the specific subtag, if there is one.
     *
     *  @param removeMe The tag to be removed from the containing XMLTag.
     *  @return True if the specified subtag was there and was removed; false otherwise.
     */
    public boolean removeSubTag(XMLTag removeMe) {
        boolean futureFlag = false;

        if (mSubTags != null) {
            // Removal is by identity: an equal-looking tag built elsewhere is not removed.
            futureFlag = mSubTags.remove(removeMe);
        }

        return futureFlag;
    }

    /** Remove the specific subtags, if there are any. 
     *
     *  @param name The name of the tag to be removed
     *  @return A List of all the tags that matched the tag name and were removed.
     */
    public List<XMLTag> removeSubTagsByName(XMLName name) {
        return removeSubTagsByName(name.name());
    }

    /** Remove the specific subtags, if there are any. 
     *
     *  @param name The name of the tag to be removed
     *  @return A List of all the tags that matched the tag name and were removed.
     */
    public List<XMLTag> removeSubTagsByName(String name) {
        // When there are no subtags this list is empty, so mSubTags is never touched while null.
        List<XMLTag> futureReturnList = getSubTagsByName(name);

        for (XMLTag subTag : futureReturnList) {
            // remove uses equals, which XMLTag does not override, so exactly the instances found
            // above are removed.
            mSubTags.remove(subTag);
        }

        return futureReturnList;
    }

    /** Get the number of tags in this XMLTag and all from its subtags.
     *  @return The number of tags in the tree starting from this XMLTag.
     */
    public int getNumTagsInTree() {
        int numTags = 1;                // Includes itself.

        // Add the number of tags in each subtag.
        if (mSubTags != null) {
            // Example: a tag with two leaf subtags gives 3. XMLTags added as content are not
            // counted.
            for (XMLTag curTag : mSubTags) {
                numTags += curTag.getNumTagsInTree();
            }
        }

        return numTags;
    }

    /** Check the number of subtags in this XML Tag.
     *
     *  @param expectedNumSubtags The expected number of subtags.
     *  @throws XMLException if the number doesn't match exactly.
     */
    public void checkSubtagCount(int expectedNumSubtags) {
        // Counts all subtags, whatever their name.
        if (this.getSubTags().size() != expectedNumSubtags) {
            throw new XMLException("Wrong number of subtags in the " + sq(this.getTagName())
                                   + " tag! Expected " + expectedNumSubtags + " but found "
                                   + this.getSubTags().size() + ".");
        }
    }

    /** Check the number of subtags with a particular tag name.
     *
     *  @param tagName The name of tags to be checked.
     *  @param expectedNumSubtags The expected number of subtags.
     *  @throws XMLException if the number doesn't match exactly.
     */
    public void checkSubtagCountByName(String tagName, int expectedNumSubtags) {
        if (this.getSubTagsByName(tagName).size() != expectedNumSubtags) {
            throw new XMLException("Wrong number of subtags in the " + sq(this.getTagName())
                                   + " tag! Expected " + expectedNumSubtags + " but found "
                                   + this.getSubTagsByName(tagName).size() + ".");
        }
    }

    /** Check the tag's name to make sure it matches the passed in XMLName's name.
     *
     *  @param xmlName XMLName naming the expected name of the tag
     *  @throws XMLException if the tag name is not equal to the name of the xmlName
     */
    public void checkTagName(XMLName xmlName) {
        checkTagName(xmlName.name());
    }

    /** Check the tag's name to make sure it matches a String
     *
     *  @param name The expected name of the tag
     *  @throws XMLException if the tag name is not equal to the specified String.
     */
    public void checkTagName(String name) {
        if (!this.getTagName().equalsIgnoreCase(name)) {
            this.throwUnexpectedTagXMLException(name);
        }
    }

    /** Check whether or not this XMLTag's tag name is in a specific List of Strings.
     *
     *  @param expectedTagNames The list of acceptable tag names.
     *  @throws XMLException if the tag name is not in the List.
     */
    public void checkTagAgainstList(List<String> expectedTagNames) {
        // A null or empty list accepts any name. Matching here is case-sensitive, unlike
        // checkTagName.
        if (CollectionUtil.isSet(expectedTagNames)) {
            for (String expectedTagName : expectedTagNames) {
                if (expectedTagName.equals(this.getTagName())) {
                    return;
                }
            }

            this.throwUnexpectedTagXMLException(expectedTagNames);
        }
    }

    /** Check whether or not the name of this XMLTag's tag name matches a
     *  particular XMLName's name.
     *
     *  @param xmlName The XMLName to which to compare.
     *  @return True if the tag name matches the specific name, false otherwise.
     */
    public boolean isTag(XMLName xmlName) {
        return isTag(xmlName.name());
    }

    /** Check whether or not the name of this XMLTag's tag name matches a
     *  particular String.
     *
     *  @param name The String(name) to which to compare.
     *  @return True if the tag name matches the specific name, false otherwise.
     */
    public boolean isTag(String name) {
        return this.getTagName().equalsIgnoreCase(name);
    }

    /** Throws an exception indicating a bad tag name for this XMLTag.
     *  @throws XMLException describing the expected tag names and the
     *          name of the bad tag.
     */
    public void throwUnexpectedTagXMLException(Collection<String> expectedNames) throws XMLException {
        List<String> quotedNames = new ArrayList<String>();

        for (String curExpectedName : expectedNames) {
            quotedNames.add(sq(curExpectedName));
        }

        String expectedNamesLabel = StringUtil.generateSeparatedList(quotedNames, ", ");

        throw new XMLException("Expected one of these tag names: " + sq(expectedNamesLabel) + " but found " + sq(this.getTagName()));
    }

    /** Get the single subtag with a certain name for this tag.
     *
     *  @param xmlName The XMLName of the tag name to look for; can't be null
     *  @return The subtag found with the given tag name; never null.
     *  @throws XMLException unless exactly one such subtag is found
     */
    public XMLTag getRequiredSubtag(XMLName xmlName) throws XMLException {
        return this.getRequiredSubtag(xmlName.name());
    }

    /** Get the single subtag with a certain name for this tag.
     *
     *  @param name The name of the tag name to look for; can't be null
     *  @return The subtag found with the given tag name; never null.
     *  @throws XMLException unless exactly one such subtag is found
     */
    public XMLTag getRequiredSubtag(String name) throws XMLException {
        List<XMLTag> subtags = this.getSubTagsByName(name);

        // Zero matches and several matches both fail here with the same message.
        if (subtags.size() != 1) {
            throw new XMLException("Expected to find 1 '" + name + "' subtag for tag '" + this.getTagName()
                                   + "' but found " + subtags.size() + " subtags.");
        }

        return subtags.get(0);
    }

    /** Get an optional subtag with a certain name for this tag. If there is more than one,
     * it will throw an exception.
     *
     *  @param xmlName The XMLName of the tag name to look for; can't be null
     *  @return The subtag found with the given tag name; null if it isn't found.
     *  @throws XMLException if there is more than one tag with the specified name.
     */
    public XMLTag getOptionalSubtag(XMLName xmlName) {
        return this.getOptionalSubtag(xmlName.name());
    }

    /** Get an optional subtag with a certain name for this tag. If there is more than one,
     * it will throw an exception.
     *
     *  @param name The name of the tag name to look for; can't be null
     *  @return The subtag found with the given tag name; null if it isn't found.
     *  @throws XMLException if there is more than one tag with the specified name.
     */
    public XMLTag getOptionalSubtag(String name) {
        XMLTag returnTag = null;
        List<XMLTag> subtags = this.getSubTagsByName(name);

        // Zero matches returns null; two or more throw.
        if (subtags.size() == 1) {
            returnTag = subtags.get(0);
        }
        else if (subtags.size() > 1) {
            throw new XMLException("Expected to find 0 or 1 '" + name + "' subtags for tag '" + this.getTagName()
                                   + "' but found " + subtags.size() + " subtags.");
        }

        return returnTag;
    }

    /** Get the content of an optional subtag with a certain name for this tag.
     *  If there is more than one, it will throw an exception.
     *
     *  @param xmlName The XMLName of the tag name to look for; can't be null
     *  @return The content of the subtag found; null if it isn't found.
     *  @throws XMLException if there is more than one tag with the specified name.
     */
    public String getOptionalSubtagContent(XMLName xmlName) {
        return this.getOptionalSubtagContent(xmlName.name());
    }

    /** Get the content of an optional subtag with a certain name for this tag.
     *  If there is more than one, it will throw an exception.
     *
     *  @param name The name of the tag name to look for; can't be null
     *  @return The content of the subtag found; null if it isn't found.
     *  @throws XMLException if there is more than one tag with the specified name.
     */
    public String getOptionalSubtagContent(String name) {
        String returnContent = null;
        XMLTag subtag        = this.getOptionalSubtag(name);

        if (subtag != null) {
            // A present but empty subtag yields "", which differs from the null returned for an
            // absent one.
            returnContent = subtag.getContent();
        }

        return returnContent;
    }

    /** the required subtag (by an XMLName) of this tag
     * 
     *  @param name The name of the subtag required
     *  @return The subtag with the name provided; will throw an exception if it is not found.
     *  @throws XMLException if there is no subtag with the specified tag name.
     */
    public XMLTag getRequiredSubTagByName(XMLName name) throws XMLException {
        return getRequiredSubTagByName(name.name());
    }

    /** the required subtag of this tag
     *
     *  @param tagName The name of the subtag requested
     *  @return The subtag with the name provided; will throw an exception if it is not found.
     *  @throws XMLException if there is no subtag with the specified tag name.
     */
    public XMLTag getRequiredSubTagByName(String tagName) throws XMLException {
        XMLTag value = null;
        List<XMLTag> subTags = getSubTagsByName(tagName);

        // Unlike getRequiredSubtag, zero matches and several matches give different messages.
        if (!CollectionUtil.isSet(subTags)) {
            throw new XMLException("The required " + tagName + " subtag is not present!");
        }

        if (subTags.size() != 1) {
            throw new XMLException("The " + this.getTagName() + " tag should have 1 (and only 1) " + tagName + " subtag!");
        }

        value = subTags.get(0);

        return value;
    }

    /** the required attribute (by XMLName) of this tag
     * 
     *  @param name The name of the attribute requested
     *  @return The value of the attribute, if present; if not present it throws an exception
     *  @throws XMLException if the attribute is missing or bad for the specified name of this
     *          attribute.
     */
    public String getRequiredAttribute(XMLName name) throws XMLException {
        return this.getRequiredAttribute(name.name());
    }

    /** the required attribute of this tag
     *
     *  @param attrName The name of the attribute requested
     *  @return The value of the attribute, if present; if not present it throws an exception
     *  @throws XMLException if the attribute is missing or bad for the specified name of this
     *          attribute.
     */
    public String getRequiredAttribute(String attrName) throws XMLException {
        String overallName = attrName;
        String attrValue = getAttribute(overallName);

        // An empty value counts as missing.
        if (StringUtil.isSet(attrValue)) {
            return attrValue;
        }

        throw new XMLException(this.getTagName() + " tag must have a " + overallName + " attribute");
    }

    /** the required integer attribute (by an XMLName) of this tag
     * 
     *  @param name The name of the integer requested
     *  @return The value of the integer, if present; if not present it throws an exception
     *  @throws XMLException if the attribute is missing, bad or not of integer type for the specified name of this
     *          attribute.
     */
    public int getRequiredIntAttribute(XMLName name) throws XMLException {
        return this.getRequiredIntAttribute(name.name());
    }

    /** the required interger attribute of this tag
     *
     *  @param attrName The name of the integer requested
     *  @return The value of the integer, if present; if not present it throws an exception
     *  @throws XMLException if the attribute is missing, bad or not of integer type for the specified name of this
     *          attribute.
     */
    public int getRequiredIntAttribute(String attrName) throws XMLException {
        String attrStrValue = getRequiredAttribute(attrName);
        Integer attrValue = null;

        try {
            // Only a decimal parse is done. Surrounding spaces, fractions, and values outside the
            // int range such as "3000000000" all end in the XMLException below.
            attrValue = new Integer(attrStrValue);
        } catch (Exception e) {
            throw new XMLException(this.getTagName() + " tag must have an integer " + "value for the " + attrName + " tag");
        }

        return attrValue;
    }

    /** Create an object using reflection from the XML_CLASS_ATTRIBUTE_NAME attribute.
     *  
     *  @return The newly created object.
     *  @throws XMLException in case of some problem.
     */
    public Object createObject() {
        return this.createObject(XML_CLASS_ATTRIBUTE_NAME);
    }

    /** Create an object using reflection from the named attribute.
     *  
     *  @param attributeName The name of the attribute containing the class name.
     *  @return The newly created object.
     *  @throws XMLException in case of some problem.
     */
    public Object createObject(String attributeName) throws XMLException {
        String               className = getRequiredAttribute(attributeName);
        Constructor          curConstructor;
        Class<?>             curClass = null;

        try {
            // Class.forName loads the class with this class's loader and runs its static
            // initialisers.
            curClass = Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new XMLException("Couldn't find a class by the name " + sq(className), e);
        }

        Class[] constructorParams = new Class[1];

        constructorParams[0] = this.getClass();

        try {
            // getConstructor finds only a public constructor whose single parameter type is
            // exactly this.getClass(). For a subclass of XMLTag, the target class needs a
            // constructor taking that subclass, not XMLTag.
            curConstructor = curClass.getConstructor(constructorParams);
        }
        catch (NoSuchMethodException e) {
            throw new XMLException("Couldn't find a constructor that takes an XMLTag for class " + sq(className), e);
        }

        Object[] initArgs = new Object[1];

        initArgs[0] = this;

        Object newObject = null;

        try {
            // Anything the constructor throws, as well as access and instantiation failures, is
            // wrapped in one XMLException.
            newObject = curConstructor.newInstance(initArgs);
        }
        catch (Exception e) {
            throw new XMLException("Couldn't invoke constructor for class " + sq(className) + " that takes an XMLTag.", e);
        }

        return newObject;
    }

    /** Set the maximum size of the pool of XMLHandlers. 
     * 
     * @param size The size of the pool of reusable XMLHandler objects.
     */
    public static void setXMLHandlerPoolSize(int size) {
        getXMLHandlerPool().setSize(size);
    }

    /** Get the maximum size of the pool of XMLHandlers. 
     * 
     * @return size The size of the pool of reusable XMLHandler objects.
     */
    public static int getXMLHandlerPoolSize() {
        return getXMLHandlerPool().size();
    }

    /** Write the XML for this tag to the given OutputStream.
     * @param targetOutputStream the stream to write to
     */
    public void writeToTarget(OutputStream targetOutputStream) {
        PrintWriter out = new PrintWriter(targetOutputStream);

        this.writeToTarget(out);
        // PrintWriter buffers, so the flush pushes the XML into the stream. The stream itself is
        // left open for the caller.
        out.flush();

        if (out.checkError()) {
            throw new XMLException("Problem while writing XML to the target stream!");
        }
    }

    /** Write the XML for this tag to the given Writer.
     * @param out the writer to use
     */
	public void writeToTarget(Writer out) {
        this.toXML(out);
    }

    /** Raise an XMLException (RuntimeException) describing an issue with this
     *  XMLTag name because it doesn't match the expected value.
     * 
     *  @param expectedTagName The expected tag name.
     *  @throws XMLException mentioning exactly what was expected.
     */
    private void throwUnexpectedTagXMLException(String expectedTagName) throws XMLException {
        throw new XMLException("Expected a tag name of " + sq(expectedTagName) + " but it was " + this.getTagName());
    }

    /** Simple utility method to throw single quotes around the content for
     *  more readable exception messages.
     *  @param content The String to be surrounded by single quotes.
     *  @return  The supplied content String surrounded by single quotes.
     */
    private static String sq(String content) {
        return StringUtil.singleQuote(content);
    }

    /** Gets the pool of XML parsers.
     * 
     *  @return The pool of XML parsers.
     */
    private static synchronized XMLHandlerPool getXMLHandlerPool() {
        // The pool is created lazily on first use. The method is synchronized, so concurrent first
        // calls share one pool.
        if (null == sXMLHandlerPool) {
            sXMLHandlerPool = new XMLHandlerPool();
        }

        return sXMLHandlerPool;
    }

    /** Add to this tag's content using a String. The String may be escaped.
     *  Avoid passing different escaping values for other content tags with
     *  this tag.
     *
     *  @param content The content to be added to the tag.
     *  @param escapeContent Whether or not the content should be escaped (only
     *         considered for String content).
     */
    private synchronized void addContent(String content, boolean escapeContent) {
        if (null == content) {
            return;
        }

        if (null == mContentChunks) {
            mContentChunks = new ArrayList(3);
        }

        // The flag is global and read at add time, so one tag can hold both plain and compressed
        // String chunks. getContent handles either kind.
        if (sCompressContent) {
            try {
                // mByteStream is reused by every compressing add on this tag. It must be emptied
                // first, or the previous chunk's bytes would lead this one. This shared buffer is
                // also why the method is synchronized.
                mByteStream.reset();

                GZIPOutputStream compressor = new GZIPOutputStream(mByteStream);

                // The whole string becomes a single compressed chunk, built from 1000-character
                // slices that are escaped one at a time. For 2500 characters the slices are
                // 0-1000, 1000-2000 and 2000-2500, and all of them go into the same GZIP stream.
                for (int i = 0; i < content.length(); i += 1000) {
                    int subStrEnd = i + 1000;

                    if (subStrEnd > content.length()) {
                        subStrEnd = content.length();
                    }

                    String contentMunch = content.substring(i, subStrEnd);

                    if (escapeContent) {
                        contentMunch = XMLUtil.escapeContent(contentMunch);
                    }

                    byte[] munchBytes = contentMunch.getBytes();

                    compressor.write(munchBytes, 0, munchBytes.length);
                }

                // Closing finishes the GZIP stream and writes its trailer. Reading the buffer
                // before this point would give an incomplete stream.
                compressor.close();

                // toByteArray returns a copy, so the next reset does not disturb chunks already
                // stored.
                byte[] compressedContent = mByteStream.toByteArray();

                mContentChunks.add(compressedContent);
            }
            catch (IOException e) {
                throw new XMLException(e.toString());
            }
        }
        else {
            mContentChunks.add(escapeContent ? XMLUtil.escapeContent(content) : content);
        }
    }

    /** check to ensure that the XML name is valid
     * 
     * @param newXmlName the name to ensure validity of the name without XML characters, spaces, etc
     */
    private void checkXMLNameForValidity(String newXmlName) {
        if (null == newXmlName) {
            throw new XMLException("XML tag/element names cannot be set to null.");
        }

        // The cache holds only names that passed every check below, so a hit skips them all. Null
        // is rejected before the lookup and never enters the cache.
        if (!sTagNameCache.isPreviouslyValidatedTag(newXmlName)) {
            if (newXmlName.length() == 0) {
                throw new XMLException("XML tag/element names cannot be an empty string.");
            }

            // First character can be a letter or an underscore.

            if (!Character.isLetter(newXmlName.charAt(0)) && (newXmlName.charAt(0) != '_')) {
                // Character.isLetter also accepts letters outside ASCII.
                throw new XMLException("'" + newXmlName + "' is not a valid XML tag/element name. "
                                       + "The first character must be a letter " + "or an underscore.");
            }

            // Can't contain spaces.

            if (newXmlName.indexOf(" ") >= 0) {
                // A space would also fail the character loop below. Checking it here gives the
                // whitespace message instead of the invalid-character one.
                throw new XMLException("'" + newXmlName + "' is not a valid XML tag/element name. "
                                       + "It cannot contain whitespace.");
            }

            // After the first character only letters, digits, '_', '.' and '-' are allowed. A
            // colon is rejected, so prefixed names must come through setAttribute's split or
            // through setNamespace. Example: "_a.b-1" passes, while "1a" and "a:b" fail.
            for (int i = 0; i < newXmlName.length(); i++) {
                char curChar = newXmlName.charAt(i);

                if (!Character.isLetterOrDigit(curChar) && (curChar != '_') && (curChar != '.') && (curChar != '-')) {
                    throw new XMLException("'" + newXmlName + "' is not a valid XML tag/element name. " + "'" + curChar
                                           + "' is an invalid character.");
                }
            }

            sTagNameCache.add(newXmlName);
        }
    }

    private String getQualifiedName() {
        // Example: namespace "ns" and name "item" give "ns:item". A null or empty namespace gives
        // just "item".
        return StringUtil.isSet(mNamespace) ? mNamespace + ":" + mName : mName;
    }

    /** Bounded cache of tag names that have already passed validation.
     */
    private static class TagNameCache {

        /** We use a Map for this to get the key-based access we need for the
         *  contains operation, but the HashMap doesn't support access order.
         *  So we also include the tagNameQueue.
         */
        private Map<String, String> mTagNameMap;

        /** Our queue, which is capped at mMaxCacheSize tags. */
        private AmgnQueue<String> mTagNameQueue;

        /** The maximum size of the tag name cache. */
        private int mMaxCacheSize = 100;

        {
            mTagNameMap = new HashMap<String, String>();
            mTagNameQueue = new AmgnQueue();
        }
        
        public synchronized boolean isPreviouslyValidatedTag(String name) {
            if (mTagNameMap.containsKey(name)) {
                return true;
            }

            return false;
        }

        /**
         * Eviction is first-in, first-out by insertion, and a lookup hit does not move a name.
         * With 100 names cached, the 101st new name evicts the first one added, however often that
         * one is used.
         */
        public synchronized void add(String name) {
            if (mTagNameMap.containsKey(name)) {
                return;
            }

            if (mTagNameQueue.size() >= mMaxCacheSize) {
                String oldestTagName = mTagNameQueue.dequeueNext();

                mTagNameMap.remove(oldestTagName);
            }

            mTagNameQueue.enqueue(name);
            // Only the keys matter; the value is always null. A name already cached is skipped, so
            // each cached name sits in the queue once and the map and queue stay in step.
            mTagNameMap.put(name, null);
        }
    }

    /** Pool of XMLHandler objects that are reused between parses.
     */
    private static class XMLHandlerPool {

        /** This is the list of XML Handlers.
         */
        private List<AmgnXMLHandler> mXMLHandlerList;

        /** Maximum size of the pool.
         */
        private int mMaxSize = 3;

        /** Set the maximum size of the pool.
         *  
         *  @param newSize The new maximum size of the pool.
         */
        private synchronized void setSize(int newSize) {
            mMaxSize = newSize;

            if ((mXMLHandlerList != null) && (mXMLHandlerList.size() > mMaxSize)) {
                // Shrinking keeps the first newSize handlers, and the list becomes a view of the
                // old one.
                mXMLHandlerList = mXMLHandlerList.subList(0, mMaxSize);
            }
        }

        /** Get the maximum size of the pool.
         *  
         *  @return The maximum size of the pool of reusable XMLHandler objects.
         */
        private int size() {
            return mMaxSize;
        }

        /** This method returns an XMLHandler from the pool, waiting for one to
         *  become free if the pool is full. It returns the handler reserved.
         *
         *  @return A reserved AmgnXMLHandler
         */
        private synchronized AmgnXMLHandler getXMLHandler() {
            AmgnXMLHandler targetHandler = null;

            if (null == mXMLHandlerList) {
                mXMLHandlerList = new ArrayList<AmgnXMLHandler>(mMaxSize);
            }

            // Find an existing, free handler.

            for (AmgnXMLHandler curHandler : mXMLHandlerList) {
                if (!curHandler.isInUse()) {
                    targetHandler = curHandler;

                    break;
                }
            }

            // If there is no free handler, figure out whether or not to create
            // a new handler or just wait for one to become available.

            if (null == targetHandler) {

                // If we haven't yet reached the maximum, create a new handler.

                if (mXMLHandlerList.size() < mMaxSize) {
                    // New handlers are created only while the pool holds fewer than mMaxSize.
                    targetHandler = new AmgnXMLHandler();
                    mXMLHandlerList.add(targetHandler);
                }

                // If the maximum is reached, look for a while until one becomes free.

                else {
                    while (null == targetHandler) {
                        // Once the pool is full, the caller polls every second until a handler is
                        // free. There is no timeout.
                        ThreadUtil.sleep(1000);

                        for (AmgnXMLHandler curHandler : mXMLHandlerList) {
                            if (!curHandler.isInUse()) {
                                targetHandler = curHandler;

                                break;
                            }
                        }
                    }
                }
            }

            // The free check and reserve() both run under the pool's lock, so two callers cannot
            // pick the same free handler.
            targetHandler.reserve();

            return targetHandler;
        }
    }
}
