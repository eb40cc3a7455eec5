/*
 * Wraps the given stream in the Commons Compress .Z decoder, so reads through this filter return
 * the uncompressed bytes.
 */
package com.pelbetor.seattle.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.z.ZCompressorInputStream;

/**
 * Decodes a .Z (compress, LZW) stream.
 */
public class UncompressInputStream extends FilterInputStream
{
    public UncompressInputStream(InputStream in) throws IOException
    {
        super(new ZCompressorInputStream(in));
    }
}
