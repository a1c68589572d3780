/*
 * Shows a fixed-layout Swing frame that collects a camera address, HTTP port, root directory and
 * credentials, then opens a separate frame that hosts a PlaybackApplet set for HTTP. Submit checks
 * only that an address was typed. It then either opens the playback frame or, if one is already
 * open, asks whether to replace it. Replacing sets openNewWindow, stops the applet and disposes
 * the old frame. The resulting windowClosed event clears playbackWindow and opens the new frame
 * from the current field values. Closing this setup frame ends the program.
 */
package com.SollaNia.IQRecorder;

import com.swtdesigner.SwingResourceManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

public class SetupDialogFalcon extends JFrame 
{
	private final JLabel hostLabel = new JLabel();
	private final JLabel passwordLabel = new JLabel();
	private final JTextField txtCamIp = new JTextField();
	private final JTextField txtUsername = new JTextField();
	private final JPasswordField txtPassword = new JPasswordField();
	private final JButton btnSubmit = new JButton();
	private final JButton btnCancel = new JButton();
	private final JLabel userNameLabel = new JLabel();
	private final JLabel rootDirLabel = new JLabel();
	private final JTextField txtRecRoot = new JTextField();
	private final ButtonGroup btnGroup = new ButtonGroup();
	private final JPanel panelHttpInfo = new JPanel();

        private final JLabel httpPortLabel = new JLabel();
        private final JTextField txtHttpPort = new JTextField();

        private HelpWindow helpWindow;

	/**
	 * Holds the one open playback frame, or null; ShowPlayback uses it to offer a replacement
	 * instead of opening a second window.
	 */
	private JFrame playbackWindow = null;
	/**
	 * Set only when the user agrees to replace the playback frame; playbackWindowClosed reads it
	 * to reopen a frame, and OpenPlaybackWindow clears it so an ordinary close does not reopen
	 * one.
	 */
	private boolean openNewWindow;
	
