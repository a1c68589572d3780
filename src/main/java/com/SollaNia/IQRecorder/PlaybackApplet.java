/*
 * Hosts a PlaybackPanel in an applet that can run in a browser or be embedded in a frame, and
 * gathers the connection settings it passes to the panel when playback starts. In a browser, init
 * reads the settings from applet parameters and from the page's address. A host can instead call
 * the setters before start, as the setup frame in this program does without calling init. The
 * fields are read only in start, so every setting must be in place before start runs, and stop
 * forwards to the panel's stop.
 */
package com.SollaNia.IQRecorder;

import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JFrame;

public class PlaybackApplet extends JApplet {

	/**
	 * Chooses HTTP playback; when false, init also reads the FTP host, alternate host and FTP
	 * credentials from parameters.
	 */
	private boolean useHttp = false;
	private int httpPort = 80;
	private String ftpServer;
	private int ftpServerPort;
	private String ftpAltHost;
	private String recRoot;
	private String ftpUsername;
	private String ftpPassword;
        private String camUsername;
        private String camPassword;
        private String cameraName;
        private String cameraIp;
        private boolean isFileSystem;
        private String fileSystemPath;
	
	/**
	 * Stays true unless init finds a code base; while true, showStat writes nothing to the status
	 * line.
	 */
	private boolean isStandalone = true;
	private JFrame parentFrame;
	private PlaybackPanel playbackPanel = new PlaybackPanel();
	
	
	//Construct the applet
	public PlaybackApplet() {
		// Construction errors are printed rather than thrown, so a failed layout still yields an
		// applet object.
		try {
			jbInit();
			playbackPanel.setParent(this);
		}
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
	}
	
	//Component initialization
	private void jbInit() throws Exception {
		// Uses an absolute layout: the panel is pinned at 1015x833 inside a 1016x872 applet, and
		// the setup frame sizes its window from these applet dimensions.
		getContentPane().setLayout(null);
		setSize(1016,872);
		getContentPane().add(playbackPanel);
		playbackPanel.setBounds(0, 0, 1015, 833);
	}
	
	public JFrame getParentFrame()
	{
		return parentFrame;
	}

	public void setParentFrame(JFrame parentFrame)
	{
		this.parentFrame = parentFrame;
	}

	protected void showStat(String stat)
	{
		if (!this.isStandalone)
		{
			showStatus(stat);
		}
	}

	public void setUseHttp(boolean useHttp)
	{
		this.useHttp = useHttp;
	}

	public void setFtpServer(String ftpServer)
	{
		this.ftpServer = ftpServer;
	}

	public void setFtpPort(int port)
	{
		ftpServerPort = port;
	}

	public void setRecRoot(String recRoot)
	{
		this.recRoot = recRoot;
	}
	
	public void setFtpUsername(String username)
	{
		this.ftpUsername = username;
	}

	public void setFtpPassword(String password)
	{
		this.ftpPassword = password;
	}

        public void setCamUsername(String username)
        {
                this.camUsername = username;
        }

        public void setCamPassword(String password)
        {
                this.camPassword = password;
        }

        public void setCameraDnsOrIp(String cameraDnsOrIp)
        {
                this.cameraIp = cameraDnsOrIp;
        }      

        public void setCameraName(String camName)
        {
                this.cameraName = camName;
        }

        public void setIsFileSystem (boolean isFileSystem)
        {
                this.isFileSystem = isFileSystem;
        }      

        public void setFileSystemRecRoot(String fileSystemPath)
        {
                this.fileSystemPath = fileSystemPath;
        }

	//Initialize the applet
	public void init() {
		showStatus("Initializing PlaybackApplet...");
		// A null code base is taken to mean there is no browser context.
		this.isStandalone = (this.getCodeBase() == null);

		URL docBase = this.getDocumentBase();
		// URL.getPort returns -1 for an address with no explicit port, which is replaced by the
		// HTTP default 80.
		this.httpPort = docBase.getPort();
		if (this.httpPort < 0) this.httpPort = 80;
		Logger.log("Document base: " + docBase + ", http port: " + this.httpPort);

                this.cameraName = getParameter("camname");
                // The camera address becomes the page's host plus the port just resolved,
                // overriding any value set through setCameraDnsOrIp.
                this.cameraIp = docBase.getHost() + ":" + this.httpPort;

		String param = getParameter("HTTP");
		if (param != null)
		{
			// Boolean.parseBoolean is true only for "true" in any case, so any other value that is
			// present turns HTTP off.
			this.useHttp = Boolean.parseBoolean(param);
		}

		if (!this.useHttp)
		{
			this.ftpServer = getParameter("ftphost");
			this.ftpAltHost = getParameter("ftpalthost");
			this.ftpUsername = getParameter("username");
			this.ftpPassword = getParameter("password");			
		}
		this.recRoot = getParameter("recroot");
	}

	// Start the applet's execution
	public void start()
	{
		showStat("Starting IQrecorder PlaybackApplet...");
		Package p = this.getClass().getPackage();
		Logger.log("PlaybackApplet Implementation Version : " + p.getImplementationVersion());
		
		// A root ending in a slash is cut to its first non-empty segment: "/sdcard/rec/" splits
		// into "", "sdcard" and "rec", and becomes "sdcard". A root without the trailing slash is
		// passed unchanged.
		if (this.recRoot != null && this.recRoot.endsWith("/"))
		{
			String[] items = this.recRoot.split("/");
			for (String s : items)
			{
				s = s.trim();
				if (s.length() > 0) 
				{
					recRoot = s;
					break;
				}
			}
		}
		// When isFileSystem is set, the file system path takes the recording root's place in the
		// argument list.
		this.playbackPanel.start(this.isStandalone, this.useHttp, isFileSystem, this.ftpServer, this.ftpServerPort, 
						(isFileSystem)? this.fileSystemPath : this.recRoot,
                                                this.ftpAltHost, this.ftpUsername, this.ftpPassword, this.cameraName,
                                                this.cameraIp, this.camUsername, this.camPassword);
	}

	//Destroy the applet
	public void destroy() 
	{
		super.destroy();
	}

	//Stop the applet's execution
	public void stop() 
	{
		Logger.log("Stopping PlaybackApplet...");
		super.stop();
		this.playbackPanel.stop();
	}

	public String getCam() 
	{
            String name = playbackPanel.getCurrentCam();
            // Never returns null, so callers can use the result directly.
            return name == null ? "" : name;
	}   
}
