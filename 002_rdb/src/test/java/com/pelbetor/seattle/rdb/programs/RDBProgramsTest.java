/*
 * Runs the bulk loaders and the wrapper generator end to end against ORA_LOCAL and SYB_LOCAL,
 * checking each result by reading the table back. setUp wipes the folder named by standin.rdb.dir,
 * then opens one Oracle connection as loader and creates the part and widget tables and widget_seq
 * that the tests share. The whole class is skipped when that property is missing. sqlLoader and
 * bcpLoader build configured loaders over files in the class's temporary folder, and readBack
 * turns a query through an RDBTable into an "id name" list. The SSH test starts an in-process SSH
 * server on port 22 that runs each command under csh.
 */
package com.pelbetor.seattle.rdb.programs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.pelbetor.seattle.rdb.ImnxRDBConnection;
import com.pelbetor.seattle.rdb.RDBRow;
import com.pelbetor.seattle.rdb.RDBSchema;
import com.pelbetor.seattle.rdb.RDBServer;
import com.pelbetor.seattle.rdb.RDBTable;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.oracle.OracleTable;
import com.pelbetor.seattle.rdb.oracle.SQLLoader;
import com.pelbetor.seattle.rdb.sqlattribute.SQLAttributeList;
import com.pelbetor.seattle.rdb.sqlattribute.SQLLongAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLStringAttribute;
import com.pelbetor.seattle.rdb.sybase.BCPLoader;
import com.pelbetor.seattle.rdb.sybase.BulkLoadRowCreator;
import com.pelbetor.seattle.rdb.sybase.ImnxSybConnection;
import com.pelbetor.seattle.rdb.sybase.SybaseTable;
import com.pelbetor.seattle.rdb.tool.RDBWrapperCreator;
import com.pelbetor.seattle.security.ssh.ExecSSH;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.AcceptAllPublickeyAuthenticator;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The bulk loaders through the sqlldr and bcp stand-ins, and RDBWrapperCreator.
 * Surefire runs this class on its own, with the database stand-in in files the stand-ins share.
 */
public class RDBProgramsTest {
  /**
   * A class rule, so one folder lives through all tests and the static helpers can use it; it is
   * removed after the class.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /** The stand-in ORACLE_HOME (surefire runs in the module's directory). */
  private static final File ORACLE_HOME = new File("../stubs/sqlldr").getAbsoluteFile();

  /**
   * Opened in setUp and shared by all tests; setUp creates the part and widget tables and
   * widget_seq through it.
   */
  private static ImnxRDBConnection sOra;

  @BeforeClass
  public static void setUp() throws Exception {
    // only in the surefire execution that shares the stand-in's databases with the stand-in programs
    Assume.assumeNotNull(System.getProperty("standin.rdb.dir"));
    // fresh databases for every run
    File dir = new File(System.getProperty("standin.rdb.dir"));
    if (dir.exists()) {
      try (Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
        // Reverse order puts each path after everything beneath it, so files and subfolders are
        // deleted before their folder; File.delete removes only empty folders.
        files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
      }
    }
    sOra = RDBServer.getByName("ORA_LOCAL").getImnxRDBConnection("loader", "pw", "loader");
    SQLUtil.execute(sOra, "CREATE TABLE part (part_id NUMBER(10) PRIMARY KEY, name VARCHAR2(20))");
    SQLUtil.execute(sOra, "CREATE TABLE widget (widget_id NUMBER(10) PRIMARY KEY, name VARCHAR2(40) NOT NULL, made DATE, price NUMBER(8,2), "
        + "notes CLOB, photo BLOB)");
    // Starting at 10 is why the generated Widget's first insert returns 10 in
    // wrapperCreatorWritesAWorkingRowClass.
    SQLUtil.execute(sOra, "CREATE SEQUENCE widget_seq START WITH 10");
  }

  @AfterClass
  public static void tearDown() throws Exception {
    sOra.close();
  }

  /** SQLLoader runs sqlldr here through ExecCmd, and the rows read back through RDBTable. */
  @Test
  public void sqlLoaderLoadsLocally() throws Exception {
    // load returns the number of rows loaded, one per data line here.
    assertEquals(2, sqlLoader("1,bolt\n2,nut\n").load());
    // Only ids below 3 are read, which leaves out the row the SSH test loads, whichever test runs
    // first.
    assertEquals("[1 bolt, 2 nut]", readBack(new OracleTable(sOra, "PART", new RDBSchema("LOADER")), sOra, "PART_ID", "NAME",
        "WHERE part_id < 3 ORDER BY part_id"));
  }

