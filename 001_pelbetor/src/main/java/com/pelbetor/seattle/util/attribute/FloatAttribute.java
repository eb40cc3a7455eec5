/*
 * Attribute holding a Float: Float inputs are copied, other values are parsed from their toString,
 * and text that does not parse raises AttributeValueException.
 */
package com.pelbetor.seattle.util.attribute;

public class FloatAttribute extends Attribute
{
    public FloatAttribute(String name, Float val)
    {
        super(name, val);
    }

    public FloatAttribute(String name, float val)
    {
        this(name, new Float(val));
    }

    public void setFloat(float val)
    {
        setValue(new Float(val));
    }


    public Float getFloat()
    {
        return (Float)getValue();
    }

    protected Object makeSpecificValue(Object val)
        throws AttributeValueException
    {
        Float retval;
        String stringVal = null;
        try
        {
            retval = (Float)val;
            retval = new Float(retval.floatValue());
        }
        catch(ClassCastException e)
        {
            // A Double 0.1 arrives here as the text 0.1 and is parsed to the nearest float, so
            // precision beyond float is dropped.
            stringVal = val.toString();
            try
            {
                retval = new Float(stringVal);
            }
            catch(NumberFormatException e1)
            {
                throw new AttributeValueException("Can't turn " + stringVal +
                                       " into a float");
            }
        }

        return retval;
    }

}
