/*
 * Fetches recordings from one camera over plain HTTP: folder and file listings are read from the
 * server's HTML index pages, and frame data is read as byte ranges of minute files. setup must run
 * before listDir or downloadFrameBytes, because both build their URLs from the host and recording
 * root it stores. The recorder version is shared state. It starts at Ver1_0, can be set through
 * setIQrecVer, and is switched to Ver2_0 inside listDir when a file line is plain text rather than
 * an HTML table row. downloadFrameBytes picks its request style from that version, so the style it
 * uses depends on whether such a listing was read first.
 */
package com.SollaNia.IQRecorder;

import com.enterprisedt.net.ftp.RemoteFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import java.util.Base64;

public class HttpDataProvider implements IDataProvider {
	private String camName;
	private String camDnsOrIp;
	private String userName;
	private String password;
	private boolean isStandalone;
	/**
	 * Default recording root, the first path segment after the host; setup replaces it only when
	 * given a non-null value.
	 */
	private String recRoot = "hdisk";
	/**
	 * Folder under the recording root that holds the date folders; every request path starts with
	 * it.
	 */
	private  static String IQRECDIR = "iqrecorder";
	private IQrecorderVersion iqRecVersion;
	
	/**
	 * The version starts as Ver1_0 until a listing or setIQrecVer changes it.
	 */
	protected HttpDataProvider(boolean isStandalone)
	{
		this.isStandalone = isStandalone;
		iqRecVersion = IQrecorderVersion.Ver1_0;
	}

	/**
	 * Each method opens its own connection and disconnects it before returning, so nothing stays
	 * open to release here.
	 */
	@Override
	public void stop() {
	}

	/**
	 * Returns an array of exactly numBytes bytes, or null when fewer arrive or the request fails.
	 */
	@Override
	public byte[] downloadFrameBytes(String camera, String dateDir, String hourDir, String minFileName, int offset, int numBytes) {
		if (iqRecVersion == IQrecorderVersion.Ver2_0)
			return downloadFrameBytesVer20 (camera, dateDir, hourDir, minFileName, offset, numBytes);
		else
			return downloadFrameBytesVer10 (camera, dateDir, hourDir, minFileName, offset, numBytes);
	}

