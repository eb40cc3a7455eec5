/*
 * Setup starts plain and TLS listeners on the loopback interface, each on a port the system picks.
 * It then registers three URLs with the shared local ServiceStation: a closed port and the plain
 * listener under CORPORATE_LDAP, and the TLS listener under CORPORATE_LDAPS. A client built with
 * no host or port takes its servers from those URLs. hostClient instead gives the plain listener
 * directly, and onInstanceHost points the station properties at a closed port while the call runs.
 */
package com.pelbetor.seattle.security.ldap;

import com.pelbetor.seattle.exception.UserException;
import com.pelbetor.seattle.security.AWASecurityException;
import com.pelbetor.seattle.security.LocalServiceStation;
import com.pelbetor.seattle.service.BioinfoService;
import com.pelbetor.seattle.service.servicestation.ServiceRequestor;
import com.pelbetor.seattle.util.PelbetorUser;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Runs LDAPClient against UnboundID's in-memory directory server (LDAP and LDAPS, loaded from
 * people.ldif), and against the URLs that a ServiceStation on this machine hands out.
 */
public class LDAPClientTest {

  private static InMemoryDirectoryServer sServer;
  private static int sClosedPort;

  @BeforeClass
  public static void startHosts() throws Exception {
    // The LDIF and the key store are opened as plain files next to the class resource, so the test
    // resources must be on disk rather than inside a jar.
    File dir = new File(LDAPClientTest.class.getResource("people.ldif").toURI()).getParentFile();
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=Enterprise,dc=Pelbetor,dc=com");
    // A null schema turns off schema checking, so the LDIF can use attributes such as
    // pelbetor-comCostCenterNumber that no standard schema defines.
    config.setSchema(null);
    // Key manager for the LDAPS listener, taking the certificate under alias ldap from the test
    // PKCS12 store.
    SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(new File(dir, "ldap-test.p12"), "changeit".toCharArray(), "PKCS12", "ldap"), null);
    InetAddress loopback = InetAddress.getLoopbackAddress();
    // Port 0 on both listeners; the actual ports are read back by listener name with
    // getListenPort.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP", loopback, 0, null),
                              InMemoryListenerConfig.createLDAPSConfig("LDAPS", loopback, 0, ssl.createSSLServerSocketFactory(), null));
    sServer = new InMemoryDirectoryServer(config);
    // true clears the directory before the entries are imported.
    sServer.importFromLDIF(true, new File(dir, "people.ldif"));
    sServer.startListening();

    // Kept closed and used twice: as a dead LDAP URL, and as the station port that onInstanceHost
    // swaps in.
    sClosedPort = LocalServiceStation.freePort();
    // The first LDAP URL is down, so searches fail over to the second.
    LocalServiceStation.register(BioinfoService.CORPORATE_LDAP, "ldap://localhost:" + sClosedPort);
    LocalServiceStation.register(BioinfoService.CORPORATE_LDAP, "ldap://localhost:" + sServer.getListenPort("LDAP"));
    LocalServiceStation.register(BioinfoService.CORPORATE_LDAPS, "ldaps://localhost:" + sServer.getListenPort("LDAPS"));
  }

  @AfterClass
  public static void stopHosts() {
    // true closes open client connections as well as the listeners.
    sServer.shutDown(true);
  }

  /** A client set to the server's host and port, with ServiceStation clients sent to a closed port. */
  private static <T> T onInstanceHost(Callable<T> call) throws Exception {
    // The station port is swapped for the closed one before call runs and restored in finally even
    // if call throws. getPort only returns the port of the station that is already running.
    System.setProperty("servicestation.port", String.valueOf(sClosedPort));
    new ServiceRequestor().expireCache();
    try {
      return call.call();
    }
    finally {
      System.setProperty("servicestation.port", String.valueOf(LocalServiceStation.getPort()));
    }
  }

  /**
   * Host and port are set directly here rather than looked up through the station.
   */
  private static LDAPClient hostClient() {
    LDAPClient client = new LDAPClient();
    client.setHost("localhost");
    client.setPort(sServer.getListenPort("LDAP"));
    return client;
  }

  @Test
  public void programPrintsTheRecordsItsFilterFinds() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // main prints to System.out, so output goes to an autoflushing buffer, and the original stream
    // is put back in finally.
    System.setOut(new PrintStream(buffer, true));
    try {
      LDAPClient.main(new String[] {"-host", "localhost", "-port", String.valueOf(sServer.getListenPort("LDAP")),
                                    "-returnAtt", "mail", "-returnAtt", "uid", "(pelbetor-comCostCenterNumber=1234)"});
    }
    finally {
      System.setOut(out);
    }
    String printed = buffer.toString();
    // For filter cost center 1234, the assertions expect the requested mail and uid values of jdoe
    // and msmith, and neither bboss nor the unrequested sn attribute.
    assertTrue(printed, printed.contains("mail: [jdoe@mail.example]") && printed.contains("uid: [msmith]"));
    assertFalse(printed, printed.contains("bboss") || printed.contains("sn:"));
  }

  @Test
  public void employeeRecordAndManagersFromTheInstanceHost() throws Exception {
    LDAPClient client = hostClient();
    // The AM\\ prefix on the login is expected to resolve to jdoe's record.
    PelbetorUser user = onInstanceHost(() -> client.getPelbetorUser("AM\\jdoe"));
    assertEquals("1001", user.getStaffId());
    assertEquals("Johnny Doe", user.getFullName());
    assertEquals("jdoe@mail.example", user.getEmail());
    assertEquals("Bioinformatics", user.getDepartment());
    assertEquals("29-2-B", user.getMailStop());
    assertEquals("SEA", user.getLocation());

    // Staff 1001 has manager msmith and 777 has bboss. Staff 1 gives null rather than an
    // exception, unlike the unknown 999 in the refusal test.
    assertEquals("msmith", onInstanceHost(() -> client.getManagerFromStaffId("1001")).getUID());
    assertEquals("bboss", onInstanceHost(() -> client.getManagerFromStaffId("777")).getUID());
    assertNull(onInstanceHost(() -> client.getManagerFromStaffId("1")));
    assertEquals("Smith", onInstanceHost(() -> client.getPelbetorUserFromStaffId("777")).getSurname());
  }

  @Test
  public void authenticatesOverLDAPSFromServiceStationURLs() throws Exception {
    // No host or port is set, so the servers come from the URLs registered in startHosts.
    LDAPClient client = new LDAPClient();
    // A wrong password returns false, while an unknown uid throws in the next test.
    assertTrue(client.authenticate("jdoe", "doe-pass"));
    assertFalse(client.authenticate("AM\\jdoe", "smith-pass"));
    assertEquals(777, client.getEmployeeIdFromUID("msmith"));
  }

  @Test
  public void unknownUsersAndEmptyPasswordsAreRefused() throws Exception {
    // Each call must throw the named type; fail() catches a call that returns normally.
    LDAPClient client = new LDAPClient();
    try {
      client.getPelbetorUser("nobody");
      fail();
    }
    catch (AWASecurityException expected) {
    }
    try {
      client.getManagerFromStaffId("999");
      fail();
    }
    catch (AWASecurityException expected) {
    }
    try {
      client.authenticate("nobody", "doe-pass");
      fail();
    }
    catch (InvalidUIDException expected) {
    }
    try {
      // An empty password must throw rather than return false.
      client.authenticate("jdoe", "");
      fail();
    }
    catch (UserException expected) {
    }
  }
}
