import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 A frame set is loaded from two resources:
 - frame info: frame sizes, frame table and collision rectangles
 - image data: a header, the palettes and the 4-bit frame bitmaps
*/
class FrameSet
{
	/**
	 * Four bytes per frame: width, height, rotation point x, rotation point y. draw() indexes this
	 * array with a value that is already frame * 4.
	 */
	byte[] frameSizes;
	byte[] rowData;
	short[] frameTable;
	Image[] images;
	
	
	/**
	 * Shared scratch buffers reused for every frame. They must be allocated before load() is
	 * called, with room for the largest frame's padded pixel count.
	 */
	static short[] nibbles = null;
	static byte[] pixels = null;
	
	static FrameSet[] instances;
	
	
	final void load(byte[] palData, byte[] data)
	{
		short numFrames;
		int compr, combinedFrameDataSize = 0;
		int i, pos = 0;
		
		/* Frame sizes - 1 byte for width, 1 byte for height, 2 bytes for rotation point offsets (from top/left corner) -
		  byte offsets: 0 = width, 1 = height, 2 = rotation point x, 3 = rotation point y
		*/
		numFrames = (short) ((data[pos + 0] & 0xFF) + ((data[pos + 1] & 0xFF) * 256));
		pos += 2;
		frameSizes = new byte[numFrames * 4];
		final int[] frameRemOfs = new int[numFrames];
		System.arraycopy(data, pos, frameSizes, 0, frameSizes.length);
		pos += frameSizes.length;
		
		// Frame data offsets
		i = 0;
		for (short nFrame = 0; nFrame < numFrames; nFrame++)
		{
			// Offset in bytes from the start of the bitmaps. For example, a 3x5 frame takes (15 +
			// 1) / 2 = 8 bytes.
			frameRemOfs[nFrame] = i;
			
			int frameW = frameSizes[nFrame * 4 + 0] & 0xFF;
			int frameH = frameSizes[nFrame * 4 + 1] & 0xFF;
			compr = frameW * frameH;
			
			// An odd pixel count is padded to a whole byte
			if ((compr & 0x1) != 0) compr++;
			compr = compr >> 1; // 2 pixels per byte
			i += compr;
		}
		
		// Frame table
		short numFrameTableEntries = (short) ((data[pos + 0] & 0xFF) + ((data[pos + 1] & 0xFF) * 256));
		pos += 2;
		frameTable = new short[numFrameTableEntries * 2]; // 2 shorts per table entry
		
		// Collision rectangles
		final short numCollisionRects = (short) ((data[pos + 0] & 0xFF) + ((data[pos + 1] & 0xFF) * 256));
		pos += 2;
		rowData = new byte[numCollisionRects * 4];
		
		// Frame table entries: rect count and first rect index, each followed by its rects
		for (int nTableEntry = 0, nRect = 0; nTableEntry < numFrameTableEntries; nTableEntry++)
		{
			frameTable[nTableEntry * 2 + 0] = (short) (data[pos++] & 0xFF);
			// Entry layout: rect count, then index of the entry's first rect in rowData.
			// Rects are stored one after another, so indices keep counting up across entries.
			frameTable[nTableEntry * 2 + 1] = (short) nRect;
			for (short nEntryRect = 0; nEntryRect < frameTable[nTableEntry * 2 + 0]; nEntryRect++, nRect++)
			{
				rowData[nRect * 4 + 0] = (byte) (data[pos + 0] & 0xFF);
				rowData[nRect * 4 + 1] = (byte) (data[pos + 1] & 0xFF);
				rowData[nRect * 4 + 2] = (byte) (data[pos + 2] & 0xFF);
				rowData[nRect * 4 + 3] = (byte) (data[pos + 3] & 0xFF);
				pos += 4;
				
				
				// Divide by 6, rounding up
				rowData[nRect * 4 + 1] = (byte) (((rowData[nRect * 4 + 1] & 0xFF) + 5) / 6);
			}
		}
		
		// Palette (contains RGB color information into the 12 lsb, from msb: rrrrggggbbbb)
		i = 0;
		// The first four little-endian bytes are read here, but the value is never used.
		compr = ((palData[i + 0] & 0xFF)) + ((palData[i + 1] & 0xFF) << 8) +
		        ((palData[i + 2] & 0xFF) << 16) + ((palData[i + 3] & 0xFF) << 24);
		i += 4;
		final int numPals = palData[i++] & 0xFF; // first byte: amount of palettes
		final int numPalEntries = palData[i++] & 0xFF; // second byte: amount of palette entries
		short[] pal = null;
		for (int nPal = 0; nPal < numPals; nPal++)
		{
			if (nPal == 0) // first palette becomes active
			{
				pal = new short[numPalEntries];
				for (int nEntry = 0; nEntry < numPalEntries; nEntry++)
				{
					pal[nEntry] = (short) ((palData[i + 1] & 0xFF) << 8);
					pal[nEntry] += (short) (palData[i + 0] & 0xFF);
					i += 2;
				}
			}
			else
				i += numPalEntries * 2;
		}
		
		// Finally, create the images (frame bitmaps follow the palettes)
		images = new Image[numFrames];
		for (int nFrame = 0; nFrame < numFrames; nFrame++)
			images[nFrame] = decodeImage(palData, i + frameRemOfs[nFrame], nFrame, pal);
		pal = null;
		
	}
	
	
	private Image decodeImage(byte[] data, int startPos, int nFrame, short[] pal)
	{
		final int frameW = frameSizes[(nFrame << 2) + 0] & 0xFF;
		final int frameH = frameSizes[(nFrame << 2) + 1] & 0xFF;
		
		if (frameW <= 0 || frameH <= 0) return null; // don't process invalid
		
		final int size = frameW * frameH;
		int pos, compr;
		
		if (true)
		{
			int count = size;
			
			/* 4-bit palette index per pixel; an odd pixel count is padded to a whole byte */
			if ((count & 0x1) != 0) // odd?
				count++; // to even
			count = count >> 1; // 2 pixels per byte
			
			// Each byte holds two pixels, high nibble first; a padded odd frame writes one extra
			// entry past the pixel count.
			for (compr = startPos, count = startPos + count, pos = 0; compr < count; compr++)
			{
				nibbles[pos++] = (short) pal[(data[compr] & 0xF0) >> 4];
				nibbles[pos++] = (short) pal[ data[compr] & 0x0F];
			}
		}
		
		/* Convert to 8 bit RRRGGGBB; entries without a full top nibble become transparent */
		int r, g, b;
		final int nPixelCnt = size;
		final byte[] pixels = FrameSet.pixels;
		final short[] nibbles = FrameSet.nibbles;
		for (int nPixel = 0; nPixel < nPixelCnt; nPixel++)
		{
			if ((nibbles[nPixel] & 0xF000) != 0xF000)
			{
				pixels[nPixel] = (byte) 0xC0; // transparency "hard" index
				continue;
			}
			// Each 4-bit channel is cut to 3 bits by keeping its top two bits and moving its
			// lowest bit into bit 0. For example, red 0xA (1010) gives 100 | 0 = 4.
			r =  (((nibbles[nPixel] & 0x0C00) >> 9) | ((nibbles[nPixel] & 0x0100) >> 8)) & 0x07;
			g =  (((nibbles[nPixel] & 0x00C0) >> 5) | ((nibbles[nPixel] & 0x0010) >> 4)) & 0x07;
			// Blue keeps only 2 bits: its top two bits OR'd with its lowest bit, so 0xF gives 3.
			b =  (((nibbles[nPixel] & 0x000F) >> 2) | ((nibbles[nPixel] & 0x0001) >> 0)) & 0x03;
			pixels[nPixel] = (byte) (((r << 5) | (g << 2) | b) & 0xFF);
			// keep opaque pixels off the transparency index
			if (pixels[nPixel] == (byte) 0xC0)
				pixels[nPixel] = (byte) 0xE0;
		}
		
		Image img = null;
		// Mode 5 selects the 8-bit RRRGGGBB layout built above; any exception leaves the frame
		// without an image (null).
		try { img = com.siemens.mp.ui.Image.createRGBImage(pixels, frameW, frameH, 5); } catch (Exception e) {}
		return img;
		
	}
	
	
	/**
	 * Here frame is a byte offset into frameSizes (frame index * 4), so the image index is frame
	 * >> 2.
	 */
	final void draw(Graphics g, int frame, int rotPtX, int rotPtY, int flags)
	{
		int drawX = rotPtX, drawY = rotPtY;
		if ((flags & 0x1000000) != 0) // horizontal flip
			drawX -= frameSizes[frame + 0] - frameSizes[frame + 2];
		else
			drawX -= frameSizes[frame + 2];
		drawY -= frameSizes[frame + 3];
		final int frameW = frameSizes[frame + 0] & 0xFF;
		final int frameH = frameSizes[frame + 1] & 0xFF;
		if (frameW <= 0 || frameH <= 0) return; // nothing to draw for empty frames
		
		// Check render (clipping) bounds
		if (drawX + frameW < g.getClipX() || drawY + frameH < g.getClipY() ||
		    drawX >= g.getClipX() + g.getClipWidth() || drawY >= g.getClipY() + g.getClipHeight()
		)
			return;
		
		if ((flags & 0x1000000) != 0)
		{
			// mirror, draw, then mirror back
			com.siemens.mp.ui.Image.mirrorImageHorizontally(images[frame >> 2]);
			g.drawImage(images[frame >> 2], drawX, drawY, 20);
			com.siemens.mp.ui.Image.mirrorImageHorizontally(images[frame >> 2]);
		}
		else
			g.drawImage(images[frame >> 2], drawX, drawY, 20);
	}
	
	
	static final FrameSet getInstance(int index)
	{
		// Only indices 0 to 12 are accepted. Anything else returns null.
		if (index < 0 || index >= 13) return null;
		return FrameSet.instances[index];
	}
	
}