	private byte[] downloadFrameBytesVer10(String camera, String dateDir, String hourDir, String minFileName, int offset, int numBytes)
	{
		HttpURLConnection conn = null;
		InputStream inStream = null;
		byte[] buffer = null;

		try
		{
			// version 1.0 takes the start position as an "offset" query parameter
			String path = IQRECDIR + "/" + dateDir + "/" + hourDir + "/" + minFileName;
			URL url = new URL(String.format("http://%s/%s/%s?offset=%s", camDnsOrIp, recRoot, path, offset)); 
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			
			if (isStandalone)
			{
				// HTTP Basic credentials are the Base64 of "user:password", and they are sent only
				// in standalone mode.
				String userPw = userName + ":" + password;
				String credential = Base64.getEncoder().encodeToString(userPw.getBytes());
				conn.setRequestProperty("Authorization", "Basic " + credential);
			}
			
			conn.connect();
			inStream = conn.getInputStream();

			int readCnt = 0;
			buffer = new byte[numBytes];
			 
			// Reads until the buffer is full: asking for 1000 bytes and getting 600 then 400 gives
			// 1000 and ends the loop, while an end of stream after 600 sets -1 and stops it.
			readCnt = inStream.read(buffer, 0, numBytes);
	        while(readCnt > 0 && readCnt < numBytes)
	        {
	            int cnt = inStream.read(buffer, readCnt, numBytes - readCnt);
	            readCnt = (cnt < 0) ? -1 : readCnt + cnt;
	        }	        	        
	        // A first read of 0 or -1 also lands here when numBytes is above 0; with numBytes of 0
	        // the read returns 0 and an empty array is returned.
	        if (readCnt < numBytes)
	        {
	            buffer = null; // the response ended before all bytes came
	        }
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			buffer = null; // a response cut off, like a short one, gives no bytes
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (inStream != null)
			{
				try
				{
					inStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			if (conn != null) {conn.disconnect();}
		}

		return buffer;
	}
	
	/**
	 * With offset 4096 and numBytes 1000 the header is "bytes=4096-5096"; only the first 1000
	 * bytes of the reply are read into the buffer.
	 */
	private byte[] downloadFrameBytesVer20(String camera, String dateDir, String hourDir, String minFileName, int offset, int numBytes)
	{
		HttpURLConnection httpConnection = null;
		InputStream inStream = null;
		byte[] buffer = null;

		try
		{
			// version 2.0 takes the byte range as a "Range" header
			String path = IQRECDIR + "/" + dateDir + "/" + hourDir + "/" + minFileName;
			URL url = new URL(String.format("http://%s/%s/%s", camDnsOrIp, recRoot, path)); 
			httpConnection = (HttpURLConnection)url.openConnection();
			httpConnection.setRequestMethod("GET");
		    httpConnection.setRequestProperty("Range", String.format("bytes=%s-%s", offset, (offset + numBytes)));
			
			if (isStandalone)
			{
				String userPw = userName + ":" + password;
				String credential = Base64.getEncoder().encodeToString(userPw.getBytes());
				httpConnection.setRequestProperty("Authorization", "Basic " + credential);
			}
			
			httpConnection.connect();
			inStream = httpConnection.getInputStream();

			int readCnt = 0;
			buffer = new byte[numBytes];
			 
			readCnt = inStream.read(buffer, 0, numBytes);
	        while(readCnt > 0 && readCnt < numBytes)
	        {
	            int cnt = inStream.read(buffer, readCnt, numBytes - readCnt);
	            readCnt = (cnt < 0) ? -1 : readCnt + cnt;
	        }	        	        
	        if (readCnt < numBytes)
	        {
	            buffer = null; // the response ended before all bytes came
	        }
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			buffer = null; // a response cut off, like a short one, gives no bytes
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (inStream != null)
			{
				try
				{
					inStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			if (httpConnection != null) {httpConnection.disconnect();}
		}

		return buffer;
	}
	
	/**
	 * Only names that DataDelegator accepts as a date folder or an hour folder count as
	 * directories in listings.
	 */
	private static boolean isIqrecDir(String dirName)
	{
		return DataDelegator.isRecDateFolder(dirName) || DataDelegator.isRecHourFolder(dirName); 
	}

	/**
	 * Returns null when the page has no links or the request fails before the list is made.
	 */
	@Override
	public List<RemoteFile> listDir(String dirPath) {
		List<RemoteFile> files = null;
		HttpURLConnection conn = null;
		BufferedReader reader = null;
		
		try
		{
			// the first path element is replaced by the recorder directory
			String[] pathElements = dirPath.split("/");
			StringBuilder sbPath = new StringBuilder(IQRECDIR);
			for(int i=1; i<pathElements.length; i++)
			{
				sbPath.append("/" + pathElements[i]);
			}
			
			URL url = new URL(String.format("http://%s/%s/%s/", camDnsOrIp, recRoot, sbPath.toString())); //  /iqrecorder/111213/08
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			// Turning off caching makes a repeated listing of the same folder go to the server
			// again.
			conn.setUseCaches(false); 
		    conn.setDefaultUseCaches (false);
		    
			if (isStandalone)
			{
				String userPw = userName + ":" + password;
				String credential = Base64.getEncoder().encodeToString(userPw.getBytes());
				conn.setRequestProperty("Authorization", "Basic " + credential);
			}

			conn.connect();
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			String line = reader.readLine();
			ArrayList<String> lines = new ArrayList<String>();
			while(line != null)
			{
				line = line.toLowerCase(); // lower case
				// Lowercasing makes the tag search and the extension checks below ignore case;
				// each kept line is treated as holding one link.
				if(line.indexOf("href") >= 0) // get links
					lines.add(line.trim());
				
				line = reader.readLine();
			}

			if (lines.size() > 0)
			{
				files = new ArrayList<RemoteFile>();

				for(int i=0; i<lines.size(); i++)
				{
					line = lines.get(i);
					// The name is the text between the last ">" before "</a>" and "</a>", so a
					// link ending ">hj1-130722-14.iqrec</a>" yields hj1-130722-14.iqrec.
					String name = line.substring(0, line.indexOf("</a>"));
					name = name.substring(name.lastIndexOf(">") + 1).toLowerCase();
					// Folder links end in a slash, so "130722/" becomes "130722".
					if (name.endsWith("/")) 
						name = name.substring(0, name.indexOf("/"));
					
					boolean isDir = isIqrecDir(name);
					RemoteFile file = null;
					
					// Links that are neither recognised folders nor recording or temporary
					// recording files, such as sort or parent links, are dropped.
					if (isDir || name.endsWith(".iqrec") || name.endsWith(".iqr") || name.endsWith(".iqrec.tmp") || name.endsWith(".iqr.tmp")) 
					{
						file = new RemoteFile(name);
						file.setName(name);
						file.setDir(isDir);

						if (!isDir) {
							// Reading the size can also switch this provider to Ver2_0 downloads.
							file.setSize(getRecFileSize(line)); // if it's a recording file, need file size for download to local
						} // if it's a folder, no need file size
						
						files.add(file);
					}
				}
				
				Logger.log("HttpDataProvider.ListDir: " + dirPath + ", subDir/files count: " + files.size());
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			if (conn != null){conn.disconnect();}
		}

		return files;
	}
	
	/**
	 * Returns 0 when the line is null, the size field cannot be found or it does not parse.
	 */
	private int getRecFileSize(String line)
	{
		//<tr><td><img src="/icons/image2.gif" /></td><td><a href="hj1-130722-14.iqrec">hj1-130722-14.iqrec</a></td><td align="right">305310    </td><td>-    </td><td> 5087K</td></tr>
		int size = 0;
		String sizeStr = null;
		
		if (line != null)
		{
			if (line.lastIndexOf("</td>") > 0)
			{
				// Splitting the sample row on "</td>" gives the icon cell, the link cell, then
				// `<td align="right">305310    `, so index 2, cut after its last ">" and trimmed,
				// is "305310".
				sizeStr = line.split("</td>")[2];
				sizeStr = sizeStr.substring(sizeStr.lastIndexOf(">") + 1).trim();
			}
			else
			{
				// Above is old version(1.0) listing as an HTML table, below is new version(2.0) as plain text
				// before the link; the size is its third field
				iqRecVersion = IQrecorderVersion.Ver2_0;
				// Setting Ver2_0 here makes every later downloadFrameBytes call send a Range
				// header instead of an offset query. The text before the link must split into
				// exactly six whitespace-separated fields, or the size stays 0.
				String recFileInfo = line.substring(0, line.indexOf("<a"));
				
				String[] infoAry = recFileInfo.split("\\s+");
				if (infoAry.length == 6)
				{
					sizeStr = infoAry[2];
				}
			}	
		}

		if (sizeStr != null)
		{
			try
			{
				// Text that is not a number or does not fit an int is printed and leaves the size
				// at 0.
				size = Integer.parseInt(sizeStr);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return size;
	}

	/**
	 * A one-element list holding the camera name from setup, which is null if setup was never
	 * called.
	 */
	@Override
	public List<String> getCameras() {
		List<String> cameras = new ArrayList<String>();
		cameras.add(camName);
		
		return cameras;
	}

	public void setup(String camera, String camIp, String recRoot, String userName, String password) {
		camName = camera;
		camDnsOrIp = camIp;
		if (recRoot != null)
			this.recRoot = recRoot;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Returns the single host from setup, whatever name is passed.
	 */
	@Override
	public String getCameraIp(String camName) {
		return camDnsOrIp;
	}

	/**
	 * A later listing with plain-text file lines can still switch the version to Ver2_0.
	 */
	@Override
	public void setIQrecVer(IQrecorderVersion iqRecVer) {
		iqRecVersion = iqRecVer;
	}

}