  /** The same load run on another host over SSH (a real SSH server on port 22). */
  @Test
  public void sqlLoaderLoadsOverSsh() throws Exception {
    SshServer server = startSshServer();
    try {
      // A single row with id 3, kept apart from ids 1 and 2 of the local load.
      SQLLoader loader = sqlLoader("3,washer\n");
      // With an execution host set, sqlldr runs through the SSH server started above rather than
      // in this process's shell.
      loader.setExecutionHost("localhost", "oracle");
      assertEquals(1, loader.load());
    } finally {
      // The server is stopped at once, without waiting for sessions, before the read-back, which
      // goes straight to the database.
      server.stop(true);
    }
    assertEquals("[3 washer]", readBack(new OracleTable(sOra, "PART", new RDBSchema("LOADER")), sOra, "PART_ID", "NAME",
        "WHERE part_id = 3"));
  }

  /** A rejected row fails the whole load, naming the log. */
  @Test
  public void sqlLoaderFailsOnRejectedRows() throws Exception {
    SQLLoader loader = sqlLoader("x,rivet\n");
    // x is not a number for part_id, so the row is rejected and load throws. The message must
    // contain the log file's path, and it also serves as the assertion message.
    SQLException e = assertThrows(SQLException.class, loader::load);
    assertTrue(e.getMessage(), e.getMessage().contains(loader.getLogFile().getPath()));
  }

  /** BulkLoadRowCreator writes the rows with its own separators, and BCPLoader runs bcp on them. */
  @Test
  public void bcpLoaderLoadsRowsFromBulkLoadRowCreator() throws Exception {
    SQLUtil.execute(sOra, "CREATE TABLE gene (gene_id NUMBER(10), symbol VARCHAR2(20))");
    // The row creator takes this Oracle connection and table name gene; the rows it composes are
    // loaded into the Sybase table of that name created below.
    BulkLoadRowCreator rows = new BulkLoadRowCreator("gene", sOra);
    File file = tmp.newFile("gene.bcp");
    StringBuilder text = new StringBuilder();
    String[] symbols = {"BRCA1", "TP53"};
    for (int i = 0; i < symbols.length; i++) {
      // Columns are set by upper-case name for each row, then composeRow returns the row text with
      // the creator's field and record separators, giving one record per symbol.
      rows.setColumn("GENE_ID", i + 1);
      rows.setColumn("SYMBOL", symbols[i]);
      text.append(rows.composeRow());
    }
    // Replaces any existing content of the file, which the second load below relies on.
    Files.writeString(file.toPath(), text);

    ImnxSybConnection syb = new ImnxSybConnection("loader", "pw", "SYB_LOCAL", "genes");
    try {
      SQLUtil.execute(syb, "CREATE TABLE gene (gene_id INT, symbol VARCHAR(20))");
      // The loader gets the same separators the creator used, so bcp splits the file as it was
      // written.
      BCPLoader loader = bcpLoader("gene", file, rows);
      // load returns true on success; getErrors is the assertion message, so bcp's complaints show
      // when it fails.
      assertTrue(loader.getErrors(), loader.load());
      assertEquals("[1 BRCA1, 2 TP53]", readBack(new SybaseTable(syb, "gene"), syb, "gene_id", "symbol", "ORDER BY gene_id"));

      // a row the table can't take: bcp fails, and its complaint is kept
      Files.writeString(file.toPath(), "three" + rows.getFieldSeparator() + "x" + rows.getRecordSeparator());
      // The same loader runs again on the rewritten file; three is not an integer for gene_id, so
      // load returns false and the error text stays available from getErrors.
      assertFalse(loader.load());
      assertTrue(loader.getErrors(), loader.getErrors().contains("bcp copy in failed"));
    } finally {
      // Closed in finally so a failed assertion does not leave the Sybase connection open.
      syb.close();
    }
  }

