package com.pelbetor.seattle.xml;

/**
  Signals a problem with an XML operation.

  */
public class XMLException extends RuntimeException
{

    /**
      Constructs an XMLException with detail message s.
      */
    public XMLException(String s)
    {
        // Unchecked, so it can be thrown without being declared, as in XMLProducer.toXML(Writer).
        super(s);
    }

    /**
      Constructs an XMLException with cause as the seed.
      */
    public XMLException(Throwable cause)
    {
        super(cause);
    }

    /**
      Constructs an XMLException with detailed message and cause.
      */
    public XMLException(String detailMessage, Throwable cause)
    {
        super(detailMessage, cause);
    }

}
