/*
 * Attribute holding a Double: Double inputs are copied into a new Double, and any other value is
 * parsed from its toString, so an Integer 5 becomes 5.0; text that does not parse raises
 * AttributeValueException.
 */
package com.pelbetor.seattle.util.attribute;

public class DoubleAttribute extends Attribute
{
    public DoubleAttribute(String name, Double val)
    {
        super(name, val);
    }

    public DoubleAttribute(String name, double val)
    {
        this(name, new Double(val));
    }

    public void setDouble(double val)
    {
        setValue(new Double(val));
    }

    public Double getDouble()
    {
        return (Double)getValue();
    }

    protected Object makeSpecificValue(Object val)
        throws AttributeValueException
    {
        Double retval;
        String stringVal = null;
        try
        {
            retval = (Double)val;
            retval = new Double(retval.doubleValue());
        }
        catch(ClassCastException e)
        {
            // The string constructor accepts forms such as 1e3 or NaN and ignores surrounding
            // whitespace.
            stringVal = val.toString();
            try
            {
                retval = new Double(stringVal);
            }
            catch(NumberFormatException e1)
            {
                throw new AttributeValueException("Can't turn " + stringVal +
                                       " into a double");
            }
        }

        return retval;
    }
}
