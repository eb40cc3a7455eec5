package com.pelbetor.seattle.security.siteminder;

import com.pelbetor.seattle.security.AWASecurityException;
import com.pelbetor.seattle.security.LocalServiceStation;
import com.pelbetor.seattle.service.BioinfoService;
import com.pelbetor.stubs.siteminder.SiteMinderStandIn;

import java.net.HttpCookie;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Runs SiteMinder against the sign-in agent stand-in, whose user detect page is registered with a
 * ServiceStation on this machine.
 */
public class SiteMinderTest {

  private static SiteMinderStandIn sStandIn;
  private static String sUserDetectURL;

  @BeforeClass
  public static void startHosts() throws Exception {
    sStandIn = new SiteMinderStandIn(0).addUser("jdoe", "doe-pass").addUser("asmith", "smith-pass");
    sUserDetectURL = "http://localhost:" + sStandIn.getPort() + "/userdetect";
    LocalServiceStation.register(BioinfoService.SITEMINDER_USER_DETECT, sUserDetectURL);
  }

  @AfterClass
  public static void stopHosts() {
    sStandIn.stop();
  }

  /** In one JVM: each sign-in answers with its own login, and no earlier one is sent again. */
  @Test
  public void eachSignInAndChallengeGivesItsOwnUser() {
    HttpCookie cookie = new SiteMinder().getAuthenticationCookie("jdoe", "doe-pass");
    assertEquals(SiteMinder.SMSESSION_COOKIE_NAME, cookie.getName());
    assertTrue(cookie.isHttpOnly());
    // The challenge gives the login in AM\\ form, though the sign-in used the bare name.
    assertEquals("AM\\jdoe", new SiteMinder().challengeAuthenticationCookie(cookie).getUID());
    try {
      new SiteMinder().getAuthenticationCookie("AM\\jdoe", "smith-pass");
      fail();
    }
    catch (AWASecurityException expected) {
    }
    cookie = new SiteMinder().getAuthenticationCookie("asmith", "smith-pass");
    SiteMinderResult result = new SiteMinder().challengeAuthenticationCookie(cookie);
    assertEquals("AM\\asmith", result.getUID());
    // Challenging a fresh cookie is expected to bring no new cookies back.
    assertNull(result.getNewCookies());
    try {
      new SiteMinder().challengeAuthentication("SMSESSION=forged");
      fail();
    }
    catch (AWASecurityException expected) {
    }
  }
}
