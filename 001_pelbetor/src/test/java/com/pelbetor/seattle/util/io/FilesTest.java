/*
 * Tests file helpers working together. TempFileManager creates a job directory whose files
 * FileUtil writes and appends to and HardenedFile reads back. FileFinder then lists matching files
 * in that directory and its subdirectories before removeAll deletes it. The test also checks
 * FileUtil's text-or-binary test and that a recursive delete removes a symbolic link without
 * following it.
 */
package com.pelbetor.seattle.util.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FilesTest
{
    /** Temp files through TempFileManager, written and read with FileUtil, found by FileFinder. */
    @Test
    public void tempFilesWrittenFoundAndRemoved() throws Exception
    {
        File work = Files.createTempDirectory("files").toFile();
        TempFileManager tfm = new TempFileManager(work.getPath(), "job");
        File a = tfm.addFile("a", "a.txt");
        FileUtil.writeToFile(a, "one\n");
        FileUtil.appendToFile(a, "two\n");
        // HardenedFile sees both the write and the append, in order.
        assertEquals("one\ntwo\n", new HardenedFile(a.getPath()).read());
        File b = new File(tfm.getTempDir(), "sub/b.txt");
        // The "sub" directory does not exist yet, so writeToFile must create the parent directory
        // itself.
        FileUtil.writeToFile(b, "x");
        FileUtil.writeToFile(new File(tfm.getTempDir(), "sub/c.log"), "y");

        List<String> found = new ArrayList<String>();
        for (FileFinder f = new FileFinder(tfm.getTempDir(), new SuffixFileFilter(".txt")); f.hasNext();)
            found.add(f.next().getName());
        // The finder descends into "sub" to reach b.txt and leaves out c.log because of the ".txt"
        // suffix filter.
        assertEquals(2, found.size());
        assertTrue(found.contains("a.txt") && found.contains("b.txt"));

        tfm.removeAll();
        // removeAll deletes the temporary directory itself, not just the files added to it.
        assertFalse(tfm.getTempDir().exists());
        FileUtil.deleteDirRecursive(work);
    }

    /** A tab-separated text file is text; bytes outside ASCII are binary. */
    @Test
    public void tabsAreText() throws Exception
    {
        File tsv = File.createTempFile("table", ".tsv");
        FileUtil.writeToFile(tsv, "1\t2\t3\n4\t5\t6\n");
        // Tabs and newlines count as text.
        assertFalse(FileUtil.isBinary(tsv));
        Files.write(tsv.toPath(), new byte[] {0, 1, 2, 3, 'a'});
        // The zero and control bytes make the same file binary.
        assertTrue(FileUtil.isBinary(tsv));
        tsv.delete();
    }

    /** Removing a directory removes a link inside it, not what the link points to. */
    @Test
    public void deletingADirectoryKeepsWhatALinkPointsTo() throws Exception
    {
        File work = Files.createTempDirectory("files").toFile();
        File kept = Files.createTempDirectory("kept").toFile();
        FileUtil.writeToFile(new File(kept, "keep.txt"), "x");
        Files.createSymbolicLink(new File(work, "link").toPath(), kept.toPath());
        FileUtil.deleteDirRecursive(work);
        assertFalse(work.exists());
        // The target outside the deleted tree must survive, so the recursive delete must not
        // follow the link.
        assertTrue(new File(kept, "keep.txt").exists());
        FileUtil.deleteDirRecursive(kept);
    }
}
