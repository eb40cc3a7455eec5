/*
 * Attribute holding a Date. Date inputs are copied. Any other value is converted through its
 * toString by trying three SimpleDateFormat patterns in turn. The first pattern that parses wins,
 * and AttributeValueException is thrown when none does.
 */
package com.pelbetor.seattle.util.attribute;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateAttribute extends Attribute
{
    public DateAttribute(String name, Date val)
    {
        super(name, val);
    }

    public void setDate(Date val)
    {
        setValue(val);
    }

    public Date getDate()
    {
        return (Date)getValue();
    }

    protected Object makeSpecificValue(Object val)
        throws AttributeValueException
    {
        Date retval;
        try
        {
            retval = (Date)val;
            // Copying means later changes to the caller's Date do not reach this attribute.
            retval = new Date(retval.getTime());
        }
        catch(ClassCastException e)
        {
            String strVal = val.toString();

            try
            {
                // try a formatter with a specific format
                SimpleDateFormat formatter =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
                // Year-month-day with 24-hour time and a fractional-second field.
                retval = formatter.parse(strVal);
                return retval;
            }
            catch(ParseException e1)
            {
                // it didn't work, continue on
            }

            try
            {
                // try the normal unix format
                SimpleDateFormat formatter= new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
                // This is the layout Date.toString produces; day and month names are read in the
                // default locale.
                retval = formatter.parse(strVal);
                return retval;
            }
            catch(ParseException e2)
            {
                // it didn't work, continue on
            }

            try
            {
                // try a default formatter
                SimpleDateFormat formatter= new SimpleDateFormat();
                // The no-argument formatter uses the default locale's short date and time pattern.
                // Like the others it is lenient, and parse may stop before the end of the string.
                retval = formatter.parse(strVal);
                return retval;
            }
            catch(ParseException e3)
            {
                throw new AttributeValueException("Can't turn the string '" + strVal + "' into a date.");
            }
        }
        return retval;
    }


}
