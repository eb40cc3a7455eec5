package com.pelbetor.seattle.xml;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.property.PropertyMgr;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

/**
  * A PropertyMgr implementation that can serialize itself as XML.
  */
public class XMLPropertyMgr extends PropertyMgr
{
    /**
     * The constructor and toXMLTag() both use these names. Renaming one stops XML written earlier
     * from being read.
     */
    public final static XMLName PROPERTY_MGR_TAG = new SimpleXMLName("PropertyMgr");
    public final static XMLName PROPERTY_TAG = new SimpleXMLName("Property");
    public final static XMLName CLASS_ATT = new SimpleXMLName("class");
    public final static XMLName NAME_ATT = new SimpleXMLName("name");
    public final static XMLName IS_NULL_ATT = new SimpleXMLName("isNull");

    /**
     * Constructs a XMLPropertyManager with no parameters set.  
     */
    public XMLPropertyMgr()
    {
        super();
    }

    /**
     * Constructs an XMLPropertyManager and populates it from the supplied XMLTag
     * @param tag The XMLTag to construct the XMLPropertyMgr from.
     */
    public XMLPropertyMgr(XMLTag tag)
    {
        this();
        tag.checkTagName(PROPERTY_MGR_TAG);
        List propTags = tag.getSubTagsByName(PROPERTY_TAG);
        if (CollectionUtil.isSet(propTags))
        {
            Iterator it = propTags.iterator();
            while (it.hasNext())
            {
                XMLTag propTag = (XMLTag)it.next();
                try
                {
                    Object val = null;
                    // Any isNull attribute, whatever its value, gives a null property, and the
                    // class and content are then ignored.
                    if (!propTag.hasAttribute(IS_NULL_ATT))
                    {
                        // initialize=false loads the class without running its static
                        // initializers. The class is resolved through this class's loader.
                        Class cls = Class.forName(propTag.getAttribute(CLASS_ATT),
                            false, XMLPropertyMgr.class.getClassLoader());
                        // These six types are rebuilt with their String constructor, which mirrors
                        // toXMLTag() writing toString(). For example, Integer 42 is written as
                        // "42" and read back as new Integer("42").
                        if ( (cls == String.class) || (cls == Integer.class) ||
                            (cls == Long.class) || (cls == Float.class) ||
                            (cls == Double.class) || (cls == Boolean.class) )
                        {
                            Constructor ctor = cls.getConstructor(new Class[]
                                { String.class });
                            val = ctor.newInstance(new Object[]
                            {
                            propTag.getUnescapedContent()});
                        }
                        else
                        {
                            // Any other class needs a public toXMLTag() that returns an XMLTag and
                            // a public constructor that takes an XMLTag. Only the first subtag is
                            // passed to that constructor.
                            checkXMLTagClass(cls);
                            Constructor ctor = cls.getConstructor(new Class[]
                                { XMLTag.class });
                            val = ctor.newInstance(new Object[]
                            {propTag.getSubTags().get(0)});

                        }
                    }
                    setProperty(propTag.getAttribute(NAME_ATT), val);
                }
                catch (Exception e)
                {
                    // One bad property aborts the whole constructor, so no partly filled manager
                    // is returned.
                    throw new RuntimeException(e);
                }

            }
        }
    }

    /**
     * Returns an XMLTag representing the properties set in this instance.  
     */
    public XMLTag toXMLTag()
    {
        XMLTag propMgrTag = new XMLTag(PROPERTY_MGR_TAG);
        Iterator it = this.getProperties().keySet().iterator();
        while (it.hasNext())
        {
            String key = (String)it.next();
            Object val = this.getProperty(key);
            XMLTag propTag = new XMLTag(PROPERTY_TAG);
            propTag.setAttribute(NAME_ATT, key);
            if (null == val)
            {
                // A null value gets no class attribute, which is why the reader tests for isNull
                // first.
                propTag.setAttribute(IS_NULL_ATT, "1");
            }
            else
            {
                // The runtime class name is written, so the reader rebuilds the same concrete
                // class.
                propTag.setAttribute(CLASS_ATT, val.getClass().getName());

                //If the value is a String, Number or Boolean use its toString as the 
                //content.  If the object is any other object type we
                //assume that it has a toXMLTag method that returns an XMLTag that represents the 
                //Object and add that as a subtag of the Property objects XMLTag.              
                if (  (val instanceof String) || (val instanceof Integer) || (val
                    instanceof Long) ||
                    (val instanceof Float) || (val instanceof Double) || (val
                    instanceof Boolean))
                {
                    propTag.setContent(val.toString());
                }
                else
                {
                    try
                    {
                       // getMethod throws NoSuchMethodException when the method is absent, and the
                       // catch below turns that into a ProgrammingException.
                       Method toXMLTag =  val.getClass().getMethod("toXMLTag", new Class[]{});
                        if(null != toXMLTag)
                        {
                            // If the result is not an XMLTag, the cast fails and that failure is
                            // also wrapped below.
                            propTag.addSubTag((XMLTag)toXMLTag.invoke(val, new Object[]{}));
                        }
                    }
                    catch (Exception e)
                    {
                        throw new ProgrammingException(e);
                    }
                }
            }
            propMgrTag.addSubTag(propTag);
        }
        return propMgrTag;
    }

    /**
     * Verifies that the class can be written by toXMLTag(), i.e. that it has a
     * public toXMLTag method returning an XMLTag.
     */
    private static void checkXMLTagClass(Class cls) throws NoSuchMethodException
    {
        Method toXMLTag = cls.getMethod("toXMLTag", new Class[]{});
        // The return type may be XMLTag or any subclass of it.
        if (!XMLTag.class.isAssignableFrom(toXMLTag.getReturnType()))
        {
            throw new XMLException("Class " + cls.getName() +
                " cannot be read as a property value");
        }
    }


}
