package com.SollaNia.IQRecorder;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

// The camera stand-in (stubs/CameraStandIn.java) and what a person sees of a playback panel
class PlaybackTestSupport
{
	// options: [1.0|2.0] [user:password]; the stand-in records into webRoot when it has no recordings
	static HttpServer startCamera(File webRoot, String... options) throws Exception
	{
		String[] args = new String[options.length + 2];
		args[0] = "0";
		args[1] = webRoot.getPath();
		System.arraycopy(options, 0, args, 2, options.length);
		// The class lies in the unnamed package, which a named package cannot import, so it is
		// reached by reflection.
		return (HttpServer) Class.forName("CameraStandIn").getMethod("start", String[].class).invoke(null, (Object) args);
	}

	// what the panel shows for a frame of the stand-in's minute 00: date, hour, minute, second and type
	static String firstMinutePattern(File webRoot) throws Exception
	{
		File recDir = new File(webRoot, "sdcard/iqrecorder");
		String date = recDir.list()[0];
		String hour = new File(recDir, date).list()[0];
		// The yyMMdd folder name is turned into the M/d/yyyy form the panel shows.
		String day = new SimpleDateFormat("M/d/yyyy").format(new SimpleDateFormat("yyMMdd").parse(date));
		// Frames of minute 00 at second 00 or 01, to the millisecond.
		return day + " " + hour + ":00:0[01]\\.\\d{3} Continuous";
	}

	static PlaybackPanel panelOf(PlaybackApplet applet)
	{
		// The panel is the first component of the content pane.
		return (PlaybackPanel) applet.getContentPane().getComponent(0);
	}

	// chooses the first minute file once it is listed; the frame information shown
	static String playFirstMinuteFile(final PlaybackPanel panel) throws Exception
	{
		waitFor(() -> panel.lstMinuteFiles.getModel().getSize() > 0);
		SwingUtilities.invokeAndWait(() -> panel.lstMinuteFiles.setSelectedIndex(0));
		// The label stays empty until the first frame is shown.
		waitFor(() -> panel.lblFrameInfo.getText() != null && panel.lblFrameInfo.getText().length() > 0);
		return panel.lblFrameInfo.getText();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// At most 500 × 20 ms, about 10 s.
		for (int i = 0; i < 500 && !condition.call(); i++)
		{
			Thread.sleep(20);
		}
		// Checks once more, so a condition that becomes true on the last wait still passes.
		assertTrue("timed out", condition.call());
	}
}
