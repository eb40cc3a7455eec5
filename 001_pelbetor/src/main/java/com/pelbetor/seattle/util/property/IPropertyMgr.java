/*
 * Contract for a cloneable, serializable store of named values, with single and bulk setters,
 * lookup by name, a view of all entries, a name iterator, removal, clearing and a count.
 */
package com.pelbetor.seattle.util.property;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

public interface IPropertyMgr extends Cloneable, Serializable
{
    public Object clone();
    public void setProperty(String sProperty, Object vValue);
    public void setProperties(Map<String,? extends Object> hmProperties);
    public boolean containsProperty(String sProperty);
    public Object getProperty(String sProperty);
    public Map<String,? extends Object> getProperties();
    public Iterator getPropertyIterator();
    public void removeProperty(String sProperty);
    public void clearProperties();
    public int numProperties();
}
