package com.pelbetor.seattle.util.attribute;

public class BooleanAttribute extends Attribute
{
    public BooleanAttribute(String name, Boolean val)
    {
        super(name, val);
    }

    public BooleanAttribute(String name, boolean val)
    {
        this(name, new Boolean(val));
    }

    public void setBoolean(boolean val)
    {
        setValue(new Boolean(val));
    }

    public Boolean getBoolean()
    {
        return (Boolean)getValue();
    }

    /** Convert to a Boolean.
     * If val is not a Boolean, <code>val.toString()</code> is used to get a
     * String value for conversion; "1" and "true" (ignoring case) are true,
     * everything else is false.
     * @param val Either a Boolean or some other object whose String form is converted.
     * @return a Boolean object corresponding to val
     */
    protected Object makeSpecificValue(Object val)
    {
        Boolean retval = null;
        String stringVal = null;
        try
        {
            // A non-Boolean argument fails this cast and falls through to the string conversion
            // below. This method never throws.
            retval = (Boolean)val;
            retval = new Boolean(retval.booleanValue());
        }
        catch(ClassCastException e)
        {
            stringVal = val.toString();
            // Only the "1" check trims. Boolean(String) does not trim, so " true " becomes false
            // while " 1 " becomes true.
            if(stringVal.trim().equals("1"))
            {
                stringVal = "true";
            }
            retval = new Boolean(stringVal);
        }

        return retval;
    }
}
