package com.pelbetor.seattle.servlet.usage;

import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.service.BioinfoService;
import com.pelbetor.seattle.service.servicestation.ServiceRegistrar;
import com.pelbetor.seattle.service.servicestation.ServiceStation;
import com.pelbetor.seattle.service.servicestation.ServiceStationConnection;
import com.pelbetor.seattle.servlet.example.ExampleServer;
import com.pelbetor.seattle.util.email.Email;
import com.pelbetor.seattle.util.email.EmailCentral;
import com.pelbetor.seattle.util.email.UnixEmail;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The usage database of the tests, reached the way AppUsageConnectionMgr reaches it without a
 * container: its URL from a ServiceStation on a free port of this machine (servicestation.host
 * and .port point the clients there) and the logins from a KTTK file, while the pools are made.
 * The database is the stand-in's, with the shipped app_usage DDL run in it. Mails are kept in
 * SENT, not sent.
 */
class UsageDatabase {

  static final String URL = "jdbc:oracle:thin:@localhost:1521:APPUSAGE";
  static final List<Email> SENT = new ArrayList<Email>();

  private static boolean sReady;

  static synchronized void setUp() throws Exception {
    if (sReady) return;
    EmailCentral.setEmailFactory(() -> new UnixEmail() {
      @Override
      public void send() {
        synchronized (SENT) {
          SENT.add(this);
        }
      }
    });
    AppUsageLogger.setSleepBetweenSQLFailures(300);

    String home = System.getProperty("user.home");
    try {
      ExampleServer.startServiceStation();
      new ServiceRegistrar(BioinfoService.APP_USAGE, URL).register();

      // The pools are made here, and so the KTTK file read, from this user.home.
      File kttkHome = Files.createTempDirectory("usage-kttk").toFile();
      Files.write(new File(kttkHome, ".kttk").toPath(),
          "app_usage app_usage usage-pw\napp_usage_ro app_usage usage-pw\n".getBytes());
      System.setProperty("user.home", kttkHome.getPath());
      try (Connection conn = AppUsageConnectionMgr.getInsertConnection()) {
        SQLUtil.batchExecute(conn, new InputStreamReader(
            UsageDatabase.class.getResourceAsStream("db/app_usage.sql"), "UTF-8"));
      }
      AppUsageConnectionMgr.getReadOnlyConnection().close();
    } finally {
      // The pools keep the server they were made with, so the station can go.
      System.setProperty("user.home", home);
      ServiceStation.getInstance().shutdown();
      System.clearProperty(ServiceStationConnection.HOST_PROPERTY);
      System.clearProperty(ServiceStationConnection.PORT_PROPERTY);
    }
    sReady = true;
  }

  /** Waits, at most 10 s, until the condition holds; true if it does. */
  static boolean await(Callable<Boolean> condition) throws Exception {
    for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(100)) {
      if (System.currentTimeMillis() > end) return false;
    }
    return true;
  }
}
