/*
 * Attribute holding a BigDecimal, where makeSpecificValue converts any non-null value through its
 * toString, so a BigDecimal, an Integer 7 or the text 12.50 all work, and unparsable text raises
 * AttributeValueException.
 */
package com.pelbetor.seattle.util.attribute;

import java.math.BigDecimal;

public class BigDecimalAttribute extends Attribute
{
    public BigDecimalAttribute(String name, BigDecimal val)
    {
        super(name, val);
    }

    public void setBigDecimal(BigDecimal val)
    {
        setValue(val);
    }

    public BigDecimal getBigDecimal()
    {
        return (BigDecimal)getValue();
    }

    protected Object makeSpecificValue(Object val)
        throws AttributeValueException
    {
        BigDecimal retval;
        // Even a BigDecimal input is rebuilt from its string, giving a new instance with the same
        // value and scale.
        String stringVal = val.toString();
        try
        {
            retval = new BigDecimal(stringVal);
        }
        catch(NumberFormatException e)
        {
            throw new AttributeValueException("Can't turn " + stringVal +
                                   " into a BigDecimal");
        }
        return retval;
    }
}
