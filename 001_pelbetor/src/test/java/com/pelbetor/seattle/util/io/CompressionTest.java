/*
 * Tests compression and checksum helpers. GZIP must round-trip text and bytes. ChecksumUtil gives
 * CRC32 and MD5 values, with an option to ignore letter case. FileUtil reads and uncompresses a .Z
 * file copied from a test resource. GZIPCompressInputStream must give the same bytes whether read
 * one byte at a time or in bulk, including input longer than its buffers.
 */
package com.pelbetor.seattle.util.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelbetor.seattle.util.Case;
import com.pelbetor.seattle.util.ChecksumUtil;
import com.pelbetor.seattle.util.GZIP;

/** Compression and checksums. */
public class CompressionTest {
    /**
     * The repeated phrase gives the compressors something to shrink.
     */
    private static final String TEXT = "Line one of a compressed file.\nLine two, line two, line two.\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gzipRoundTripAndChecksums() {
        assertEquals(TEXT, GZIP.uncompressToString(GZIP.compress(TEXT)));
        // CRC32 of "hello" is compared with a fixed expected value.
        assertEquals(0x3610a686L, ChecksumUtil.calculateCRC32("hello"));
        // With Case.INSENSITIVE, strings that differ only in case get the same checksum.
        assertEquals(ChecksumUtil.calculateCRC32("HELLO", Case.INSENSITIVE),
                ChecksumUtil.calculateCRC32("hello", Case.INSENSITIVE));
        assertTrue(ChecksumUtil.validateWithMD5(TEXT, ChecksumUtil.calculateMD5(TEXT)));
    }

    @Test
    public void compressedFileIsReadAndUncompressed() throws Exception {
        // The resource is copied into the temporary folder because uncompressFile deletes the
        // compressed file it is given.
        File z = new File(tmp.getRoot(), "sample.txt.Z");
        try (InputStream in = getClass().getResourceAsStream("sample.txt.Z")) {
            Files.copy(in, z.toPath());
        }
        // getFileInputStream hands back the decompressed text of a .Z file, so the caller does not
        // unpack it.
        try (InputStream in = FileUtil.getFileInputStream(z)) {
            assertEquals(TEXT, StreamUtil.readInputStream(in));
        }
        File plain = FileUtil.uncompressFile(z);
        // The output file takes the input's name without its ".Z" suffix, in the same folder.
        assertEquals(new File(tmp.getRoot(), "sample.txt"), plain);
        assertFalse(z.exists());
        assertEquals(TEXT, new String(Files.readAllBytes(plain.toPath()), "UTF-8"));
    }

    @Test
    public void compressingStreamEndsWithoutExtraByte() throws Exception {
        ByteArrayOutputStream single = new ByteArrayOutputStream();
        InputStream in = new GZIPCompressInputStream(new ByteArrayInputStream(TEXT.getBytes("UTF-8")));
        for (int b; (b = in.read()) != -1; ) {
            single.write(b);
        }
        byte[] bulk = new GZIPCompressInputStream(new ByteArrayInputStream(TEXT.getBytes("UTF-8"))).readAllBytes();
        // Any trailer byte the single-byte read path adds or drops would show up as a length
        // mismatch here.
        assertArrayEquals(bulk, single.toByteArray());
        assertEquals(TEXT, GZIP.uncompressToString(single.toByteArray()));
    }

    /** readAllBytes fills 8 KB buffers and then asks for 0 more bytes. */
    @Test
    public void compressingStreamReadsPastOneBuffer() throws Exception {
        // Random bytes barely compress, so 20000 of them keep the compressed output well past one
        // 8 KB buffer. Seed 1 makes the run repeatable.
        byte[] plain = new byte[20000];
        new Random(1).nextBytes(plain);
        byte[] gz = new GZIPCompressInputStream(new ByteArrayInputStream(plain)).readAllBytes();
        assertArrayEquals(plain, GZIP.uncompress(gz));
    }
}
