/*
 * Runs XSLT from file to file in a temporary folder. A text-output stylesheet writes each l/i
 * value followed by a semicolon. Running the same XSLT object twice shows that it reads the
 * changed source again and overwrites the output. A missing source or a malformed stylesheet makes
 * transform throw.
 */
package com.pelbetor.seattle.xml;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An XSLT run from file to file. */
public class XSLTTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File f = new File(mTmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void transformsFileToFileTwice() throws Exception {
        XSLT xslt = new XSLT();
        xslt.setXmlSourceFile(write("in.xml", "<l><i>a</i><i>b</i></l>"));
        xslt.setXslFile(write("t.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:output method='text'/><xsl:template match='/'><xsl:for-each select='l/i'>"
            + "<xsl:value-of select='.'/>;</xsl:for-each></xsl:template></xsl:stylesheet>"));
        File out = new File(mTmp.getRoot(), "out.txt");
        xslt.setXmlOutputFile(out);

        // transform returns true when the run succeeds.
        assertTrue(xslt.transform());
        assertEquals("a;b;", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
        // The source file is rewritten between the two runs on the same object.
        write("in.xml", "<l><i>c</i></l>");
        assertTrue(xslt.transform());
        assertEquals("c;", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
    }

    @Test
    public void missingOrBadInputsThrow() throws Exception {
        XSLT xslt = new XSLT();
        xslt.setXmlSourceFile(new File(mTmp.getRoot(), "none.xml"));
        xslt.setXslFile(write("bad.xsl", "<xsl:stylesheet"));
        xslt.setXmlOutputFile(new File(mTmp.getRoot(), "out.txt"));
        // Here both the source and the stylesheet are bad.
        assertThrows(XMLException.class, xslt::transform);
        xslt.setXmlSourceFile(write("in.xml", "<l/>"));
        // Now the source exists, so the malformed stylesheet alone makes the run fail.
        assertThrows(XMLException.class, xslt::transform);
    }
}
