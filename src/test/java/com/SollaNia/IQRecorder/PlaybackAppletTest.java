/*
 * Drives PlaybackApplet end to end: over an embedded Apache FTP server, once directly and once
 * through the alternate host, and also from a local folder. The PlaybackTestSupport camera only
 * writes the recordings and is stopped at once. A missing folder must leave the minute-file list
 * empty.
 */
package com.SollaNia.IQRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlaybackAppletTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void playsRecordingsOverFtp() throws Exception
	{
		playOverFtp("127.0.0.1", null);
	}

	@Test
	public void usesTheAlternateFtpHostWhenTheFirstIsUnreachable() throws Exception
	{
		// The first host is a loopback address the FTP server does not listen on, so the
		// connection falls back to the alternate host.
		playOverFtp("127.0.0.2", "127.0.0.1");
	}

	// an applet in a page that names the FTP server plays its recordings
	private void playOverFtp(String ftpHost, String ftpAltHost) throws Exception
	{
		File webRoot = folder.getRoot();
		// Starting and stopping the test camera leaves its recordings in webRoot for the FTP
		// server to serve.
		PlaybackTestSupport.startCamera(webRoot).stop(0);
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(0);
		// An idle timeout of one second lets the test see the server drop the connection.
		listenerFactory.setIdleTimeout(1);
		serverFactory.addListener("default", listenerFactory.createListener());
		BaseUser user = new BaseUser();
		user.setName("cam");
		user.setPassword("secret");
		// The user's home is webRoot, so the recroot parameter /sdcard/ points into the camera's
		// files.
		user.setHomeDirectory(webRoot.getPath());
		serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		serverFactory.getUserManager().save(user);
		FtpServer server = serverFactory.createServer();
		server.start();

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("ftphost", ftpHost);
		parameters.put("ftpalthost", ftpAltHost);
		parameters.put("username", "cam");
		parameters.put("password", "secret");
		parameters.put("recroot", "/sdcard/");
		parameters.put("camname", "IQrec");
		PlaybackApplet applet = new PlaybackApplet();
		// One proxy acts as both applet stub and applet context. getParameter reads the map,
		// getAppletContext returns the proxy itself, the document and code base give a fixed local
		// URL, and every other call gives null.
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletStub.class, AppletContext.class},
				(proxy, method, args) -> method.getName().equals("getParameter") ? parameters.get(args[0])
						: method.getName().equals("getAppletContext") ? proxy
						: method.getName().endsWith("Base") ? new URL("http://127.0.0.1/") : null));
		applet.init();
		// The listener's port is known only once the server has started, so it is set between init
		// and start.
		applet.setFtpPort(serverFactory.getListener("default").getPort());
		try
		{
			applet.start();
			PlaybackPanel panel = PlaybackTestSupport.panelOf(applet);
			String frameInfo = PlaybackTestSupport.playFirstMinuteFile(panel);
			assertTrue(frameInfo, frameInfo.matches(PlaybackTestSupport.firstMinutePattern(webRoot)));
			// the server closes the connection while idle: the next minute file plays on a new one
			Thread.sleep(2500);
			// The selection changes on the event thread, as a click would, which runs
			// loadMinuteFile through the list listener; the frame info must then show minute 01.
			SwingUtilities.invokeAndWait(() -> panel.lstMinuteFiles.setSelectedIndex(1));
			PlaybackTestSupport.waitFor(() -> panel.lblFrameInfo.getText().contains(":01:"));

			// a minute file shorter than asked for gives no bytes
			File recDir = new File(webRoot, "sdcard/iqrecorder");
			String date = recDir.list()[0];
			String hour = new File(recDir, date).list()[0];
			MinuteFileInfo file = panel.lstMinuteFiles.getModel().getElementAt(0);
			// A separate provider with its own connection, so the panel's cached minute file plays
			// no part.
			FtpDataProvider provider = new FtpDataProvider("IQrec", "127.0.0.1", serverFactory.getListener("default").getPort(), null, "sdcard", "cam", "secret");
			// Asking for 20 bytes starting 10 before the end must give null.
			assertNull(provider.downloadFrameBytes("IQrec", date, hour, file.getName(), (int) file.getSize() - 10, 20));
			provider.stop();
		}
		finally
		{
			// Stopped in finally, so the panel's worker and the server end even when an assertion
			// fails.
			applet.stop();
			server.stop();
		}
	}

	@Test
	public void playsRecordingsFromALocalFolder() throws Exception
	{
		PlaybackTestSupport.startCamera(folder.getRoot()).stop(0);
		PlaybackApplet applet = startOnFolder(new File(folder.getRoot(), "sdcard/iqrecorder"));
		String frameInfo = PlaybackTestSupport.playFirstMinuteFile(PlaybackTestSupport.panelOf(applet));
		assertTrue(frameInfo, frameInfo.matches(PlaybackTestSupport.firstMinutePattern(folder.getRoot())));
		applet.stop();
	}

	@Test
	public void aMissingFolderListsNothing() throws Exception
	{
		PlaybackApplet applet = startOnFolder(new File(folder.getRoot(), "missing"));
		// The panel lists cameras on its worker, so the test waits until the camera reads as the
		// folder's name before checking the list.
		PlaybackTestSupport.waitFor(() -> applet.getCam().equals("missing"));
		assertEquals(0, PlaybackTestSupport.panelOf(applet).lstMinuteFiles.getModel().getSize());
		applet.stop();
	}

	/**
	 * Configured through setters instead of page parameters, then started without init.
	 */
	private static PlaybackApplet startOnFolder(File recFolder)
	{
		PlaybackApplet applet = new PlaybackApplet();
		applet.setIsFileSystem(true);
		applet.setFileSystemRecRoot(recFolder.getPath());
		applet.start();
		return applet;
	}
}
