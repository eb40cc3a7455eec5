/*
 * Runs the streaming XML classes on small in-memory documents: AmgnXMLHandler reporting chosen
 * tags to an XMLTagListener, XMLEmitter writing SAX events back out as XML, MultiDocHandler
 * passing one parse to several handlers, and XMLEmitterThread whose emitter output is read as a
 * stream on the test's thread. The expected strings pin down the emitter's output: entities stay
 * escaped, text on both sides of a child is kept, and an empty element comes out as a start tag
 * and an end tag.
 */
package com.pelbetor.seattle.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** AmgnXMLHandler with a listener, XMLEmitter/XMLEmitterThread, MultiDocHandler. */
public class StreamingTest {

    /**
     * The text holds escaped & and <, and c is an empty element.
     */
    private static final String DOC = "<a x='1'><b>1 &amp; 2 &lt; 3</b><c /></a>";

    @Test
    public void listenerGetsTargetTags() {
        final List<String> got = new ArrayList<String>();
        XMLTagListener listener = new XMLTagListener() {
            public void startDocument() { got.add("start"); }
            public void handleTag(XMLTag tag) { got.add(tag.toXML()); }
            public void endDocument() { got.add("end"); }
        };
        String xml = "<doc><skip>s</skip><rec n='1'><f>a&amp;b</f></rec><rec n='2'/></doc>";
        AmgnXMLHandler handler = new AmgnXMLHandler();
        // Only rec tags are reported. Each one carries its nested tags, and skip is left out.
        handler.parse(new ByteArrayInputStream(xml.getBytes()), Arrays.asList("rec"), listener);
        // The listener sees start, then each rec in document order, then end.
        assertEquals(Arrays.asList("start", "<rec n='1'><f>a&amp;b</f></rec>", "<rec n='2' />", "end"), got);
        // A later whole-tree parse by the same handler is none of the listener's business.
        assertEquals("doc", handler.parse(new ByteArrayInputStream(xml.getBytes())).getTagName());
        // The size is still 4, so the parse without a listener did not call the earlier one.
        assertEquals(4, got.size());
    }

    @Test
    public void emitterThroughMultiDocHandlerAndThread() throws Exception {
        ByteArrayOutputStream one = new ByteArrayOutputStream();
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        XMLReader reader = XMLUtil.getXMLReader();
        reader.setContentHandler(new MultiDocHandler(Arrays.asList(
            new XMLEmitter(new PrintStream(one, true)), new XMLEmitter(new PrintStream(two, true)))));
        reader.parse(new InputSource(new StringReader(DOC)));
        // Only <c /> changes. Attribute quoting and escaped text come out as they went in.
        assertEquals(DOC.replace("<c />", "<c></c>"), one.toString());
        assertEquals(one.toString(), two.toString());

        XMLEmitterThread thread = new XMLEmitterThread(new ByteArrayInputStream(DOC.getBytes()), XMLUtil.getXMLReader());
        // The stream is taken before start so it can be read as soon as output begins.
        InputStream in = thread.getStream();
        thread.start();
        ByteArrayOutputStream piped = new ByteArrayOutputStream();
        // Reads until end of stream, then joins with a 10 s limit.
        for (int b; (b = in.read()) >= 0;) {
            piped.write(b);
        }
        thread.join(10000);
        // getErrors is null when the parse succeeded.
        assertNull(thread.getErrors());
        assertEquals(one.toString(), piped.toString());
    }

    @Test
    public void prettyPrintIndents() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLEmitter emitter = new XMLEmitter(new PrintStream(out, true));
        emitter.setPrettyPrint(XMLEmitter.PRETTY_PRINT);
        XMLReader reader = XMLUtil.getXMLReader();
        reader.setContentHandler(emitter);
        reader.parse(new InputSource(new StringReader("<a><b>t</b></a>")));
        String nl = System.lineSeparator();
        // Each level is indented four more spaces; trim drops the final line break.
        assertEquals("<a>" + nl + "    <b>" + nl + "        t" + nl + "    </b>" + nl + "</a>", out.toString().trim());
    }

    @Test
    public void multiDocHandlerRejectsNonHandlers() {
        // A null list, an element that is not a handler and a null element are each rejected.
        assertThrows(RuntimeException.class, () -> new MultiDocHandler((List) null));
        assertThrows(RuntimeException.class, () -> new MultiDocHandler(Arrays.asList("x")));
        assertThrows(RuntimeException.class, () -> new MultiDocHandler(Arrays.asList(new XMLEmitter(), null)));
    }

    @Test
    public void emitterKeepsTextBeforeAChild() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLReader reader = XMLUtil.getXMLReader();
        reader.setContentHandler(new XMLEmitter(new PrintStream(out, true)));
        reader.parse(new InputSource(new StringReader("<a>pre<b>x</b>post</a>")));
        assertEquals("<a>pre<b>x</b>post</a>", out.toString());
    }
}
