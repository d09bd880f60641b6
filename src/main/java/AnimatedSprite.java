/*
 * Draws an animated sprite from a SpriteSheet, positioned in 8.8 fixed point relative to its chain
 * of parent sprites. For each sequence, sequenceTable holds a frame count and a first frame index.
 * tileData holds four bytes per frame (frame-info index, duration, event tick, event value), which
 * draw, getBounds, isAnimDone and getFrameValue all read. A 16-byte data block stores per-object
 * values.
 */
import javax.microedition.lcdui.Graphics;

class AnimatedSprite extends Sprite {
	
	AnimatedSprite() {
		data = new byte[16];
		
		sheet = null;
		phase = tick = 0;
		sequence = frame = frameTimer = 0;
	}
	
	AnimatedSprite(int sheetID, Sprite parent, int x, int y, byte state) {
		sheet = SpriteSheet.getSheet(sheetID);
		
		data = new byte[16];
		
		phase = tick = 0;
		this.state = state;
		// sequence is already 0 here, so setSequence returns early and frame and frameTimer keep
		// their default 0.
		setSequence(0);
		
		this.parent = parent;
		
		this.posX = x<<8;
		this.posY = y<<8;
		
		GameScreen.world.addObject(this, false);
	}
	
	AnimatedSprite(int sheetID, Sprite parent, int x, int y, byte state, boolean render_as_first) {
		sheet = SpriteSheet.getSheet(sheetID);
		
		data = new byte[16];
		
		phase = tick = 0;
		this.state = state;
		setSequence(0);
		
		this.parent = parent;
		
		this.posX = x<<8;
		this.posY = y<<8;
		
		GameScreen.world.addObject(this, render_as_first);
	}
	
	void draw(Graphics g) {
		if ((flags & 4) == 0) {
			int x = posX>>8;
			int y = posY>>8;
			
			// translate coordinates
			Sprite parent = this.parent;
			// Summing the parent offsets up the chain gives the absolute pixel position.
			while (parent != null) {
				x += parent.posX>>8;
				y += parent.posY>>8;
				parent = parent.parent;
			}
			
			sheet.draw(
				g,	
				((sheet.tileData[((sheet.sequenceTable[sequence*2 + 1] + frame))*4] & 0xFF)<<2) & 0xFFF,	// tile offset
				x,	// posX
				y,	// posY
				flags,
				counter);
		}
		
		// While paused, only sprites with flag 16 keep animating; flag 8 freezes animation at any
		// time.
		if (GameScreen.paused && ((flags & 16) == 0))
			return;
		
		if ((flags & 8) != 0)
			return;
		
		// A duration of zero holds the frame. Otherwise frameTimer counts draw calls: with
		// duration 3 the frame advances on the third call, and it wraps to 0 after the last frame.
		if (sheet.tileData[((sheet.sequenceTable[sequence*2 + 1] + frame))*4 + 1] == 0) return;
		++frameTimer;
		if ((((short)sheet.tileData[((sheet.sequenceTable[sequence*2 + 1] + frame))*4 + 1]) & 0xFF) <= frameTimer) {
			frameTimer = 0;
			++frame;
			if (sheet.sequenceTable[sequence*2] <= frame) {
				frame = 0;
			}
		}
	}
	
	void setSequence(int sequence) {
		if (sequence > (sheet.sequenceTable.length/2)) return;
		// Re-selecting the current sequence keeps its frame and timer, so repeated calls don't
		// restart the animation.
		if (sequence == this.sequence) return;
		this.sequence = sequence;
		
		frameTimer = frame = 0;
	}
	
	boolean isAnimDone() {
		// Done when the last frame is showing and either that frame has zero duration or
		// frameTimer is duration-1, e.g. 4 of 5, so the next draw wraps.
		if (frame != sheet.sequenceTable[sequence*2] - 1) return false;
		if (sheet.tileData[((sheet.sequenceTable[sequence*2 + 1] + frame))*4 + 1] == 0) return true;
		if (frameTimer != ((short)(sheet.tileData[((sheet.sequenceTable[sequence*2 + 1] + frame))*4 + 1] - 1) & 0xFF)) return false;
		return true;
	}
	
	boolean isSequence(int sequence) {
		return (this.sequence == sequence);
	}

	short getFrameValue() {
		// The event value in byte 3 is returned only on the tick given by byte 2; otherwise the
		// result is 255.
		if (sheet.tileData[((sheet.sequenceTable[sequence*2 + 1] + frame))*4 + 2] == 255) return 255;
		if (sheet.tileData[((sheet.sequenceTable[sequence*2 + 1] + frame))*4 + 2] != frameTimer) return 255;
		return (short) (sheet.tileData[((sheet.sequenceTable[sequence*2 + 1] + frame))*4 + 3] & 0xFF);
	}
	