	/**
	 * Create the frame.
	 */
	public SetupDialogFalcon() {
		setBounds(100, 100, 639, 299);
		try
		{
			this.jbInit();
			// Pressing Enter in any field triggers Submit.
			this.getRootPane().setDefaultButton(this.btnSubmit);
			this.txtCamIp.requestFocusInWindow();
			// Closing this frame ends the whole program, including any open playback frame.
			this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			
			Package p = this.getClass().getPackage();
			// The version is null when the package manifest carries none, and the title then keeps
			// the plain text set in jbInit.
			if (p.getImplementationVersion() != null)
			{
				this.setTitle("HTTP Test Client " + p.getImplementationVersion());
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception 
	{
		this.setResizable(false);
		this.setIconImage(SwingResourceManager.getImage(SetupDialogFalcon.class, "Image/MediaBut_2.jpg"));
		// Null layouts: every control is placed by fixed bounds inside the 639x299 frame.
		this.getContentPane().setLayout(null);
		this.setTitle("HTTP Test Client");
		this.getContentPane().add(this.btnSubmit);
		this.btnSubmit.setBounds(195, 215, 100, 30);
		this.btnSubmit.addActionListener(new BtnSubmitActionListener());
		this.btnSubmit.setText("Submit");
		this.getContentPane().add(this.btnCancel);
		this.btnCancel.setBounds(330, 215, 100, 30);
		this.btnCancel.addActionListener(new BtnCancelActionListener());
		this.btnCancel.setText("Cancel");
		this.getContentPane().add(this.panelHttpInfo);
		this.panelHttpInfo.setBorder(new TitledBorder(null, "HTTP", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(102, 153, 204)));
		this.panelHttpInfo.setLayout(null);
		this.panelHttpInfo.setBounds(5, 10, 620, 185);
		this.userNameLabel.setBounds(10, 120, 65, 30);
		this.panelHttpInfo.add(this.userNameLabel);
		this.userNameLabel.setText("User name:");
		this.txtUsername.setBounds(95, 120, 190, 30);
		this.txtUsername.setText("root");
		this.panelHttpInfo.add(this.txtUsername);
		this.passwordLabel.setBounds(310, 120, 70, 30);
		this.panelHttpInfo.add(this.passwordLabel);
		this.passwordLabel.setText("Password:");
		this.txtPassword.setBounds(400, 120, 190, 30);
		this.panelHttpInfo.add(this.txtPassword);
		this.hostLabel.setBounds(10, 25, 85, 30);
		this.panelHttpInfo.add(this.hostLabel);
		this.hostLabel.setText("Camera IP:");
		this.rootDirLabel.setBounds(10, 78, 60, 25);
		this.panelHttpInfo.add(this.rootDirLabel);
		this.rootDirLabel.setText("Root dir:");
		this.txtCamIp.setBounds(95, 25, 190, 30);
		this.panelHttpInfo.add(this.txtCamIp);
		this.txtRecRoot.setBounds(95, 75, 190, 30);
		this.txtRecRoot.setText("sdcard");
		this.panelHttpInfo.add(this.txtRecRoot);
		this.txtRecRoot.setToolTipText("The root directory on the FTP server where recordings are saved");		
                this.panelHttpInfo.add(this.httpPortLabel);
                this.httpPortLabel.setText("HTTP Port:");
                this.httpPortLabel.setBounds(310, 25, 85, 30);
                this.panelHttpInfo.add(this.txtHttpPort);
                this.txtHttpPort.setText("80");
                this.txtHttpPort.setBounds(400, 25, 190, 30);
	}

	public String getRecRoot()
	{
		return this.txtRecRoot.getText().trim();
	}

	public String getCamIp()
	{
		return this.txtCamIp.getText().trim();
	}

        public int getHttpPort()
        {
                // A blank field falls back to 80. Text that is not a whole number makes
                // Integer.parseInt throw NumberFormatException, which escapes through the Submit
                // path.
                if (this.txtHttpPort.getText() != null &&
                     this.txtHttpPort.getText().trim().length() > 0)
                {
                        return Integer.parseInt(this.txtHttpPort.getText().trim());
                }
                return 80;
        }

	public String getCamUsername() 
	{
		return this.txtUsername.getText().trim();
	}

	public String getCamPassword() 
	{
		// getPassword returns a char array, which is turned into a String here without trimming.
		return new String(this.txtPassword.getPassword());
	}

	public String getCameraName()
	{
		// A fixed name, shown in the replacement prompt and passed to the applet.
		return "IQrec";
	}

	// This client only plays back over HTTP, so there is no file system root
	public String getFileSystemRecRoot()
	{
		return null;
	}

	/**
	 * Always false, so ShowPlayback always takes the HTTP branch.
	 */
	public boolean isFileSystem()
	{
		return false;
	}

	private class BtnSubmitActionListener implements ActionListener 
	{
		public void actionPerformed(final ActionEvent e) 
		{
			btnSubmit_actionPerformed(e);
		}

	}

	private class BtnCancelActionListener implements ActionListener 
	{
		public void actionPerformed(final ActionEvent e) 
		{
			btnCancel_actionPerformed(e);
		}

	}
 
	protected void btnSubmit_actionPerformed(final ActionEvent e) {
		if(this.validateInputs() == true)
		{
			this.ShowPlayback();
		}
	}

	protected void btnCancel_actionPerformed(final ActionEvent e) {
		// Routes a closing event through the frame's own event handling so it acts like the
		// title-bar close, which with EXIT_ON_CLOSE ends the program.
		this.processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}
	
	private boolean validateInputs()
	{
		boolean isValid = false;
		
		// Only the address is required; a field that is empty or holds only spaces fails, shows an
		// error and leaves the frame open.
		isValid = (this.txtCamIp.getText() != null && !this.txtCamIp.getText().trim().equalsIgnoreCase(""));

		if (!isValid)
		{
			JOptionPane.showMessageDialog(this,
								"Please enter the camera's IP or DNS name.", "HTTP Test Client",
								JOptionPane.ERROR_MESSAGE);
		}
		return isValid;
	}
	
	private void ShowPlayback()
	{
		String camName = null;
		String cameraFolder = null;
		
                if (this.isFileSystem())
                {
                        cameraFolder = this.getFileSystemRecRoot();
                        camName = cameraFolder.substring(cameraFolder.lastIndexOf('\\') + 1);
                }
                else
                {
                        camName = this.getCameraName();
                }
                
                // Allows one playback frame at a time: if one exists, the user either replaces it
                // or brings it back.
                if (this.playbackWindow != null)
                {
                        int answer =JOptionPane.showConfirmDialog(this, 
                                        "Do you want to close the current playback window and open a new one for " + 
                                        camName + "?", 	
                                        "IQmedia Player", JOptionPane.YES_NO_OPTION);
                        if (answer == JOptionPane.YES_OPTION)
                        {
                                // The flag must be set before dispose, because the windowClosed
                                // event that dispose produces is what opens the new frame.
                                this.openNewWindow = true;
                                this.playbackWindowClosing(null); // dispose does not tell the listener it is closing
                                // dispose fires windowClosed, whose handler clears playbackWindow
                                // and, seeing openNewWindow, calls OpenPlaybackWindow with the
                                // current field values.
                                this.playbackWindow.dispose();
                        }
                        else
                        {
                                // Restores a minimized frame and shows it instead of opening
                                // another.
                                this.playbackWindow.setState(NORMAL);
                                this.playbackWindow.setVisible(true);
                        }
                }
                else
                {
                        OpenPlaybackWindow();
                }
	}

	private void OpenPlaybackWindow()
	{
		// Reset so that a later close by the user, which also reaches playbackWindowClosed, does
		// not reopen the window.
		this.openNewWindow = false;
		String camName = null;
		JFrame appletFrame = new JFrame();

                // Disposing instead of exiting leaves the setup frame running; the listener stops
                // the applet on closing and clears the reference on closed.
                appletFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                appletFrame.addWindowListener(new PlaybackWindowListener());
                appletFrame.setIconImage(SwingResourceManager.getImage(PlaybackPanel.class, "Image/MediaBut_2.jpg"));

                PlaybackApplet playbackApplet = new PlaybackApplet();
                playbackApplet.setUseHttp(true);
                camName = this.getCameraName();
                String camIp = getCamIp();
                int httpPort = getHttpPort();
                String recRoot = getRecRoot();
                String camUsername = getCamUsername();
                String camPassword = getCamPassword();

                // Empty credentials fall back to fixed defaults before being passed to the applet.
                if (camUsername.length() == 0) camUsername = "root";
                if (camPassword.length() == 0) camPassword = "system";

                playbackApplet.setRecRoot(recRoot);
                // Passes the address as host:port, so "cam1" and port 8080 become "cam1:8080".
                playbackApplet.setCameraDnsOrIp(camIp + ":" + httpPort);
                playbackApplet.setCamUsername(camUsername);
                playbackApplet.setCamPassword(camPassword);
                playbackApplet.setCameraName(camName);
                
                Package p = this.getClass().getPackage();
                if (p.getImplementationVersion() != null)
                {
                        appletFrame.setTitle("IQrecorder HTTP Client " + p.getImplementationVersion());
                }
                else
                {
                        appletFrame.setTitle("IQrecorder HTTP Client");
                }
                
                appletFrame.getContentPane().add(playbackApplet);		
                playbackApplet.setParentFrame(appletFrame);
                // Adds margins for the frame's borders and title bar, so a 1016x872 applet gives a
                // 1026x902 frame.
                appletFrame.setSize(playbackApplet.getWidth() + 10, playbackApplet.getHeight() + 30);
                appletFrame.validate();
                appletFrame.setVisible(true);

                // The reference is stored before start, so a later Submit sees this frame and
                // offers to replace it.
                this.playbackWindow = appletFrame;
                // Calling start hands all the setter values to the panel; init is not called here,
                // so the applet's parameter reading does not run.
                playbackApplet.start();
	}

	public static void main(String[] args) {
		Logger.enableLogToFile();
                Logger.log("Starting HTTP Client...");

		Runnable startupTask = new Runnable()
		{	public void run()
			{
				SetupDialogFalcon setupDlg = new SetupDialogFalcon();
				setupDlg.setVisible(true);			
			}	
		};
		// Builds the setup frame on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater(startupTask);
	}
	
	private class PlaybackWindowListener extends WindowAdapter
	{

		public void windowClosed(WindowEvent arg0) 
		{
			playbackWindowClosed(arg0);
		}

		public void windowClosing(WindowEvent arg0) 
		{
			playbackWindowClosing(arg0);
		}
	}

	protected void playbackWindowClosed(WindowEvent arg0) 
	{
		// Cleared first so the replacement frame becomes the new playbackWindow.
		this.playbackWindow = null;
		if (this.openNewWindow)
		{
			OpenPlaybackWindow();
		}
	}

	protected void playbackWindowClosing(WindowEvent arg0) 
	{
		// Stops only the first PlaybackApplet found in the frame's content pane. This runs both
		// when the user closes the frame and when a replacement calls it just before dispose.
		if (this.playbackWindow != null)
		{
			Component[] components = this.playbackWindow.getContentPane().getComponents();
			for (Component component : components)
			{
				if (component instanceof PlaybackApplet)
				{
					PlaybackApplet applet = (PlaybackApplet) component;
					applet.stop();
					break;
				}
			}
		}
	}
}
