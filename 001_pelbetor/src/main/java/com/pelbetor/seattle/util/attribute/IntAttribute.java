/*
 * Attribute holding an Integer: Integer inputs are copied, and other values are parsed from their
 * toString as a decimal int, with failure reported as AttributeValueException.
 */
package com.pelbetor.seattle.util.attribute;

public class IntAttribute extends Attribute
{
    public IntAttribute(String name, Integer val)
    {
        super(name, val);
    }

    public IntAttribute(String name, int val)
    {
        this(name, new Integer(val));
    }

    public void setInt(int val)
    {
        setValue(new Integer(val));
    }

    public Integer getInteger()
    {
        return (Integer)getValue();
    }

    protected Object makeSpecificValue(Object val) throws AttributeValueException
    {
        Integer retval;
        String stringVal = null;
        try
        {
            retval = (Integer)val;
            retval = new Integer(retval.intValue());
        }
        catch(ClassCastException e)
        {
            // Only whole decimal text parses. A Long 42 becomes 42, but a Double 5.0 gives the
            // text 5.0 and fails, as do text with spaces and values outside the int range.
            stringVal = val.toString();
            try
            {
                retval = new Integer(stringVal);
            }
            catch(NumberFormatException e1)
            {
                throw new AttributeValueException("Can't turn " + stringVal +
                                       " into an int");
            }
        }
        return retval;
    }
}
