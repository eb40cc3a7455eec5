/*
 * Tests typed attributes. An AttributeList holds named attributes, converts string input to each
 * attribute's type, and records which attributes were changed. It can be cloned into an
 * independent copy. A value that will not convert raises AttributeValueException, and
 * DateAttribute parses dates from more than one text form.
 */
package com.pelbetor.seattle.util.attribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

/** Typed attributes. */
public class AttributesTest {
    @Test
    public void listConvertsValuesAndTracksChanges() {
        AttributeList<Attribute> list = new AttributeList<Attribute>(Arrays.<Attribute>asList(
                new IntAttribute("id", 1), new StringAttribute("name", "x"), new BooleanAttribute("ok", false)));
        // A list built from fresh attributes starts unchanged, so getChanged below can report only
        // what setValue touched.
        assertFalse(list.isChanged());
        // setValue returns true for a known name and turns "42" into an Integer. For an unknown
        // name it returns false and does not throw.
        assertTrue(list.setValue("id", "42"));
        assertFalse(list.setValue("missing", "1"));
        assertEquals(Integer.valueOf(42), list.getInteger("id"));
        assertEquals(Collections.singletonList(list.get("id")), list.getChanged());
        // Changing the clone leaves the original's "name" as "x", so the two lists do not share
        // attribute objects.
        AttributeList<Attribute> copy = list.clone();
        copy.setValue("name", "y");
        assertEquals("x", list.getString("name"));
    }

    @Test(expected = AttributeValueException.class)
    public void badValueIsRefused() {
        // "7.5" is not a whole number, so the int attribute refuses it.
        new IntAttribute("id", 1).setValue("7.5");
    }

    @Test
    public void dateParsesFromItsOwnTextWithAfternoonHours() {
        Date noon = new GregorianCalendar(2024, 2, 4, 12, 30, 0).getTime();
        DateAttribute attr = new DateAttribute("when", null);
        // Date.toString output and a timestamp-style string must both parse back to the same
        // instant. The hour 12:30 checks afternoon handling in each form.
        attr.setValue(noon.toString());
        assertEquals(noon, attr.getDate());
        attr.setValue("2024-03-04 12:30:00.0");
        assertEquals(noon, attr.getDate());
    }
}
