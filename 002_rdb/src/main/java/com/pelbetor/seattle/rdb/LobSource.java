/*
 * Holds large-object content given as a file, reader, stream, byte array or string, and hands it
 * back as an InputStream or Reader. Each constructor sets one field. Both getters test the fields
 * in the order file, reader, stream, bytes, converting as needed, and a null argument leaves
 * nothing set, so the getters return null.
 */
package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.util.io.ReaderInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

public class LobSource
{
    private File mFile;
    private InputStream mStream;
    private Reader mReader;
    private byte[] mBytes;

    public LobSource(File file)
    {
        mFile = file;
    }

    public LobSource(Reader reader)
    {
        mReader = reader;
    }

    public LobSource(InputStream blobStream)
    {
        mStream = blobStream;
    }

    public LobSource(String bytes)
    {
        // Converts with the platform default charset, as getReader does when turning the bytes
        // back into text.
        mBytes = bytes.getBytes();
    }

    public LobSource(byte[] bytes)
    {
        mBytes = bytes;
    }
    
    
    public static LobSource getLobSourceFromObject(Object value)
    {
        // Chooses by runtime type, passing an existing LobSource through unchanged and falling
        // back to toString, so a Long 5 becomes the bytes of "5"; a null value reaches toString
        // and throws NullPointerException.
        LobSource lobSource = null;

        if (value instanceof LobSource)
        {
            lobSource = (LobSource)value;
        }
        else if (value instanceof File)
        {
            lobSource = new LobSource((File)value);
        }
        else if (value instanceof Reader)
        {
            lobSource = new LobSource((Reader)value);
        }
        else if (value instanceof InputStream)
        {
            lobSource = new LobSource((InputStream)value);
        }
        else if (value instanceof byte[])
        {
            lobSource = new LobSource((byte[])value);
        }
        else
        {
            lobSource = new LobSource(value.toString());
        }
        
        return lobSource;
    }
    
    
    public InputStream getInputStream() throws IOException
    {
        InputStream rv = null;

        if (mFile != null)
        {
            // A file yields a new stream on every call, while reader and stream sources hand out
            // or wrap the same object, so reading one result consumes the content for later calls.
            rv = new FileInputStream(mFile);
        }
        else if (mReader != null)
        {
            rv = new ReaderInputStream(mReader);
        }
        else if (mStream != null)
        {
            rv = mStream;
        }
        else if (mBytes != null)
        {
            rv = new ByteArrayInputStream(mBytes);
        }

        return rv;
    }
    
    public Reader getReader() throws IOException
    {
        Reader rv = null;

        if (mFile != null)
        {
            rv = new FileReader(mFile);
        }
        else if (mReader != null)
        {
            rv = mReader;
        }
        else if (mStream != null)
        {
            rv = new InputStreamReader(mStream);
        }
        else if (mBytes != null)
        {
            rv = new StringReader(new String(mBytes));
        }

        return rv;
    }
}
