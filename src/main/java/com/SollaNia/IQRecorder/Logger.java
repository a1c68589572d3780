package com.SollaNia.IQRecorder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class Logger
{
	private static PrintWriter logFile;

	// from now on, each line is also appended to IQrecorder.log in the user's home folder
	public static void enableLogToFile()
	{
		try
		{
			logFile = new PrintWriter(new FileWriter(new File(System.getProperty("user.home"), "IQrecorder.log"), true), true);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static synchronized void log(String msg)
	{
		System.out.println(msg);
		if (logFile != null)
		{
			logFile.println(msg);
		}
	}
}
