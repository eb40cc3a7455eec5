/*
 * Checks that page hits reach the app_usage tables by three routes: the servlet and the filter of
 * a running example server, an AppUsageLoggingFilter called directly with a chain that throws, and
 * AppUsage objects whose insert fails and is retried. Every test uses the database prepared once
 * by UsageDatabase.setUp and reads rows back over read-only connections from
 * AppUsageConnectionMgr. The tests do not expect rows right after a request returns, so every read
 * goes through hits(), which polls until the expected counts show up. Mails are kept in
 * UsageDatabase.SENT instead of being sent, so a test can find one by its subject.
 */
package com.pelbetor.seattle.servlet.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.servlet.example.ExampleServer;
import com.pelbetor.seattle.servlet.mock.MockHttpServletRequest;
import com.pelbetor.seattle.servlet.mock.MockServletContext;
import com.pelbetor.seattle.servlet.usage.db.PageHit;
import com.pelbetor.seattle.servlet.usage.db.PageHitParam;
import com.pelbetor.seattle.statistics.DateRange;
import com.pelbetor.seattle.util.PelbetorUser;
import com.pelbetor.seattle.util.email.Email;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mortbay.jetty.Server;

/** Hits logged by AbstractServlet and AppUsageLoggingFilter, read back from app_usage. */
public class UsageLoggingTest {

  @BeforeClass
  public static void setUp() throws Exception {
    // UsageDatabase.setUp returns at once after its first success, so UsageReportTest can call it
    // too without repeating the work.
    UsageDatabase.setUp();
  }

  /**
   * The hits of an application in the last hour, those with errors first, once there are as many
   * hits and errors as expected.
   */
  private static List<PageHit> hits(String app, int expected, int errors) throws Exception {
    // The range starts one hour back and ends one minute ahead, so hits stamped during this run
    // fall inside it. For example, at 12:00 the range is 11:00 to 12:01.
    UsageRequestCriteria criteria = new UsageRequestCriteria().setApp(new App(app))
        .setDateRange(new DateRange(new Date(System.currentTimeMillis() - 3600000), new Date(System.currentTimeMillis() + 60000)));
    List<PageHit> hits = new ArrayList<PageHit>();
    // The result of await is ignored: after 10 s the rows read so far are returned, and the
    // caller's size assertion reports the real count.
    UsageDatabase.await(() -> {
      try (Connection conn = AppUsageConnectionMgr.getReadOnlyConnection()) {
        List<PageHit> withErrors = PageHit.getExceptionRowsInTimeRange(conn, criteria);
        List<PageHit> all = PageHit.getRowsInTimeRange(conn, criteria);
        // The condition can run many times, and without this clear each poll would append the rows
        // again.
        hits.clear();
        hits.addAll(withErrors);
        // Error rows come first, and each other row is added only if its row id is not there yet.
        // So error rows [7] and all rows [5, 6, 7] give [7, 5, 6], and every hit appears once.
        for (PageHit hit : all) {
          if (hits.stream().noneMatch(h -> h.getRowId().equals(hit.getRowId()))) hits.add(hit);
        }
        // This needs only at least as many rows as expected; the caller's exact size check catches
        // extra rows.
        return all.size() >= expected && withErrors.size() >= errors;
      }
    });
    return hits;
  }

  private static List<String> params(PageHit hit) throws Exception {
    List<String> params = new ArrayList<String>();
    try (Connection conn = AppUsageConnectionMgr.getReadOnlyConnection()) {
      for (PageHitParam param : PageHitParam.getRowsForPageHit(conn, hit.getRowId())) {
        params.add(param.getName() + "=" + param.getValue());
      }
    }
    // Sorting makes the comparison independent of row order, and repeated names such as q=a and
    // q=b are both kept.
    Collections.sort(params);
    return params;
  }

