/*
 * Serves recordings from a local folder. listDir maps a camera/date/hour path onto that folder and
 * keeps only the entries that DataDelegator.toRemoteFile accepts. downloadFrameBytes reads one
 * byte range of a minute file. The folder's own name is the only camera.
 */
package com.SollaNia.IQRecorder;

import com.enterprisedt.net.ftp.RemoteFile;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

// Recordings in a local folder: the camera's recorder folder, whose children are the <yyMMdd> date folders
public class FileSystemDataProvider implements IDataProvider {
	private File recFolder;

	protected FileSystemDataProvider(String folder)
	{
		recFolder = new File(folder);
	}

	@Override
	public void stop() {
	}

	@Override
	public byte[] downloadFrameBytes(String camera, String dateDir, String hourDir, String minFileName, int offset, int numBytes) {
		RandomAccessFile minFile = null;
		try
		{
			// The file is opened anew on each call and closed in finally; the camera argument
			// plays no part in the path.
			minFile = new RandomAccessFile(new File(recFolder, dateDir + "/" + hourDir + "/" + minFileName), "r");
			byte[] buffer = new byte[numBytes];
			minFile.seek(offset);
			// readFully throws when fewer than numBytes remain past offset, so a range running
			// past the end gives null rather than a short array.
			minFile.readFully(buffer);
			return buffer;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (minFile != null)
				{
					minFile.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * For the path "cam/261211" the folder read is the recorder folder plus "/261211"; a
	 * one-element path lists the recorder folder itself.
	 */
	@Override
	public List<RemoteFile> listDir(String dirPath) {
		// the first path element is replaced by the recorder folder; a missing folder gives null
		File[] children = new File(recFolder.getPath() + dirPath.replaceFirst("^[^/]*", "")).listFiles();
		// listFiles also gives null when the path names a file rather than a folder.
		if (children == null)
		{
			Logger.log("FileSystemDataProvider: no folder " + dirPath);
			return null;
		}
		List<RemoteFile> files = new ArrayList<RemoteFile>();
		for (File child : children)
		{
			RemoteFile file = DataDelegator.toRemoteFile(child.getName(), child.isDirectory(), child.length());
			if (file != null)
			{
				files.add(file);
			}
		}
		return files;
	}

	@Override
	public List<String> getCameras() {
		List<String> cameras = new ArrayList<String>();
		// The folder's name stands as the single camera, and getCameraIp gives the folder's path.
		cameras.add(recFolder.getName());
		return cameras;
	}

	@Override
	public String getCameraIp(String camName) {
		return recFolder.getPath();
	}

	@Override
	public void setIQrecVer(IQrecorderVersion iqRecVer) {
	}
}
