package com.pelbetor.seattle.util.attribute;

/**
 * The raw Comparable is what lets AttributeList sort its attributes. Attribute implements it by
 * name.
 */
public interface IAttribute extends Cloneable, Comparable
{
    /** Get the name of this attribute
     * @return the name of this attribute
     */
    public String getName();

    /** Set the value of this attribute
     * @param val A value to set for this object
     * @exception AttributeValueException if the value is not appropriate for this object, e.g.
     * you try to set the date of a date attribute to a string value that can't possibly be
     * converted into a date.
     */
    public void setValue(Object val)
        throws AttributeValueException;

    /** Get the value of this attribute
     * @return the value of this object
     */
    public Object getValue();

    /** Check whether this attribute's value is <code>null</code>
     * @return <code>true</code> if the value is <code>null</code>, false otherwise
     */
    public boolean isNull();

    /** Check whether the value of this attribute has been changed
     * since the last call to <code>setChanged(false)</code>.
     */
    public boolean isChanged();

    /** Set the changed flag
     * @param changed a boolean value to assign to the changed flag
     */
    public void setChanged(boolean changed);

    /**
     * Redeclared public so callers outside the class can clone, since Object.clone is protected.
     */
    public Object clone();
}
