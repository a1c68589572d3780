// Stand-in for the SWT Designer's SwingResourceManager: loads an icon or image from the resource beside a class.
package com.swtdesigner;

import java.awt.Image;

import javax.swing.ImageIcon;

public class SwingResourceManager
{
	public static ImageIcon getIcon(Class<?> clazz, String path)
	{
		return new ImageIcon(clazz.getResource(path));
	}

	public static Image getImage(Class<?> clazz, String path)
	{
		return getIcon(clazz, path).getImage();
	}
}
