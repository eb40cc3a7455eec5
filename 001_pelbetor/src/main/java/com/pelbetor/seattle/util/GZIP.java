/*
 * Converts data to and from gzip bytes in memory. Every char or text input to compress ends up in
 * the Reader overload, and every byte input ends up in the byte-array overload. Each uncompress
 * path feeds a GZIPInputStream into an OutputStream or a Writer in 2048-unit chunks. gunzip
 * decompresses a file in place. Any IOException is rethrown wrapped in RuntimeIOException.
 */
package com.pelbetor.seattle.util;

import com.pelbetor.seattle.exception.RuntimeIOException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A class to compress data into and uncompress data out of the standard Unix
 * gzip (.gz) format
 */
public class GZIP
{

	public static byte[] compress(Reader is) throws RuntimeIOException
	{
		byte[] compressedBytes = null;
		
		try
		{
			ByteArrayOutputStream baOut = new ByteArrayOutputStream();
			GZIPOutputStream out = 
				new GZIPOutputStream(baOut);
			
			Writer wOut = new BufferedWriter(new OutputStreamWriter(out));
			
			char[] buf = new char[2048];
			int read;
			while((read = is.read(buf)) >= 0)
			{
				wOut.write(buf, 0, read);
			}
			// Closing the writer flushes its buffered chars and finishes the GZIPOutputStream,
			// which writes the gzip trailer; read baOut before this and the data comes out cut
			// short. The caller's Reader is left open.
			wOut.close();
			
			compressedBytes = baOut.toByteArray();
		} catch (IOException e)
		{
			throw new RuntimeIOException(e);
		}
		
		return compressedBytes;
	}
	
	public static byte[] compress(InputStream is) throws RuntimeIOException
	{
		// The bytes are decoded and then re-encoded with the platform default charset, so only
		// text is sure to come back byte for byte; the byte-array overload passes bytes through
		// unchanged.
		return compress(new BufferedReader(new InputStreamReader(is)));
	}
	
	public static byte[] compress(char[] uncompressed) throws RuntimeIOException
	{
		return compress(uncompressed, 0, uncompressed.length);
	}

	
	public static byte[] compress(char[] uncompressed, int pos, int length)
		throws RuntimeIOException
	{
		// The chosen chars become a String and then bytes in the platform default charset.
		return compress(new String(uncompressed, pos, length));
	}
	
	public static byte[] compress(byte[] uncompressed) throws RuntimeIOException
	{
		return compress(uncompressed, 0, uncompressed.length);
	}
	
	public static byte[] compress(byte[] uncompressed, int pos, int length)
		throws RuntimeIOException
	{
		byte[] compressedBytes = null;
		
		try
		{
			ByteArrayOutputStream baOut = new ByteArrayOutputStream();
			GZIPOutputStream out =
				new GZIPOutputStream(baOut);
			
			out.write(uncompressed, pos, length);
			
			// close, not just flush, is needed before toByteArray so the gzip trailer is written.
			out.close();
			compressedBytes = baOut.toByteArray();
		} catch (IOException e)
		{
			throw new RuntimeIOException(e);
		}
		
		return compressedBytes;
	}
	
	public static byte[] compress(String uncompressed) throws RuntimeIOException
	{
		byte[] compressedBytes = null;
		
		// A null string gives null, not the compressed form of empty input.
		if(uncompressed != null)
		{
			compressedBytes = compress(uncompressed.getBytes());
		}
		
		return compressedBytes;
	}
	
	public static byte[] uncompress(byte[] compressed)
		throws RuntimeIOException
	{
		return uncompress(compressed, 0, compressed.length);
	}
	
	public static byte[] uncompress(byte[] compressed, int pos, int length)
		throws RuntimeIOException
	{
		return uncompress(new ByteArrayInputStream(compressed, pos, length));
	}
	
