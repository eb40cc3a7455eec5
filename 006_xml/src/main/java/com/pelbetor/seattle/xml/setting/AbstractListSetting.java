package com.pelbetor.seattle.xml.setting;

import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.xml.XMLTag;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This is the base class for different list-based IListSetting instances.  A subclass
 * must be created to handle the exporting XML tag name and the updating of the value from such
 * a tag.
 *
 * @param <T> The object in a list value.
 *
 */
abstract public class AbstractListSetting<T> extends AbstractSetting implements IListSetting<T>, IXMLImporter
{
    /**
     * The constructor.
     *
     * @param name The name for the setting.
     */
    protected AbstractListSetting(String name)
    {
        super(name);
    }

    /**
     * The constructor.
     *
     * @param name   The name for the setting.
     * @param values The value for the setting.
     */
    public AbstractListSetting(String name, Collection<T> values)
    {
        super(name, (values == null || values instanceof List)
                    ? values
                    : new ArrayList<T>(values));
    }

    /**
     * The constructor.
     *
     * @param name   The name for the setting.
     * @param values The value for the setting.
     */
    protected AbstractListSetting(String name, List<T> values)
    {
        super(name, values);
    }

    /**
     * The constructor.
     *
     * @param name   The name for the setting.
     * @param values The value for the setting.
     */
    protected AbstractListSetting(String name, T [] values)
    {
        super(name);

        if (values != null)
        {
            List<T> list = new ArrayList<T>(values.length);

            for (T object : values)
            {
                list.add(object);
            }
            setValue(list);
        }
    }

    /**
     * This imports any values from an XML tag.
     *
     * @param tag The XML tag with the value information.
     */
    @SuppressWarnings("unchecked")
    protected AbstractListSetting(XMLTag tag)
    {
        importFromXML(tag.toXML());
    }

    /**
     * This returns the number of values this setting stores.
     *
     * @return The number of values this setting stores.
     */
    public int size()
    {
        int result = 0;
        List<T> theValue = (List<T>)getValue();

        if (theValue != null)
        {
            result = theValue.size();
        }

        return result;

    }

    /**
     * This removes all values associated with this setting.
     */
    public void clear()
    {
        List<T> theValue = (List<T>)getValue();

        if (theValue != null)
        {
            theValue.clear();
        }
    }

    /**
     * This adds the passed object to this setting's internal list.
     *
     * @param value The object to add.
     */
    public void add(T value)
    {
        getValues().add(value);
    }

    /**
     * This adds the passed objects to this setting's internal list.
     *
     * @param value The objects to add.
     */
    public void addAll(Collection<? extends T> value)
    {
        getValues().addAll(value);
    }

    /**
     * This returns an iterator the traverses this setting's value.
     *
     * @return An iterator the traverses this setting's value.
     */
    public Iterator<T> iterator()
    {
        return getValues().iterator();
    }

    /**
     * This returns the list of objects stored by this setting.
     *
     * @return The list of objects stored by this setting.
     */
    public List<T> getValues()
    {
        List<T> list = (List<T>)getValue();
        if (null == list)
        {
            list = new ArrayList();

            setValue(list);
        }
        return list;
    }

    /**
     * This returns an XML tag representation of this setting.
     *
     * @return An XML tag representation of this setting.
     */
    public XMLTag toXMLTag()
    {
        XMLTag result = null;

        if (getValue() != null && ((List) getValue()).size() > 0)
        {
            result = new XMLTag("Setting");
            result.setAttribute("name", getName());

            for (Object value : (List) getValue())
            {
                String stringValue = (value != null)
                                     ? value.toString()
                                     : null;
                XMLTag subtag = new XMLTag("SettingValue", stringValue);
                result.addSubTag(subtag);
            }
        }
        return result;
    }

    /**
     * This imports the setting's value from an XML formatted string.
     *
     * @param xml The XML string with the setting's value.
     */
    public void importFromXML(String xml)
    {
        importFromXML(new ByteArrayInputStream(xml.getBytes()));
    }

    /**
     * This imports the setting's value from an XML formatted stream.
     *
     * @param in The input stream with the XML content with the setting's value.
     */
    @SuppressWarnings("unchecked")
    public void importFromXML(InputStream in)
    {
        XMLTag tag = new XMLTag(in);
        String tagName = "Setting";

        if (tag.getTagName().equalsIgnoreCase(tagName) == false)
        {
            throw new InvalidSettingException("The root tag of the" +
                " passed XML was '" + tag.getTagName() + "' and not" +
                " '" + tagName + "' as expected!");
        }

        String setting = tag.getAttribute("name");

        if (null == getName())
        {
            setName(setting);
        }
        else if (getName().equalsIgnoreCase(setting) == false)
        {
            throw new InvalidSettingException("Mismatched tag names!" +
                " Cannot replace setting '" + getName() + "'" +
                " with a setting named '" + setting + "'.");
        }
        this.clear();

        if (CollectionUtil.isSet(tag.getSubTags()) == true)
        {
            for (XMLTag subTag : tag.getSubTags())
            {
                if (subTag.getTagName().equalsIgnoreCase("SettingValue") == false)
                {
                    throw new InvalidSettingException("A subtag of the" +
                        " passed XML was '" + subTag.getTagName() +
                        "' and not '" + "SettingValue" + "'" +
                        " as expected!");
                }
                addViaString(subTag.getUnescapedContent());
            }
        }
    }


}
