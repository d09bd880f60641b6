// Stand-in for the phone maker's com.siemens.mp.ui.Image, which no registry serves.
// createRGBImage hands on to javax.microedition.lcdui.Image; mirrorImageHorizontally mirrors
// the pixels of such an image in place, in the emulator's own image buffer.
package com.siemens.mp.ui;

import java.awt.image.BufferedImage;

public class Image
{
	/** Mode 5: one byte per pixel, RRRGGGBB; 0xC0 is transparent. */
	public static javax.microedition.lcdui.Image createRGBImage(byte[] pixels, int width, int height, int mode)
	{
		int[] argb = new int[width * height];
		for (int i = 0; i < argb.length; i++)
		{
			int p = pixels[i] & 0xFF;
			if (p == 0xC0) continue;
			argb[i] = 0xFF000000 | ((p >> 5) * 255 / 7) << 16 | ((p >> 2 & 7) * 255 / 7) << 8 | (p & 3) * 255 / 3;
		}
		return javax.microedition.lcdui.Image.createRGBImage(argb, width, height, true);
	}

	public static void mirrorImageHorizontally(javax.microedition.lcdui.Image image)
	{
		// the emulator's image class may stand in another class loader than this one: reach its
		// java.awt image by name
		BufferedImage img;
		try { img = (BufferedImage) image.getClass().getMethod("getImage").invoke(image); }
		catch (Exception e) { throw new RuntimeException(e.toString()); }
		int w = img.getWidth();
		int[] row = new int[w];
		for (int y = 0; y < img.getHeight(); y++)
		{
			img.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w / 2; x++)
			{
				int t = row[x];
				row[x] = row[w - 1 - x];
				row[w - 1 - x] = t;
			}
			img.setRGB(0, y, w, 1, row, 0, w);
		}
	}
}
