package com.pelbetor.seattle.xml;

import java.util.HashSet;
import java.util.Iterator;

// .......................................................................
// UnknownElementException - Signal an XML element name that's not recognized
// .......................................................................

public class UnknownElementException
  extends Exception
{
  private String  mUnknownElement;
  
  
  // Construct an exception object with empty tag string
  public UnknownElementException ()
    {
      super ();

      mUnknownElement = "";
    }
  
  
  // Construct an exception object with specificied tag string
  public UnknownElementException (String unknownElement)
    {
      // super() leaves getMessage() null; the element name appears only through toString.
      super ();
      mUnknownElement = unknownElement;
    }

  
  public String toString ()
    {
      String str = "";

      // A null name fails here, as equals is called on it.
      if (mUnknownElement.equals ("")) {
        str = "Unknown element";
      }
      else {
        str = "Unknown element, '" + mUnknownElement + "'";
      }

      return str;
    }

  
    // Take one string from a set of unknown elements and throw a new
    // UnknownElementException using that string value
    public static void throwSet (HashSet<String>  unknownElements) 
    throws Exception
    {
        Iterator<String>  it = unknownElements.iterator ();

      if (it.hasNext ()) {
        // Throws one name chosen in unspecified HashSet order; an empty set returns without
        // throwing.
        throw new UnknownElementException (it.next ());
      }
    }
}
