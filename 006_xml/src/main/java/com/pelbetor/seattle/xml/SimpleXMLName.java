package com.pelbetor.seattle.xml;

import com.pelbetor.seattle.util.StringUtil;

/**
 * Represents the qualified names of XML elements and attributes.  This
 * implementation of the <b>XMLName</b> interface is strictly
 * non-namespace aware.
 */
public class SimpleXMLName implements XMLName {
    
    private String mNamespace;
    private String mName;
    
    public SimpleXMLName(String name) {
        mName = name;
    }
    
    /**
     * Returns this so the call can be chained on the constructor.
     */
    public SimpleXMLName setNamespace(String namespace) {
        mNamespace = namespace;
        return this;
    }
    
    public String getNamespace() { return mNamespace; }
    
    public String name() { return mName; }
    
    /**
     * With namespace "a" and name "b" this gives "a:b"; a namespace not set by StringUtil.isSet
     * gives just "b".
     */
    public String qualifiedName() { 
        return StringUtil.isSet(mNamespace) ? 
                mNamespace + ":" + mName : 
                mName;
    }
    
    public String toString() { return qualifiedName(); }
}
