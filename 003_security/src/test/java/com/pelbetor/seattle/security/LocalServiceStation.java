/*
 * getPort starts the station in a daemon thread on its first call and blocks until the station
 * answers a data dump request. Later calls, from any test class, only return the stored port.
 * Because getPort is synchronized, two test threads cannot start two stations. register goes
 * through getPort, so a registration never goes out before the station is answering.
 */
package com.pelbetor.seattle.security;

import com.pelbetor.seattle.service.BioinfoService;
import com.pelbetor.seattle.service.servicestation.ServiceRegistrar;
import com.pelbetor.seattle.service.servicestation.ServiceRequestor;
import com.pelbetor.seattle.service.servicestation.ServiceStation;

import java.net.ServerSocket;

/**
 * One ServiceStation on a free port of this machine for every test in the JVM, with the
 * servicestation.host/port settings pointing its clients at it.
 */
public class LocalServiceStation {

  private static int sPort;

  public static synchronized int getPort() throws Exception {
    if (sPort == 0) {
      int port = freePort();
      System.setProperty("servicestation.host", "localhost");
      System.setProperty("servicestation.port", String.valueOf(port));
      Thread station = new Thread(() -> ServiceStation.getInstance().setPort(port).start());
      station.setDaemon(true);
      station.start();
      // Polls every 100 ms for up to 10 seconds. A RuntimeException from the request means the
      // station is not answering yet, and it is rethrown only once the deadline has passed.
      for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(100)) {
        try {
          new ServiceRequestor().getXMLOfAllServiceURLs();
          break;
        }
        catch (RuntimeException e) {
          if (System.currentTimeMillis() > end) throw e;
        }
      }
      // Set only after the station answered, so a failed start leaves sPort at zero and the next
      // call tries again on a new port.
      sPort = port;
    }
    return sPort;
  }

  public static void register(BioinfoService service, String url) throws Exception {
    getPort();
    new ServiceRegistrar(service, url).register();
  }

  /**
   * Binding port 0 lets the system pick a free port. The socket is closed before returning, so the
   * port is free but not held, and something else could take it first.
   */
  public static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }
}