	int[] getBounds() {
		int[] r = new int[4];

		// frameInfo holds four values per frame: extents at +0 and +1 and anchor offsets at +2 and
		// +3, scaled to 8.8 fixed point.
		int offset = (sheet.tileData[((sheet.sequenceTable[sequence*2 + 1] + frame))*4] & 0xFF)<<2 & 0xFFF;

		if ((flags & 1) != 0) {
			// mirror x
			r[0] = posX + (sheet.frameInfo[offset + 2]	<< 8) - (sheet.frameInfo[offset + 0] << 8);
			r[2] = posX + (sheet.frameInfo[offset + 2]		<< 8);
		} else {
			r[0] = posX - (sheet.frameInfo[offset + 2]	<< 8);
			r[2] = posX - (sheet.frameInfo[offset + 2]	<< 8) + (sheet.frameInfo[offset + 0] << 8);
		}
		
		if ((flags & 2) != 0) {
			// mirror y
			r[1] = posY + (sheet.frameInfo[offset + 3]	<< 8) - (sheet.frameInfo[offset + 1] << 8);
			r[3] = posY + (sheet.frameInfo[offset + 3]		<< 8);
		} else {
			r[1] = posY - (sheet.frameInfo[offset + 3]	<< 8);
			r[3] = posY - (sheet.frameInfo[offset + 3]	<< 8) + (sheet.frameInfo[offset + 1] << 8);
		}
		
		return r;
	}
	
	int readInt(int pos) {
		// Little-endian. In the 16 bytes the int slots 0-3, short slots 0-7 and byte slots
		// overlap, e.g. int slot 2 spans short slots 4 and 5.
		return (
				(data[pos*4 + 0] & 0xFF) |
				((data[pos*4 + 1]<<8) & 0xFF00) |
				((data[pos*4 + 2]<<16) & 0xFF0000) |
				((data[pos*4 + 3]<<24) & 0xFF000000)
		);
	}
	
	short readShort(int pos) {
		return (short)(
				(data[pos*2 + 0] & 0xFF) |
				((data[pos*2 + 1]<<8) & 0xFF00)
		);
	}
	
	byte readByte(int pos) {
		return data[pos];
	}
	
	void writeInt(int pos, int val) {
		data[pos*4 + 0] = (byte) (val & 0xFF);
		data[pos*4 + 1] = (byte) ((val >> 8) & 0xFF);
		data[pos*4 + 2] = (byte) ((val >> 16) & 0xFF);
		data[pos*4 + 3] = (byte) ((val >> 24) & 0xFF);
	}
	
	void writeShort(int pos, short val) {
		data[pos*2 + 0] = (byte) (val & 0xFF);
		data[pos*2 + 1] = (byte) ((val >> 8) & 0xFF);
	}
	
	void writeByte(int pos, byte val) {
		data[pos] = val;
	}
	
	boolean isActive(boolean is_enemy) {
		int x = posX>>8;
		int y = posY>>8;
		
		// translate coordinates
		Sprite parent = this.parent;
		while (parent != null) {
			x += parent.posX>>8;
			y += parent.posY>>8;
			parent = parent.parent;
		}
		
		if (x>192) return false;
		if (x<-64) return false;
		if (y>160) return false;
		if (y<-64) return false;
		
		int[] bounds = getBounds();
		// Bounds become absolute pixels, with left and top shifted by 128 and 96, so each test
		// against zero checks overlap with the 128 by 96 area.
		bounds[0] = (bounds[0]>>8) - (posX>>8) + x - 128;
		bounds[1] = (bounds[1]>>8) - (posY>>8) + y - 96;
		bounds[2] = (bounds[2]>>8) - (posX>>8) + x;
		bounds[3] = (bounds[3]>>8) - (posY>>8) + y;
		
		if (is_enemy && (counter == 50331651)) {
			// enemies get a wider margin around the screen
			if ((bounds[0] > 48) || (bounds[1] > 16) || (bounds[2] < -48) || (bounds[3] < -16))
				return false;			
		} else {
			// object must overlap the screen
			if ((bounds[0] > 0) || (bounds[1] > 0) || (bounds[2] < 0) || (bounds[3] < 0))
				return false;
		}
		
		return true;
	}
	
	SpriteSheet sheet;
	byte[] data;
	int phase, tick;
	int sequence, frame, frameTimer;
}
