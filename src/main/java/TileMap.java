/*
 * Loads a level header, a tile palette and a tile grid from bytes, and draws the grid cells in
 * view into a 128-pixel square buffer that paint blits lowered by yShift. The x and y fields are
 * the scroll position in 1/256 pixels, kept at or below 0 and clamped to the map size. It also
 * owns the 64-slot sprite table, and each scroll refills the short list of visible watchers.
 * Sprites use tileAt to look up palette values for collision.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The 2D tile-based game world that renders the level (background, tiles, and viewport). */
class TileMap extends GameObject {

	/** All sprites currently in the level. */
	GameObject[] sprites = new GameObject[64];
	/** Enabled sprites with state bit 0 set, refreshed on each scroll. */
	Watcher[] visibleSprites = new Watcher[5];
	/**
	 * Tile size in pixels from the header; scrolling and tileAtPixel index cells as 8 pixels
	 * regardless.
	 */
	int tileWidth = 0;
	int tileHeight = 0;
	int paletteSize = 0;
	short[] palette = null;
	int mapCols = 0;
	int mapRows = 0;
	/**
	 * Vertical shake in pixels that paint subtracts; scrollTo resets it to 0.
	 */
	int yShift = 0;
	/**
	 * Row-major grid of palette indices, with -1 for an empty cell.
	 */
	short[] tiles = null;
	Image tileSheet = null;
	Image buffer = null;
	Image background = null;

	/**
	 * Expects marker 12 with tile size and a little-endian palette count, then marker 14 and the
	 * palette, then marker 15 (two bytes per cell) or 16 (one byte per cell) with column and row
	 * counts. Bytes 0x2C and 0x01 give 300. A wrong marker returns false.
	 */
	final boolean load(byte[] data) {
		int ptr = 0;
		// Created before any check, so the buffer exists even when load returns false.
		buffer = Image.createImage(128, 128);

		if (data[0] != 12) {
			return false;
		}
		tileWidth = data[1] & 0xff;
		tileHeight = data[2] & 0xff;
		paletteSize = (data[3] & 0xff) + (data[4] & 0xff) * 256;
		ptr += 5;

		if (data[ptr] != 14) {
			return false;
		}
		ptr++;
		palette = new short[paletteSize];
		GameObject.readShorts(palette, data, paletteSize, ptr);
		ptr += paletteSize * 2;

		if ((data[ptr] != 15) && (data[ptr] != 16)) {
			return false;
		}
		mapCols = (data[ptr + 1] & 0xff) + (data[ptr + 2] & 0xff) * 256;
		mapRows = (data[ptr + 3] & 0xff) + (data[ptr + 4] & 0xff) * 256;
		tiles = new short[mapCols * mapRows];
		ptr += 5;
		if (data[ptr - 5] == 15) {
			GameObject.readShorts(tiles, data, mapCols * mapRows, ptr);
		} else {
			// one byte per tile, 255 meaning empty
			int count = mapCols * mapRows;
			for (int k = 0; k < count; k++) {
				tiles[k] = (short) (data[ptr++] & 0xff);
				if (tiles[k] == 255) {
					tiles[k] = -1;
				}
			}
		}
		data = null;
		return true;
	}

	@Override
	void paint(Graphics g) {
		g.setClip(0, 0, 128, 128 + 32 + 1);
		// Shifts the buffer up by yShift pixels, so a shake of 1 or 2 raises the view by that
		// much.
		g.drawImage(buffer, 0, -yShift + GameCanvas.screenOffsetY, 0);
	}

