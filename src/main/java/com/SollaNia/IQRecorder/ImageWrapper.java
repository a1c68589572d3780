/*
 * Holds one decoded frame for display with its date, hour, timestamp, recording type and event
 * index. The constructor can rescale the image to a fixed 16:9 size and turns the date into a
 * month/day/year string.
 */
package com.SollaNia.IQRecorder;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class ImageWrapper {
	private byte[] imageBytes;
	private BufferedImage image;
	private String monDateYear;
	private String rawDateStr;
	private int hour;
	private FrameTimestamp timestamp;
	private MinuteFileInfo.RecordingType type;
	
	// Index of Event
	private int eventIndex = -1;
	
	
	/**
	 * dateStr must begin with six digits, or the parse exceptions leave the constructor. "120604"
	 * gives "6/4/2012", with no zero padding and always in the 2000s.
	 */
	public ImageWrapper(BufferedImage img, String dateStr, int hr, FrameTimestamp timestamp, MinuteFileInfo.RecordingType recType, int eventIdx, boolean adjustToWideScreen) {
		rawDateStr = dateStr;
		image = ResizeToWideScreen(adjustToWideScreen, img);

		int year = Integer.parseInt("20" + dateStr.substring(0, 2));
		int month = Integer.parseInt(dateStr.substring(2, 4));
		int date = Integer.parseInt(dateStr.substring(4, 6));
		
		// dateStr is yyMMdd, e.g. 120604
		monDateYear = String.format("%s/%s/%s", month, date, year);
		hour = hr;
		this.timestamp = timestamp;
		this.type = recType;
		this.eventIndex = eventIdx;
	}

	/**
	 * 496*9 = 279*16 = 4464, so the output is exactly 16:9. The whole source is stretched onto it
	 * with bilinear smoothing, not cropped. An image that is already 16:9, at any size, is
	 * returned unchanged, as is any image when adjustToWideScreen is false.
	 */
	public static BufferedImage ResizeToWideScreen(boolean adjustToWideScreen, BufferedImage img) {
		if ((adjustToWideScreen) && (img.getWidth() * 9 != img.getHeight() * 16)) {
			BufferedImage newImage = new BufferedImage(496, 279, img.getType());
	        Graphics2D graphics2D = newImage.createGraphics();
	        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	        graphics2D.drawImage(img, 0, 0, 496, 279, 0, 0, img.getWidth(), img.getHeight(), null);
	        graphics2D.dispose();
	        
	        return newImage;
		}
		else {
			return img;
		}
	}
	
	public BufferedImage getImage(){
		return image;
	}
	
	public FrameTimestamp getTimestamp(){
		return timestamp;
	}
	
	public String getDisplayDateStr(){
		return monDateYear;
	}
	
	public String getRawDateStr(){
		return rawDateStr;
	}
	
	public int getHour(){
		return hour;
	}

	public MinuteFileInfo.RecordingType getType() {
		return type;
	}
	
	public int getEventIndex(){
		return eventIndex;
	}

	public byte[] getImageBytes() {
		return imageBytes;
	}
}
