/*
 * JUnit tests of DataDelegator with HttpDataProvider against a local test camera, run for two
 * recorder versions. Recordings are read as the panel reads them: dates, hours, minute files, then
 * frames. Further tests check a cut-off HTTP reply and the name rules for folders and minute
 * files.
 */
package com.SollaNia.IQRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataDelegatorTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsRecordingsOverHttp10() throws Exception
	{
		readsRecordingsOverHttp("1.0");
	}

	@Test
	public void readsRecordingsOverHttp20() throws Exception
	{
		readsRecordingsOverHttp("2.0");
	}

	private void readsRecordingsOverHttp(String version) throws Exception
	{
		// The recordings it serves lie under sdcard/iqrecorder in the temporary folder, where the
		// test also reads and writes files directly.
		HttpServer camera = PlaybackTestSupport.startCamera(folder.getRoot(), version, "root:secret");
		try
		{
			HttpDataProvider provider = new HttpDataProvider(true);
			// The recording root passed here, sdcard, matches the folder that holds the camera's
			// files.
			provider.setup("IQrec", "127.0.0.1:" + camera.getAddress().getPort(), "sdcard", "root", "secret");
			DataDelegator delegator = new DataDelegator(provider, new PlaybackApplet());
			String date = delegator.getDates("IQrec").get(0);
			String hour = delegator.getHours("IQrec", date).get(0);
			File hourDir = new File(folder.getRoot(), "sdcard/iqrecorder/" + date + "/" + hour);
			// Reading minute 0 straight from disk gives its true size and the bytes for the
			// truncated copy.
			byte[] minute0 = Files.readAllBytes(new File(hourDir, "iqrec-" + date + "-00.iqrec").toPath());
			// a file still being written: its last frame is cut off
			Files.write(new File(hourDir, "iqrec-" + date + "-03.iqrec.tmp").toPath(), Arrays.copyOf(minute0, minute0.length - 100));

			List<MinuteFileInfo> files = delegator.getMinuteFiles("IQrec", date, hour);
			// The listing is sorted, and names ending in .iqrec, .iqr and .tmp are all accepted.
			assertEquals("[iqrec-" + date + "-00.iqrec, iqrec-" + date + "-01.iqr, iqrec-" + date + "-02.iqrec, iqrec-" + date + "-03.iqrec.tmp]", files.toString());
			assertEquals(minute0.length, files.get(0).getSize());
			// a response shorter than asked for gives no bytes
			assertNull(provider.downloadFrameBytes("IQrec", date, hour, files.get(0).getName(), minute0.length - 10, 20));
			// Index 1 is the only event file up to itself, so its frames carry event index 0.
			List<ImageWrapper> frames = delegator.getImages("IQrec", date, hour, files, 1, false);
			assertEquals(8, frames.size());
			assertEquals("01:01.750", frames.get(7).getTimestamp().toString());
			assertEquals(MinuteFileInfo.RecordingType.Event, frames.get(7).getType());
			assertEquals(0, frames.get(7).getEventIndex());
			assertEquals(640, frames.get(7).getImage().getWidth());
			// getImages stops before the frame that runs past the end of the truncated copy, so
			// that file gives 7 frames.
			assertEquals(7, delegator.getImages("IQrec", date, hour, files, 3, false).size());

			// Setting up again with a wrong password makes the listing fail, which DataDelegator
			// turns into an empty list.
			provider.setup("IQrec", "127.0.0.1:" + camera.getAddress().getPort(), "sdcard", "root", "wrong");
			assertTrue(delegator.getDates("IQrec").isEmpty());
		}
		finally
		{
			// Stopped in finally, so the port is freed even when an assertion fails.
			camera.stop(0);
		}
	}

	@Test
	public void aCutOffResponseGivesNoBytes() throws Exception
	{
		// A socket on a free port that accepts one connection plays a server that ends a chunked
		// reply early.
		try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			new Thread(() -> {
				try (Socket socket = camera.accept())
				{
					socket.getInputStream().read(new byte[1000]);
					// The reply sends one 10-byte chunk and no final zero-size chunk, then closes,
					// while 20 bytes are asked for.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes());
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}).start();
			HttpDataProvider provider = new HttpDataProvider(false);
			provider.setup("IQrec", "127.0.0.1:" + camera.getLocalPort(), "sdcard", "root", "secret");
			// The download must give null rather than the 10 bytes received.
			assertNull(provider.downloadFrameBytes("IQrec", "261211", "16", "iqrec-261211-00.iqrec", 0, 20));
		}
	}

	@Test
	public void recordingFolderNames()
	{
		// 261311 fails on month 13 under strict parsing, and 2612110 fails on its length.
		assertTrue(DataDelegator.isRecDateFolder("261211"));
		assertFalse(DataDelegator.isRecDateFolder("261311"));
		assertFalse(DataDelegator.isRecDateFolder("2612110"));
		assertTrue(DataDelegator.isRecHourFolder("00"));
		assertTrue(DataDelegator.isRecHourFolder("23"));
		assertFalse(DataDelegator.isRecHourFolder("24"));
		// Hours need two digits: 7 fails, while 00 and 23 pass.
		assertFalse(DataDelegator.isRecHourFolder("7"));
	}

	@Test
	public void minuteFileNames()
	{
		// The minute comes from the two digits before the extension, and .iqr marks an event even
		// with .tmp appended.
		MinuteFileInfo continuous = MinuteFileInfo.parse("cam-2-261211-05.iqrec", 10);
		assertEquals(MinuteFileInfo.RecordingType.Continuous, continuous.getType());
		assertEquals(5, continuous.getMinute());
		MinuteFileInfo event = MinuteFileInfo.parse("cam-261211-59.iqr.tmp", 10);
		assertEquals(MinuteFileInfo.RecordingType.Event, event.getType());
		assertEquals(59, event.getMinute());
		// These fail, in order, on the extension, on minute 60, on month 13, and on the missing
		// date.
		assertNull(MinuteFileInfo.parse("cam-261211-05.jpg", 10));
		assertNull(MinuteFileInfo.parse("cam-261211-60.iqrec", 10));
		assertNull(MinuteFileInfo.parse("cam-261311-05.iqrec", 10));
		assertNull(MinuteFileInfo.parse("cam-05.iqrec", 10));
	}
}
