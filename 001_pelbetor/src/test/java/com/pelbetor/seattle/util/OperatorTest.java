/*
 * Tests lookup of Operator constants by symbol or by name, their evaluation, and that
 * deserializing keeps a constant's identity.
 */
package com.pelbetor.seattle.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

import com.pelbetor.seattle.exception.ProgrammingException;

/** Type-safe enums, through Operator. */
public class OperatorTest {
    @Test
    public void symbolAndNameFindTheOperatorThatEvaluates() {
        assertSame(Operator.GT, Operator.valueOf(">"));
        assertSame(Operator.GT, Operator.valueOf("GT"));
        // Lower-case names are accepted too.
        assertTrue(Operator.valueOf("gt").evaluate(3, 2));
        assertFalse(Operator.valueOf("<=").evaluate(3L, 2L));
        // NaN is not equal to itself in Java arithmetic, so NE holds.
        assertTrue(Operator.NE.evaluate(Double.NaN, Double.NaN));
        assertNull(Operator.valueOf("~"));
    }

    @Test(expected = ProgrammingException.class)
    public void isNullCannotBeEvaluated() {
        // Evaluating ISNULL with two values is expected to throw ProgrammingException.
        Operator.ISNULL.evaluate(1f, 1f);
    }

    @Test
    public void deserializingGivesTheRegisteredConstant() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(Operator.LE);
        Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // assertSame, not assertEquals: readResolve must return the registered instance rather
        // than a copy.
        assertSame(Operator.LE, back);
    }
}
