/*
 * Writes an XMLPropertyMgr to XML and reads it back, checking that a string needing escapes, an
 * Integer, a Double, a null kept as a present key and a nested manager all return with their
 * types. It also checks the rejections: a value of a class it can't write, a root tag of another
 * name, and an unreadable class named in the XML.
 */
package com.pelbetor.seattle.xml;

import static org.junit.Assert.*;

import com.pelbetor.seattle.exception.ProgrammingException;

import java.io.StringReader;
import java.util.Date;

import org.junit.Test;

/** XMLPropertyMgr written to XML and read back. */
public class XMLPropertyMgrTest {

    @Test
    public void propertiesRoundTripThroughXML() {
        XMLPropertyMgr inner = new XMLPropertyMgr();
        inner.setProperty("b", Boolean.TRUE);
        XMLPropertyMgr mgr = new XMLPropertyMgr();
        mgr.setProperty("s", "x&y <z>");
        mgr.setProperty("i", 42);
        mgr.setProperty("d", 0.25);
        mgr.setProperty("n", null);
        mgr.setProperty("mgr", inner);

        // The XML is written out as a string and parsed again, so escaping is tested both ways.
        XMLPropertyMgr back = new XMLPropertyMgr(new XMLTag(new StringReader(mgr.toXMLTag().toXML())));
        assertEquals("x&y <z>", back.getProperty("s"));
        // 42 is boxed to Integer, so this passes only if the type came back as Integer.
        assertEquals(42, back.getProperty("i"));
        assertEquals(0.25, back.getProperty("d"));
        assertTrue(back.containsProperty("n"));
        assertNull(back.getProperty("n"));
        assertEquals(Boolean.TRUE, ((XMLPropertyMgr) back.getProperty("mgr")).getProperty("b"));
    }

    @Test
    public void unwritableValuesAndWrongTagsFail() {
        XMLPropertyMgr mgr = new XMLPropertyMgr();
        mgr.setProperty("date", new Date());
        assertThrows(ProgrammingException.class, mgr::toXMLTag);
        assertThrows(XMLException.class, () -> new XMLPropertyMgr(new XMLTag("Other")));
        assertThrows(RuntimeException.class, () -> new XMLPropertyMgr(new XMLTag(new StringReader(
            "<PropertyMgr><Property name='p' class='java.util.Date'>1</Property></PropertyMgr>"))));
    }
}
