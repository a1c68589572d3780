/*
 * Turns a recording file name and size into its minute and recording type, returning null when the
 * name misses the pattern or DataDelegator.isRecDateFolder rejects its six-digit date; instances
 * sort by name.
 */
package com.SollaNia.IQRecorder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// A minute file: <camera>-<yyMMdd>-<mm>.iqrec (continuous) or .iqr (event), with .tmp while it is written
public class MinuteFileInfo implements Comparable<MinuteFileInfo>
{
	public enum RecordingType
	{
		Continuous,
		Event
	}

	/**
	 * Group 1 is the date, group 2 a minute 00 to 59, group 3 picks the type; a trailing .tmp is
	 * accepted but not kept.
	 */
	private static final Pattern NAME_PATTERN = Pattern.compile(".+-(\\d{6})-([0-5]\\d)\\.(iqrec|iqr)(\\.tmp)?");
	private String name;
	private long size;
	private int minute;
	private RecordingType type;

	// null when the name is no recording
	public static MinuteFileInfo parse(String name, long size)
	{
		Matcher matcher = NAME_PATTERN.matcher(name);
		if (!matcher.matches() || !DataDelegator.isRecDateFolder(matcher.group(1)))
		{
			return null;
		}
		MinuteFileInfo info = new MinuteFileInfo();
		info.name = name;
		info.size = size;
		info.minute = Integer.parseInt(matcher.group(2));
		info.type = matcher.group(3).equals("iqr") ? RecordingType.Event : RecordingType.Continuous;
		return info;
	}

	public String getName()
	{
		return name;
	}

	public long getSize()
	{
		return size;
	}

	public int getMinute()
	{
		return minute;
	}

	public RecordingType getType()
	{
		return type;
	}

	public int compareTo(MinuteFileInfo other)
	{
		// Zero-padded minutes make names of one camera and date sort in minute order.
		return name.compareTo(other.name);
	}

	public String toString()
	{
		return name;
	}
}
