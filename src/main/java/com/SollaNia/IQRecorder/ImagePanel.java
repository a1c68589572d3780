/*
 * Swing panel that draws one image over its inner area, with click zoom and drag panning when it
 * is set up as a playback panel. Its state is a zoom level, the drawn size (targetWidth,
 * targetHeight) and a top-left anchor: the mouse handlers change these and paintComponent draws
 * from them, rescaling them when the panel is resized. Images that are not 4:3 keep their
 * proportions, because the fitted side is recomputed and then centered or kept inside the panel. A
 * "Loading..." label sits at the top left, and toggleLoadingLabel shows or hides it.
 */
package com.SollaNia.IQRecorder;

import com.swtdesigner.SwingResourceManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.MouseInputAdapter;

public class ImagePanel extends JPanel {
	private Image currentImage;
	// 8 click times, double zoom size, for magnifing
	private final double zoomFactor = Math.pow(2, 1.0 / 8);
	/**
	 * A finished click leaves this at 1 or above; 1 means the image fits the inner area.
	 */
	private double currentZoom = 1;
	/**
	 * Panel size minus a 2-pixel margin on each side, matching the resting anchor of 2.
	 */
	private int displayWidth;
	private int displayHeight;
	// top left corner of the drawn image
	private int anchorX = 2;
	private int anchorY = 2;
	/**
	 * Drawn size of a 4:3 image, equal to the display size times currentZoom; for other images one
	 * side is derived from it in paintComponent.
	 */
	private double targetHeight;
	private double targetWidth;
	private boolean isPlaybackPanel;
	/**
	 * Offset of the mouse press from the anchor, so that dragging moves the image with the cursor.
	 */
	private int dragFromX = 0;
	private int dragFromY = 0;
	private final JLabel lblLoading = new JLabel();
	private Cursor zoomCursor;
	