  /**
   * RDBWrapperCreator, run as its usage says against a table with a sequence, a CLOB and a
   * BLOB, and the shipped template, writes a class that compiles against the project and reads and
   * writes the table's rows.
   */
  @Test
  public void wrapperCreatorWritesAWorkingRowClass() throws Exception {
    File base = tmp.newFolder("generated");
    // The template ships as a resource beside RDBWrapperCreator, and is turned into a file path
    // because the creator takes it by path.
    String template = Paths.get(RDBWrapperCreator.class.getResource("rdb_row_template.txt").toURI()).toString();
    RDBWrapperCreator.main(new String[] {"-v", "oracle", "-s", "ORA_LOCAL", "-sc", "LOADER", "-t", "WIDGET",
        "-pk", "gen.rows", "-c", "Widget", "-tm", template, "-u", "loader", "-p", "pw", "-seq", "WIDGET_SEQ",
        "-b", base.getPath(), "-e"});
    // main writes the source under the base folder along the package path gen/rows.
    File source = new File(base, "gen/rows/Widget.java");
    assertTrue(source.exists());
    // Under surefire the test classes and dependencies are in surefire.test.class.path;
    // java.class.path is the fallback when that property is absent.
    String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    // The compiler returns 0 only when compilation succeeds; class files go into the base folder
    // beside the sources.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-cp", classPath, "-d", base.getPath(), source.getPath()));

    // The test's class loader is the parent, so the RDBRow that the generated class extends is the
    // same class the cast below uses.
    try (URLClassLoader loader = new URLClassLoader(new java.net.URL[] {base.toURI().toURL()},
        getClass().getClassLoader())) {
      Class<?> widget = loader.loadClass("gen.rows.Widget");
      RDBRow row = (RDBRow) widget.getConstructor().newInstance();
      // Setters are called by reflection because the test is compiled without the generated class;
      // widget_id is left unset.
      widget.getMethod("setName", String.class).invoke(row, "sprocket");
      widget.getMethod("setPrice", Double.class).invoke(row, 12.75);
      widget.getMethod("setPhoto", byte[].class).invoke(row, new byte[] {1, 2, 3});
      // insert returns the new key, the first value of widget_seq.
      assertEquals(10L, row.insert(sOra));
      // getRows on a fresh instance returns all rows of widget, and only the one insert above has
      // run.
      List<?> rows = ((RDBRow) widget.getConstructor().newInstance()).getRows(sOra);
      assertEquals(1, rows.size());
      assertEquals(10L, widget.getMethod("getWidgetId").invoke(rows.get(0)));
      assertEquals("sprocket", widget.getMethod("getName").invoke(rows.get(0)));
      // getPrice returns a boxed Double, which equals the autoboxed 12.75 exactly.
      assertEquals(12.75, widget.getMethod("getPrice").invoke(rows.get(0)));
      assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) widget.getMethod("getPhoto").invoke(rows.get(0)));
    }
  }

  /** The properties-file form: CONSTANT_SCOPE is optional, as its flag is. */
  @Test
  public void wrapperCreatorPropertiesWithoutConstantScope() throws Exception {
    // The shipped properties are loaded, stripped of CONSTANT_SCOPE and stored to a file, since
    // processCommandline is given a file path as its only argument.
    Properties props = new Properties();
    try (InputStream in = RDBWrapperCreator.class.getResourceAsStream("properties.txt")) {
      props.load(in);
    }
    props.remove("CONSTANT_SCOPE");
    File file = tmp.newFile("wrapper.properties");
    try (OutputStream out = Files.newOutputStream(file.toPath())) {
      props.store(out, null);
    }
    RDBWrapperCreator creator = RDBWrapperCreator.processCommandline(new String[] {file.getPath()});
    // With the key gone the constant scope falls back to public, while the other values come
    // unchanged from the shipped file.
    assertEquals("public", creator.getConstScope());
    assertEquals("Oracle", creator.getVendorName());
    assertTrue(creator.getExtendRDBRowFlag());
  }

  private static SQLLoader sqlLoader(String data) throws Exception {
    // newFolder with no name makes a fresh folder on each call, so each loader's control, data and
    // log files stay apart.
    File dir = tmp.newFolder();
    File ctl = new File(dir, "part.ctl");
    // APPEND adds to part without requiring it to be empty, so loads from several tests accumulate
    // in the same table.
    Files.writeString(ctl.toPath(), "LOAD DATA\nAPPEND\nINTO TABLE part\nFIELDS TERMINATED BY ','\n(part_id, name)\n");
    File dat = new File(dir, "part.dat");
    Files.writeString(dat.toPath(), data);
    SQLLoader loader = new SQLLoader(RDBServer.getByName("ORA_LOCAL"), "loader", "pw");
    // sqlldr is looked up under this folder.
    loader.setOracleHome(ORACLE_HOME);
    loader.setControlFile(ctl);
    loader.setDataFile(dat);
    return loader;
  }

  private static BCPLoader bcpLoader(String table, File file, BulkLoadRowCreator rows) {
    BCPLoader loader = new BCPLoader();
    loader.setTablename(table);
    loader.setFilename(file.getPath());
    loader.setUser("loader");
    loader.setPassword("pw");
    loader.setServer("SYB_LOCAL");
    loader.setDatabase("genes");
    loader.setFieldSeparator(rows.getFieldSeparator());
    loader.setRecordSeparator(rows.getRecordSeparator());
    loader.setTimeout(60);
    return loader;
  }

  /** "id name" for each row, read through the table as a caller of RDBTable does. */
  private static String readBack(RDBTable table, Connection conn, String id, String name, String where)
      throws Exception {
    // One attribute per column, typed long for the id and string for the name; select reads those
    // columns with the given clause appended.
    SQLAttributeList atts = new SQLAttributeList();
    atts.add(new SQLLongAttribute(id));
    atts.add(new SQLStringAttribute(name));
    List<String> out = new ArrayList<>();
    try (ResultSet rs = table.select(conn, atts, null, where)) {
      while (rs.next()) {
        // bind copies the current row into the attribute list, replacing the previous row's
        // values, so each value is read before next is called.
        table.bind(atts, rs);
        out.add(atts.getLong(id) + " " + atts.getString(name));
      }
    }
    // List.toString gives the form [1 bolt, 2 nut].
    return out.toString();
  }

  /**
   * An SSH server on port 22, where ExecSSH connects, that runs each command under csh as the
   * loaders' remote hosts do; the client's known host and key are in a home of the test's own.
   */
  private static SshServer startSshServer() throws Exception {
    File home = tmp.newFolder("home");
    File ssh = new File(home, ".ssh");
    ssh.mkdirs();
    String userHome = System.getProperty("user.home");
    // ExecSSH is initialized while user.home points at the temporary home, and the property is
    // restored right after, so only that class initialization sees it. This has an effect only if
    // nothing has loaded ExecSSH earlier in the JVM.
    System.setProperty("user.home", home.getPath());
    Class.forName(ExecSSH.class.getName());
    System.setProperty("user.home", userHome);

    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    java.security.KeyPair hostKey = generator.generateKeyPair();
    SshServer server = SshServer.setUpDefaultServer();
    server.setHost("localhost");
    server.setPort(22);
    // A fresh RSA host key on each run; the same public key is written into known_hosts below.
    server.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
    // Any client key is accepted, so the client key written below need not be registered with the
    // server.
    server.setPublickeyAuthenticator(AcceptAllPublickeyAuthenticator.INSTANCE);
    // Each exec request becomes a CshCommand for its command line.
    server.setCommandFactory((channel, command) -> new CshCommand(command));
    try {
      server.start();
    } catch (BindException e) {
      // A port already taken skips the test instead of failing it.
      Assume.assumeNoException("port 22 is taken", e);
    }
    // The known_hosts line pairs localhost with the host key in OpenSSH form, so the client
    // accepts this server.
    Files.writeString(new File(ssh, "known_hosts").toPath(),
        "localhost " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n");
    // The client's private key goes into the temporary home's .ssh folder.
    KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048).writePrivateKey(new File(ssh, "id_rsa").getPath());
    return server;
  }

  /** Runs a command under csh and reports its output and exit code. */
  private static class CshCommand implements Command {
    /**
     * The command line as the client sent it, run as a single csh -c argument.
     */
    private final String mCommand;
    private OutputStream mOut;
    private OutputStream mErr;
    private ExitCallback mExit;

    CshCommand(String command) {
      mCommand = command;
    }

    /**
     * Input from the client is ignored; the process reads /dev/null instead.
     */
    public void setInputStream(InputStream in) {
    }

    public void setOutputStream(OutputStream out) {
      mOut = out;
    }

    public void setErrorStream(OutputStream err) {
      mErr = err;
    }

    public void setExitCallback(ExitCallback exit) {
      mExit = exit;
    }

    public void start(ChannelSession channel, Environment env) {
      // start must return at once, so the process runs on a thread of its own, which reports the
      // exit code when done.
      new Thread(() -> {
        int rc = 255;
        try {
          // The -f flag skips csh startup files, and reading /dev/null keeps the process from
          // waiting on input.
          Process p = new ProcessBuilder("/bin/csh", "-f", "-c", mCommand).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
          // Stderr is read to its end first, then stdout, and each is copied to the client
          // channel.
          mErr.write(p.getErrorStream().readAllBytes());
          mOut.write(p.getInputStream().readAllBytes());
          mOut.flush();
          mErr.flush();
          rc = p.waitFor();
        } catch (Exception e) {
          // Any failure to start the process or wait for it reports 255.
          rc = 255;
        }
        // Reached on every path, which ends the client's exec channel with that code.
        mExit.onExit(rc);
      }).start();
    }

    public void destroy(ChannelSession channel) {
    }
  }
}
