package com.pelbetor.seattle.xml;

// .......................................................................
// UnknownCharactersInElementException - Signal an XML parser that character
//                              data was unexpectedly encounter inside an XML element
// .......................................................................

public class UnknownCharactersInElementException
  extends Exception
{
  private String  mUnknownCharacters;
  
  
  // Construct an exception object with empty string
  public UnknownCharactersInElementException ()
    {
      super ();

      mUnknownCharacters = "";
    }
  
  
  // Construct an exception object with specificied unrecognized chard
  public UnknownCharactersInElementException (String unknownCharacters)
    {
      // super() leaves getMessage() null; the characters appear only through toString.
      super ();
      mUnknownCharacters = unknownCharacters;
    }

  
  public String toString ()
    {
      String str = "";

      // The argument must not be null, since equals is called on it here.
      if (mUnknownCharacters.equals ("")) {
        str = "Unknown characters in element";
      }
      else {
        str = "Unknown characters in element, '" + mUnknownCharacters + "'";
      }

      return str;
    }
}
