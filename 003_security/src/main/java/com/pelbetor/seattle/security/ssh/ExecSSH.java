package com.pelbetor.seattle.security.ssh;

import com.pelbetor.seattle.security.AWASecurityException;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.ThreadUtil;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>Helper class to run commands on remote *NIX machines using SSH.
 * It only handles the most basic scenarios. In most cases, it is advisable to
 * copy your public RSA key to the remote machine and use that
 * for authentication.
 * </p>
 */

@SuppressWarnings("ALL")
public class ExecSSH {
  private String mHost;
  private String mCmd;
  private InputStream mSTDIN;
  /**
   * Output of every run on one instance accumulates in these buffers; they are never cleared.
   */
  private OutputStream mSTDOUT = new ByteArrayOutputStream();
  private OutputStream mSTDERR = new ByteArrayOutputStream();
  private SSHUserInfo mUserInfo = new SSHUserInfo();

  /**
   * Resolved once at class load from the home directory of the running process.
   */
  private static File SSH_DIR = new File(System.getProperty("user.home") + "/.ssh");
  private static File KNOWN_HOSTS_FILE = new File(SSH_DIR, "known_hosts");
  private static File PRIVATE_RSA_KEY_FILE = new File(SSH_DIR, "id_rsa");

  private static final Debug debug = Debug.getInstance();

  public ExecSSH() {
  }

  public ExecSSH(String command) {
    setCommand(command);
  }

  /** Specifies the host name or IP address of the remote machine to where ssh will connect. */
  public void setHost(String host) {
    mHost = host;
  }

  public String getHost() {
    return mHost;
  }

  /** Sets the command, which is expected to be executed on the remote machine as a shell command. */
  public void setCommand(String cmd) {
    mCmd = cmd;
  }

  /** Specifies user name to be used for SSH connection; default value is the user name of current process. */
  public void setUser(String user) {
    mUserInfo.setUsername(user);
  }

  public void setPassword(String pwd) {
    mUserInfo.setPassword(pwd);
  }

  public void setPassphrase(String pwd) {
    mUserInfo.setPassphrase(pwd);
  }

  /** A stream from which remote machine will receive data; highly unlikely you will need
   *  to call this method.
   */
  public void setSTDIN(InputStream stdin) {
    mSTDIN = stdin;
  }

  public String getSTDOUT() {
    return mSTDOUT.toString();
  }

  public String getSTDERR() {
    return mSTDERR.toString();
  }

  public Session createSession() {
    JSch jsch = new JSch();
    Session session = null;
    try {
      (session = jsch.getSession(mUserInfo.getUsername(), mHost)).setUserInfo(mUserInfo);
      // Without the known hosts file, and with promptYesNo answering false, JSch rejects the host
      // key, which surfaces as the "reject HostKey" message below.
      if (KNOWN_HOSTS_FILE.exists())
        jsch.setKnownHosts(KNOWN_HOSTS_FILE.getPath());
      // The key is added only if present; its passphrase comes from setPassphrase through the user
      // info.
      if (PRIVATE_RSA_KEY_FILE.exists())
        jsch.addIdentity(PRIVATE_RSA_KEY_FILE.getPath());
      session.connect();
    }
    catch (JSchException e) {
      // Handle missing host key security exception nicely
      if (e.getMessage().indexOf("reject HostKey") >= 0)
        throw new AWASecurityException("The host '" + getHost() +
                                       "' was not specified in " +
                                       KNOWN_HOSTS_FILE + ". Run ssh manually and add the " +
                                       "host to the known hosts.", e);
      // Same for auth exceptions
      else if (e.getMessage().indexOf("Auth") >= 0)
        throw new AWASecurityException("SSH Authorization failed for " + mUserInfo.getUsername() +
                                       "@" + mHost + "!",
                                       e);
      else
        throw new AWASecurityException("Problem establishing SSH session!", e);
    }
    return session;
  }

  public synchronized int run() {
    // Fails on a missing user, host or command before any connection is made.
    crosscheck();
    Session session = null;
    int returnCode = 0;
    try {
      session = createSession();
      returnCode = run(session, mCmd);
    }
    finally {
      // The session is closed even when the command fails; it stays null if connecting threw.
      if (session != null)
        session.disconnect();
    }
    return returnCode;
  }

  /**
   * The caller owns the session and must disconnect it; only the channel is closed here.
   */
  public synchronized int run(Session aSession, String aCmd) {
    ChannelExec channel = null;
    int returnCode = 0;
    try {
      channel = (ChannelExec) aSession.openChannel("exec");
      channel.setCommand(aCmd);
      if (mSTDIN != null)
        channel.setInputStream(mSTDIN);
      channel.setOutputStream(mSTDOUT);
      channel.setErrStream(mSTDERR);
      channel.connect();
      // Blocks, checking every 500 ms, until the channel has closed: the exit status comes after
      // the end of the output.
      while (!channel.isClosed()) {
        ThreadUtil.sleep(500);
      }
      debug.msg("Remote command complete.");
      // JSch reports -1 when the server sent no exit status.
      returnCode = channel.getExitStatus();
    }
    // Any error while running SSH is converted to a security exception.
    catch (Throwable x) {
      // Catching Throwable also turns Errors into this exception; close failures below are ignored
      // so they do not replace it.
      throw new AWASecurityException("Problem running SSH:", x);
    }
    finally {
      if (channel != null) {
        try {
          debug.msg("Disconnecting the channel...");
          channel.disconnect();
        }
        catch (Throwable x) {
        }
      }
    }
    return returnCode;
  }

  private void crosscheck() {
    if (!StringUtil.isSet(mUserInfo.getUsername()))
      throw new AWASecurityException("No username specified");
    if (!StringUtil.isSet(getHost()))
      throw new AWASecurityException("No remote host specified");
    if (!StringUtil.isSet(mCmd))
      throw new AWASecurityException("No command specified");
  }

  private class SSHUserInfo implements com.jcraft.jsch.UserInfo {
    /**
     * Defaults to the login name of the current process.
     */
    private String mUser = System.getProperty("user.name");
    private String mPassword;
    private String mPassphrase;

    public void setUsername(String user) {
      mUser = user;
    }

    public String getUsername() {
      return mUser;
    }

    public void setPassword(String pwd) {
      mPassword = pwd;
    }

    public String getPassword() {
      return mPassword;
    }

    public void setPassphrase(String pwd) {
      mPassphrase = pwd;
    }

    public String getPassphrase() {
      return mPassphrase;
    }

    public boolean promptPassword(String string) {
      // Returning true tells JSch to use getPassword; promptPassphrase likewise leads to
      // getPassphrase.
      return true;
    }

    public boolean promptPassphrase(String string) {
      return true;
    }

    public boolean promptYesNo(String string) {
      // Answering false declines every unknown or changed host key rather than adding it.
      return false;
    }

    public void showMessage(String string) {
    }
  }

}
