package com.pelbetor.seattle.util.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Defines an interface for retrieving character data for input to some 
 *      system/process.
 * 
 */
public interface TextInputProducer extends InputProducer {

    /**
     * Writes the data source to the given Writer.
     * 
     * @param targetFileWriter The Writer to write the data to.
     * 
     * @exception IOException If there was a problem retrieving the data.
     */
    public void writeToTarget(
            Writer targetFileWriter) 
    throws IOException;
}
