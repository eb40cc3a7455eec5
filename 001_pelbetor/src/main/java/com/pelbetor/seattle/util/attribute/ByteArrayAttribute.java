package com.pelbetor.seattle.util.attribute;

import com.pelbetor.seattle.util.Debug;

public class ByteArrayAttribute extends Attribute
{
    private static Debug debug = Debug.getInstance();

    public ByteArrayAttribute(String name, byte[] val)
    {
        super(name, val);
    }


    public byte[] getByteArray()
    {
        // Returns the stored array itself, so changes to it alter this attribute without setting
        // the changed flag.
        return (byte[])getValue();
    }

    /**
     * setValue compares arrays by reference against the stored copy, so every call, even with
     * equal contents, counts as a change.
     */
    public void setByteArray(byte[] val)
    {
        setValue(val);
    }

    public String toString()
    {
        String retval = null;
        if(!isNull())
        {
            // Decodes with the platform default charset.
            retval = new String((byte[])getValue());

        }
        return retval;
    }

    /** Do whatever is necessary to get an appropriate byte[] object.
     * A byte[] is copied; otherwise <code>val.toString().getBytes()</code>
     * is used to get a byte[] representation
     */
    protected Object makeSpecificValue(Object val)
    {
        byte[] retval = null;
        try
        {
            // A byte[] argument is copied, so later changes to the caller's array do not reach
            // this attribute.
            byte[] interValue = (byte[])val;
            retval = new byte[interValue.length];
            System.arraycopy(interValue, 0, retval, 0, interValue.length);
        }
        catch(ClassCastException e)
        {
            retval = val.toString().getBytes();
        }

        return retval;
    }

}
