/*
 * Logs five hits for two applications at fixed times, waits until all five can be read, and then
 * checks PageHit's report queries against counts worked out by hand from those hits. Every test
 * reads through one read-only connection opened in logHits and closed in close. No test writes, so
 * their order does not matter. Most tests use criteria(), which keeps four of the five hits: three
 * of A and B's hit of 2020-03-03.
 */
package com.pelbetor.seattle.servlet.usage;

import static org.junit.Assert.assertEquals;

import com.pelbetor.seattle.servlet.usage.db.PageHit;
import com.pelbetor.seattle.statistics.DateRange;
import com.pelbetor.seattle.util.PelbetorUser;
import com.pelbetor.seattle.util.TimeSpanCountMap;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.assertNull;

/**
 * The usage reports over hits logged through AppUsage: per application, per category, per day
 * and hour, and per parameter value, in the stand-in's app_usage database.
 */
public class UsageReportTest {

  private static final App A = new App("reportA");
  private static final App B = new App("reportB");
  private static Connection sConn;

  /**
   * Parses in the default time zone. The logged times and the ranges both go through here, so they
   * agree.
   */
  private static Date date(String text) throws Exception {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
  }

  /** Logs a hit from a client at a time, with parameters as name, value pairs. */
  private static void hit(App app, String time, String client, String error, String... params)
      throws Exception {
    // The cast picks the constructor overload that takes a PelbetorUser.
    AppUsage usage = new AppUsage(app.getName(), (PelbetorUser) null, date(time));
    usage.setClientHost(client);
    // Parameters come in name, value pairs. An odd count would throw
    // ArrayIndexOutOfBoundsException on the missing value.
    for (int i = 0; i < params.length; i += 2) {
      usage.addHitParam(params[i], params[i + 1]);
    }
    if (error != null) {
      usage.setException(error);
    }
    // The end time is 1.5 s after the begin time, so each hit has a duration.
    usage.setEndTime(new Date(date(time).getTime() + 1500));
    usage.log();
  }

  @BeforeClass
  public static void logHits() throws Exception {
    UsageDatabase.setUp();
    // Within criteria(), A has c1 twice on 03-02 (one with error boom) and c2 once on 03-03. B has
    // c2 once on 03-03 with error bust.
    hit(A, "2020-03-02 09:15", "c1", null, "page", "home", "q", "x");
    hit(A, "2020-03-02 13:40", "c1", "boom", "page", "search", "q", "y");
    hit(A, "2020-03-03 00:30", "c2", null, "page", "search", "q", "x");
    hit(B, "2020-03-03 12:30", "c2", "bust", "page", "home");
    hit(B, "2020-03-05 10:00", "c1", "bust", "page", "home");
    sConn = AppUsageConnectionMgr.getReadOnlyConnection();
    UsageRequestCriteria all = new UsageRequestCriteria().setApps(Arrays.asList(A, B));
    // No date range is set, so this waits for all five hits of A and B; a timeout shows up as
    // failing counts in the tests.
    UsageDatabase.await(() -> PageHit.getRowsInTimeRange(sConn, all).size() == 5);
  }

  @AfterClass
  public static void close() throws Exception {
    sConn.close();
  }

  /** Two weekdays and a half, the last hit of B at the very end, which the range leaves out. */
  private static UsageRequestCriteria criteria() throws Exception {
    return new UsageRequestCriteria().setApps(Arrays.asList(A, B))
        .setDateRange(new DateRange(date("2020-03-02 00:00"), date("2020-03-05 10:00")));
  }

  /**
   * The counts come in the map's key order, which TimeSpanCountMap decides.
   */
  private static List<Integer> bins(TimeSpanCountMap map) {
    List<Integer> counts = new ArrayList<Integer>();
    for (String label : map.keySet()) {
      counts.add(map.get(label));
    }
    return counts;
  }

