/*
 * Holds a frame's minute, second and millisecond, rebuilt into milliseconds of the hour or printed
 * as mm:ss.mmm.
 */
package com.SollaNia.IQRecorder;

// Time of a frame within its hour
public class FrameTimestamp
{
	private int minute;
	private int second;
	private int millisecond;

	public FrameTimestamp(int minute, int msOfMinute)
	{
		this.minute = minute;
		// msOfMinute 12345 gives second 12, millisecond 345.
		this.second = msOfMinute / 1000;
		this.millisecond = msOfMinute % 1000;
	}

	public int getMsOfHour()
	{
		return (minute * 60 + second) * 1000 + millisecond;
	}

	public String toString()
	{
		return String.format("%02d:%02d.%03d", minute, second, millisecond);
	}
}
