/*
 * Reads recordings from an FTP server under recRoot/iqrecorder and keeps one connection in
 * ftpClient for both listing and downloading. getClient checks that connection with a NOOP before
 * each use and reconnects when the check fails, trying the alternate host if the first cannot be
 * reached. hostInUse records which host answered. downloadFrameBytes fetches a whole minute file
 * once and serves later byte ranges of the same path from memory, so reading a file's frames in
 * order costs one transfer.
 */
package com.SollaNia.IQRecorder;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.RemoteFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FtpDataProvider implements IDataProvider {
	private String camName;
	private String ftpHost;
	private String ftpAltHost;
	private String hostInUse;
	private int ftpPort;
	private String userName;
	private String password;
	private String recRoot;
	private  static String IQRECDIR = "iqrecorder";
	private FTPClient ftpClient;
	// the last minute file downloaded, from which its frames are cut
	private String minFilePath;
	private byte[] minFileBytes;

	protected FtpDataProvider(String camera, String host, int port, String altHost, String recRoot, String userName, String password)
	{
		camName = camera;
		ftpHost = host;
		// A port of 0 means the FTP default, 21.
		ftpPort = (port == 0) ? 21 : port;
		ftpAltHost = altHost;
		this.recRoot = recRoot;
		this.userName = userName;
		this.password = password;
	}

	// connects to the FTP host, and when that fails to the alternate host; again when the server has closed the connection
	private FTPClient getClient() throws Exception
	{
		try
		{
			if (ftpClient != null)
			{
				// A NOOP on a connection the server has closed throws; clearing the client makes
				// the code below reconnect.
				ftpClient.noOperation();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ftpClient = null;
		}
		if (ftpClient == null)
		{
			try
			{
				ftpClient = connect(ftpHost);
			}
			catch (Exception e)
			{
				// Without an alternate host the first failure goes to the caller; otherwise only a
				// failure of the alternate host does.
				if (ftpAltHost == null)
				{
					throw e;
				}
				e.printStackTrace();
				ftpClient = connect(ftpAltHost);
			}
		}
		return ftpClient;
	}

	private FTPClient connect(String host) throws Exception
	{
		Logger.log("FtpDataProvider: connecting to " + host + ":" + ftpPort);
		FTPClient client = new FTPClient(host, ftpPort);
		client.login(userName, password);
		client.setType(FTPTransferType.BINARY);
		client.setConnectMode(FTPConnectMode.PASV);
		// Set only after login succeeds, so getCameraIp reports the host that actually connected.
		hostInUse = host;
		return client;
	}

	@Override
	public void stop() {
		try
		{
			if (ftpClient != null)
			{
				ftpClient.quit();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public byte[] downloadFrameBytes(String camera, String dateDir, String hourDir, String minFileName, int offset, int numBytes) {
		try
		{
			String path = recRoot + "/" + IQRECDIR + "/" + dateDir + "/" + hourDir + "/" + minFileName;
			// A download happens only when the path changes. minFilePath is set after get returns,
			// so a failed download is tried again on the next call.
			if (!path.equals(minFilePath))
			{
				minFileBytes = getClient().get(path);
				minFilePath = path;
			}
			// For a 1000-byte file, offset 990 with 20 bytes reaches 1010 and gives null instead
			// of a short array.
			return (offset + numBytes <= minFileBytes.length) ? Arrays.copyOfRange(minFileBytes, offset, offset + numBytes) : null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public List<RemoteFile> listDir(String dirPath) {
		try
		{
			// the first path element is replaced by the recorder directory
			String path = recRoot + "/" + IQRECDIR + dirPath.replaceFirst("^[^/]*", "");
			List<RemoteFile> files = new ArrayList<RemoteFile>();
			// For "IQrec/261211" the listed path is recRoot + "/iqrecorder/261211".
			for (FTPFile ftpFile : getClient().dirDetails(path))
			{
				RemoteFile file = DataDelegator.toRemoteFile(ftpFile.getName(), ftpFile.isDir(), ftpFile.size());
				if (file != null)
				{
					files.add(file);
				}
			}
			Logger.log("FtpDataProvider.ListDir: " + dirPath + ", subDir/files count: " + files.size());
			return files;
		}
		catch (Exception e)
		{
			// Any failure, including a connection that cannot be made, gives null, which
			// DataDelegator.listDir turns into an empty list and a status message.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public List<String> getCameras() {
		List<String> cameras = new ArrayList<String>();
		cameras.add(camName);
		return cameras;
	}

	@Override
	public String getCameraIp(String camName) {
		// Null until a connection has been made.
		return hostInUse;
	}

	@Override
	public void setIQrecVer(IQrecorderVersion iqRecVer) {
	}
}