  /**
   * Reads past the headers and closes the body before taking the status. The timeouts make a stuck
   * server fail the test instead of hanging it.
   */
  private static int get(String base, String path) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(10000);
    connection.getInputStream().close();
    return connection.getResponseCode();
  }

  @Test
  public void servletAndFilterHitsAreWrittenWithParamsAndErrors() throws Exception {
    // Port 0 lets a free port be chosen; getPort reads it back for the URLs.
    Server server = ExampleServer.start(0, "/usage-example");
    try {
      String base = "http://localhost:" + ExampleServer.getPort(server);
      // The password value is expected to be stored masked, as the params check below shows.
      assertEquals(200, get(base, "/page?q=a&q=b&password=secret"));
      assertEquals(200, get(base, "/page?fail=boom"));
      assertEquals(200, get(base, "/page?_logging=false"));

      // The servlet logs all three, the error with it; the filter skips the one it is told to.
      List<PageHit> servletHits = hits("SEQ_FINDER", 3, 1);
      assertEquals(3, servletHits.size());
      // The first row is the error hit because hits() puts error rows first.
      assertTrue(servletHits.get(0).getException().getMessage(),
          servletHits.get(0).getException().getMessage().contains("boom"));
      assertEquals(1, servletHits.stream().filter(h -> h.getException() != null).count());
      // The filter's hits are read under the context path given to start, not under the servlet's
      // application name.
      List<PageHit> filterHits = hits("usage-example", 2, 0);
      assertEquals(2, filterHits.size());
      // The lower row id is taken as the first request, whose query held q twice and the password.
      PageHit first = filterHits.get(0).getRowId() < filterHits.get(1).getRowId() ? filterHits.get(0) : filterHits.get(1);
      assertEquals(base + "/page", first.getRequestUrl());
      assertEquals("[password=XXXXXX, q=a, q=b]", params(first).toString());
    } finally {
      server.stop();
    }
  }

  @Test
  public void theFilterLogsAfterTheChainWithItsError() throws Exception {
    AppUsageLoggingFilter filter = new AppUsageLoggingFilter();
    filter.init(new FilterConfig() {
      public String getFilterName() { return "usage"; }
      public ServletContext getServletContext() { return new MockServletContext(); }
      // ApplicationName is the only init parameter given, and it becomes the application name the
      // hit is read back under.
      public String getInitParameter(String name) { return name.equals("ApplicationName") ? "filter-rule" : null; }
      public Enumeration getInitParameterNames() { return Collections.emptyEnumeration(); }
    });
    try {
      // The response is null because the chain lambda never uses it.
      filter.doFilter(new MockHttpServletRequest("http://localhost/slow?a=1"), null, (request, response) -> {
        try {
          // The 200 ms pause is what the duration check further down relies on.
          Thread.sleep(200);
        } catch (InterruptedException e) {
          throw new ServletException(e);
        }
        throw new ServletException("too slow" + "!".repeat(4000));
      });
      // Reached only if the filter swallowed the chain's exception instead of passing it on.
      fail("the chain's error is passed on");
    } catch (ServletException e) {
      // over Oracle's 4000 characters, so the message is written through its CLOB's locator
      assertEquals("too slow" + "!".repeat(4000), e.getMessage());
    }
    PageHit hit = hits("filter-rule", 1, 1).get(0);
    assertTrue(String.valueOf(hit.getDurationMillis()), hit.getDurationMillis() >= 200);
    assertTrue(hit.getException().getMessage(), hit.getException().getMessage().contains("too slow"));
  }

  /** The body of the first mail kept with the subject, or null. */
  private static String mail(String subject) {
    // Locks SENT like the email factory's send does, so a list being added to by a logging thread
    // is never read.
    synchronized (UsageDatabase.SENT) {
      return UsageDatabase.SENT.stream().filter(m -> subject.equals(m.getSubject()))
          .map(Email::getBody).findFirst().orElse(null);
    }
  }

  @Test
  public void failedWritesAreMailedAndRetried() throws Exception {
    // Clearing stops mails from earlier tests from matching a subject.
    UsageDatabase.SENT.clear();
    // A hit with no begin date is mailed, with no summary to give.
    new AppUsage("retry-rule", (PelbetorUser) null, null);
    String body = mail("Problem filling page hit info");
    assertTrue(body, body.startsWith("No page hit info."));

    // With the hits' sequence gone the write fails, is mailed, and is retried once it is back.
    try (Connection conn = AppUsageConnectionMgr.getInsertConnection()) {
      // With the sequence gone, an insert of a hit fails.
      SQLUtil.execute(conn, "DROP SEQUENCE app_usage.PageHit_SEQ");
    }
    new AppUsage("retry-rule", (PelbetorUser) null, new Date()).log();
    // The subject must match exactly, trailing space included.
    assertTrue(UsageDatabase.await(() -> mail("AppUsage insert failing ") != null));
    try (Connection conn = AppUsageConnectionMgr.getInsertConnection()) {
      // Recreating the sequence lets the retried insert succeed. The pause between retries was set
      // to 300 in UsageDatabase.setUp.
      SQLUtil.execute(conn, "CREATE SEQUENCE app_usage.PageHit_SEQ START WITH 1000");
    }
    assertEquals(1, hits("retry-rule", 1, 0).size());
    body = mail("AppUsage insert failing ");
    assertTrue(body, body.startsWith("Application: retry-rule"));
  }
}