	/**
	 * Clamps the position to the map: a 64-column, 8-pixel map gives a minimum x of
	 * -((512-128)<<8) = -98304. The first column drawn is then -(x>>11) = 48.
	 */
	final void scrollTo(int newX, int newY) {
		yShift = 0;
		if (newX > 0) {
			newX = 0;
		}
		if (newX < -(mapCols * tileWidth - 128 << 8)) {
			newX = -(mapCols * tileWidth - 128 << 8);
		}
		if (newY > 0) {
			newY = 0;
		}
		if (newY < -(mapRows * tileHeight - 128 << 8)) {
			newY = -(mapRows * tileHeight - 128 << 8);
		}
		int tileOffsetX = -(newX >> 3 + 8);
		int tileOffsetY = -(newY >> 3 + 8);

		// Returns before redrawing or refreshing sprites, with yShift already cleared and x and y
		// unchanged.
		if (GameCanvas.player.actionState == 12) {
			return;
		}
		if (GameCanvas.player.stageIndex) {
			return;
		}
		if (background != null) {
			Graphics g = buffer.getGraphics();
			g.setClip(0, 0, 128, 128 + 32);
			for (int i = 0; i < 127; i += background.getWidth()) {
				g.drawImage(background, i, 0, 0);
			}
			g = null;
		}

		// Tile positions wrap modulo 128, so column 48 lands at buffer x 0.
		for (int i = 0; i < 16; i++) {
			for (int j = 0; j < 16; j++) {
				if (tiles[tileOffsetX + j + (tileOffsetY + i) * mapCols] != -1) {
					drawTile(tiles[tileOffsetX + j + (tileOffsetY + i) * mapCols], tileOffsetX + j << 3 & 0x7f,
							tileOffsetY + i << 3 & 0x7f);
				}
			}
		}
		scrollX(newX);
		scrollY(newY);

		// Takes the first five enabled sprites with state bit 0 set, in slot order; the cast
		// requires each of them to be a Watcher.
		for (int k = 0; k < 5; k++) {
			GameCanvas.instance.mission.visibleSprites[k] = null;
		}
		int j = 0;
		for (int k = 0; k < 64 && j < 5; k++) {
			if ((GameCanvas.instance.mission.sprites[k] != null)
					&& (GameCanvas.instance.mission.sprites[k].isEnabled())) {
				if ((GameCanvas.instance.mission.sprites[k].state & 0x1) != 0) {
					visibleSprites[j++] = (Watcher) sprites[k];
				}
			}
		}
	}

	/**
	 * The sheet holds 32 tiles per row: tile 37 is drawn from column 5, row 1, clipped to one
	 * cell.
	 */
	private final void drawTile(int tileId, int x, int y) {
		Graphics g = buffer.getGraphics();
		g.setClip(x, y, tileWidth, tileHeight);
		g.drawImage(tileSheet, x - tileWidth * (tileId % 32), y - tileHeight * (tileId / 32), 0);
	}

	/**
	 * Applies the same clamp as scrollTo and stores the result as x.
	 */
	private final void scrollX(int newX) {
		if (newX > 0) {
			newX = 0;
		}
		if (newX < -(mapCols * tileWidth - 128 << 8)) {
			newX = -(mapCols * tileWidth - 128 << 8);
		}
		int i = newX - x >> 8;
		if (i < 0) {
			int j = -(x >> 8) + 128;
			while (i < 0) {
				i++;
				j++;
			}
		} else if (i > 0) {
			int j = -(x >> 8) - 1;
			while (i > 0) {
				i--;
				j--;
			}
		}
		x = newX;
	}

	private final void scrollY(int newY) {
		if (newY > 0) {
			newY = 0;
		}
		if (newY < -(mapRows * tileHeight - 128 << 8)) {
			newY = -(mapRows * tileHeight - 128 << 8);
		}
		int i = newY - y >> 8;
		if (i < 0) {
			int j = -(y >> 8) + 128;
			while (i < 0) {
				i++;
				j++;
			}
		} else if (i > 0) {
			int j = -(y >> 8) - 1;
			while (i > 0) {
				i--;
				j--;
			}
		}
		y = newY;
	}

	/**
	 * Returns -1 outside the map, 0 for an empty cell, or else the cell's palette value.
	 */
	final int tileAt(int col, int row) {
		if ((col < 0) || (col >= mapCols) || (row < 0) || (row >= mapRows)) {
			return -1;
		}
		short value = tiles[col + row * mapCols];
		if (value < 0) {
			return 0;
		}
		return palette[value];
	}

	final int tileAtPixel(int pixelX, int pixelY) {
		return tileAt(pixelX >> 3, pixelY >> 3);
	}

	/**
	 * With reverse set it fills from slot 63 down; it returns false when all 64 slots are taken
	 * and does not check for duplicates.
	 */
	final boolean addSprite(GameObject sprite, boolean reverse) {
		if (reverse) {
			for (int i = 63; i >= 0; i--) {
				if (sprites[i] == null) {
					sprites[i] = sprite;
					return true;
				}
			}
			return false;
		}
		for (int i = 0; i < 64; i++) {
			if (sprites[i] == null) {
				sprites[i] = sprite;
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears every slot holding this sprite; an absent sprite changes nothing.
	 */
	final void removeSprite(GameObject sprite) {
		for (int i = 0; i < 64; i++) {
			if (sprites[i] == sprite) {
				sprites[i] = null;
			}
		}
	}

	/**
	 * A sprite held in both arrays has dispose called twice.
	 */
	@Override
	public final void dispose() {
		for (int i = 0; i < 64; i++) {
			if (sprites[i] != null) {
				sprites[i].dispose();
				sprites[i] = null;
			}
		}
		for (int j = 0; j < 5; j++) {
			if (visibleSprites[j] != null) {
				visibleSprites[j].dispose();
				visibleSprites[j] = null;
			}
		}
		System.gc();
	}
}
