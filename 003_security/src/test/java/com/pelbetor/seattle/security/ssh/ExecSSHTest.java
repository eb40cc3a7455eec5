/*
 * The server accepts only user tester with password secret and passes each command to a process
 * shell, except output-first, which OutputFirstCommand answers. Its generated host key is written
 * to known_hosts for the first address only, so ExecSSH is expected to refuse the second address.
 * The tests run ExecSSH and check the exit code, standard output and standard error. They also
 * check the refusal messages for a wrong password, an unknown host and a missing command.
 */
package com.pelbetor.seattle.security.ssh;

import com.pelbetor.seattle.security.AWASecurityException;
import com.pelbetor.seattle.util.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.channel.ChannelOutputStream;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import static org.junit.Assert.*;

/**
 * Runs ExecSSH against Apache MINA's SSH server. ExecSSH always goes to port 22, so the server
 * takes port 22 on two loopback addresses of its own; only the first is in known_hosts (under
 * user.home, which the build points at target/home).
 */
public class ExecSSHTest {

  private static SshServer sServer;
  private static String sHost;
  private static String sUnknownHost;

  @BeforeClass
  public static void startServer() throws Exception {
    // freeLoopbackAddress checks each address by binding port 22 on it before the server does.
    sHost = freeLoopbackAddress();
    sUnknownHost = freeLoopbackAddress();
    sServer = SshServer.setUpDefaultServer();
    // A comma-separated host list makes the server listen on each address.
    sServer.setHost(sHost + "," + sUnknownHost);
    sServer.setPort(22);
    // loadKeys(null) below reads this provider's generated key pair, whose public half goes into
    // known_hosts.
    sServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    sServer.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
    ProcessShellCommandFactory shell = new ProcessShellCommandFactory();
    // Every command other than output-first runs as a local process through the shell factory.
    sServer.setCommandFactory((channel, command) -> command.equals("output-first") ? new OutputFirstCommand() : shell.createCommand(channel, command));
    sServer.start();

    File sshDir = new File(System.getProperty("user.home"), ".ssh");
    sshDir.mkdirs();
    // Only the first key from the provider is written, on a single line keyed by sHost alone.
    String hostKey = PublicKeyEntry.toString(sServer.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
    // writeString replaces any existing known_hosts, so entries from earlier runs do not carry
    // over.
    Files.writeString(new File(sshDir, "known_hosts").toPath(), sHost + " " + hostKey + "\n");
  }

  @AfterClass
  public static void stopServer() throws Exception {
    sServer.stop(true);
  }

  private static String freeLoopbackAddress() throws Exception {
    Random random = new Random();
    for (int tries = 0; ; tries++) {
      // Each try picks 127.a.b.c with a and c from 1 to 250 and b from 0 to 249. Binding port 22
      // there shows the address is usable and not yet taken.
      String address = "127." + (1 + random.nextInt(250)) + "." + random.nextInt(250) + "." + (1 + random.nextInt(250));
      try (ServerSocket probe = new ServerSocket(22, 1, InetAddress.getByName(address))) {
        return address;
      }
      catch (Exception e) {
        // Gives up after the 22nd failed try, rethrowing the last bind error.
        if (tries > 20) throw e;
      }
    }
  }

  /**
   * Every case logs in as tester; only the host, password and command vary, and the command may be
   * null.
   */
  private static ExecSSH exec(String host, String password, String command) {
    ExecSSH ssh = new ExecSSH(command);
    ssh.setHost(host);
    ssh.setUser("tester");
    ssh.setPassword(password);
    return ssh;
  }

  @Test
  public void runsACommandAndReturnsItsExitCodeAndOutput() {
    ExecSSH ssh = exec(sHost, "secret", "echo hello; echo oops >&2; exit 3");
    // The command writes to both streams and exits with 3; ExecSSH must keep the two streams
    // apart.
    assertEquals(3, ssh.run());
    assertEquals("hello\n", ssh.getSTDOUT());
    assertEquals("oops\n", ssh.getSTDERR());
  }

  /**
   * Ends its output, then exits with 4 a second later: what an OpenSSH server reports for a
   * command that closes its output before it exits.
   */
  private static class OutputFirstCommand implements Command {
    /**
     * Set by the server before start; the thread started in start calls it once, after the output
     * is closed.
     */
    private ExitCallback mExit;

    public void setExitCallback(ExitCallback exit) { mExit = exit; }
    public void setInputStream(InputStream in) {}
    public void setOutputStream(OutputStream out) {}
    public void setErrorStream(OutputStream err) {}
    public void destroy(ChannelSession channel) {}

    public void start(ChannelSession channel, Environment env) {
      new Thread(() -> {
        // The final true makes closing the stream send end of file on the channel, so the client
        // sees the output end a second before the exit status of 4.
        try (OutputStream out = new ChannelOutputStream(channel, channel.getRemoteWindow(), LoggerFactory.getLogger(ExecSSHTest.class),
                                                        SshConstants.SSH_MSG_CHANNEL_DATA, true)) {
          out.write("done\n".getBytes());
        }
        catch (IOException e) {
        }
        ThreadUtil.sleep(1000);
        mExit.onExit(4);
      }).start();
    }
  }

  @Test
  public void exitCodeOfACommandThatEndsItsOutputFirst() {
    ExecSSH ssh = exec(sHost, "secret", "output-first");
    // Expecting 4 means ExecSSH must still read the exit status that arrives after the output has
    // ended.
    assertEquals(4, ssh.run());
    assertEquals("done\n", ssh.getSTDOUT());
  }

  @Test
  public void wrongPasswordUnknownHostKeyAndMissingCommandAreRefused() {
    // Each row holds host, password, command, and text that the AWASecurityException message must
    // contain.
    String[][] cases = {{sHost, "wrong", "true", "Authorization failed"},
                        {sUnknownHost, "secret", "true", "was not specified in"},
                        {sHost, "secret", null, "No command specified"}};
    for (String[] c : cases) {
      try {
        exec(c[0], c[1], c[2]).run();
        // fail with the expected text names the case that did not throw.
        fail(c[3]);
      }
      catch (AWASecurityException expected) {
        assertTrue(expected.getMessage(), expected.getMessage().contains(c[3]));
      }
    }
  }
}
