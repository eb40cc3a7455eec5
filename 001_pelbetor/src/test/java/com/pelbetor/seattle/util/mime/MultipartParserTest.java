package com.pelbetor.seattle.util.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelbetor.seattle.util.io.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class MultipartParserTest
{
    private static final String BODY = "Content-Type: multipart/form-data; boundary=xyz\r\n\r\n"
        + "--xyz\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nHello\r\n"
        + "--xyz\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"C:\\docs\\a.txt\"\r\n"
        + "Content-Type: text/plain\r\n\r\nline one\r\nline two\r\n--xyz--\r\n";

    /** Two parts, the second a file part: names, filename and contents come back. */
    @Test
    public void parsesFieldAndFilePart() throws Exception
    {
        List<MimeEntity> parts = new MultipartParser(new ByteArrayInputStream(BODY.getBytes("ISO-8859-1"))).parse();
        assertEquals(2, parts.size());
        assertEquals("title", parts.get(0).getContentDisposition().getName());
        assertNull(parts.get(0).getContentDisposition().getFilename());
        assertEquals("Hello", parts.get(0).getContent());
        assertEquals("upload", parts.get(1).getContentDisposition().getName());
        assertEquals("a.txt", parts.get(1).getContentDisposition().getFilename());
        assertEquals("line one\nline two", parts.get(1).getContent());
    }

    /** With a directory set, the file part streams to a file there and its content is the path. */
    @Test
    public void streamsFilePartToDirectory() throws Exception
    {
        File dir = Files.createTempDirectory("mime").toFile();
        MultipartParser parser = new MultipartParser(new ByteArrayInputStream(BODY.getBytes("ISO-8859-1")));
        parser.setDirectoryForFiles(dir);
        List<MimeEntity> parts = parser.parse();
        File file = new File(dir, "a.txt");
        assertEquals(file, parts.get(1).getFile());
        assertEquals("line one\r\nline two", FileUtil.readFile(file));
        assertEquals(file.getPath(), parts.get(1).getContent());
        FileUtil.deleteDirRecursive(dir);
    }

    /** An 8 KB field puts the CR that ends the file part's headers at the buffer's last byte: its LF is not saved. */
    @Test
    public void headerCrlfSplitAtTheBufferEdge() throws Exception
    {
        String body = BODY.replace("Hello", "Hello" + "x".repeat(8189 - BODY.indexOf("\r\n\r\nline one")));
        File dir = Files.createTempDirectory("mime").toFile();
        MultipartParser parser = new MultipartParser(new ByteArrayInputStream(body.getBytes("ISO-8859-1")));
        parser.setDirectoryForFiles(dir);
        parser.parse();
        assertEquals("line one\r\nline two", FileUtil.readFile(new File(dir, "a.txt")));
        FileUtil.deleteDirRecursive(dir);
    }

    /** A body that ends right after the delimiter behind a file part still parses. */
    @Test
    public void bodyEndsAtDelimiterAfterFilePart() throws Exception
    {
        String body = BODY.substring(0, BODY.length() - "--\r\n".length());
        File dir = Files.createTempDirectory("mime").toFile();
        MultipartParser parser = new MultipartParser(new ByteArrayInputStream(body.getBytes("ISO-8859-1")));
        parser.setDirectoryForFiles(dir);
        assertEquals(2, parser.parse().size());
        assertEquals("line one\r\nline two", FileUtil.readFile(new File(dir, "a.txt")));
        FileUtil.deleteDirRecursive(dir);
    }
}
