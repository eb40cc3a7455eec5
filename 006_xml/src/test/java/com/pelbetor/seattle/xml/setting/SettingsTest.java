/*
 * Conf declares one setting of every type, and filled() gives each of them a value, with many
 * values needing XML escapes and one being a nested Conf. The tests export with toXML and read the
 * XML back two ways: through importSettingsAsXML and with Conf as a SAX content handler. They
 * check that unknown names, a wrong root, bad values and objects of the wrong class are rejected
 * and leave earlier values alone. They also check that unset, or empty list and map, settings
 * write nothing, so overrideUnsetSettings can still fill them.
 */
package com.pelbetor.seattle.xml.setting;

import static org.junit.Assert.*;

import com.pelbetor.seattle.xml.XMLUtil;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Typed settings exported to XML and imported back, by importSettingsAsXML and by SAX. */
public class SettingsTest {

    /** A settings class with one setting of each type, all unset. */
    public static class Conf extends AbstractSettings {
        /**
         * Each add registers the name later used by update, getValue and the XML name attribute.
         */
        public Conf() {
            add(new BooleanSetting("bool"));
            add(new IntegerSetting("int"));
            add(new LongSetting("long"));
            add(new FloatSetting("float"));
            add(new DoubleSetting("double"));
            add(new StringSetting("string"));
            add(new FileSetting("file"));
            add(new XMLSetting("xml"));
            add(new ObjectSetting("object", Conf.class));
            add(new MapSetting("map"));
            add(new IntegerListSetting("ints"));
            add(new LongListSetting("longs"));
            add(new DoubleListSetting("doubles"));
            add(new StringListSetting("strings"));
        }

        public Conf(InputStream in) {
            // The settings must be registered before importing, or every name in the XML would be
            // unknown.
            this();
            importSettingsAsXML(in);
        }
    }

    private static Conf filled() {
        Conf inner = new Conf();
        inner.update(new StringSetting("string", "n & m"));
        Map<String, String> map = new HashMap<String, String>();
        map.put("k", "v & w < x");
        Conf conf = new Conf();
        // The version is exported too and compared in assertSameValues.
        conf.setVersion(2.5f);
        conf.update(new BooleanSetting("bool", true));
        conf.update(new IntegerSetting("int", 42));
        // 1L << 40 is 1099511627776, beyond the int range, so the long path is really used.
        conf.update(new LongSetting("long", 1L << 40));
        conf.update(new FloatSetting("float", 1.5f));
        conf.update(new DoubleSetting("double", 2.25));
        conf.update(new StringSetting("string", "a & b < c"));
        // The path has a space in it.
        conf.update(new FileSetting("file", new File("/tmp/a b.txt")));
        conf.update(new XMLSetting("xml", "1 & 2 < 3"));
        conf.update(new ObjectSetting("object", Conf.class, inner));
        conf.update(new MapSetting("map", map));
        conf.update(new IntegerListSetting("ints", new Integer[] {1, 2}));
        conf.update(new LongListSetting("longs", new Long[] {3L}));
        conf.update(new DoubleListSetting("doubles", new Double[] {0.5}));
        conf.update(new StringListSetting("strings", new String[] {"x & y", "<z>"}));
        return conf;
    }

    private static void assertSameValues(Conf expected, Conf actual) {
        assertEquals(expected.getVersion(), actual.getVersion());
        // Every name is checked. A nested Conf is compared by its XML rather than with equals.
        for (String name : expected.getNames()) {
            Object want = expected.getValue(name);
            Object got = actual.getValue(name);
            if (want instanceof Conf) {
                want = ((Conf) want).toXML();
                got = ((Conf) got).toXML();
            }
            assertEquals(name, want, got);
        }
    }

    @Test
    public void exportAndImportBothWays() throws Exception {
        Conf conf = filled();
        String xml = conf.toXML();

        Conf viaTree = new Conf();
        viaTree.importSettingsAsXML(xml);
        assertSameValues(conf, viaTree);

        Conf viaSax = new Conf();
        XMLReader reader = XMLUtil.getXMLReader();
        // Conf itself is the content handler, so the SAX parse fills it directly.
        reader.setContentHandler(viaSax);
        reader.parse(new InputSource(new StringReader(xml)));
        assertSameValues(conf, viaSax);
    }

    @Test
    public void unknownAndBadSettings() {
        String unknown = "<Settings><Setting name='int'>5</Setting><Setting name='what'>1</Setting></Settings>";
        Conf conf = new Conf();
        assertThrows(UnknownSettingException.class, () -> conf.importSettingsAsXML(unknown));
        // The int value read before the unknown name was not applied either, so nothing is kept
        // from a failed import.
        assertNull(conf.getValue("int"));
        // In this mode the unknown name is skipped and int is set to 5.
        conf.importSettingsAsXML(unknown, ImportMode.IGNORE_UNKNOWN_SETTINGS);
        assertEquals(5, conf.getValue("int"));

        // The root is a Setting rather than Settings, so the import is rejected.
        assertThrows(InvalidSettingException.class,
            () -> conf.importSettingsAsXML("<Setting name='int'>6</Setting>"));
        assertThrows(InvalidSettingException.class,
            () -> conf.importSettingsAsXML("<Settings><Setting name='int'>6</Setting><Setting name='bool'>yes</Setting></Settings>"));
        // The bad boolean rejected the whole import, so int stays 5 instead of 6.
        assertEquals(5, conf.getValue("int"));
        assertThrows(InvalidSettingException.class, () -> conf.update(new IntegerSetting("nope", 1)));
        // The value is not a Conf, so the constructor refuses it.
        assertThrows(InvalidSettingException.class, () -> new ObjectSetting("o", Conf.class, "text"));
    }

    /** Cloning or importing leaves unset list settings unset, so overrideUnsetSettings still fills them. */
    @Test
    public void unsetListsStayUnset() {
        Conf conf = new Conf();
        // Only the original is checked after the clone; the clone's result is not used.
        conf.clone();
        for (String name : new String[] {"ints", "longs", "doubles", "strings"}) {
            assertNull(name, conf.getValue(name));
        }
        conf.importSettingsAsXML("<Settings><Setting name='int'>5</Setting></Settings>");
        // The import set only int, so the list settings are still unset and take filled()'s
        // values.
        conf.overrideUnsetSettings(filled());
        assertEquals(Arrays.asList(1, 2), conf.getValue("ints"));
    }

    /** A list or map setting that holds no values writes what an unset one writes: nothing. */
    @Test
    public void emptyListsAndMapsWriteNothing() {
        Conf conf = filled();
        // An empty ints element leaves a setting that writes nothing.
        conf.importSettingsAsXML("<Settings><Setting name='ints'/></Settings>");
        assertEquals("", conf.getSetting("ints").toXML());
        StringListSetting strings = new StringListSetting("strings");
        // Calling getValues on an unset list does not make it write anything.
        strings.getValues();
        assertEquals("", strings.toXML());
        StringWriter out = new StringWriter();
        // The PrintWriter form writes nothing either, for the list and for an empty map.
        strings.toXML(new PrintWriter(out));
        new MapSetting("map", new HashMap<String, String>()).toXML(new PrintWriter(out));
        assertEquals("", out.toString());
    }
}
