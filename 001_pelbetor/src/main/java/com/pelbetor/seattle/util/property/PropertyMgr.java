package com.pelbetor.seattle.util.property;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.util.MapUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * General purpose class for managing a collection of in
 * memory name-value pairs.
 */
public class PropertyMgr implements IPropertyMgr
{
    /** The internal implementation of the property manager. */
    private HashMap<String,Object> mProperties;

    /** Construct an new and empty PropertyMgr. */
    public PropertyMgr() {
        mProperties = new HashMap<String,Object>();
    }

    /** Construct an new and empty PropertyMgr with the specified initial capacity.
     * @param iCapacity the initial capacity of the PropertyMgr
     */
    public PropertyMgr(int iCapacity) {
        // 0.75 is the HashMap default load factor; the capacity is only a sizing hint.
        mProperties = new HashMap<String,Object>(iCapacity, 0.75f);
    }

    /** Construct an new PropertyMgr and initialize that PropertyMgr with the
     * contents of the Map specified in the hmProperties parameter.
     * @param hmProperties initial properties for the PropertyMgr
     */
    public PropertyMgr(Map<String,? extends Object> hmProperties) {
        // When MapUtil.isSet rejects the map, an empty map of default size is used.
        if (MapUtil.isSet(hmProperties)) {
            // Sized from the source map: at 0.75, a capacity of 16 resizes once the thirteenth
            // entry is added.
            mProperties = new HashMap<String,Object>(hmProperties.size(), 0.75f);
            setProperties(hmProperties);
        }
        else
            mProperties = new HashMap<String,Object>();
    }

    /** Clones this property manager and returns the clone.  Note that the clone is
     * a shallow copy.
     * @return Object - The cloned object.
     */
    public PropertyMgr clone() {
        PropertyMgr clonedInstance = null;
        try {
            clonedInstance = (PropertyMgr) super.clone();
        }
        catch (CloneNotSupportedException cnse) {
            // This should never happen...a PropertyMgr should always support clone.
            throw new ProgrammingException("Whoa! Couldn't clone the PropertyMgr!");
        }

        // super.clone copies only the field reference, so without this the clone and the original
        // would share one map. The values themselves are still shared.
        clonedInstance.mProperties = (HashMap<String,Object>) this.mProperties.clone();
        return clonedInstance;
    }

    /** Adds or sets the given property to the new value.
     * @param sProperty the name of the property to set
     * @param vValue the value to set
     */
    public void setProperty(String sProperty, Object vValue) {
        // Only this path rejects null keys; setProperties copies keys as given. Null values are
        // accepted.
        if (null == sProperty)
            throw new RuntimeException("A property key cannot be null.");
        else
            mProperties.put(sProperty, vValue);
    }

    /** Set a collection of properties.
     * @param props a map with key-value pairs that define properties.
     */
    public void setProperties(Map<String,? extends Object> props) {
        // A null map is ignored, and existing keys are overwritten by the new values.
        if (props != null)
            mProperties.putAll(props);
    }

    /** Tests to see whether the property manager contains the specified property.
     * @param sProperty the name of the property for which the test is conducted
     * @return boolean containment state (true/false) of the specified property
     */
    public boolean containsProperty(String sProperty) {
        return mProperties.containsKey(sProperty);
    }

    /** Returns the Object associated with the provided property name.
     * @param sProperty the name of the property for which a value is retrieved
     * @return Object
     */
    public Object getProperty(String sProperty) {
        // Returns null both for a missing key and for a key mapped to null; containsProperty tells
        // them apart.
        return mProperties.get(sProperty);
    }

    /** Get all properties maintained by this property manager.
     * @return Map<String,Object>
     */
    public Map<String,Object> getProperties() {
        // Read-only view that reflects later changes to this manager.
        return Collections.unmodifiableMap(mProperties);
    }

    /** Removes the named property from the property manager.
     * @param sProperty the name of the property to be removed
     */
    public void removeProperty(String sProperty) {
        mProperties.remove(sProperty);
    }

    /** Clear all properties. */
    public void clearProperties() {
        mProperties.clear();
    }

    /** Returns an iterator over the collection of available property names.
     * @return Iterator an iterator over the collection of available property names
     */
    public Iterator getPropertyIterator() {
        // Iterates the live key set: removing through it deletes the property, and changing the
        // manager during iteration can throw ConcurrentModificationException.
        return mProperties.keySet().iterator();
    }

    /** Get the number of properties currently maintained by the property manager.
     * @return int the count of currently available property names
     */
    public int numProperties() {
        return mProperties.size();
    }
}
