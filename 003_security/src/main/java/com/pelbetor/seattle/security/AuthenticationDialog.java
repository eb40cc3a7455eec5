/*
 * Shows a small Swing window that asks for a username and password, then hands the entered values
 * back to a waiting caller. getLoginCredentials builds the window, shows it and polls its
 * visibility until it is hidden or a minute passes, then wraps whatever getUsername and
 * getPassword hold in a LoginCredentials. OK, Enter, Cancel, Escape and the close box all end the
 * wait by hiding the window through close(). Only OK first copies the typed text into mUsername
 * and mPassword. Visibility is the only signal shared between the waiting thread and the Swing
 * event handlers.
 */
package com.pelbetor.seattle.security;

import com.pelbetor.seattle.util.ThreadUtil;
import com.pelbetor.seattle.util.TimeSpan;
import com.pelbetor.seattle.util.security.LoginCredentials;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

public class AuthenticationDialog extends JFrame
{
	private String mUsername;
	private char[] mPassword;
	
	/**
	 * Serves as both the window title and the heading label in the top grid row.
	 */
	private String mMessage = "Enter Windoze UID/Password";
	
	private String mUsernameLabel = "Username: ";
	private String mPasswordLabel = "Password: ";
	private JTextField mUsenameTextField;
	
	private JPasswordField mPasswordField;


	public AuthenticationDialog()
	{
		setTitle(mMessage);
		
		initialize();
	}

	/**
	 * The polling loop blocks the calling thread, while the buttons are handled on the Swing event
	 * thread. This must therefore be called from some other thread for OK or Cancel to end the
	 * wait.
	 */
	public static LoginCredentials getLoginCredentials()
	{
		AuthenticationDialog authenticationDialog = new AuthenticationDialog();
		authenticationDialog.setVisible(true);
		
		long startTime = System.currentTimeMillis();
		// Stops as soon as the window is hidden, or once more than the TimeSpan.MINUTE span has
		// elapsed, calling ThreadUtil.sleep(300) between checks.
		while(authenticationDialog.isVisible() && (System.currentTimeMillis() - startTime) <= TimeSpan.MINUTE.getMilliseconds())
			ThreadUtil.sleep(300);
		
		// The window can still be visible here only after a timeout; it is then closed with no
		// values captured.
		if(authenticationDialog.isVisible())
			authenticationDialog.close();
		
		// The username and password are those captured by ok() when OK was pressed; both are null
		// after Cancel, the close box or a timeout.
		return new LoginCredentials(authenticationDialog.getUsername(), authenticationDialog.getPassword());
	}
	
	private void initialize()
	{
		getContentPane().setLayout(new BorderLayout());
		JPanel messagePanel = new JPanel(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		// The heading spans eight columns, so it sits above both the label and field columns of
		// the rows below.
		c.gridwidth = 8;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.insets = new Insets(5, 5, 5, 5);
		
		messagePanel.add(new JLabel(mMessage), c);
		
		mUsenameTextField = new JTextField(10);
		// Labels take columns 0 to 2 anchored EAST and fields take columns 3 to 5 anchored WEST,
		// so each label meets its field at the middle of the panel.
		c = new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,5,5,5), 0, 0);
		messagePanel.add(new JLabel(mUsernameLabel), c);
		c = new GridBagConstraints(3, 1, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,5,5,5), 0, 0);
		messagePanel.add(mUsenameTextField, c);
		
		mPasswordField = new JPasswordField(10);
		c = new GridBagConstraints(0, 2, 3, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,5,5,5), 0, 0);
		messagePanel.add(new JLabel(mPasswordLabel), c);
		c = new GridBagConstraints(3, 2, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,5,5,5), 0, 0);
		messagePanel.add(mPasswordField, c);
		
		messagePanel.setBorder(new CompoundBorder(new EmptyBorder(5, 5, 5, 5), new EtchedBorder()));
		
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				AuthenticationDialog.this.ok();
			}
		});
		JButton cancelButton = new JButton("Cancel");
		
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				AuthenticationDialog.this.cancel();
			}
		});
		
		// Binding Escape in the WHEN_IN_FOCUSED_WINDOW map makes it cancel whichever component has
		// focus, not only when the Cancel button has it.
		cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CANCEL_KEY");
		cancelButton.getActionMap().put("CANCEL_KEY", new AbstractAction()
		{
			public void actionPerformed(ActionEvent event)
			{
				AuthenticationDialog.this.cancel();
			}
		});

		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		
		getContentPane().add(messagePanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		
		addWindowListener(new WindowAdapter()
		{
			// Like Cancel, the close box hides the window without capturing anything.
			public void windowClosing(WindowEvent event)
			{
				AuthenticationDialog.this.close();
			}
		});
		
		setResizable(false);
		
		// Pressing Enter anywhere in the window triggers OK.
		getRootPane().setDefaultButton(okButton);
		
		// pack() must come before centering, since centerOnScreen uses the frame's packed width
		// and height.
		pack();
		centerOnScreen();
	}
	
	public String getUsername()
	{
		return mUsername;
	}
	
	/**
	 * Returns a new String copied from the stored char array on each call; null until OK is pressed.
	 */
	public String getPassword()
	{
		return (null != mPassword) ? new String(mPassword) : null;
	}
	
	/**
	 * Shared exit path for OK, Cancel, Escape, the close box and the timeout. Hiding the frame is
	 * what ends the polling loop, and dispose releases the native window resources.
	 */
	public void close()
	{
		setVisible(false);
		dispose();
	}

	private void ok()
	{
		// Both values are stored before close() hides the frame, because the waiting caller reads
		// them as soon as it sees the frame hidden.
		mUsername = mUsenameTextField.getText();
		mPassword = mPasswordField.getPassword();

		close();
	}
	
	private void cancel()
	{
		close();
	}   
	   
    private void centerOnScreen()
    {
    	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

    	// Example: on a 1920 by 1080 screen, a 300 by 200 frame gets x = 960 - 150 = 810 and y =
    	// 540 - 100 = 440.
    	int x = (screenSize.width/2) - (getWidth()/2);
    	int y = (screenSize.height/2) - (getHeight()/2);

    	setLocation(new Point(x, y));
    }
}
