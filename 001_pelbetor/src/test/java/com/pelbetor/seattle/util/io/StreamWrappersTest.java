package com.pelbetor.seattle.util.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.zip.CRC32;

import org.junit.Test;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.net.URLConnection;

public class StreamWrappersTest
{
    private static InputStream bytes(String s) throws Exception
    {
        return new ByteArrayInputStream(s.getBytes("ISO-8859-1"));
    }

    private static String readAll(InputStream in) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != -1;) sb.append((char) c);
        return sb.toString();
    }

    /** A stream cut at a boundary, a window of it, counted, stripped and zero-terminated. */
    @Test
    public void wrappersChained() throws Exception
    {
        InputStream src = bytes("head 12 x\r\n--B tail\0rest");
        FlowMeterInputStream meter = new FlowMeterInputStream(new BoundedInputStream(src, "\r\n--B"));
        assertEquals("headx", readAll(new DigitRemoverInputStream(new SpaceRemoverInputStream(meter))));
        assertEquals(9, meter.getFlowSize());
        assertEquals(" tail", readAll(new ZeroTerminatedInputStream(src)));
        assertEquals("rest", readAll(new SubInputStream(new NoCloseBufferedInputStream(src), 0, 10)));

        CRC32Reader crc = new CRC32Reader(new StringReader("checksum me"));
        while (crc.read() != -1) ;
        CRC32 expected = new CRC32();
        expected.update("checksum me".getBytes("US-ASCII"));
        assertEquals(expected.getValue(), crc.getChecksum());
    }

    /** Every read sums the same bytes for the same text, one byte a character. */
    @Test
    public void crcIsTheSameForEveryRead() throws Exception
    {
        String text = "na\u00efve caf\u00e9";
        CRC32 expected = new CRC32();
        expected.update(text.getBytes("ISO-8859-1"));
        CRC32Reader one = new CRC32Reader(new StringReader(text));
        while (one.read() != -1) ;
        CRC32Reader all = new CRC32Reader(new StringReader(text));
        all.read(new char[64]);
        CRC32Reader part = new CRC32Reader(new StringReader(text));
        part.read(new char[64], 3, 40);
        assertEquals(expected.getValue(), one.getChecksum());
        assertEquals(expected.getValue(), all.getChecksum());
        assertEquals(expected.getValue(), part.getChecksum());
    }

    /** 0xFF and 0 bytes are data, not end of stream; chars go out as 0-255. */
    @Test
    public void highAndZeroBytesPassThrough() throws Exception
    {
        assertEquals("\u00ff\0a", readAll(new DigitRemoverInputStream(bytes("1\u00ff\0a"))));
        byte[] buf = new byte[8];
        assertEquals(3, new SpaceRemoverInputStream(bytes("\u00ff \0a")).read(buf, 0, 8));
        assertArrayEquals(new byte[] {(byte) 0xff, 0, 'a'}, java.util.Arrays.copyOf(buf, 3));

        assertEquals("\u00e9\0x", readAll(new ReaderInputStream(new StringReader("\u00e9\0x"))));
        assertEquals(3, new ReaderInputStream(new StringReader("\u00e9\0x")).read(buf, 0, 8));
        assertEquals((byte) 0xe9, buf[0]);
    }

    /** A part that is empty ends at once, in the stream and the reader. */
    @Test
    public void emptyBoundedPart() throws Exception
    {
        assertEquals(-1, new BoundedInputStream(bytes("--Bnext"), "--B").read());
        Reader r = new StringReader("--Bnext");
        assertEquals(-1, new BoundedReader(r, "--B").read());
        assertEquals('n', r.read());
    }

    /** Reading past the window leaves the next source byte unread. */
    @Test
    public void subWindowKeepsNextByte() throws Exception
    {
        InputStream in = bytes("abcdef");
        assertEquals("bc", readAll(new SubInputStream(in, 1, 2)));
        assertEquals('d', in.read());
        Reader r = new StringReader("abcdef");
        SubReader sub = new SubReader(r, 1, 2);
        assertEquals('b', sub.read());
        assertEquals('c', sub.read());
        assertEquals(-1, sub.read());
        assertEquals('d', r.read());
    }

    /** The bounded reader passes characters above 0xFF as they are. */
    @Test
    public void boundedReaderKeepsWideChars() throws Exception
    {
        assertEquals('\u20ac', new BoundedReader(new StringReader("\u20ac--B"), "--B").read());
    }

    /** The window starts after the whole offset even when the source's skip stops at its buffer. */
    @Test
    public void subWindowSkipsWholeOffset() throws Exception
    {
        InputStream in = new BufferedInputStream(bytes("abcdefgh"), 4);
        assertEquals('a', in.read());
        assertEquals("gh", readAll(new SubInputStream(in, 5, 2)));
    }

    /** skip passes over the characters the reader has already buffered. */
    @Test
    public void flowMeterReaderSkipsBufferedChars() throws Exception
    {
        FlowMeterReader r = new FlowMeterReader(new StringReader("abcdef"));
        assertEquals('a', r.read());
        assertEquals(2, r.skip(2));
        assertEquals('d', r.read());
    }

    /** reset clears the count and does not rewind, so a consumer that marks where it can reads on. */
    @Test
    public void flowMetersOfferNoMark() throws Exception
    {
        FlowMeterInputStream meter = new FlowMeterInputStream(new BufferedInputStream(bytes("<html><body>hi</body></html>")));
        URLConnection.guessContentTypeFromStream(meter);
        assertEquals("<html><body>hi</body></html>", readAll(meter));
        FlowMeterReader reader = new FlowMeterReader(new BufferedReader(new StringReader("abc")));
        if (reader.markSupported()) {
            reader.mark(3);
            reader.read();
            reader.reset();
        }
        assertEquals('a', reader.read());
    }
}
