package com.SollaNia.IQRecorder;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SetupDialogFalconTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void submitPlaysTheCameraRecordingsOverHttp() throws Exception
	{
		HttpServer camera = PlaybackTestSupport.startCamera(folder.getRoot(), "1.0", "root:secret");
		System.setProperty("user.home", folder.getRoot().getPath());
		try
		{
			SetupDialogFalcon.main(new String[0]);
			PlaybackTestSupport.waitFor(() -> window(SetupDialogFalcon.class) != null);
			// Text fields are set and the button clicked on the event thread.
			SwingUtilities.invokeAndWait(() -> {
				SetupDialogFalcon dialog = (SetupDialogFalcon) window(SetupDialogFalcon.class);
				text(dialog, "txtCamIp").setText("127.0.0.1");
				text(dialog, "txtHttpPort").setText("" + camera.getAddress().getPort());
				text(dialog, "txtPassword").setText("secret");
				dialog.getRootPane().getDefaultButton().doClick();
			});
			PlaybackTestSupport.waitFor(() -> window(PlaybackApplet.class) != null);
			JFrame playbackWindow = (JFrame) window(PlaybackApplet.class);
			// The frame's content pane holds the applet, and the applet's own content pane holds
			// the panel.
			PlaybackPanel panel = PlaybackTestSupport.panelOf((PlaybackApplet) playbackWindow.getContentPane().getComponent(0));

			String frameInfo = PlaybackTestSupport.playFirstMinuteFile(panel);
			assertTrue(frameInfo, frameInfo.matches(PlaybackTestSupport.firstMinutePattern(folder.getRoot())));

			// submitting again and answering yes replaces the playback window and stops its player
			SwingUtilities.invokeLater(() -> ((SetupDialogFalcon) window(SetupDialogFalcon.class)).getRootPane().getDefaultButton().doClick());
			PlaybackTestSupport.waitFor(() -> question() != null);
			// Setting the option pane's value closes the dialog as if Yes were pressed.
			SwingUtilities.invokeAndWait(() -> question().setValue(JOptionPane.YES_OPTION));
			PlaybackTestSupport.waitFor(() -> window(PlaybackApplet.class) != null && window(PlaybackApplet.class) != playbackWindow);
			assertTrue(((ExecutorService) field(panel, "worker")).isShutdown());
		}
		finally
		{
			// Every frame is disposed even on failure, so no window outlives the test.
			for (Frame frame : Frame.getFrames())
			{
				frame.dispose();
			}
			camera.stop(0);
		}
	}

	// the setup window, or the playback window that holds a PlaybackApplet
	private static Frame window(Class<?> type)
	{
		for (Frame frame : Frame.getFrames())
		{
			// Any other visible frame is cast to JFrame and must hold at least one component.
			if (frame.isVisible() && (type.isInstance(frame) || type.isInstance(((JFrame) frame).getContentPane().getComponent(0))))
			{
				return frame;
			}
		}
		return null;
	}

	// the confirmation asked in the setup window
	private static JOptionPane question()
	{
		for (Window window : Window.getWindows())
		{
			if (window.isVisible() && window instanceof JDialog)
			{
				return (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
			}
		}
		return null;
	}

	private static JTextField text(SetupDialogFalcon dialog, String name)
	{
		return (JTextField) field(dialog, name);
	}

	private static Object field(Object owner, String name)
	{
		try
		{
			// This finds fields declared on the runtime class itself, not on its superclasses.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
