package com.pelbetor.seattle.xml;

import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XMLUtil
{
    /**
     * An empty xml tag (i.e. <ActionSequencer />).
     *
     * @see XMLUtil#composeStartTag(String, Map, boolean)
     */
    public static final boolean EMPTY_TAG               = true;
    /**
     * A non-empty xml tag (i.e. <ActionSequencer>).
     *
     * @see XMLUtil#composeStartTag(String, java.util.Map, boolean)
     */
    public static final boolean NOT_EMPTY_TAG           = false;

    /**
     * The XML 'class' attribute name.
     *
     * @see XMLUtil#CLASS_ATT
     * @see XMLUtil#constructViaReflection(XMLTag)
     */
    public static final String  CLASS_ATT               = "class";

    /**
     * The XML 'compression' attribute name.
     *
     * @see XMLUtil#COMPRESSION_ATT
     */
    public static final String  COMPRESSION_ATT         = "compression";
    /**
     * The GZIP value of the 'compression' attribute.
     *
     * @see XMLUtil#GZIP
     */
    public static final String  GZIP                    = "gzip";
    /**
     * The XML 'encoding' attribute name.
     *
     * @see XMLUtil#ENCODING_ATT
     */
    public static final String  ENCODING_ATT            = "encoding";
    /**
     * The BASE64 value of the 'encoding' attribute.
     *
     * @see XMLUtil#BASE64
     */
    public static final String  BASE64                  = "base64";

    /**
     * The class name of the Xerces SAX parser.
     *
     * @see XMLUtil#sXercesSAXParserClass
     */
    private static final String sXercesSAXParserClass   = "org.apache.xerces.parsers.SAXParser";

    /**
     * The user reflection to instantiate an object via its Java class name.
     *
     * @param theClassName The Java class name.
     * @param xmlTag       The XMLTag containing the data used to instantiate the object.
     *
     * @return The instantiated object.
     *
     * @throws XMLException A problem occurred instantiating the object.
     * @see XMLUtil#constructViaReflection(XMLTag)
     * @see XMLUtil#CLASS_ATT
     */
    public static Object constructViaReflection(String theClassName, XMLTag xmlTag)
    {
        Object result = null;

        try
        {
            Class theClass = Class.forName (theClassName, false, XMLUtil.class.getClassLoader());

            result = constructViaXMLTagConstructor(theClass, xmlTag);

            if (result == null)
            {
                result = constructViaUpdate(theClass, xmlTag);
            }

            if (result == null)
            {
                throw new XMLException("No XMLTag constructor or XMLTaggable update() method found for class " + theClassName + "!");
            }
        }
        catch (Exception exception)
        {
            throw new XMLException("Problem instantiating object from " + xmlTag.toXML(), exception);
        }

        return result;
    }

    /**
     * The user reflection to instantiate an object via its Java class name as specified in the 'class'
     * attribute of the passed XMLTag.
     *
     * @param xmlTag The XMLTag containing the data used to instantiate the object.
     *
     * @return The instantiated object.
     *
     * @throws XMLException A problem occurred instantiating the object.
     * @see XMLUtil#constructViaReflection(String, XMLTag)
     * @see XMLUtil#CLASS_ATT
     */
    public static Object constructViaReflection(XMLTag xmlTag)
    {
        String theClassName = xmlTag.getAttribute(CLASS_ATT);

        if (StringUtil.isSet(theClassName) == false)
        {
            throw new XMLException("No '" + CLASS_ATT + "' attribute found! Cannot instantiate object from " + xmlTag.toXML());
        }
        return constructViaReflection(theClassName, xmlTag);
    }

    /**
     * This verifies that the passed class is either the same as, or a subclass of
     * the class named in the passed XMLTag's class attribute.
     *
     * @param xmlTag      The XMLTag to check.
     * @param theExpected The expected Java class type.
     *
     * @throws XMLException Received a null XMLTag, the XMLTag did not have a 'class' attribute,
     *                      couldn't load the class specified in the 'class' attribute, or the
     *                      expected Java class type is not assignable to the Java class
     *                      specified in the 'class' attribute.
     */
    public static void assertTagByClass(XMLTag xmlTag, Class theExpected)
    {
        if (null == xmlTag)
        {
            throw new XMLException("The XML tag was null?!");
        }
        if (xmlTag.hasAttribute("class") == false)
        {
            throw new XMLException("No class attribute was present for the tag " + xmlTag.toXML());
        }

        Class taggedClass;

        try
        {
            taggedClass = Class.forName(xmlTag.getAttribute("class"), false, XMLUtil.class.getClassLoader());
        }
        catch (Exception exception)
        {
            throw new XMLException("Problem checking consistency of class " + theExpected.getName() + " with tag " + xmlTag.toXML(), exception);
        }

        if (taggedClass.isAssignableFrom(theExpected) == false)
        {
            throw new XMLException("Class Name Mismatch: Received a '" + taggedClass.getName() + "' tag! Requires a '" + theExpected.getName() + "'!");
        }
    }

    /**
     * The SAX parser class to use.
     *
     * @see XMLUtil#getXMLReader()
     */
    private static String sDefaultParserClass = null;

    /**
     * This sets the SAX parser class to use.
     *
     * @param xmlReaderClass The SAX parser Java class.
     *
     * @see XMLUtil#getXMLReader()
     */
    public static void setXMLReaderClass(String xmlReaderClass)
    {
        sDefaultParserClass = xmlReaderClass;
    }

    /**
     * This method returns the SAX parser chosen for this object.
     *
     * @return The SAX parser chosen for this object
     */
    public static XMLReader getXMLReader()
    {
        XMLReader result;

        if (sDefaultParserClass != null)
        {
            try
            {
                result = XMLReaderFactory.createXMLReader(sDefaultParserClass);
            }
            catch (SAXException exception)
            {
                throw new XMLException("Problem getting a SAX parser!", exception);
            }
        }
        else
        {
            try
            {
                result = XMLReaderFactory.createXMLReader();
            }
            catch (SAXException exception)
            {
                try
                {
                    result = XMLReaderFactory.createXMLReader(sXercesSAXParserClass);
                }
                catch (SAXException exception2)
                {
                    throw new XMLException("Problem getting a SAX parser!", exception2);
                }
            }
        }

        Debug.getInstance().msg("XMLReader class: " + result.getClass().getName());

        return result;
    }

    /**
     * This returns a composed start XML tag given the passed name.
     *
     * @param name The name to use for the XML opening tag.
     *
     * @return The composed start XML tag.
     */
    public static String composeStartTag(String name)
    {
        return (XMLUtil.composeStartTag(name, (SortedMap)null, NOT_EMPTY_TAG));
    }

    /**
     * This composes a start XML tag based on its name and attributes.
     *
     * @param name  The name to use for the XML opening tag.
     * @param value A map with attribute name/value pairs to attach to the composed start XML tag.
     *
     * @return The composed start XML tag.
     */
    public static String composeStartTag(String name, Map<String, String> value)
    {
        return (XMLUtil.composeStartTag(name, value, NOT_EMPTY_TAG));
    }

    /**
     * This composes a start XML tag based on its name, attributes, and empty flag.
     *
     * @param name      The name to use for the XML opening tag.
     * @param value     A map with attribute name/value pairs, written in sorted key order.
     * @param emptyFlag Whether or not this XML opening tag is empty.
     *
     * @return The composed start XML tag.
     */
    public static String composeStartTag(String name, Map<String, String> value, boolean emptyFlag)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("<");
        buffer.append(name);

        if (value != null)
        {
            List<String> keys = new ArrayList(value.keySet());

            Collections.sort(keys);

            for (String key : keys)
            {
                buffer.append(" ");
                buffer.append(key);
                Object val = value.get(key);

                buffer.append("=");

                buffer.append(getQuotedAttributeValue(val.toString()));
            }
        }

        if (emptyFlag == EMPTY_TAG)
        {
            buffer.append(" /");
        }

        buffer.append(">");

        String result = buffer.toString();
        buffer = null;
        return result;
    }

    /**
     * This composes a start XML tag based on its name, attributes, and empty flag.
     *
     * @param name      The name to use for the XML opening tag.
     * @param value     A sorted map with attribute name/value pairs.
     * @param emptyFlag Whether or not this XML opening tag is empty.
     *
     * @return The composed start XML tag.
     */
    public static String composeStartTag(String name, SortedMap<String, String> value, boolean emptyFlag)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("<" + name);

        if (value != null)
        {
            for (String key : value.keySet())
            {
                buffer.append(" ");
                buffer.append(key);
                Object val = value.get(key);

                buffer.append("=");

                buffer.append(getQuotedAttributeValue(val.toString()));
            }
        }

        if (emptyFlag == EMPTY_TAG)
        {
            buffer.append(" /");
        }

        buffer.append(">");

        String result = buffer.toString();
        buffer = null;
        return result;
    }

    /**
     * This composes a XML closing tag based on the name provided.
     *
     * @param name The name to use for the XML closing tag.
     *
     * @return The composed closing XML tag.
     */
    public static String composeEndTag(String name)
    {
        StringBuilder buffer = new StringBuilder("</");
        buffer.append(name);
        buffer.append(">");

        String result = buffer.toString();
        buffer = null;
        return result;
    }

    /**
     * The default size of the buffered reader we use when getting the
     * reader for the passed input source.
     *
     * @see XMLUtil#getContentStream(org.xml.sax.InputSource)
     */
    private final static int BUFFERED_READER_SIZE = 8192;
    /**
     * This method returns a reader that takes all of the content information from
     * an InputSource object.
     *
     * @param source The InputSource object to read content information from.
     *
     * @return The saved content information of the InputSource object.
     *
     * @throws RuntimeException Could not get the input source's content stream.
     * @see XMLUtil#BUFFERED_READER_SIZE
     */
    public static BufferedReader getContentStream(InputSource source)
    {
        BufferedReader result = null;

        if (source.getCharacterStream() != null)
        {
            result = new BufferedReader(source.getCharacterStream(), BUFFERED_READER_SIZE);
        }
        else if (source.getByteStream() != null)
        {
            result = new BufferedReader(new InputStreamReader(source.getByteStream(), getSourceCharset(source)), BUFFERED_READER_SIZE);
        }
        else if (source.getSystemId() != null)
        {
            try
            {
                URL url = new URL(source.getSystemId());
                BufferedInputStream bufferedIn = new BufferedInputStream(url.openStream());
                result = new BufferedReader(new InputStreamReader(bufferedIn, getSourceCharset(source)), BUFFERED_READER_SIZE);
            }
            catch (MalformedURLException exception)
            {
                throw new RuntimeException(exception.toString());
            }
            catch (IOException exception)
            {
                throw new RuntimeException(exception.toString());
            }
        }
        return result;
    }

    /**
     * This returns the charset declared by the input source, or UTF-8 (the XML default) if none.
     *
     * @param source The InputSource object.
     *
     * @return The charset to decode the source's bytes with.
     */
    private static Charset getSourceCharset(InputSource source)
    {
        String encoding = source.getEncoding();
        return Charset.forName(encoding != null ? encoding : "UTF-8");
    }

    /**
     * This escapes &amp; and &lt; characters in a text string in order
     * to be XML compliant. This only operates on the text portion of an XML document.
     *
     * @param text The text to escape.
     *
     * @return The escaped text.
     *
     * @see XMLUtil#unescapeContent(String)
     */
    public static String escapeContent(String text)
    {
        String result = text;

        if (text.indexOf("&") >= 0 ||
            text.indexOf("'") >= 0 ||
            text.indexOf("<") >= 0)
        {
            StringBuilder buffer = new StringBuilder(text);

            for(int jj = (text.length() - 1); jj >= 0; jj--)
            {
                char c = buffer.charAt(jj);

                if (c == '&')
                {
                    buffer.replace(jj, jj + 1, "&amp;");
                }
                else if (c == '<')
                {
                    buffer.replace(jj, jj + 1, "&lt;");
                }
            }
            result = buffer.toString();
            buffer = null;
        }
        result = StringUtil.replaceControlCharacters(result, " ");
        return (result);
    }

    /**
     * This replaces the XML symbols in a text string, that normally represents those XML
     * symbols, with the actual Unicode representation. This only operates on the text
     * portion of an XML document.
     *
     * @param text The text to non-escape.
     *
     * @return The non-escape text.
     *
     * @see XMLUtil#escapeContent(String)
     */
    public static String unescapeContent(String text)
    {
        String result = text;

        if (text.indexOf("&") >= 0)
        {
            result = StringUtil.replace(text, "&lt;", "<");
            result = StringUtil.replace(result, "&amp;", "&");
        }
        return (result);
    }

    /**
     * This escapes &amp;, &lt;, and &apos; to produce a valid XML
     * attribute value string.
     *
     * @param text The text to escape.
     *
     * @return The escaped text.
     *
     * @see XMLUtil#unescapeAttributeValue(String)
     */
    public static String escapeAttributeValue(String text)
    {
        String result;

        StringBuilder buffer = new StringBuilder(text);

        for(int jj = (text.length() - 1); jj >= 0; jj--)
        {
            char c = buffer.charAt(jj);

            if (c == '&')
            {
                buffer.replace(jj, jj + 1, "&amp;");
            }
            else if (c == '<')
            {
                buffer.replace(jj, jj + 1, "&lt;");
            }
            else if (c == '\'')
            {
                buffer.replace(jj, jj + 1, "&apos;");
            }
        }
        result = buffer.toString();
        buffer = null;

        result = StringUtil.replaceControlCharacters(result, " ");

        return (result);
    }

    /**
     * This unescapes &amp;, &lt;, and &apos; yielding the Unicode character.
     *
     * @param text The text to check for escaped XML characters.
     *
     * @return The equivalent Unicode XML characters.
     *
     * @see XMLUtil#escapeAttributeValue(String)
     */
    public static String unescapeAttributeValue(String text)
    {
        String result = text;

        if (text.indexOf("&") >= 0)
        {
            result = StringUtil.replace(text, "&apos;", "'");
            result = StringUtil.replace(result, "&lt;", "<");
            result = StringUtil.replace(result, "&amp;", "&");
        }
        return (result);
    }

    /**
     * The REGEX pattern matching the characters that need to be escaped
     * in an attribute value XML string: &amp;, ', and <.
     */
    private static final Pattern sAttrEscapeRegexp = Pattern.compile("[\\&\\<\\']");

    /**
     * This returns a quoted string of the passed attribute value.
     *
     * @param value The attribute value.
     *
     * @return The quoted result.
     */
    private static String getQuotedAttributeValue(String value)
    {
        return ("'" + escapeAttributeValue(value) + "'");
    }

    /**
     * This instantiates an object via reflection using the object's constructor
     * that takes an XMLTag.
     *
     * @param theClass The object's class.
     * @param xmlTag   The object's XMLTag.
     *
     * @return The newly instantiated object, or null if there is no such constructor.
     *
     * @throws Exception A problem occurred instantiating the object.
     */
    private static Object constructViaXMLTagConstructor(Class theClass, XMLTag xmlTag) throws Exception
    {
        Object result = null;

        try
        {
            Constructor xmlTagConstructor = theClass.getConstructor(new Class[] {XMLTag.class});

            result = xmlTagConstructor.newInstance(new Object[] {xmlTag});
        }
        catch (NoSuchMethodException exception)
        {
            //
            //  Ignore, this means that we need to fall back to calling
            //  constructor() and update().
            //
        }

        return result;
    }

    /**
     * This instantiates an object via reflection using the object's XMLTaggable update method.
     *
     * @param theClass The object's class.
     * @param xmlTag   The object's XMLTag.
     *
     * @return The newly instantiated object (i.e. XMLTaggable object).
     *
     * @throws Exception A problem occurred instantiating the object.
     */
    private static XMLTaggable constructViaUpdate(Class theClass, XMLTag xmlTag) throws Exception
    {
        XMLTaggable result = null;

        if (XMLTaggable.class.isAssignableFrom(theClass) == false)
        {
            return result;
        }

        try
        {
            Constructor constructor = theClass.getConstructor((Class []) null);
            result = (XMLTaggable)constructor.newInstance((Object [])null);

            result.update(xmlTag);
        }
        catch (NoSuchMethodException exception)
        {
            //
            //  Ignore, meaning we do not have an object
            //  that implements this method.
            //
        }

        return result;
    }
}
