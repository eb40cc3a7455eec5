/*
 * Writes a temporary credentials file, reads it through KTTK and checks which line answers a host
 * lookup.
 */
package com.pelbetor.seattle.util.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelbetor.seattle.util.io.FileUtil;

import java.io.File;

import org.junit.Test;

public class KTTKTest
{
    /** The first line for a host gives its login and password; comments are skipped. */
    @Test
    public void entryForHost() throws Exception
    {
        File file = File.createTempFile("kttk", null);
        // The # line is skipped and the first db1 line wins, its extra fourth field ignored;
        // "short x" has too few fields, so its lookup must fail.
        FileUtil.writeToFile(file, "#db1 nobody none\ndb1 scott tiger extra\ndb1 other pw\nshort x\n");
        KTTK kttk = new KTTK().setKttkFile(file);
        KTTKEntry entry = kttk.getEntry("db1");
        assertEquals("scott", entry.getLogin());
        assertEquals("tiger", entry.getLoginCredentials().getPasswordAsString());
        Login login = new Login("scott@db1");
        assertEquals("db1", login.getHostname());
        assertEquals(entry.getLogin(), login.getUser());

        for (String host : new String[] {"short", "db2"}) {
            try { kttk.getEntry(host); fail(host); } catch (KTTKException e) { }
        }
        file.delete();
        // After the file is deleted, the same lookup is expected to fail rather than answer from
        // an earlier read.
        try { kttk.getEntry("db1"); fail(); } catch (KTTKException e) { }
    }
}
