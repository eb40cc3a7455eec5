package com.pelbetor.seattle.util.io;

import com.pelbetor.seattle.exception.RuntimeIOException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;

/**
 * Utilities which simplify applications of input streams.
 */
public class StreamUtil {

    /**
     * Returns the contents of the reader as a string.
     * 
     * @param reader The reader whose contents are to be returned as a string.
     * 
     * @return The contents of the reader as a string.
     * 
     * @throws RuntimeIOException if there was a problem reading the input stream.
     */
    public static String read(Reader reader) throws RuntimeIOException {        
        BufferedReader   bufferedReader;
        int              size;
        char[]           buffer;
        StringBuffer     stringBuffer;

        bufferedReader = new BufferedReader(reader);

        // Reading is done in 32768-char chunks. The size variable is then reused to hold each read
        // count.
        size         = 32768;
        buffer       = new char[size];
        stringBuffer = new StringBuffer();

        try {
            // The loop ends only on -1, and a count of 0 appends nothing.
            while ((size = bufferedReader.read(buffer, 0, (buffer.length))) != -1) {
                stringBuffer.append(buffer, 0, size);
            }
        } catch (IOException exception) {
            // The checked IOException is wrapped in the unchecked RuntimeIOException. The reader
            // is not closed here, so the caller keeps it.
            throw new RuntimeIOException(exception);
        }

        return stringBuffer.toString();
    }

    /**
     * Returns the data in the input stream as a string.
     * 
     * @param inputStream The input stream whose contents are to be returned as a string.
     * 
     * @return The data in the input stream as a string.
     * 
     * @throws RuntimeIOException if there was a problem reading the input stream.
     */
    public static String readInputStream(
            InputStream inputStream)
    throws RuntimeIOException {        
        // No charset is given, so the platform default encoding decodes the bytes.
        return read(new InputStreamReader(inputStream));
    }

    /**
     * Returns the InputStream from a resource relative to the "StreamUtil" class.
     * 
     * @pre invoker.getClass().getResource(resource) != null.
     * 
     * @param resource fully qualified resource name relative to the StreamUtil
     *            class.
     * 
     * @return An InputStream to the requested resource.
     * 
     * @throws MissingResourceException Thrown when the requested
     *             file does not exist.
     * 
     * @exception NullPointerException If the variable "resource" is null.
     * 
     * @see #readInputStream(InputStream)
     */

    public static InputStream getInputStreamFromResource(String resource) 
    throws MissingResourceException {
        // A name without a leading slash resolves against the package of this class rather than the
        // caller's package, so callers pass absolute names starting with "/".
        return (StreamUtil.getInputStreamFromResource(StreamUtil.class, resource));
    }

    /**
     * Returns the InputStream from a resource relative to the given class.
     * 
     * @pre invoker.getClass().getResource(resource) != null.
     * 
     * @param invoker The class to use as the root for searching for the 
     *                resource.
     *            
     * @param resource fully qualified resource name relative to the given
     *                 invoker class
     * 
     * @return An InputStream to the requested resource.
     * 
     * @throws MissingResourceException Thrown when the requested
     *             file does not exist.
     * 
     * @exception NullPointerException If the variable "resource" is null.
     * 
     * @see #readInputStream(InputStream)
     */

    @SuppressWarnings("unchecked")
    public static InputStream getInputStreamFromResource(Class invoker, String resource)
    throws MissingResourceException {
        InputStream result;

        if (null == resource) {
            // This fails before the lookup, with a message that names the parameter.
            throw new NullPointerException("Parameter resource is null");
        }

        result = invoker.getResourceAsStream(resource);

        if (null == result) {

            // getResourceAsStream signals an absent resource with null, which becomes this
            // exception naming both the resource and the class.
            throw new MissingResourceException("Given resource '" + resource
                + "' in class '" + invoker.getName() + "'"
                + "does not exist.");

        }

        // The caller owns the returned stream and must close it.
        return result;
    }

    /**
     * Copies an "InputStream" to the specified "Writer".
     * 
     * @param inputStream The stream to read from.
     * @param writer The writer to write onto.
     */
    public static void writeStream(InputStream inputStream, Writer writer)
    throws IOException {

        // Bytes are decoded with the platform default charset.
        Reader reader = new InputStreamReader(inputStream);

        char buffer[] = new char[8192];
        int bytesRead = 0;

        // A Reader returns 0 only for an empty buffer, so with 8192 chars the loop ends only at
        // -1.
        try {
            while ((bytesRead = reader.read(buffer)) > 0) {
                writer.write(buffer, 0, bytesRead);
            }
        } finally {
            // Closing the reader also closes inputStream. The writer is left open and unflushed for
            // the caller.
            reader.close();
        }
    }
}
