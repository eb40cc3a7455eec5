/*
 * Tests HashMatrix, a table of cells addressed by row and column key, together with the ordered
 * map, ordered set and two-way map; the expected orders rest on insertion order.
 */
package com.pelbetor.seattle.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** Collections. */
public class HashMatrixTest {
    /**
     * LinkedHashSet keeps the argument order, so the sets passed in iterate in a known order.
     */
    private static <T> Set<T> set(T... items) {
        return new LinkedHashSet<T>(Arrays.asList(items));
    }

    @Test
    public void matrixRowsColumnsAndOrder() {
        HashMatrix<String, Integer, String> m = new HashMatrix<String, Integer, String>();
        m.put("b", 2, "b2");
        m.put("a", 1, "a1");
        m.put("b", 1, "b1");
        assertEquals("b1", m.get("b", 1));
        // Row keys come back in first-insertion order, b then a, until orderRowKeys sorts them.
        assertEquals(Arrays.asList("b", "a"), Arrays.asList(m.rowKeySet().toArray()));
        m.orderRowKeys(Comparator.<String>naturalOrder());
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(m.rowKeySet().toArray()));
        // Column 2 holds only the b2 cell, so row a has no entry there.
        assertEquals(null, m.getColumn(2).get("a"));
        assertEquals(2, m.partition(1).size());
    }

    @Test
    public void eachCellGetsItsOwnSortedSet() {
        HashMatrix<String, String, TreeSet<String>> m =
                new HashMatrix<String, String, TreeSet<String>>(set("r1", "r2"), set("c1", "c2"), new TreeSet<String>());
        m.get("r1", "c1").add("x");
        m.put("r3", "c1").add("y");
        assertEquals(Collections.emptySet(), m.get("r2", "c2"));
        assertEquals(Collections.singleton("x"), m.get("r1", "c1"));
    }

    @Test
    public void orderedMapHashesLikeAnEqualMap() {
        AmgnOrderedMap<String, Integer> m = new AmgnOrderedMap<String, Integer>();
        m.put("b", 2);
        m.put("a", 1);
        // The hash must match that of a plain HashMap with the same entries, whatever order is
        // kept.
        assertEquals(new HashMap<String, Integer>(m).hashCode(), m.hashCode());
    }

    /** Keys added or removed by HashMap's own compound methods are listed, or dropped, in order. */
    @Test
    public void orderedMapFollowsEveryMethodThatAddsOrRemoves() {
        AmgnOrderedMap<String, Integer> m = new AmgnOrderedMap<String, Integer>();
        m.put("a", 1);
        m.putIfAbsent("b", 2);
        m.computeIfAbsent("c", k -> 3);
        m.merge("d", 4, Integer::sum);
        m.compute("e", (k, v) -> 5);
        // Trace: a, b, c, d and e are added in turn; computeIfPresent returning null removes a,
        // and remove(b, 2) matches and removes b, leaving c, d, e.
        m.computeIfPresent("a", (k, v) -> null);
        m.remove("b", 2);
        assertEquals(Arrays.asList("c", "d", "e"), Arrays.asList(m.keySet().toArray()));
        // values() is compared with a List, so both order and element equality count.
        assertEquals(Arrays.asList(3, 4, 5), m.values());
    }

    @Test
    public void orderedSetIteratorRemovesFromTheSet() {
        AmgnOrderedSet<String> s = new AmgnOrderedSet<String>();
        s.addAll(set("a", "b", "c"));
        Iterator<String> it = s.iterator();
        it.next();
        it.remove();
        assertEquals(2, s.size());
        assertEquals(false, s.contains("a"));
        // Once removed through the iterator, a can be added again and then sits last.
        assertTrue(s.add("a"));
        assertEquals(Arrays.asList("b", "c", "a"), Arrays.asList(s.toArray()));
    }

    @Test
    public void twoWayPutAllKeepsOneKeyPerValue() {
        TwoWayMap<String, String> m = new TwoWayMap<String, String>();
        m.put("k1", "v");
        // Putting v under k2 drops its pairing with k1, so one entry is left and v maps back to
        // k2.
        m.putAll(Collections.singletonMap("k2", "v"));
        assertEquals(1, m.size());
        assertEquals("k2", m.getKey("v"));
    }

    @Test
    public void equalsComparesCellsThroughObject() {
        HashMatrix<String, String, Integer> a = new HashMatrix<String, String, Integer>(set("r"), set("c"), 1);
        // Held as Object so that equals(Object) is the method used, as it is by List.contains.
        Object b = new HashMatrix<String, String, Integer>(set("r"), set("c"), 1);
        assertEquals(a, b);
        assertTrue(Arrays.asList(b).contains(a));
        assertNotEquals(a, new HashMatrix<String, String, Integer>(set("r"), set("c"), 2));
    }

    @Test
    public void deepCopyOfARowOfEmptyCellsPrints() {
        // Every cell starts null; the copy must keep the row key and still print the row.
        HashMatrix<String, String, String> m = new HashMatrix<String, String, String>(set("r"), set("c"), null);
        HashMatrix copy = HashMatrix.deepCopy(m);
        assertEquals(m.rowKeySet(), copy.rowKeySet());
        assertTrue(copy.toString().contains("r={"));
    }
}
