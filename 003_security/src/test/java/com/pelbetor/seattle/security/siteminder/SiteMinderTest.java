package com.pelbetor.seattle.security.siteminder;

import com.pelbetor.seattle.security.AWASecurityException;
import com.pelbetor.seattle.security.LocalServiceStation;
import com.pelbetor.seattle.service.BioinfoService;
import com.pelbetor.stubs.siteminder.SiteMinderStandIn;

import java.net.Authenticator;
import java.net.HttpCookie;

import org.junit.After;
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
    sStandIn = new SiteMinderStandIn(0).addUser("jdoe", "doe-pass");
    sUserDetectURL = "http://localhost:" + sStandIn.getPort() + "/userdetect";
    LocalServiceStation.register(BioinfoService.SITEMINDER_USER_DETECT, sUserDetectURL);
  }

  @AfterClass
  public static void stopHosts() {
    sStandIn.stop();
  }

  /** getAuthenticationCookie leaves its password feeder as the JVM's default. */
  @After
  public void dropAuthenticator() {
    Authenticator.setDefault(null);
  }

  @Test
  public void sessionCookieForAUserAndPasswordGivesBackTheUser() {
    HttpCookie cookie = new SiteMinder().getAuthenticationCookie("jdoe", "doe-pass");
    assertEquals(SiteMinder.SMSESSION_COOKIE_NAME, cookie.getName());
    assertTrue(cookie.isHttpOnly());
    Authenticator.setDefault(null);

    SiteMinderResult result = new SiteMinder().challengeAuthenticationCookie(cookie);
    assertEquals("AM\\jdoe", result.getUID());
    assertNull(result.getNewCookies());
  }

  /** On a stand-in of its own: the JDK sends the credentials it has seen work to the same server again. */
  @Test
  public void wrongPasswordAndUnknownCookieAreRefused() throws Exception {
    SiteMinderStandIn standIn = new SiteMinderStandIn(0).addUser("jdoe", "doe-pass");
    try {
      SiteMinder siteMinder = new SiteMinder();
      siteMinder.setURL("http://localhost:" + standIn.getPort() + "/userdetect");
      try {
        siteMinder.getAuthenticationCookie("AM\\jdoe", "smith-pass");
        fail();
      }
      catch (AWASecurityException expected) {
      }
      Authenticator.setDefault(null);
      try {
        siteMinder.challengeAuthentication("SMSESSION=forged");
        fail();
      }
      catch (AWASecurityException expected) {
      }
    }
    finally {
      standIn.stop();
    }
  }
}
