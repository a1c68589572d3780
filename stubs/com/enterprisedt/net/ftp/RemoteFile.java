// Stand-in for edtFTPj's RemoteFile (a later edtFTPj than 1.5.3, the one served): a listed file's name, kind and size.
package com.enterprisedt.net.ftp;

public class RemoteFile
{
	private String name;
	private boolean isDir;
	private long size;

	public RemoteFile(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isDir()
	{
		return isDir;
	}

	public void setDir(boolean isDir)
	{
		this.isDir = isDir;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}
}
