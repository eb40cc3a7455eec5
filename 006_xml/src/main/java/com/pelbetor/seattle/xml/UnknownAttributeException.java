package com.pelbetor.seattle.xml;

import java.util.HashSet;
import java.util.Iterator;

// .......................................................................
// UnknownAttributeException - Signal an XML attribute that's not recognized
// .......................................................................

public class UnknownAttributeException 
extends Exception {
    private String  mUnknownAttribute;
    
    
    // Construct an exception object with empty tag string
    public UnknownAttributeException () 
    {
        super ();
        
        mUnknownAttribute = "";
    }
    
    
    // Construct an exception object with specificied tag string
    public UnknownAttributeException (String unknownAttribute) 
    {
        // super() leaves getMessage() null; the name appears only through toString.
        super ();
        mUnknownAttribute = unknownAttribute;
    }
    
    
    public String toString ()
    {
        String str = "";
        
        // The stored name must not be null, as equals is called on it.
        if (mUnknownAttribute.equals ("")) {
            str = "Unknown attribute";
        }
        else {
            str = "Unknown attribute, '" + mUnknownAttribute + "'";
        }
        
        return str;
    }
    
    
    // Take one string from a set of unknown attributes and throw a
    // new UnknownAttributeException using that string value
    public static void throwSet (HashSet<String>   unknownAttributes,
                                 String            element) 
    throws Exception
    {
        Iterator<String>    it = unknownAttributes.iterator ();
        
        if (it.hasNext ()) {
            // HashSet order is unspecified, so which name is thrown can vary; the element string
            // is appended straight after it. An empty set returns normally.
            throw new UnknownAttributeException (it.next () + element);
        }
    }
}
