/*
 * Checks PropertyMgr: seeding it from a map, storing a null value, cloning it into a copy that
 * changes apart, and refusing a null key.
 */
package com.pelbetor.seattle.util.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

/** Properties. */
public class PropertyMgrTest {
    @Test
    public void propertiesSetReadAndCloneApart() {
        IPropertyMgr props = new PropertyMgr(Collections.singletonMap("host", "localhost"));
        props.setProperty("port", 6969);
        props.setProperty("none", null);
        assertEquals("localhost", props.getProperty("host"));
        // A key set to null still counts as present, though its value reads back as null.
        assertTrue(props.containsProperty("none"));
        assertNull(props.getProperty("none"));
        IPropertyMgr copy = (IPropertyMgr) props.clone();
        copy.removeProperty("port");
        assertEquals(6969, props.getProperty("port"));
        assertFalse(copy.containsProperty("port"));
        // There are three keys: host from the map, plus port and none; removing port from the
        // clone left the original untouched.
        assertEquals(3, props.numProperties());
    }

    @Test(expected = RuntimeException.class)
    public void nullKeyIsRefused() {
        new PropertyMgr().setProperty(null, "x");
    }
}
