package com.pelbetor.seattle.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
  <p>
  A Thread object that converts raw character data into XML by parsing the
  character data with an XMLReader and feeding the results to an XMLEmitter.
  The resulting XML can be read as an InputStream from this Thread.

  */
public class XMLEmitterThread extends Thread
{
    private XMLReader mParser;
    private InputStream mRawStream;
    /**
     * The emitter writes to this end on this thread, and the caller reads from the other end on
     * another thread. Writes block while the pipe buffer is full.
     */
    private PipedOutputStream mOutStream = new PipedOutputStream();
    private String mError;

    /**
      Constructs XMLEmitterThread for the given InputStream (containing raw text
        character data and the parser to use.
      */
    public XMLEmitterThread(InputStream rawStream, XMLReader parser)
    {
        mRawStream = rawStream;
        mParser = parser;
    }

    /**
      Returns the InputStream for reading the generated XML.
      */
    public InputStream getStream() throws IOException
    {
        // A pipe can be connected only once, so call this a single time and before start().
        // Otherwise the output has no reader.
        return ( new PipedInputStream(mOutStream));
    }

    /**
      Returns a String describing any errors which occurred, or null if no
      errors occurred.
      */
    public String getErrors()
    {
        return mError;
    }

    /**
      Starts processing the raw character data.  Invoke getStream() to get access
      to the generated XML.
      */
    public void run()
    {
        PrintStream printStream = new PrintStream(mOutStream);
        try
        {
            XMLEmitter emitter = new XMLEmitter(printStream);
            mParser.setContentHandler(emitter);
            mParser.parse(new InputSource(mRawStream));
        }
        catch (Exception e)
        {
            // Only the exception's text is kept. PrintStream suppresses write errors, so pipe
            // failures do not appear here.
            mError = e.toString();
        }
        finally
        {
            // Closing tells the reader that the stream has ended, even when parsing failed.
            printStream.close();
        }
    }
}