	public static byte[] uncompress(InputStream is) throws RuntimeIOException
	{
		byte[] uncompressedBytes = null;
		
		try
		{
			ByteArrayOutputStream baOut = new ByteArrayOutputStream();
			OutputStream out = new BufferedOutputStream(baOut);
			
			uncompress(is, out);
			// Closing the buffered wrapper pushes its last bytes into baOut before they are copied
			// out.
			out.close();
			uncompressedBytes = baOut.toByteArray();
		} catch (IOException e)
		{
			throw new RuntimeIOException(e);
		}
		
		return uncompressedBytes;
	}
	
	
	public static void uncompress(byte[] compressed, OutputStream out)
		throws RuntimeIOException
	{
		uncompress(compressed, 0, compressed.length, out);
	}
	
	public static void uncompress(byte[] compressed, int pos, int length,
		OutputStream out) throws RuntimeIOException
	{
		uncompress(new ByteArrayInputStream(compressed, pos, length), out);
	}
	
	public static void uncompress(InputStream is, OutputStream out)
		throws RuntimeIOException
	{
		try
		{
			GZIPInputStream in =
				new GZIPInputStream(is);
			
			InputStream bIn = new BufferedInputStream(in);
			
			int read;
			byte data[] = new byte[2048];
			// read returns -1 once the gzip data ends; each pass copies at most 2048 bytes.
			while ((read = bIn.read(data, 0, data.length)) != -1)
			{
				out.write(data, 0, read);
			}
			// Closing bIn also closes the GZIPInputStream and the caller's stream under it. out is
			// left open, so the caller must flush or close it.
			bIn.close();
			
		} catch (IOException e)
		{
			throw new RuntimeIOException(e);
		}
	}
	
	public static void uncompress(byte[] compressed, Writer out)
		throws RuntimeIOException
	{
		uncompress(compressed, 0, compressed.length, out);
	}
	
	public static void uncompress(byte[] compressed, int pos, int length,
		Writer out) throws RuntimeIOException
	{
		uncompress(new ByteArrayInputStream(compressed, pos, length), out);
	}
	
	public static void uncompress(InputStream is, Writer out)
		throws RuntimeIOException
	{
		try
		{
			GZIPInputStream in =
				new GZIPInputStream(is);
			
			// Decompressed bytes are decoded as chars in the platform default charset.
			Reader bIn = new BufferedReader(new InputStreamReader(in));
			
			int read;
			char data[] = new char[2048];
			while ((read = bIn.read(data, 0, data.length)) != -1)
			{
				out.write(data, 0, read);
			}
			bIn.close();
			
		} catch (IOException e)
		{
			throw new RuntimeIOException(e);
		}
	}
	
	public static void gunzip(File src) throws RuntimeIOException
	{
		try
		{
			OutputStream out = null;
			InputStream in = null;
			try
			{
				File dst = new File(StringUtil.removeSuffix(src.getPath(), "\\.gz"));
				
				// If the computed name is unchanged, output goes to a ".tmp" file beside the
				// source so the source is not overwritten while it is being read.
				if(dst.getPath().equals(src.getPath()))
				{
					dst = new File(dst.getPath() + ".tmp");
				}
				
				in = new BufferedInputStream(new FileInputStream(src));
				out = new BufferedOutputStream(new FileOutputStream(dst));
				uncompress(in, out);
				
				// A ".gz" source is deleted once its output is written. Any other source is
				// replaced by renaming the ".tmp" output onto its path.
				if(!src.getPath().endsWith(".gz"))
				{
					dst.renameTo(src);
				}
				else
				{
					src.delete();
				}
			}
			finally
			{
				// Both streams are closed even when uncompress throws, so no file handle stays
				// open.
				if(in != null) in.close();
				if(out != null) out.close();
			}
		}
		catch(IOException e)
		{
			throw new RuntimeIOException(e);
		}
	}
	
	public static String uncompressToString(byte[] compressed)
		throws RuntimeIOException
	{
		// The bytes are decoded with the platform default charset.
		return new String(uncompress(compressed));
	}
	
	public static String uncompressToString(byte[] compressed, int pos, int length)
		throws RuntimeIOException
	{
		return new String(uncompress(compressed, pos, length));
	}
	
	public static String uncompressToString(InputStream is)
	throws RuntimeIOException
	{
		return new String(uncompress(is));
	}
}