  @Test
  public void reportsCountTheLoggedHits() throws Exception {
    // This query takes no criteria, so B counts both of its hits, the one on 03-05 included.
    Map<String, Integer> perApp = PageHit.getApplicationHitCounts(sConn);
    assertEquals(Integer.valueOf(3), perApp.get(A.getName()));
    assertEquals(Integer.valueOf(2), perApp.get(B.getName()));

    HitCountMatrix perClient = PageHit.getClientHitCountsInTimeRange(sConn, criteria());
    assertEquals(AppUsageSelector.clientHost, perClient.getSelector());
    // A's c1 hits are at 09:15 and 13:40, and only the 13:40 one has an error.
    assertEquals(2, perClient.get(A, "c1").getHitCount());
    assertEquals(1, perClient.get(A, "c1").getExceptionCount());
    assertEquals(1, perClient.get(A, "c2").getHitCount());
    assertEquals(1, perClient.get(B, "c2").getExceptionCount());
    // c2 has A's hit at 00:30 and B's at 12:30.
    assertEquals(2, perClient.getTotalForCategory("c2").getHitCount());
    assertEquals(4, perClient.getGrandTotal().getHitCount());

    Map<App, TimeSpanCountMap> perDay = PageHit.getHitCountsByDayInTimeRange(sConn, criteria());
    // A has two hits on 03-02 and one on 03-03. B has one in range, on 03-03.
    assertEquals(Arrays.asList(2, 1), bins(perDay.get(A)));
    assertEquals(Arrays.asList(1), bins(perDay.get(B)));
    // The Total entry sums every application: 3 + 1 = 4.
    assertEquals(4, perDay.get(new App("Total")).getTotalCounts());

    HitCountMatrix perPage = PageHit.getParamValueHitCountsInTimeRange(sConn,
        criteria().setSelector(AppUsageSelector.clientHost).setPageHitParamName("page"));
    // Of A's c1 hits, only the 13:40 one has page=search.
    assertEquals(1, perPage.get(A, "c1").getParamValueCounter("search").getHitCount());
    Map<String, HitCounter> pages = perPage.getTotalParamHitMap();
    // home comes from A at 09:15 and B at 12:30. search comes from A at 13:40 and at 00:30.
    assertEquals(2, pages.get("home").getHitCount());
    assertEquals(2, pages.get("search").getHitCount());
    // Only a value is set, with no parameter name, and the two search hits are still found.
    assertEquals(2, PageHit.getRowsInTimeRange(sConn, criteria().setPageHitParamValue("search")).size());
  }

  @Test
  public void hoursAndRangeEndsFollowTheClock() throws Exception {
    // 00:30 is hour 0 and 12:30 hour 12, on a 12-hour clock with AM and PM in the dates' SQL
    Map<String, Integer> perHour = new TreeMap<String, Integer>(PageHit.getHitCountsByHourOfDay(sConn, criteria()));
    assertEquals("{0=1, 12=1, 13=1, 9=1}", perHour.toString());
    UsageRequestCriteria pm = criteria().setDateRange(
        new DateRange(date("2020-03-03 12:30"), date("2020-03-05 10:01")));
    assertEquals(2, PageHit.getRowsInTimeRange(sConn, pm).size());
  }

  @Test
  public void paramCountsKeepHitsWithoutTheParam() throws Exception {
    HitCountMatrix perClient = PageHit.getClientHitCountsInTimeRange(sConn, criteria().setPageHitParamName("q"));
    // Both of A's c1 hits carry a q parameter.
    assertEquals(Integer.valueOf(2), perClient.get(A, "c1").getParamNameCount());
    // B's hit has no q, and is still counted
    assertEquals(1, perClient.get(B, "c2").getHitCount());
    // A hit without the parameter counts as 0, not null.
    assertEquals(Integer.valueOf(0), perClient.get(B, "c2").getParamNameCount());
  }

  @Test
  public void withNoAppsNamedEveryAppIsCounted() throws Exception {
    // Only the range from criteria() is kept, so no application is named.
    UsageRequestCriteria any = new UsageRequestCriteria().setDateRange(criteria().getDateRange());
    Map<App, TimeSpanCountMap> perDay = PageHit.getHitCountsByDayInTimeRange(sConn, any);
    assertEquals(Arrays.asList(2, 1), bins(perDay.get(A)));
    assertEquals(4, perDay.get(new App("Total")).getTotalCounts());
    HitCountMatrix perPage = PageHit.getParamValueHitCountsInTimeRange(sConn,
        any.setSelector(AppUsageSelector.clientHost).setPageHitParamName("page"));
    // B's c2 hit at 12:30 is its only one in range, and its page is home.
    assertEquals(1, perPage.get(B, "c2").getParamValueCounter("home").getHitCount());
  }

  @Test
  public void distinctErrorsAreThoseOfTheAppsAsked() throws Exception {
    // Only B's 03-03 hit with bust is in range. The null last argument adds no other filter.
    Collection<PageHit> errors = PageHit.getRowsWithDistinctErrorsInTimeRange(sConn, Arrays.asList(B),
        criteria().getDateRange(), null);
    assertEquals(1, errors.size());
    assertEquals("bust", errors.iterator().next().getException().getMessage());
    // With no range, the last of A's three hits is 03-03 00:30.
    assertEquals(date("2020-03-03 00:30"), PageHit.getLastHit(sConn, new UsageRequestCriteria().setApp(A)).getBeginTime());
  }

  @Test
  public void lastHitDateOfAnUnusedAppIsNull() throws Exception {
    assertNull(PageHit.getDateOfLastHit(sConn, "neverLogged"));
  }

  @Test
  public void paramValueCountsWithoutAParamName() throws Exception {
    HitCountMatrix perClient = PageHit.getParamValueHitCountsInTimeRange(sConn,
        criteria().setSelector(AppUsageSelector.clientHost));
    // With no parameter name, the hit counts per client are still filled in.
    assertEquals(2, perClient.get(A, "c1").getHitCount());
  }
}
