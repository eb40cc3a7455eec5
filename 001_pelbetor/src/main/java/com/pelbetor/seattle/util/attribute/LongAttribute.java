/*
 * Attribute holding a Long: Long inputs are copied, and other values are parsed from their
 * toString as a decimal long, with failure reported as AttributeValueException.
 */
package com.pelbetor.seattle.util.attribute;

public class LongAttribute extends Attribute
{
    public LongAttribute(String name, Long val)
    {
        super(name, val);
    }

    public LongAttribute(String name, long val)
    {
        this(name, new Long(val));
    }

    public void setLong(long val)
    {
        setValue(new Long(val));
    }

    public Long getLong()
    {
        return (Long)getValue();
    }

    protected Object makeSpecificValue(Object val)
        throws AttributeValueException
    {
        Long retval;
        String stringVal = null;
        try
        {
            retval = (Long)val;
            retval = new Long(retval.longValue());
        }
        catch(ClassCastException e)
        {
            // An Integer 42 becomes 42L. Text such as 3.5, text with surrounding spaces, or
            // numbers beyond the long range fail here.
            stringVal = val.toString();
            try
            {
                retval = new Long(stringVal);
            }
            catch(NumberFormatException e1)
            {
                throw new AttributeValueException("Can't turn " + stringVal +
                                       " into a long");
            }
        }

        return retval;
    }

}
