package com.pelbetor.seattle.xml.setting;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.xml.XMLTag;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * This the base class of ISetting implementors. This contains a setting's
 * value and default value flag.
 *
 */
public abstract class AbstractSetting implements ISetting
{
    /**
     * The name of this setting.
     */
    private String  mName           = null;

    /**
     * The value of this setting.
     */
    private Object  mValue          = null;
    /**
     * Whether this setting's value is a default value.
     */
    private boolean mIsDefaultValue = false;

    /**
     * The no-arg constructor; leaves the name and value unset.
     *
     * @see AbstractSetting#AbstractSetting(String)
     * @see AbstractSetting#AbstractSetting(String, Object)
     */
    protected AbstractSetting()
    {
    }

    /**
     * The protected constructor used by subclasses.
     *
     * @param name The name of this setting.
     */
    protected AbstractSetting(String name)
    {
        this.initialize(name, null);
    }

    /**
     * The protected constructor used by subclasses.
     *
     * @param name  The name of this setting.
     * @param value The value for this setting.
     */
    protected AbstractSetting(String name, Object value)
    {
        this.initialize(name, value);
    }

    /**
     * This initializes this class.
     *
     * @param name  The name of this setting.
     * @param value The initial value for this setting.
     */
    private void initialize(String name, Object value)
    {
        this.setName(name);
        this.setValue(value);
    }

    /**
     * This returns the name of this setting.
     *
     * @return The name of this setting.
     *
     * @see ISetting#getName()
     */
    public String getName()
    {
        return (mName);
    }

    /**
     * This returns this setting's value.
     *
     * @return This settings' value.
     *
     * @see ISetting#getValue()
     */
    public Object getValue()
    {
        return (mValue);
    }

    /**
     * This indicates whether this setting's value was set as a default value.
     *
     * @return Whether this setting's value was set as a default value.
     *
     * @see ISetting#isDefaultValue()
     */
    public boolean isDefaultValue()
    {
        return (mIsDefaultValue);
    }

    /**
     * This returns this setting's hash code.
     *
     * @return This setting's hash code.
     */
    public int hashCode()
    {
        return (mName.hashCode());
    }

    /**
     * This verifies if  this object is the same as the
     * obj  argument.
     *
     * @param obj The Object to compare with.
     *
     * @return True if the object is the same as the obj argument; false otherwise.
     *
     * @see AbstractSetting#hashCode()
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return (true);
        }
        if(obj == null || (this.getClass() != obj.getClass()))
        {
            return(false);
        }
        AbstractSetting guardSetting = (AbstractSetting)obj;

        return (mName.equals(guardSetting.mName));
    }

    /**
     * This returns an XML string version of the underlying object.
     *
     * @return An XML string version of the underlying object.
     *
     * @see ISetting#toXML()
     */
    public String toXML()
    {
        String result = "";
        XMLTag tag = (getValue() != null) ? this.toXMLTag() : null;

        if (tag != null)
        {
            result = tag.toXML();
        }
        return (result);
    }

    /**
     * This writes this object to the specified PrintWriter in an
     * XML formatted-way.
     *
     * @param out The stream to write the XML to.
     *
     * @see ISetting#toXML(java.io.PrintWriter)
     */
    public void toXML(PrintWriter out)
    {
        XMLTag tag = (getValue() != null) ? this.toXMLTag() : null;

        if (tag != null)
        {
            tag.toXML(out);
        }

    }

    /**
     * This returns an XMLTag version of this setting.
     *
     * @return An XMLTag version of this setting.
     *
     * @see ISetting#toXMLTag()
     */
    public com.pelbetor.seattle.xml.XMLTag toXMLTag()
    {
        XMLTag result = null;

        if (getValue() != null)
        {
            Hashtable<String, String> attributes = new Hashtable<String, String>();
            attributes.put("name", mName);

            String content = null;

            if (mValue != null)
            {
                content = mValue.toString();
            }
            result = new XMLTag("Setting", attributes, content);
        }
        return (result);
    }

    /**
     * This returns an XML stream of this setting in XML format.
     *
     * @return An XML stream of this setting in XML format.
     *
     * @see ISetting#toXMLStream()
     */
    public InputStream toXMLStream()
    {
        return (new ByteArrayInputStream(toXML().getBytes()));
    }

    /**
     * This returns a more presentable version of this setting.
     *
     * @return More presentable version of this setting.
     */
    public String toString()
    {
        return ("name: '" + mName + "', value: " + mValue + "'");
    }

    /**
     * This clones this setting instance.
     *
     * @return A cloned version of this setting.
     *
     * @see ISetting#clone()
     */
    public abstract AbstractSetting clone();

    /**
     * This sets the value for this setting and implicitly marks the value as not
     * being a default value.
     *
     * @param value The value for this setting.
     */
    protected void setValue(Object value)
    {
        mValue = value;
        mIsDefaultValue = false;
    }

    /**
     * This marks the current value of this setting as being a default value.
     *
     * @see ISetting#markValueAsDefault()
     */
    public void markValueAsDefault()
    {
        mIsDefaultValue = true;
    }

    /**
     * This sets the name for this setting.
     *
     * @param name This setting's name.
     */
    protected void setName(String name)
    {
        if (StringUtil.isSet(name) == false)
        {
            throw new ProgrammingException("A setting must have a name.");
        }
        mName = name;
    }

}
