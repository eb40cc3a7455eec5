package com.pelbetor.seattle.util.attribute;

import com.pelbetor.seattle.exception.ProgrammingException;

/** An Attribute is a name for an arbitrary value
 *
 * Attributes are not changeable -- the value can be changed, but not
 * the name. To get a new name, create a new attribute.
 */
public abstract class Attribute implements IAttribute
{
    /** A name for this attribute*/
    private  String mName;

    /** Flag to indicate whether the value of this attribute has been
     * modified since the last call to setChanged(false) */
    private boolean mChanged = false;

    /** The actual value of the attribute*/
    private Object mValue;

    /** Create a new Attributes
     * @param theName A name for this attribute
     * @param theValue An initial value of this attribute.
     */
    public Attribute(String theName, Object theValue)
    {
        // setValue calls the subclass's makeSpecificValue before the subclass's own fields are
        // initialised. That method must therefore not rely on those fields.
        mName = theName;
        setValue(theValue);
        // Cleared because changeValue marks the attribute changed, and a new attribute should
        // start unchanged.
        setChanged(false);
    }

    /** Get the name of this attribute
     * @return the name of this attribute
     */
    public String getName() { return mName; }

    /** Set the value of this attribute
     * @param theValue A value to set for this object
     * @exception AttributeValueException if the value is not appropriate for this object, e.g.
     * you try to set the date of a date attribute to a string value that can't possibly be
     * converted into a date.
     */
    public void setValue(Object theValue)
        throws AttributeValueException
    {
        // changeValue runs only when the value differs, null-aware, so setting an equal value
        // keeps the changed flag as it is. The comparison uses the raw argument: an IntAttribute
        // holding 5 given "5" converts it again and becomes changed.
        if(mValue == null)
        {
            if(theValue != null)
            {
                changeValue(theValue);
            }
        }
        else
        {
            if(theValue == null)
            {
                changeValue(theValue);
            }
            else if(!mValue.equals(theValue))
            {
                changeValue(theValue);
            }
        }
    }

    /** Get the value of this attribute
     * @return the value of this object
     */
    public Object getValue() { return mValue; }

    /** Check whether this attribute's value is <code>null</code>
     * @return <code>true</code> if the value is <code>null</code>, false otherwise
     */
    public boolean isNull() { return mValue == null; }

    /** Check whether the value of this attribute has been changed
     * since the last call to <code>setChanged(false)</code>.
     */
    public boolean isChanged() { return mChanged; }

    /** Set the changed flag
     * @param theChanged a boolean value to assign to the changed flag
     */
    public void setChanged(boolean theChanged) { mChanged = theChanged; }

    /** Return a String representation of this object
     * @return A String that represents the value of this object
     */
    public String toString()
    {
        String retstr = null;
        if(!isNull())
        {
            retstr = mValue.toString();
        }
        return retstr;
    }

    /** Create a copy of this object
     * @return A copy of this object
     */
    public Attribute clone()
    {
        Attribute retval = null;
        try
        {
            // The copy shares mValue at first; running it through makeSpecificValue gives mutable
            // values such as Date and byte[] a separate copy. The changed flag is copied as is.
            retval = (Attribute)super.clone();
            if(getValue() != null)
            {
                retval.mValue = makeSpecificValue(getValue());
            }
        }
        catch(CloneNotSupportedException shouldNotHappen)
        {
            throw new ProgrammingException("Cloning an Attribute should never fail");
        }

        return retval;
    }

    /**
     * Orders by name only, and any non-Attribute argument raises ClassCastException. Sorting in
     * AttributeList depends on this.
     */
    public int compareTo(Object obj)
    {
        Attribute other = (Attribute)obj;
        return mName.compareTo(other.mName);
    }

    /** Translate the supplied <code>oldValue</code> into a java object that is appropriate
     * to this subclass of <code>Attribute</code>
     */
    protected abstract Object makeSpecificValue(Object oldValue)
        throws AttributeValueException;

    /**
     * makeSpecificValue never receives null. If it throws, neither the value nor the flag is
     * altered.
     */
    protected void changeValue(Object newValue)
        throws AttributeValueException
    {
        if(newValue == null)
        {
            mValue = null;
        }
        else
        {
            mValue = makeSpecificValue(newValue);
        }
        setChanged(true);
    }
}
