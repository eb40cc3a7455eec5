/*
 * Checks AuthenticationDialog.getLoginCredentials on a real X display. The test starts Xvfb, then
 * a second JVM that runs main on that display, and compares that JVM's output with three expected
 * answers. In the child, answerDialogs opens the dialog three times on a worker thread, finds it
 * among the frames and answers it by key presses through java.awt.Robot or by a closing event,
 * printing title, login and password each time. It saves a screenshot after typing and before OK,
 * and the test then checks that the image shows more than a plain background. readWithin puts a
 * time limit on each read from a child process.
 */
package com.pelbetor.seattle.security;

import com.pelbetor.seattle.util.security.LoginCredentials;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Starts Xvfb on a free display and runs the dialog in a JVM of its own on that display (main
 * below), which types with java.awt.Robot, takes a screenshot and answers three dialogs: OK
 * (Enter), Cancel (Escape) and the close box.
 */
public class AuthenticationDialogTest {

  @Test
  public void returnsWhatIsTypedAndNothingAfterCancelOrClose() throws Exception {
    // Deleted first so a file from an earlier run cannot pass the colour check.
    File screenshot = new File(System.getProperty("java.io.tmpdir"), "AuthenticationDialog.png");
    screenshot.delete();
    // With -displayfd 1 Xvfb picks a free display number and writes it to its stdout; stderr is
    // discarded so the process never blocks on it.
    Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "800x600x24", "-nolisten", "tcp")
      .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    try {
      // Only the first line is read, and Xvfb keeps running.
      String display = readWithin(xvfb, true);
      // String.valueOf turns a null line, which means Xvfb exited, into "null", which fails the
      // match instead of throwing.
      assertTrue("Xvfb gave no display", String.valueOf(display).matches("\\d+"));
      // The child JVM gets this test's class path and runs this class's main with the screenshot
      // path.
      ProcessBuilder dialog = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                                 "-cp", System.getProperty("java.class.path"),
                                                 AuthenticationDialogTest.class.getName(), screenshot.getPath());
      dialog.environment().put("DISPLAY", ":" + display);
      // Stderr is merged in, so a stack trace from the child shows in the compared text.
      String answers = readWithin(dialog.redirectErrorStream(true).start(), false);
      // One line per answer: OK returns the typed login and password, while Escape and the close
      // box each give null for both.
      assertEquals("Enter Windoze UID/Password jdoe secret1\n"
                   + "Enter Windoze UID/Password null null\n"
                   + "Enter Windoze UID/Password null null\n", answers);
    }
    finally {
      // Xvfb is stopped even when an assertion fails, and given up to 10 seconds to exit.
      xvfb.destroy();
      xvfb.waitFor(10, TimeUnit.SECONDS);
    }
    // The screenshot shows the dialog, not an empty screen.
    BufferedImage image = ImageIO.read(screenshot);
    Set<Integer> colours = new HashSet<Integer>();
    for (int x = 0; x < image.getWidth(); x++) {
      for (int y = 0; y < image.getHeight(); y++) {
        colours.add(image.getRGB(x, y));
      }
    }
    // More than 10 distinct colours means something besides the background was drawn.
    assertTrue(colours.size() > 10);
  }

  /** The first line, or all output, of a process; it is ended after 60 seconds. */
  private static String readWithin(Process process, boolean firstLine) throws Exception {
    // The read runs on its own thread so that get can give up after 60 seconds.
    FutureTask<String> read = new FutureTask<String>(() -> {
      if (firstLine) {
        return new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
      }
      return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    });
    new Thread(read).start();
    try {
      return read.get(60, TimeUnit.SECONDS);
    }
    finally {
      if (!firstLine) {
        // After the whole output has been read, the child is ended forcibly; a first-line read
        // leaves the process running for the caller.
        process.destroyForcibly();
      }
    }
  }

  /** Runs on the Xvfb display; prints title, login and password of each answer, or what failed. */
  public static void main(String[] args) {
    try {
      answerDialogs(args[0]);
    }
    catch (Throwable t) {
      // The trace goes to stdout, where the parent test compares it.
      t.printStackTrace(System.out);
    }
    // Exits explicitly, since AWT threads left behind by the dialogs would otherwise keep the JVM
    // alive.
    System.exit(0);
  }

  private static void answerDialogs(String screenshot) throws Exception {
    Robot robot = new Robot();
    // 20 ms between Robot events gives the dialog time to handle each key.
    robot.setAutoDelay(20);
    for (String answer : new String[] {"ok", "cancel", "close"}) {
      // getLoginCredentials blocks until the dialog is answered, so it runs on a thread of its own
      // while the loop below looks for its window.
      FutureTask<LoginCredentials> credentials = new FutureTask<LoginCredentials>(AuthenticationDialog::getLoginCredentials);
      new Thread(credentials).start();
      AuthenticationDialog dialog = null;
      // Polls every 100 ms, for up to 20 seconds, until a showing AuthenticationDialog appears
      // among the frames.
      for (long end = System.currentTimeMillis() + 20000; dialog == null; Thread.sleep(100)) {
        for (Frame frame : Frame.getFrames()) {
          if (frame instanceof AuthenticationDialog && frame.isShowing()) {
            dialog = (AuthenticationDialog) frame;
          }
        }
        if (System.currentTimeMillis() > end) throw new IllegalStateException("No dialog");
      }
      // Keys only: with no window manager the window's place on the screen is not always where
      // Java says, but the shown window has the keyboard focus, which starts in the user field.
      if (answer.equals("ok")) {
        type(robot, find(dialog, JTextField.class, false), "jdoe");
        press(robot, KeyEvent.VK_TAB);
        type(robot, find(dialog, JPasswordField.class, true), "secret1");
        robot.waitForIdle();
        // The screenshot is taken with both fields filled and the dialog still open, after
        // waitForIdle has let them repaint.
        ImageIO.write(robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())),
                      "png", new File(screenshot));
        press(robot, KeyEvent.VK_ENTER);
      }
      else if (answer.equals("cancel")) {
        // Escape is sent only once the dialog window has focus.
        awaitFocus(dialog);
        press(robot, KeyEvent.VK_ESCAPE);
      }
      else {
        // The closing event is dispatched straight to the window, the same event a click on the
        // close box produces.
        dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
      }
      // Waits up to 20 seconds for the answer; the printed line is what the parent test compares.
      LoginCredentials got = credentials.get(20, TimeUnit.SECONDS);
      System.out.println(dialog.getTitle() + " " + got.getLogin() + " " + got.getPasswordAsString());
    }
  }

  private static Component find(Container container, Class<?> type, boolean password) {
    for (Component component : container.getComponents()) {
      // The password flag tells a JPasswordField from a plain JTextField, which it extends, so a
      // search for JTextField with false skips the password field. The search is depth-first and
      // returns the first match, or null.
      if (type.isInstance(component) && (component instanceof JPasswordField) == password) {
        return component;
      }
      if (component instanceof Container) {
        Component found = find((Container) component, type, password);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static void awaitFocus(Component component) throws InterruptedException {
    // Loops until the component owns the focus or, for a window, is focused; it throws after 20
    // seconds.
    for (long end = System.currentTimeMillis() + 20000; !component.isFocusOwner()
         && !(component instanceof Window && ((Window) component).isFocused()); Thread.sleep(50)) {
      if (System.currentTimeMillis() > end) throw new IllegalStateException("No focus on " + component);
    }
  }

  private static void type(Robot robot, Component field, String text) throws InterruptedException {
    awaitFocus(field);
    for (char c : text.toCharArray()) {
      // Keys are pressed without Shift, so the text must be lowercase letters and digits, as it is
      // here.
      press(robot, KeyEvent.getExtendedKeyCodeForChar(c));
    }
  }

  private static void press(Robot robot, int key) {
    robot.keyPress(key);
    robot.keyRelease(key);
  }
}
