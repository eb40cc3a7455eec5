package com.pelbetor.seattle.servlet.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The rules the usage reports rest on: how counters sort, sum and fold rare parameter values
 * into "Other".
 */
public class HitCountTest {

  private static HitCounter counter(String name, int hits) {
    return new HitCounter().setName(name).setHitCount(hits);
  }

  private static List<String> names(Iterable<HitCounter> counters) {
    List<String> names = new ArrayList<String>();
    for (HitCounter c : counters) {
      names.add(c.getName() != null ? c.getName() : c.getParamValue());
    }
    return names;
  }

  @Test
  public void sortsByHitsWithOtherAndTotalLast() {
    HitCountSet set = new HitCountSet(Arrays.asList(
        counter("Total", 34), counter("a", 5), counter("Other", 20), counter("b", 9)));
    set.sort();
    assertEquals(Arrays.asList("b", "a", "Other", "Total"), names(set));
    assertEquals(68, set.getTotalHitCount());
  }

  @Test
  public void matrixSumsRowsColumnsAndParamValues() {
    App app = new App("example");
    App other = new App("other");
    HitCountMatrix matrix = new HitCountMatrix();
    HitCounter c1 = counter("c1", 4).setApplication(app).setParamName("q");
    HitCounter c2 = counter("c2", 150).setApplication(app).setParamName("q");
    c1.setExceptionCount(1);
    // c2 carries v1..v11, c1 has v1 once and the rare v12 three times.
    int[] c2Counts = {19, 19, 18, 17, 16, 15, 14, 13, 12, 7, 7};
    for (int i = 0; i < c2Counts.length; i++) {
      c2.addParamValueCount("v" + (i + 1), c2Counts[i]);
    }
    c1.addParamValueCount("v1", 1);
    c1.addParamValueCount("v12", 2);
    c1.addParamValueCount("v12", 1);
    matrix.put(app, "c1", c1);
    matrix.put(app, "c2", c2);
    matrix.put(other, "c1", counter("c1", 6).setApplication(other));

    assertEquals(154, matrix.getTotalForApp(app).getHitCount());
    assertEquals(1, matrix.getTotalForApp(app).getExceptionCount());
    assertEquals(10, matrix.getTotalForCategory("c1").getHitCount());
    assertEquals(160, matrix.getGrandTotal().getHitCount());

    // The ten most used values stay, v11 too as it ties the tenth; v12 becomes Other.
    Map<String, HitCounter> totals = matrix.getTotalParamHitMap();
    assertEquals(12, totals.size());
    assertEquals(20, totals.get("v1").getHitCount());
    assertEquals(7, totals.get("v11").getHitCount());
    assertNull(totals.get("v12"));
    assertEquals(3, totals.get("Other").getHitCount());
    assertEquals("Other", new ArrayList<String>(totals.keySet()).get(11));

    // Each cell is aligned to the same values, and its Other sorts last whatever its count.
    assertNull(c1.getParamValueCounter("v12"));
    assertEquals(Arrays.asList("v1", "Other"), names(c1.getParamValueCounters()));
    assertEquals(3, c1.getParamValueCounter("Other").getHitCount());
    assertNull(c2.getParamValueCounter("Other"));
  }
}
