/*
 * Runs LogFile, the Debug singleton and the older Log against files in a temporary directory that
 * is removed at the end.
 */
package com.pelbetor.seattle.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelbetor.seattle.util.io.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LogFileTest
{
    /** Entries at or above the threshold, a class mask, rollover, Debug and the older Log. */
    @Test
    public void levelsMasksRolloverAndDebug() throws Exception
    {
        File dir = Files.createTempDirectory("log").toFile();
        File file = new File(dir, "app.log");
        LogFile log = new LogFile(file.getPath()).setDefaultThreshold(LogLevel.INFO);
        log.add(LogLevel.DEBUG, "hidden");
        log.add(LogLevel.WARNING, "warned");
        log.add("plain");
        // The threshold for entries from this class is raised to ERROR, so the WARNING after it is
        // dropped.
        log.setThreshold(LogFileTest.class, LogLevel.ERROR);
        log.add(LogLevel.WARNING, "masked");
        String text = FileUtil.readFile(file);
        assertTrue(text.matches("(?s).* WARNING:  warned\n.*:  plain\n"));
        assertFalse(text.contains("hidden") || text.contains("masked"));

        log.disableThreshold(LogFileTest.class);
        // The text already written is longer than 10, so the next entry moves the file to
        // app.log.old and starts a fresh app.log.
        log.setRolloverSize(10);
        Debug debug = Debug.getInstance();
        debug.setLogFile(log);
        debug.enable(LogFileTest.class);
        try {
            debug.msg("debug line");
        } finally {
            // Debug is a shared singleton, so it is switched off and detached even if msg throws,
            // leaving other tests unaffected.
            debug.disable();
            debug.setLogFile(null);
        }
        assertEquals(text, FileUtil.readFile(new File(dir, "app.log.old")));
        assertTrue(FileUtil.readFile(file).endsWith(":  com.pelbetor.seattle.util.LogFileTest: debug line\n"));

        new Log(new File(dir, "old.log")).addEntry("two\nlines");
        // Log writes the entry on one line, with the newline turned into a space.
        assertTrue(FileUtil.readFile(new File(dir, "old.log")).contains("two lines"));
        FileUtil.deleteDirRecursive(dir);
    }
}
