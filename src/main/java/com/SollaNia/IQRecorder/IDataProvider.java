/*
 * Contract for recording sources: list folders, fetch byte ranges of minute files, name cameras
 * and their addresses, and set the recorder version.
 */
package com.SollaNia.IQRecorder;

import com.enterprisedt.net.ftp.RemoteFile;

import java.util.List;

public interface IDataProvider{
	public void stop();
	public List<RemoteFile> listDir(String dirPath);
	public byte[] downloadFrameBytes(String camera, String dateDir, String hourDir, String minFileName, int offset, int numBytes);
	public List<String> getCameras();
	public String getCameraIp(String camName);
	public void setIQrecVer(IQrecorderVersion iqRecVer);
}
