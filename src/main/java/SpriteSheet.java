/*
 * Loads sprite sheets from the shared resource buffer plus a PNG named by the resource id, and
 * draws single frames from them. Each frame uses 6 bytes: width, height, x and y origin, and a
 * 16-bit x offset into a horizontal image strip. get() builds and loads each sheet lazily into a
 * static cache. draw() chooses between origin-based and right-anchored placement using the low two
 * flag bits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet{
	byte[] frameData = null;
	short[] animIndex;
	byte[] animData;
	Image image = null;
	boolean clipToFrame = false;
	static SpriteSheet[] sheets;
	static int count;
	static int base;

	private final boolean loadData(int resOffset) {
		short numFrames=0;

		int dp=GameCanvas.resourceOffsets[resOffset];
		byte[] rb=GameCanvas.resourceBuffer;

		// The frame count is little-endian, low byte first.
		numFrames = (short) (((rb[dp] & 0xFF) + (rb[dp + 1] & 0xFF) * 256));
		dp += 2;

		frameData = new byte[numFrames * 6];
		// The loop's update step adds the width of the frame just read, so the strip offsets
		// accumulate: widths 16 and 24 give offsets 0 and 16.
		for (short frameDataIterator = 0, x = 0; frameDataIterator < numFrames * 6; 
		frameDataIterator += 6, x += (short) (frameData[frameDataIterator - 6])) {
		    frameData[frameDataIterator + 0] = (byte) (rb[dp++] & 0xFF);
		    frameData[frameDataIterator + 1] = (byte) (rb[dp++] & 0xFF);
		    frameData[frameDataIterator + 2] = (byte) (rb[dp++]);
		    frameData[frameDataIterator + 3] = (byte) (rb[dp++]);
		    frameData[frameDataIterator + 4] = (byte) (((x) & 0xFF00) >> 8);
		    frameData[frameDataIterator + 5] = (byte) ((x) & 0xFF);
		}

		short animationCount = (short) (rb[dp++] & 0xFF);
		animIndex = new short[animationCount * 2];
		animData = new byte[(short) (rb[dp++] & 0xFF) * 4];
		// animIndex holds pairs of step count and first step index in animData; each step takes 5
		// buffer bytes, of which the one at dp+1 is skipped.
		for (int a = 0, k = 0; a < animationCount; a++) {
			animIndex[(a * 2) + 0] = (short) (rb[dp++] & 0xFF);
			animIndex[(a * 2) + 1] = (short) k;
			for (short b = 0; b < animIndex[(a * 2) + 0]; b++, k++) {
			    animData[k * 4 + 0] = (byte) (rb[dp] & 0xFF);
			    animData[k * 4 + 1] = (byte) (rb[dp + 2] & 0xFF);
			    animData[k * 4 + 2] = (byte) (rb[dp + 3] & 0xFF);
			    animData[k * 4 + 3] = (byte) (rb[dp + 4] & 0xFF);
			    dp += 5;

				// The second step value is turned into sixths, rounded up: 13 becomes (13+5)/6 =
				// 3.
				animData[k * 4 + 1] = (byte) (((animData[k * 4 + 1] & 0xFF) + 5) / 6);
			}
		}
		//	sprite loaded
		try {
			image = Image.createImage("" + ("/") + resOffset + (".png") + "");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * i is a byte offset into frameData, a multiple of 6, not a frame number.
	 */
	final void draw(Graphics g, int i, int x, int y, int flags) {
		switch (flags & 3) {
	    case 0:
	        drawClipped(g, i, x, y + GameCanvas.screenOffsetY);
	        break;
	    case 1:
	        drawCentered(g, i, x, y + GameCanvas.screenOffsetY);
	        break;
	    default:
	        drawClipped(g, i, x, y + GameCanvas.screenOffsetY);
		}
	}

	private final void drawClipped(Graphics g, int i, int x, int y) {
		x -= frameData[i + 2];
		y -= frameData[i + 3];
		short imageOffset = (short) ((((short) ((frameData[i + 4] <<8)) & 0xFF00) | ((short) (frameData[i + 5] & 0xFF) & 0xFF)));
		if (!clipToFrame) {
		    // The clip is the 128x160 screen intersected with the frame rectangle; at negative x
		    // the width shrinks by x so the clip starts at 0.
		    g.setClip(0, 0 + 0, 128, 160);
		    if (x >= 0)	g.clipRect(x, y, frameData[i + 0], frameData[i + 1]);
		    else g.clipRect(0, y, frameData[i + 0] + x, frameData[i + 1]);
		    g.drawImage(image, x - imageOffset, y, 0);
		} else {
		    g.setClip(x, y, frameData[i + 0], frameData[i + 1]);

		    g.drawImage(image, x - imageOffset, y, 0);
		}
	}

	private final void drawCentered(Graphics g, int i, int x, int y) {
		// The frame is anchored from its right side and drawn shifted up by half the image height.
		x = x - (frameData[i + 0] - frameData[i + 2]);
		y = y - (frameData[i + 3]);
		short imageOffset = (short) ((((short) ((frameData[i + 4] << 8)) & 0xFF00) | ((short) (frameData[i + 5] & 0xFF) & 0xFF)));

		g.setClip(0, 0, 128, 160);
		if (x >= 0) g.clipRect(x, y, frameData[i + 0], frameData[i + 1]);
		else  g.clipRect(0, y, frameData[i + 0] + x, frameData[i + 1]);
		g.drawImage(image, x - imageOffset, y - (image.getHeight() / 2), 0);
	}

	static final void init(int numcount) {
		sheets = new SpriteSheet[numcount];
		count = numcount;
		base = 0;
	}
	static final void create(int id) {
		sheets[id] = new SpriteSheet();
	}

	static final void load(int id) {
		sheets[id - base].loadData(id);
	}

	static final SpriteSheet get(int id) {
		// base is 0 after init(), so index and id match when create() and load() are called with
		// index.
		int index = id - base;
		if(index < 0 || index >= count)
			return null;
		if (sheets[index] == null) {
			create(index);
			load(index);}
		return sheets[index];
	}
}
