/*
 * Parses XML into XMLTag trees, queries them, builds the same tree by hand and checks that it
 * writes identical XML, also through a file. Further tests cover content compression, rejected tag
 * names, missing or duplicate subtags, and attribute escaping.
 */
package com.pelbetor.seattle.xml;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** XML into XMLTag trees, query, build and write, content compression. */
public class XMLTagTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void parseQueryBuildAndWrite() throws Exception {
        String xml = "<root v='7'><item id='a'>x &amp; y</item><item id='b' /><one>1</one></root>";
        XMLTag root = new XMLTag(new StringReader(xml));

        assertEquals(7, root.getRequiredIntAttribute("v"));
        assertEquals(2, root.getSubTagsByName("item").size());
        assertEquals("x & y", root.getSubTagsByName("item").get(0).getUnescapedContent());
        assertEquals("1", root.getOptionalSubtagContent("one"));
        assertNull(root.getOptionalSubtag("none"));
        // Four tags in all: root, two items and one.
        assertEquals(4, root.getNumTagsInTree());

        XMLTag built = new XMLTag("root");
        built.setAttribute("v", "7");
        built.addSubTag("item").setAttribute("id", "a");
        // The raw & is escaped when written, matching the parsed text.
        built.getSubTags().get(0).setContent("x & y");
        built.addSubTag("item").setAttribute("id", "b");
        built.addSubTag(new XMLTag("one", "1"));
        assertEquals(xml, built.toXML());
        // The computed length equals the length of the written XML.
        assertEquals(xml.length(), built.calculateXMLLength());

        File file = new File(mTmp.getRoot(), "doc.xml");
        new XMLDoc().setRootTag(built).toXML(file);
        assertEquals(xml, new XMLDoc(file).getRootTag().toXML());
    }

    @Test
    public void compressedContentReadsAsText() {
        // The compression switch is static, so it is turned off in finally to keep other tests
        // unaffected.
        XMLTag.compressContent(true);
        XMLTag tag;
        try {
            tag = new XMLTag("c", "a < b");
        }
        finally {
            XMLTag.compressContent(false);
        }
        // The added bytes are not escaped, so the & stays raw in the output.
        tag.addContent(" & raw".getBytes());
        assertEquals("a &lt; b & raw", tag.getContent());
        assertEquals("<c>a &lt; b & raw</c>", tag.toXML());
    }

    @Test
    public void badNamesAndMissingPartsAreRejected() {
        for (String name : new String[] {"", "1a", "a b", "a:b"}) {
            try {
                new XMLTag(name);
                fail(name);
            }
            catch (XMLException expected) {
            }
        }
        XMLTag root = new XMLTag(new StringReader("<r n='x'><s/><s/></r>"));
        assertThrows(XMLException.class, () -> root.getRequiredSubtag("t"));
        // An optional subtag may appear at most once, and s appears twice.
        assertThrows(XMLException.class, () -> root.getOptionalSubtag("s"));
        // The value x is not an integer.
        assertThrows(XMLException.class, () -> root.getRequiredIntAttribute("n"));
        assertThrows(XMLException.class, () -> root.checkTagName("q"));
        // The s element is never closed, so the XML does not parse.
        assertThrows(XMLException.class, () -> new XMLTag(new StringReader("<r><s></r>")));
    }

    @Test
    public void attributeValuesAreEscapedAndReadBack() {
        XMLTag tag = new XMLTag("t");
        tag.setAttribute("a", "it's <&>");
        // The apostrophe, < and & are escaped, but > is not.
        assertEquals("<t a='it&apos;s &lt;&amp;>' />", tag.toXML());
        assertEquals("it's <&>", new XMLTag(new StringReader(tag.toXML())).getAttribute("a"));
        // The written tag is 30 characters long, which is between the two limits.
        assertTrue(tag.XMLLengthIsLargerThan(5L));
        assertFalse(tag.XMLLengthIsLargerThan(500L));
    }
}
