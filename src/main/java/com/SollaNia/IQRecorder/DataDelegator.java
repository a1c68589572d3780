package com.SollaNia.IQRecorder;

import com.enterprisedt.net.ftp.RemoteFile;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

// Lists the recordings of the chosen data provider and turns minute files into frames
public class DataDelegator
{
	private IDataProvider provider;
	private PlaybackApplet applet;

	public DataDelegator(IDataProvider provider, PlaybackApplet applet)
	{
		this.provider = provider;
		this.applet = applet;
		// an applet in its sandbox may not write the cache files that ImageIO would use
		ImageIO.setUseCache(false);
	}

	public static boolean isRecDateFolder(String name)
	{
		// Not lenient, so an impossible date such as month 13 ("261311") does not parse.
		SimpleDateFormat format = new SimpleDateFormat("yyMMdd");
		format.setLenient(false);
		// The regex is needed as well, because parsing from a ParsePosition stops after six digits
		// and would accept "2612110".
		return name.matches("\\d{6}") && format.parse(name, new ParsePosition(0)) != null;
	}

	public static boolean isRecHourFolder(String name)
	{
		// Only two-digit hours 00 to 23, so "7" and "24" are not hour folders.
		return name.matches("[01]\\d|2[0-3]");
	}

	public List<String> getCameras()
	{
		return provider.getCameras();
	}

	public List<String> getDates(String camera)
	{
		return listFolders(camera);
	}

	public List<String> getHours(String camera, String date)
	{
		return listFolders(camera, date);
	}

	private List<String> listFolders(String... path)
	{
		List<String> names = new ArrayList<String>();
		for (RemoteFile file : listDir(path))
		{
			String name = file.getName();
			// A one-element path is a camera, whose children are date folders; one level deeper
			// they are hour folders.
			if (file.isDir() && (path.length == 1 ? isRecDateFolder(name) : isRecHourFolder(name)))
			{
				names.add(name);
			}
		}
		// The names are fixed-width digits, so string order is time order and the newest comes
		// last.
		Collections.sort(names);
		return names;
	}

	public List<MinuteFileInfo> getMinuteFiles(String camera, String date, String hour)
	{
		List<MinuteFileInfo> files = new ArrayList<MinuteFileInfo>();
		for (RemoteFile file : listDir(camera, date, hour))
		{
			MinuteFileInfo info = MinuteFileInfo.parse(file.getName(), file.getSize());
			// A directory is never a minute file, even when its name parses as one.
			if (!file.isDir() && info != null)
			{
				files.add(info);
			}
		}
		Collections.sort(files);
		return files;
	}

	// an empty list, with a status message, when the listing fails
	private List<RemoteFile> listDir(String... path)
	{
		String dirPath = String.join("/", path);
		// An unchosen level (a null element) lists nothing, without asking the provider and
		// without a status message.
		List<RemoteFile> files = Arrays.asList(path).contains(null) ? new ArrayList<RemoteFile>() : provider.listDir(dirPath);
		if (files == null)
		{
			Logger.log("DataDelegator: cannot list " + dirPath);
			applet.showStat("Cannot list the recordings in " + dirPath);
			files = new ArrayList<RemoteFile>();
		}
		return files;
	}

	// the frames of files[index]: each an 8-byte header (JPEG length, ms of the minute) and the JPEG
	public List<ImageWrapper> getImages(String camera, String date, String hour, List<MinuteFileInfo> files, int index, boolean adjustToWideScreen)
	{
		MinuteFileInfo file = files.get(index);
		int eventIndex = -1;
		// Counts the Event files up to and including index, so the first Event file gets 0; any
		// other type keeps -1.
		for (int i = 0; i <= index && file.getType() == MinuteFileInfo.RecordingType.Event; i++)
		{
			if (files.get(i).getType() == MinuteFileInfo.RecordingType.Event)
			{
				eventIndex++;
			}
		}

		List<ImageWrapper> images = new ArrayList<ImageWrapper>();
		int offset = 0;
		try
		{
			// Only reads on while a whole 8-byte header is left.
			while (offset + 8 <= file.getSize())
			{
				ByteBuffer header = ByteBuffer.wrap(provider.downloadFrameBytes(camera, date, hour, file.getName(), offset, 8));
				// ByteBuffer reads big-endian by default.
				int length = header.getInt();
				int msOfMinute = header.getInt();
				// the last frame of a file still being written may be cut off
				if (length <= 0 || offset + 8L + length > file.getSize())
				{
					break;
				}
				byte[] jpeg = provider.downloadFrameBytes(camera, date, hour, file.getName(), offset + 8, length);
				images.add(new ImageWrapper(ImageIO.read(new ByteArrayInputStream(jpeg)), date, Integer.parseInt(hour),
						new FrameTimestamp(file.getMinute(), msOfMinute), file.getType(), eventIndex, adjustToWideScreen));
				// Example: a 1000-byte JPEG at offset 0 puts the next header at 1008.
				offset += 8 + length;
			}
		}
		catch (Exception e)
		{
			// A failed download (a null array makes wrap throw) ends the file early; the frames
			// read so far are still returned.
			e.printStackTrace();
		}
		Logger.log("DataDelegator: " + images.size() + " frames in " + file.getName());
		return images;
	}

	// a RemoteFile for a date or hour folder or a recording file; null for anything else
	static RemoteFile toRemoteFile(String name, boolean isDir, long size)
	{
		// A folder may carry either a date or an hour name at any depth; a file must parse as a
		// minute file.
		if (isDir ? !(isRecDateFolder(name) || isRecHourFolder(name)) : MinuteFileInfo.parse(name, size) == null)
		{
			return null;
		}
		RemoteFile file = new RemoteFile(name);
		file.setDir(isDir);
		file.setSize(size);
		return file;
	}

	public void stop()
	{
		provider.stop();
	}
}
