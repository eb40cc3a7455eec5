/*
 * Attribute holding a String; makeSpecificValue stores the toString of any non-null value, so it
 * never rejects one, and Attribute stores a null without calling it.
 */
package com.pelbetor.seattle.util.attribute;

public class StringAttribute extends Attribute
{
    public StringAttribute(String name, String val)
    {
        super(name, val);
    }

    public String getString()
    {
        return (String) getValue();
    }

    protected Object makeSpecificValue(Object val)
        throws AttributeValueException
    {
        return val.toString();
    }
}