	/**
	 * The cursor icon is loaded relative to PlaybackPanel's class, and the cursor hotspot is the
	 * icon's top-left corner.
	 */
	public ImagePanel() {
		setBevelBorder();
		
		try {
			jbInit();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		ImageIcon img = SwingResourceManager.getIcon(PlaybackPanel.class, "Image/magplus.gif");
		Image magplusImg = img.getImage();
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		zoomCursor = toolkit.createCustomCursor(magplusImg, new Point(0, 0), "zoomCursor"); 
	}

	/**
	 * Forwards events to the panel's handlers; separate instances are registered for motion events
	 * and for press and click events.
	 */
	private class ThisMouseListener extends MouseInputAdapter {
		public void mousePressed(final MouseEvent e) {
			this_mousePressed(e);
		}

		public void mouseClicked(final MouseEvent e) {
			this_mouseClicked(e);
		}

		public void mouseDragged(final MouseEvent e) {
			this_mouseDragged(e);
		}
	}

	private void jbInit() throws Exception {
		addMouseMotionListener(new ThisMouseListener());
		// With no layout manager, the label is placed only by the bounds set below.
		setLayout(null);
		addMouseListener(new ThisMouseListener());
		add(lblLoading);
		lblLoading.setForeground(new Color(51, 153, 153));
		lblLoading.setFont(new Font("", Font.BOLD, 14));
		lblLoading.setText("Loading...");
		lblLoading.setBounds(10, 15, 95, 25);
	}

	private void setBevelBorder()
	{
		//Create border with inner bevel.
		Border raisedBevel = BorderFactory.createRaisedBevelBorder();
		Border loweredBevel = BorderFactory.createLoweredBevelBorder();
		Border compBorder = BorderFactory.createCompoundBorder(raisedBevel, loweredBevel);
		setBorder(compBorder);
	}
	
	/**
	 * Reads getWidth and getHeight, so the values are meaningful only once the panel is sized;
	 * paintComponent re-derives them on any later resize.
	 */
	public void init(boolean isPlaybackPanel)
	{
		this.isPlaybackPanel = isPlaybackPanel;
		displayWidth = getWidth() - 4;
		displayHeight = getHeight() - 4;
		targetWidth = displayWidth;
		targetHeight = displayHeight;
	}

	public void setZoomCursor()
	{
		setCursor(zoomCursor); 
	}
	
	public void displayImage(Image img) {
		currentImage = img;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		// resize image area
		int currentWidth = getWidth() - 4;
		int currentHeight = getHeight() - 4;
		
		if (displayWidth != currentWidth || displayHeight != currentHeight) {
			if (currentZoom > 1) {
				anchorX = (int) (anchorX * (currentWidth * 1.0 / displayWidth));
				anchorY = (int) (anchorY * (currentHeight * 1.0 / displayHeight));
			}
			
			displayWidth = currentWidth;
			displayHeight = currentHeight;
			targetWidth = displayWidth * currentZoom;
			targetHeight = displayHeight * currentZoom;
		}

		if (currentImage != null) {
			int imgHeight = currentImage.getHeight(null);
			int imgWidth = currentImage.getWidth(null);

			// The integer cross-multiplication tests for exactly 4:3; 640x480 gives 1920 on both
			// sides.
			if (imgHeight * 4 != imgWidth * 3) {
				if ((imgWidth * 3) > (imgHeight * 4)) { // wider than 4x3
					// For a 1600x900 image drawn 400 wide, the height is round(900/1600*400) =
					// 225; with a display height of 300 it is centered at round(75/2.0) = 38.
					int adjustedTargetHeight = (int) Math.round(imgHeight * 1.0 / imgWidth * targetWidth);
					int adjustedAnchorY = (int) Math.round((targetHeight - adjustedTargetHeight) / 2.0 + anchorY);
					
					if (adjustedTargetHeight < displayHeight) { // fits vertically, center it
						adjustedAnchorY = (int) Math.round((displayHeight - adjustedTargetHeight) / 2.0);
					}
					else { // taller than the display
						// When the image is taller than the display, its bottom edge is pulled
						// down to the display bottom if it rises above it, and its top edge is
						// held at the margin of 2 or above.
						int targetY = adjustedAnchorY + adjustedTargetHeight;
						if (targetY < displayHeight) {
							adjustedAnchorY = adjustedAnchorY + (displayHeight - targetY);
						}

						if (adjustedAnchorY > 2) {
							adjustedAnchorY = 2;
						}
					}

					g.drawImage(currentImage, anchorX, adjustedAnchorY, (int) Math.round(targetWidth), adjustedTargetHeight, null);
				} else { // narrower than 4x3
					// A 720x720 image at a target height of 300 is 300 wide; with a display width
					// of 400 it is centered at x = 50.
					int adjustedTargetWidth = (int) Math.round(imgWidth * 1.0 / imgHeight * targetHeight);
					int adjustedAnchorX = (int) Math.round((targetWidth - adjustedTargetWidth) / 2.0 + anchorX);
					
					if (adjustedTargetWidth < displayWidth) { // fits horizontally, center it
						adjustedAnchorX = (int) Math.round((displayWidth - adjustedTargetWidth) / 2.0);
					}
					else { // wider than the display
						int targetX = adjustedAnchorX + adjustedTargetWidth;
						if (targetX < displayWidth) {
							adjustedAnchorX = adjustedAnchorX + (displayWidth - targetX);
						}					
						
						if (adjustedAnchorX > 2) {
							adjustedAnchorX = 2;
						}
					}

					g.drawImage(currentImage, adjustedAnchorX, anchorY, adjustedTargetWidth, (int) Math.round(targetHeight), null);
				}
			} else { // image is 4x3
				g.drawImage(currentImage, anchorX, anchorY, (int) Math.round(targetWidth), (int) Math.round(targetHeight), null);
			}
		}
	}

	/**
	 * Returns to zoom 1 with the image at the margin; callers need no other reset.
	 */
	public void restoreFullView()
	{
		anchorX = 2;
		anchorY = 2;
		targetWidth = displayWidth;
		targetHeight = displayHeight;
		currentZoom = 1;
		
		repaint();
	}
	
	/**
	 * Zooms about the click point: the new anchor is click - (click - anchor) * newWidth /
	 * oldWidth, so clicking at 200 with anchor 2 while going from 400 to about 436.2 wide gives
	 * 200 - int(215.9) = -15.
	 */
	protected void this_mouseClicked(MouseEvent e) {
		if(!isPlaybackPanel)
			return;
		
		int clickX = e.getX();
		int clickY = e.getY();
		double currentWidth = targetWidth;
		double currentHeight = targetHeight;
		
		if (SwingUtilities.isLeftMouseButton(e) || SwingUtilities.isRightMouseButton(e)) {
			if (SwingUtilities.isRightMouseButton(e)) { // shrink
				currentZoom = currentZoom / zoomFactor;
			} else { // enlarge
				currentZoom = currentZoom * zoomFactor;
			}//end of if..else
			Logger.log("currentZoom: " + currentZoom);
			if (currentZoom >= 1) {
				targetHeight = displayHeight * currentZoom;
				targetWidth = displayWidth * currentZoom;
				if (currentZoom > 1) {
					anchorX = clickX - (int) ((clickX - anchorX) * targetWidth / currentWidth);
					anchorY = clickY - (int) ((clickY - anchorY) * targetHeight / currentHeight);
					
					// The anchor may not pass the margin, and the image's right and bottom edges
					// may not end inside the display, so no gap opens at the edges.
					if (anchorX > 2) {
						anchorX = 2;
					}
					
					if (anchorY > 2) {
						anchorY = 2;
					}
					int cordX = (int) targetWidth + anchorX;
					if (cordX < displayWidth) {
						anchorX = anchorX + (displayWidth - cordX);
					}
					int cordY = (int) targetHeight + anchorY;
					if (cordY < displayHeight) {
						anchorY = anchorY + (displayHeight - cordY);
					}					
				} else if (currentZoom == 1) { // shrink to 1:1
					anchorX = 2;
					anchorY = 2;
				}
				
				repaint();
				setBevelBorder();
			} else { // <1
				currentZoom = 1;
				anchorX = 2;
				anchorY = 2;
			}
		}
	}

	protected void this_mousePressed(MouseEvent e) {

		int x = e.getX(), y = e.getY();

		dragFromX = x - anchorX;
		dragFromY = y - anchorY;
		
	}

	/**
	 * The zoom changes only through clicks, which act only on a playback panel, so other panels
	 * never pan.
	 */
	protected void this_mouseDragged(MouseEvent e) {
		if (currentZoom == 1) {
			return;
		}
		boolean doRepaint = false;
		int tempCordX = e.getX() - dragFromX;
		int tempCordY = e.getY() - dragFromY;
		// Each axis takes the new anchor only if the image still reaches past the display edge and
		// its leading edge stays left of or above the margin; otherwise that axis keeps its old
		// anchor.
		if (targetWidth + tempCordX > displayWidth && tempCordX < 2) {
			doRepaint = true;
			anchorX = tempCordX;
		}
		if (targetHeight + tempCordY > displayHeight && tempCordY < 2) {
			doRepaint = true;
			anchorY = tempCordY;
		}
		if (doRepaint) {
			repaint();
		}
	}
	
	/**
	 * The background is white while loading and gray otherwise.
	 */
	protected void toggleLoadingLabel(boolean visible)
	{
		lblLoading.setVisible(visible);
		
		if (!visible)
		{
			setBackground(Color.GRAY);
		}
		else
		{
			setBackground(Color.WHITE);
		}
	}
}
