/*
 * Runs the whole game on one full-screen canvas. The constructor starts a thread whose run method
 * calls init to load packed resources, then repaints in a loop, at a frame rate chosen per state,
 * until state becomes -1. paint turns the key events gathered by the key handlers into held,
 * pressed and released bit masks, then hands the frame to drawFrame, which dispatches on the
 * integer state to menus, briefing, cutscenes, play, the results screen and the ending. All data
 * lives in static fields shared by every method, and each state reuses stateTimer as its own
 * counter, so most state changes also set stateTimer to -1 or 0. Levels are tile maps whose
 * positions are kept in 1/256-pixel units and drawn into a 176x176 offscreen image, and progress
 * and settings persist in a 14-byte record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static; instance is kept so init, running on the game thread, can request
 * repaints of the single canvas.
 */
public class Game extends FullCanvas implements Runnable {

	static long baseTime = 9057L;

	/** Game instance */
	public static Game instance = null;

	// Fonts used
	static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	static Font fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	static Font fontSystem = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	// Strings table
	private final static String[] texts =
	{
			"Alarms triggered:", // 0
			"Bullets fired:", // 1
			"Guards killed:", // 2
			"Agents lost:", // 3
			"Time:", // 4
			"Rank:", // 5
			"Shadow Man", // 6
			"Swift & Silent", // 7
			"Brute Soldier", // 8
			"Mission", // 9
			"Cleared", // 10
			"Game", // 11
			"Over", // 12
			"USA 2:04AM", // 13 *** mission 1
			"Ministry's Underground", // 14
			"[  ] Meet contact", // 15 *** objective 1
			"[  ] Reach parking", // 16 *** objective 2
			"", // 17 *** objective 3
			"Consider the ", // 18 *** briefing message
			"job done. ", // 19
			"Over !", // 20
			"USA 2:22AM", // 21 *** mission 2
			"Ministry's Parking", // 22
			"[  ] Steal a pass", // 23 *** objective 1
			"[  ] Enter the building", // 24 *** objective 2
			"", // 25  *** objective 3
			"Almost too", // 26 *** briefing message
			"easy !", // 27
			"", // 28
			"G.Rep 6:56PM", // 29 *** mission 3
			"Caspian Oil Refinery", // 30
			"[  ] Meet  Wilkes", // 31 *** objective 1
			"[  ] Reach platform", // 32 *** objective 2
			"", // 33  *** objective 3
			"Serious task,", // 34 *** briefing message
			"this time !", // 35
			"", // 36
			"G.Rep 7:24PM", // 37 *** mission 4
			"Platform Section", // 38
			"[  ] Hack computer", // 39 *** objective 1
			"[  ] Escape", // 40 *** objective 2
			"", // 41  *** objective 3
			"I've got", // 42 *** briefing message
			"a bad feeling", // 43
			"about this one...", // 44
			"Siberia 5:49AM", // 45 *** mission 5
			"Severonickel Facility", // 46
			"[  ] Recover computer", // 47 *** objective 1
			"[  ] Find the lab", // 48 *** objective 2
			"", // 49  *** objective 3
			"Locked and ", // 50 *** briefing message
			"loaded ! Over!", // 51
			"", // 52
			"Siberia 6:22AM", // 53 *** mission 6
			"Secret Lab", // 54
			"[  ] Recover suitcase", // 55 *** objective 1
			"[  ] Copy hard drive", // 56 *** objective 2
			"[  ] Escape", // 57  *** objective 3
			"Bullets and ", // 58 *** briefing message
			"shadows are", // 59
			"my only friends !", // 60
			"Well Played Sam", // 61 *** ending text
			"You achieved", // 62
			"all your objectives", // 63
			"Thank you for playing", // 64
			"Tom Clancy's", // 65
			"Splinter Cell", // 66
			"Credits :", // 67
			"", // 68
			"", // 69
			"Game/Level Design", // 70
			"Martin Keller", // 71
			"", // 72
			"Code", // 73
			"Oscar Lindqvist", // 74
			"Victor Hale", // 75
			"2D Artists", // 76
			"Hugo Marsh", // 77
			"Ivan Brooks", // 78
			"Tests (1)", // 79
			"Felix Dunn", // 80
			"Simon Quade", // 81
			"Tests (2)", // 82
			"Owen Price", // 83
			"", // 84
			"Producer", // 85
			"Martin Keller", // 86
			"", // 87
			"QuaviDex Tm", // 88
			"is a product licensed", // 89
			"to Northwind", // 90
			"Media Ltd", // 91
			"All rights reserved", // 92
			"Enjoy other games at", // 93
			"www.bluefield.example", // 94
			"\u00a92002 Northwind Media", // 95
			"All Rights Reserved.", // 96
			"Splinter Cell, Northwind", // 97
			"and the Northwind logo", // 98
			"are trademarks of", // 99
			"Northwind Media", // 100
			"in the US and/or", // 101
			"other countries.", // 102
			"\u00a92003 Bluefield Ltd", // 103
			"Controls", // 104
			"Acrobatics", // 105
			"Press Left/Right or", // 106
			"4/6 to move, Up or", // 107
			"2 to jump, Down or", // 108
			"8 to crouch.", // 109
			"Press again to", // 110
			"suspend.", // 111
			"Stealth", // 112
			"When Sam's icon is", // 113
			"dark, he is invisible.", // 114
			"Press Up or 2 on a", // 115
			"dark niche to hide.", // 116
			"Action", // 117
			"Press Menu right or 5", // 118
			"to shoot or to", // 119
			"activate a computer.", // 120
			"You can also shoot", // 121
			"while crouched.", // 122
			"Menu", // 123
			"Press Menu left to", // 124
			"open the objective", // 125
			"screen.", // 126
			"Press the ABC key to", // 127
			"open the in-game", // 128
			"menu.", // 129
			"Mission 1", // 130
			"Mission 2", // 131
			"Mission 3", // 132
			"Mission 4", // 133
			"Mission 5", // 134
			"Mission 6", // 135
			"Ok", // 136
			"Back", // 137
			"Next", // 138
			"Exit", // 139

			"Loading...", // 140
			"Start Game", // 141
			"Controls", // 142
			"Options", // 143
			"Easy", // 144
			"Normal", // 145
			"Hard", // 146
			"Sounds are on", // 147
			"Sounds are off", // 148
			"Reset Progression", // 149
			"Credits", // 150
			"Resume", // 151
			"Main Menu", // 152
			"Quit", // 153
			"Target Lost", // 154
			"Locked", // 155
	};

	/** Packed sprites data, with chunk offsets and sizes */
	static byte[] spriteData = null;
	/**
	 * Private copies of the "/p" file's chunk offsets and sizes, taken by init because each later
	 * loadChunks call replaces resourceOffsets and resourceSizes. loadSprite reads a sprite's
	 * header from chunk i and its pixel bytes from chunk i + 13.
	 */
	static int[] chunkOffsets = null;
	static int[] chunkSizes = null;

	/** Path of the last opened resources file */
	static String currentPath;

	/** Number of chunks in resource file */
	static int resourceCount;

	/** Chunk offsets in resource file */
	static int[] resourceOffsets;

	/** Resource file header size in bytes */
	static int headerSize;

	/** Chunk sizes in resource file */
	static int[] resourceSizes;

	/**
	 * Data area of the file last opened by loadChunks with data true; it starts right after the
	 * header, so resourceOffsets index straight into it.
	 */
	static byte[] rawData;

	// Sounds

	/** Sounds data */
	static Sound[] sounds;

	/**
	 * loadSounds reads only the first eight entries, and only to pick the format: true builds a
	 * WAV sound, false a tone sound; playSound plays each one a single time.
	 */
	static boolean[] soundLoops =
	{ true, true, true, true, true, false, false, false, false };

	// Game Variables

	/** General-purpose global random numbers generator */
	static Random random;

	/** Level selected to be played next */
	static int selectedLevel;

	/** Game data saved to record store */
	static byte[] saveData;

	/** Current difficulty level */
	static byte difficulty;

	/** Selected menu option index */
	static byte menuCursor;

	/** Mission objectives data */
	static boolean[] objectives;

	/** Retrying mission flag */
	static boolean retry;

	// Game Timing

	/** Game time value at beginning of each frame */
	static long frameStart = System.currentTimeMillis() - 100;

	static long spareTimeA = 0L;

	static long spareTimeB = 0L;

	/** Total frames elapsed since start */
	static long frameCounter = 0L;

	static long spareTimeC = 0L;

	/**
	 * frameCounter value at the last flip of blinkOn; the mission list flips it once more than 10
	 * frames have passed, so the selected row changes every 11 frames.
	 */
	static long blinkTime = 0L;

	static boolean blinkOn = false;

	// Game data

	/** Time at which loading started */
	static long startTime;

	/** Real time in seconds at the moment the level starts */
	static long levelStartTime;

	/** Current level */
	static int levelNumber;

	/** Global timer for global effects */
	static int animFrame;

	static int spareCounter;

	/**
	 * Per-state counter. Most states count frames in it and treat -1 as "set the state up on the
	 * next frame"; the controls screen stores -(page + 1) while a page needs drawing, and the
	 * briefing packs line * 1000 + typing frame into it.
	 */
	static int stateTimer;

	/**
	 * Decoded sprite for one-off screens: the legal logo, the loading and results background and
	 * the resume screen; nulled before larger loads to free memory.
	 */
	static short[] overlayImage;

	/**
	 * Decoded sprite that mostly holds chunk 8, drawn at 5,21 by the menus and the intro; the
	 * legal screen and the focus view load other chunks into it, and the paths back to the menu
	 * reload chunk 8.
	 */
	static short[] bgImage;

	/** Background Image for transition and credits */
	static Image fadeImage;

	/** Rendered focused bullet */
	static Bullet focusBullet = null;

	/** Rendered focused enemy */
	static Enemy focusEnemy = null;

	/** Keys currently down */
	static int keysDown = 0;

	/** Keys pressed since last frame */
	static int keysPressed = 0;

	/** Keys released since last frame */
	static int keysReleased = 0;

	/** Keys currently pressed */
	private static int heldKeys = 0;

	/** Keys pending for release detection */
	private static int pendingKeys = 0;

	static int spareInt;

	static int spareIntB;

	/** Current FSM state */
	static int state = -1;

	/** Paused game flag */
	static boolean paused = false;

	// Intro and credits handling

	static int introStep;

	/**
	 * Sub-step inside the current introStep of runIntro; in the credits step it is also the text
	 * offset of the first line shown.
	 */
	static int subPhase;

	/**
	 * Frames spent in the current intro sub-step; drawCredit and drawCrosshair derive their fading
	 * colours from it.
	 */
	static int phaseTick;

	/** Crosshair position in the intro */
	static int circleX;

	static int circleY;

	/** Actor walking in the intro */
	static AnimSprite introActor;

	/** Used for the computer screen in the intro */
	static Graphics bufferGraphics;

	/** Used for static on the intro screens */
	static int[] sinTable =
	{ 1 << 16, 64055, 59679, 52606, 43156, 31755, 18919, 5228, -8698, -22232, -34761, -45719, -54612, -61036, -64701,
			-65443, -63227, -58153, -50451, -40470, -28659, -15553, -1744, 12143, 25481, 37669, 48154, 56462, 62219,
			65164 };

	// Game entities

	/** Game objects list */
	static Sprite[] sprites = null;

	/** Visible bullets list */
	static Bullet[] enemies = null;

	/** Camera sprite */
	static Sprite camera = new Sprite();

	/**
	 * Tile width in pixels, read from the level chunk; renderMap draws 16 columns of this width.
	 */
	static int tileW;

	static int tileH;

	static int tileCount;

	/**
	 * Collision code per tile image index, loaded once from the "/t" file and kept across levels;
	 * tileAt returns these codes.
	 */
	static short[] tileFlags = null;

	static int mapCols;

	static int mapRows;

	/** Camera shake effect offset */
	static int shakeOffset;

	/**
	 * Tile image index per map cell, row-major with mapCols cells per row; -1 marks an empty cell,
	 * which renderMap skips and tileAt reports as 0.
	 */
	static short[] mapIndices = null;

	/**
	 * Pixels of every tile, tileW * tileH shorts per tile laid end to end, so tile n starts at n *
	 * tileW * tileH; loaded once and kept across levels.
	 */
	static short[] tileImage = null;

	/**
	 * Background sprite loaded only for levels 3 and 4; while it is set, renderMap paints it twice
	 * into mapImage and draws the tiles over it with transparency.
	 */
	static short[] overlayTiles = null;

	/**
	 * Offscreen 176x176 image of the visible map screen, rebuilt by renderMap and copied to the
	 * canvas by drawHud and runCutscene.
	 */
	static Image mapImage = null;

	static Graphics mapGraphics = null;

	static DirectGraphics mapDirect = null;

	static int loadIndex;

	/**
	 * Actor records of the current level, read once by loadLevel and parsed again by every
	 * loadObjects call.
	 */
	static byte[] sceneData = null;

	/** Current player stats */
	static short[] stats = null;

	/**
	 * Flags that loadObjects gives the player when it places him at a start record.
	 */
	static int defaultFlags;

	/** Saved player X position */
	static int targetX;

	/** Saved player Y position */
	static int targetY;

	/**
	 * Copies of the first four stats values, which loadObjects restores when a level restarts from
	 * a saved position (targetX or targetY not -1).
	 */
	static short[] statsBackup = null;

	static short[] tileTimers = null;

	/**
	 * Pairs of (id, value). loadLevel fills the ids with -1 and the values with 0; loadObjects
	 * sets launched on a case-4 actor whose blind value is 100..199 from the pair with that id.
	 */
	static short[] doorStates = null;

	/**
	 * Objective flags that loadObjects restores together with statsBackup.
	 */
	static boolean[] objectiveBackup = null;

	/** Current mission Id */
	static byte missionId;

	/**
	 * Lives strip for the HUD, sprite chunk 6; drawHud shows one 11-pixel band of it, chosen by
	 * lives.
	 */
	static short[] hudIconsA = null;

	/**
	 * Alert gauge sprite, chunk 0; drawHud shows different rows of it by drawing it at y 184 or y
	 * 169 under fixed clips.
	 */
	static short[] hudIconsB = null;

	/**
	 * Left edge of a 20-pixel window into the lives strip; drawHud moves it 4 pixels per frame and
	 * wraps it to 0 once it passes 80.
	 */
	static byte hudScroll;

	/**
	 * Up to five actors created by step 0 of runCutscene for the current mission; null entries are
	 * skipped when drawing.
	 */
	static AnimSprite[] introActors = null;

	static AnimSprite player;

	/**
	 * Player state bits. 1 picks the crouched frames. 2 is set by moveCrouch and makes the action
	 * key fire. 4 routes left and right input to the branch of moveClimb that follows tiles 14080
	 * units overhead. 8 stops movePlayer and is cleared after each update. 0x10 marks a fall in
	 * progress.
	 */
	static int playerFlags;

	/**
	 * Set by drawPlayer: 0 when it found tile code 40, 360 or 296 around the player or he is in
	 * layer 12, otherwise 8. The same test chooses his icon and palette.
	 */
	static int aimFlag;

	/**
	 * Frames left during which alertGuards ignores further damage; set to 5 per hit and counted
	 * down by updatePlayer.
	 */
	static int alarmTimer;

	/** Remaining player lives */
	static int lives;

	/**
	 * Counted down once per player update; a jump started while it is non-zero begins at animation
	 * tick 2.
	 */
	static int sightCooldown;

	/**
	 * Frames left on the alert gauge: action 400 sets it to 155, drawHud lowers it by 1 per frame
	 * and sizes the gauge bar from it.
	 */
	static int alertTimer;

	/**
	 * Player y at the last point of support, not a camera value. movePlayer divides (y - cameraY)
	 * by 2816 to get the fall height in tiles, and sets it to -1 when a fall ends on a guard.
	 */
	static int cameraY;

	/**
	 * HUD icon counter: it counts up from 0 while the player is hidden and from -1 down to -12
	 * while he is visible, picking which icon frame drawPlayer shows.
	 */
	static byte iconFrame;

	/**
	 * Cleared at the start of updatePlayer and set by the handlers that move or animate the player
	 * during that frame.
	 */
	static boolean moved;

	static boolean climbing;

	/**
	 * Cleared after each player update; while it is true, stepPlayer ignores the action key.
	 */
	static boolean wasMoving;

	/**
	 * Set together with frame 15 by several moves; while it is true, movePlayer lets a fall of 1
	 * tile, instead of 3, knock out a guard.
	 */
	static boolean noisy;

	static short[] iconImage;

	/**
	 * Three colours per difficulty row. Entry y*3 colours row y, entry c*3+1 is the dimming step
	 * of the highlight wave on selected row c, and entry c*3+2 is that wave's brightest colour.
	 */
	static int[] hudColors =
	{ 6349055, 1574912, 4243711, 4231408, 1772288, 2664703, 2113760, 2101248, 33023 };

	/**
	 * Baseline of the first menu row: 150 for the full-screen menus, 75 for the pause menu drawn
	 * over the game.
	 */
	static int hudY = 0;

	/**
	 * Decodes sprite chunk index of the "/p" data into 16-bit pixels. Chunk index holds the
	 * little-endian width, height, palette length and palette colours; chunk index + 13 holds one
	 * palette index per pixel, and its size gives the pixel count. The result holds the pixels
	 * followed by width and height, the layout drawSprite reads; a 4x2 sprite becomes 10 shorts.
	 */
	private static final short[] loadSprite(int index) {
		int offset = chunkOffsets[index];
		int mapStart = chunkOffsets[index + 13];
		int size = chunkSizes[index + 13];

		// Prepares sprite
		short[] sprite = new short[size + 2];
		int i;

		// Read sprite properties (width and height are kept at the end)
		sprite[sprite.length - 2] = (short) (((spriteData[offset + 1] & 0xff) << 8) + (spriteData[offset + 0] & 0xff));
		offset += 2;

		sprite[sprite.length - 1] = (short) (((spriteData[offset + 1] & 0xff) << 8) + (spriteData[offset + 0] & 0xff));
		offset += 2;

		// Reads palette
		short[] palette = new short[((spriteData[offset + 1] & 0xff) << 8) + (spriteData[offset] & 0xff)];
		offset += 2;

		for (i = 0; i < palette.length; i++) {
			palette[i] = (short) (((spriteData[offset + 1] & 0xff) << 8) + (spriteData[offset + 0] & 0xff));
			offset += 2;
		}

		// Reads pixel data
		for (i = 0; i < size; i++)
			sprite[i] = palette[spriteData[i + mapStart] & 0xff];

		return sprite;
	}

	/**
	 * Draws a sprite built by loadSprite through DirectGraphics in its 4444 pixel format with
	 * transparency on. Flags 0 draws it at x, y; any other value ignores x and y and centres it on
	 * the 176x208 screen, so a 100x40 sprite lands at 38, 84.
	 */
	private static final void drawSprite(Graphics graphics, short[] data, int x, int y, int flags) {
		short w = data[data.length - 2];
		short h = data[data.length - 1];

		if (flags == 0) // Normal draw
			DirectUtils.getDirectGraphics(graphics).drawPixels(data, true, 0, w, x, y, w, h, 0, 4444);
		else
			// Centered draw
			DirectUtils.getDirectGraphics(graphics).drawPixels(data, true, 0, w, (176 - w) / 2, (208 - h) / 2, w, h, 0,
					4444);
	}

	/**
	 * Opens a resource and reads its header: a 16-bit little-endian chunk count, then one 32-bit
	 * little-endian offset per chunk. Each size is the next offset minus this one, so the last
	 * offset serves as the end marker and its size stays 0. With data true, the bytes up to that
	 * last offset are read into rawData. Returns false only when the resource is missing; read
	 * errors are caught and still return true.
	 */
	private static final boolean loadChunks(String path, boolean data) {
		InputStream stream = path.getClass().getResourceAsStream(path);
		currentPath = path;

		// Drops the previous file's data before anything new is allocated, since files are opened
		// one after another.
		rawData = null;
		System.gc();

		// Try to open file
		if (stream == null)
			return false;

		try {
			// Read number of chunks
			resourceCount = stream.read();
			resourceCount += stream.read() << 8;

			// Header bytes that readChunk skips before each chunk offset; 20 chunks give 2 + 80 =
			// 82.
			headerSize = 2 + 4 * resourceCount;
			resourceOffsets = new int[resourceCount];
			resourceSizes = new int[resourceCount];

			// Read offsets
			for (int i = 0; i < resourceCount; ++i) {
				resourceOffsets[i] = stream.read();
				resourceOffsets[i] += stream.read() << 8;
				resourceOffsets[i] += stream.read() << 16;
				resourceOffsets[i] += stream.read() << 24;

				if (i != 0)
					resourceSizes[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
			}

			if (data) {
				// The header has already been consumed, so rawData[0] is the first byte of chunk
				// 0.
				rawData = new byte[resourceOffsets[resourceCount - 1]];
				stream.read(rawData);
			}

			stream.close();
		} catch (Exception e) {
		}

		stream = null;

		System.gc();

		return true;
	}

	/** Reads a chunk from the current resources file */
	private static final byte[] readChunk(int index) {
		// Reopens currentPath on every call and skips the header plus the chunk's offset, so it
		// reads from whichever file loadChunks opened last. An index outside the chunk count
		// returns null; I/O errors are caught.
		if (index < 0 || index >= resourceCount)
			return null;

		InputStream stream = null;
		byte[] chunk = null;

		try {
			// Read from file
			stream = currentPath.getClass().getResourceAsStream(currentPath);
			stream.skip(resourceOffsets[index] + headerSize);

			// Reads data
			chunk = new byte[resourceSizes[index]];
			stream.read(chunk);

			// Closes and frees file
			stream.close();
			stream = null;

		} catch (Exception e) {
		}

		return chunk;
	}

	/**
	 * Builds the eight game sounds from chunks 0 to 7 of "/s"; each chunk's bytes go straight to
	 * the Sound constructor.
	 */
	private static final void loadSounds() {
		// Loads from file
		loadChunks("/s", true);

		// Prepares sounds array
		sounds = new Sound[8];

		for (int i = 0; i < 8; i++) {
			sounds[i] = new Sound(readChunk(i), soundLoops[i] ? Sound.FORMAT_WAV : Sound.FORMAT_TONE);
		}
	}

	/** Plays a game sound effect */
	final static void playSound(int index) {
		// Do nothing if sound is disabled
		if (saveData[11] == 1)
			return;

		// Checks if some sound is already playing
		for (int i = 0; i < sounds.length; i++) {
			// Returns at once when saveData[11] is 1 (sound off in the options menu) or when any
			// sound is still playing, so requests are dropped rather than queued.
			if (sounds[i] != null)
				if (sounds[i].getState() == Sound.SOUND_PLAYING)
					return;
		}

		// Plays sound
		sounds[index].play(1);
	}

	/** Initialize game resources including sprites, level data, sounds etc */
	private static final void init() {

		// Loads in a fixed order: the sprite file first, so the legal screen can be shown, then
		// sounds, the save record, animated sprites and the level index. rawData and the resource
		// tables are copied because the later loadChunks calls overwrite them.
		loadChunks("/p", true);

		spriteData = new byte[rawData.length];
		chunkOffsets = new int[resourceOffsets.length];
		chunkSizes = new int[resourceSizes.length];

		System.arraycopy(rawData, 0, spriteData, 0, spriteData.length);
		System.arraycopy(resourceOffsets, 0, chunkOffsets, 0, chunkOffsets.length);
		System.arraycopy(resourceSizes, 0, chunkSizes, 0, chunkSizes.length);

		// Reset important variables
		saveData = new byte[14];

		// State 17 draws the legal text and then switches to state 1, where the title waits while
		// stateTimer is -1.
		state = 17;
		paused = false;
		retry = false;
		selectedLevel = 0;

		animFrame = 0;
		spareCounter = 0;

		stateTimer = -1;
		menuCursor = 0;
		difficulty = 1;
		random = new Random();

		// Loads images of the legal screen
		overlayImage = loadSprite(2);
		bgImage = loadSprite(12);

		// Displays legal screen
		instance.repaint();
		// serviceRepaints paints the legal screen now, before the slow loading below, because the
		// main loop has not started yet.
		instance.serviceRepaints();

		// Load all game resources that are internal to the application package
		loadSounds();

		objectives = new boolean[3];
		for (int i = 0; i < 3; i++) {
			objectives[i] = false;
		}

		// Fills saveData from the record store if a record exists; otherwise the fresh array is
		// kept.
		loadRecord();

		startTime = System.currentTimeMillis();

		// "/sp" is read with its data for AnimSprite; "/l" is then opened without data, so
		// loadLevel can later pull single chunks from it.
		loadChunks("/sp", true);

		// initialize sprites
		AnimSprite.init(0, 19);

		for (int i = 0; i < 20; i++)
			AnimSprite.load(i);

		loadChunks("/l", false);

		initPlayer();

		// Keeps the legal screen up for at least 3 seconds from startTime, busy-yielding.
		while (System.currentTimeMillis() - startTime < 3000)
			Thread.yield();

		bgImage = null;
		overlayImage = null;
		System.gc();
		// Chunk 8 is the title art that the menus draw at 5,21.
		bgImage = loadSprite(8);

		instance.repaint();
		instance.serviceRepaints();

		// Leaving -1 lets state 1 run: it raises stateTimer each frame and draws the title at y =
		// 61 - 4 * stateTimer, so the title slides from 61 to 21 in ten frames, and the state
		// switches to the main menu at 11; any key jumps straight to 10.
		stateTimer = 0;
	}

	/** Paint current frame */
	private static final void drawFrame(Graphics graphics) {
		// Standard screen clip
		graphics.setClip(0, 0, 176, 208);

		// The labelled block splits the frame. States that break only the switch (3 after loading,
		// and 8) fall through to the briefing code below it. States 0 and 2 break the label and
		// run the in-game update after it. The others draw and return inside the switch.
		briefing: {
			switch (state) {
			case 0:
				break briefing;

			// Title slide after the legal screen; init describes how stateTimer drives it.
			case 1:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 176, 208);

				if (bgImage != null)
					drawSprite(graphics, bgImage, 5, 61 - (stateTimer * 4), 0);

				if (stateTimer != -1) {
					stateTimer++;
					if (keysPressed != 0)
						stateTimer = 10;
				}

				if (stateTimer == 11) {
					stateTimer = -1;
					state = 4;
				}
				return;

			// Way back into play: draws chunk 9 once at y 176, below the map area, frees the
			// screen images and sets retry, so a later briefing exit returns here instead of
			// replaying the cutscene.
			case 2:
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 176, 208);

				overlayImage = loadSprite(9);
				drawSprite(graphics, overlayImage, 0, 176, 0);

				// Free-up images
				overlayImage = null;
				bgImage = null;
				System.gc();
				retry = true;
				animFrame = 0;

				state = 0;
				break briefing;

			// Takes two frames. The first draws "Loading..." and returns, so the message is on
			// screen before loadLevel blocks; the second frame loads.
			case 3:
				// Displays loading screen first
				if (stateTimer == 0) {
					retry = false;

					overlayImage = null;
					bgImage = null;
					System.gc();

					releaseLevel();

					System.gc();

					overlayImage = loadSprite(7);

					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, 176, 208);

					drawSprite(graphics, overlayImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
					graphics.setFont(fontLarge);

					graphics.drawString(texts[140], 88, 101, Graphics.HCENTER | Graphics.TOP);

					graphics.setColor(0xffffff);
					graphics.drawString(texts[140], 88, 100, Graphics.HCENTER | Graphics.TOP);

					// Marks the message as drawn, so the next frame loads.
					stateTimer = 1;
					return;
				}

				overlayImage = null;
				System.gc();

				// Levels 1 to 6 load and open the briefing in the same frame; any other value,
				// such as the 7 set by the exit of mission 6, starts the ending in state 15.
				if (selectedLevel <= 6 && selectedLevel > 0) {
					loadLevel(selectedLevel);

					levelNumber = selectedLevel;
					selectedLevel = 0;

					state = 8;
					stateTimer = 0;
					break;
				}

				// All missions done: ending sequence
				openBuffer();
				stateTimer = -1;
				state = 15;
				return;

			case 4:
				drawFade(graphics);
				drawSprite(graphics, bgImage, 5, 21, 0);
				drawMenu(graphics, 0);
				return;

			// Mission list: seven rows 15 pixels apart starting at y 65, with row 3 (y 110) as the
			// selected one. menuCursor is the mission index shown in row 0, and levelNumber is
			// borrowed as the scroll offset during a move.
			case 5:
				// Mission selection
				graphics.setFont(fontSmall);

				// First frame: menuCursor 3 puts mission 1 ((3 + 3) % 6 = 0) in the selected row.
				if (stateTimer == -1) {
					System.gc();

					stateTimer = 0;
					levelNumber = 0;

					menuCursor = 3;
				}

				// Clear screen
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 176, 208);

				// Flips the white blink of the selected row every 11 frames.
				if (frameCounter - blinkTime > 10) {
					blinkTime = frameCounter;
					blinkOn = !blinkOn;
				}

				for (int i = 0; i < 7; ++i) {
					// During a scroll the rows shift by levelNumber: down for stateTimer 1, up for
					// 2.
					int y = 65 + i * 15;
					int shade = 0;

					// levelNumber holds the scrolling offset here
					if (stateTimer == 1)
						y += levelNumber;

					if (stateTimer == 2)
						y -= levelNumber;

					// Green brightness peaks at the selected row and fades to 0 at 45 pixels on
					// either side: y 95 gives 255 * 30 / 45 = 170, and y 125 gives 255 - 255 * 15
					// / 45 = 170.
					if (y < 110)
						shade += 255 * (y - 65) / 45;

					if (y > 110)
						shade += 255 - 255 * (y - 110) / 45;

					if (shade > 255)
						shade = 255;

					if (shade < 0)
						shade = 0;

					if (y != 110)
						graphics.setColor(shade << 8);
					else
						graphics.setColor(0x70ff70);

					// Red for unavailable mission
					if ((menuCursor + i) % 6 > 0 && saveData[(menuCursor + i - 1) % 6] < difficulty + 1) {
						// Reached for a locked row. saveData[k] stores the highest difficulty + 1
						// at which mission k + 1 was cleared, and mission m + 1 needs mission m
						// cleared at the current difficulty or higher. Dim locked rows turn dark
						// red, the rest a fixed red.
						if (y != 110 && shade < 95)
							graphics.setColor(shade << 16);
						else
							graphics.setColor(0x5f0000);
					}

					if (y == 110 && blinkOn)
						graphics.setColor(0xffffff);

					// Row i shows mission (menuCursor + i) % 6 + 1.
					graphics.drawString(texts[130 + (menuCursor + i) % 6], 88, y + 40,
							Graphics.HCENTER | Graphics.BOTTOM);
				}

				if (stateTimer == 0) {
					// Holding key '2' or the key keyMask maps to 0x1 (mask 0x201) scrolls one way,
					// and mask 0x8002 ('8' and bit 0x2) the other; the scroll runs for several
					// frames before the cursor moves.
					if ((keysDown & 0x201) != 0) {
						playSound(6);
						stateTimer = 1;
						levelNumber = 0;
					} else if ((keysDown & 0x8002) != 0) {
						playSound(6);
						stateTimer = 2;
						levelNumber = 0;
					}

					// Mask 0x14 (the keys keyMask maps to 0x4 and 0x10) goes back to the
					// difficulty menu.
					if ((keysPressed & 0x14) != 0) {
						playSound(7);
						stateTimer = -1;
						state = 12;
					}

					// Select (mask 0x1028) only works on an unlocked row. It uses the same rule as
					// the red colouring, applied to the selected row's mission (menuCursor + 3) %
					// 6.
					if ((keysPressed & 0x1028) != 0
							&& ((menuCursor + 4 - 1) % 6 == 0 || saveData[(menuCursor + 4 - 2) % 6] >= difficulty + 1)) {
						playSound(7);

						// Turns the selected row into a 1-based level: (menuCursor + 4) % 6 is the
						// mission index + 1, and 0 there stands for mission 6. With menuCursor 3
						// this gives 7 % 6 = 1.
						selectedLevel = (menuCursor + 4) % 6;
						if (selectedLevel == 0)
							selectedLevel = 6;

						stateTimer = 0;
						state = 3;
					}
				}

				// The offset grows by 2 per frame, so a scroll ends when it reads 14, after seven
				// frames, and menuCursor shifts by one row.
				if ((stateTimer == 1 || stateTimer == 2) && levelNumber >= 13) {
					levelNumber = 0;

					if (stateTimer == 2) {
						menuCursor++;
						menuCursor %= 6;
					}

					// Java's % keeps the sign, so -1 % 6 is -1 and is wrapped to 5 by hand.
					if (stateTimer == 1) {
						menuCursor--;
						menuCursor %= 6;

						if (menuCursor == -1)
							menuCursor = 5;
					}
					stateTimer = 0;
				}

				graphics.setColor(0xc0c0c0);
				graphics.drawString(texts[137], 10, 206, Graphics.LEFT | Graphics.BOTTOM);
				graphics.drawString(texts[136], 166, 206, Graphics.RIGHT | Graphics.BOTTOM);

				drawSprite(graphics, bgImage, 5, 21, 0);

				// levelNumber only serves as the scroll offset here; loadLevel sets it properly.
				levelNumber += 2;
				return;

			case 6:
				drawFade(graphics);
				drawSprite(graphics, bgImage, 5, 21, 0);
				drawMenu(graphics, 2);
				return;

			// Credits opened from the options menu; any key, or the end of runIntro, returns to
			// the main menu and frees the lens image.
			case 7:
				if (keysPressed != 0 || runIntro(graphics)) {
					stateTimer = -1;
					state = 4;

					fadeImage = null;
					System.gc();
				}

				return;

			case 8:
				break;

			// Plays the mission cutscene one step per frame, with stateTimer as the step. When
			// runCutscene reports the end, play starts through state 2 and the level clock starts.
			case 9:
				if (!runCutscene(graphics, stateTimer)) {
					stateTimer++;
					return;
				}

				stateTimer = 0;
				state = 2;

				levelStartTime = System.currentTimeMillis() / 1000;
				playSound(4);

				return;

			case 10:
				// Mission cleared
				graphics.setClip(0, 0, 176, 208);

				// Keeps the best difficulty + 1 for this mission; that value unlocks the next
				// mission at that difficulty or lower.
				if (saveData[levelNumber - 1] < difficulty + 1)
					saveData[levelNumber - 1] = (byte) (difficulty + 1);

				// First frame: frees the level and loads the results background.
				if (stateTimer == 0) {
					releaseLevel();

					overlayImage = null;
					overlayImage = loadSprite(7);

					playSound(5);
				}

				// Frames 0 to 40 slide the two title lines in from 40 pixels to the left and fade
				// them from black to white; the grey level 255 * stateTimer / 40 goes into all
				// three channels, 127 at frame 20.
				if (stateTimer <= 40) {
					graphics.setColor(0x000000);

					graphics.setClip(0, 0, 176, 208);
					graphics.fillRect(0, 0, 176, 208);

					drawSprite(graphics, overlayImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);

					int txt = stateTimer > 10 ? 10 : stateTimer;

					graphics.setFont(fontLarge);
					int y = 10 * (txt - 10) + 60;

					graphics.setColor(0x000000);
					// A black copy one pixel right and one down gives each line a shadow.
					graphics.drawString(texts[9], 88 + stateTimer + 1 - 40, 150, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString(texts[10], 88 + stateTimer + 1 - 40, 167, Graphics.TOP | Graphics.HCENTER);

					graphics.setColor((255 * stateTimer / 40) + ((255 * stateTimer / 40) << 8)
							+ ((255 * stateTimer / 40) << 16));

					graphics.drawString(texts[9], 88 + stateTimer - 40, 149, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString(texts[10], 88 + stateTimer - 40, 166, Graphics.TOP | Graphics.HCENTER);
				}

				// The statistics are drawn once, at frame 41, and stay on screen because later
				// frames do not clear it.
				if (stateTimer == 41) {
					graphics.setFont(fontSystem);

					graphics.setColor(0x000000);
					graphics.drawString(texts[0], 11, 33, Graphics.LEFT | Graphics.TOP);
					graphics.drawString(texts[1], 11, 48, Graphics.LEFT | Graphics.TOP);
					graphics.drawString(texts[2], 11, 63, Graphics.LEFT | Graphics.TOP);
					graphics.drawString(texts[3], 11, 78, Graphics.LEFT | Graphics.TOP);
					graphics.drawString(texts[4], 11, 93, Graphics.LEFT | Graphics.TOP);
					graphics.drawString(texts[5], 89, 108, Graphics.HCENTER | Graphics.TOP);

					graphics.setColor(0xc0c0c0);
					graphics.drawString(texts[0], 10, 34, Graphics.LEFT | Graphics.TOP);
					graphics.drawString(texts[1], 10, 49, Graphics.LEFT | Graphics.TOP);
					graphics.drawString(texts[2], 10, 64, Graphics.LEFT | Graphics.TOP);
					graphics.drawString(texts[3], 10, 79, Graphics.LEFT | Graphics.TOP);
					graphics.drawString(texts[4], 10, 94, Graphics.LEFT | Graphics.TOP);
					graphics.drawString(texts[5], 88, 109, Graphics.HCENTER | Graphics.TOP);
					graphics.setFont(fontSystem);

					// Display level statistics
					short alarms = stats[3];
					// The rows read stats[3], stats[0], stats[1] and stats[4] under the labels
					// texts[0] to texts[3]. Each count is green at 0 and changes to yellow, light
					// green and red as it passes that row's thresholds.
					int total = alarms;
					String str = " " + alarms;

					graphics.setColor(0x000000);
					graphics.drawString(str, 167, 33, Graphics.RIGHT | Graphics.TOP);

					if (alarms == 0)
						graphics.setColor(0x00ff00);
					else if (alarms <= 2)
						graphics.setColor(0xffff00);
					else if (alarms <= 4)
						graphics.setColor(0x80ff00);
					else
						graphics.setColor(0xff0000);

					graphics.drawString(str, 166, 34, Graphics.RIGHT | Graphics.TOP);

					short shots = stats[0];
					total += shots;
					str = " " + shots;

					graphics.setColor(0x000000);
					graphics.drawString(str, 167, 48, Graphics.RIGHT | Graphics.TOP);

					if (shots == 0)
						graphics.setColor(0x00ff00);
					else if (shots <= 4)
						graphics.setColor(0xffff00);
					else if (shots <= 8)
						graphics.setColor(0x80ff00);
					else
						graphics.setColor(0xff0000);

					graphics.drawString(str, 166, 49, Graphics.RIGHT | Graphics.TOP);

					short kills = stats[1];
					total += kills;
					str = " " + kills;

					graphics.setColor(0x000000);
					graphics.drawString(str, 167, 63, Graphics.RIGHT | Graphics.TOP);

					if (kills == 0)
						graphics.setColor(0x00ff00);
					else if (kills == 1)
						graphics.setColor(0xffff00);
					else if (kills <= 3)
						graphics.setColor(0x80ff00);
					else
						graphics.setColor(0xff0000);

					graphics.drawString(str, 166, 64, Graphics.RIGHT | Graphics.TOP);

					short lost = stats[4];
					total += lost;
					str = " " + lost;

					graphics.setColor(0x000000);
					graphics.drawString(str, 167, 78, Graphics.RIGHT | Graphics.TOP);

					if (lost == 0)
						graphics.setColor(0x00ff00);
					else if (lost <= 2)
						graphics.setColor(0xffff00);
					else if (lost <= 3)
						graphics.setColor(0x80ff00);
					else
						graphics.setColor(0xff0000);

					graphics.drawString(str, 166, 79, Graphics.RIGHT | Graphics.TOP);

					// Display level time
					levelStartTime = System.currentTimeMillis() / 1000 - levelStartTime;
					// levelStartTime is overwritten here with the elapsed seconds; the next
					// cutscene end sets it again. 125 seconds prints " 02:05".
					int minutes = (int) levelStartTime / 60;
					int seconds = (int) levelStartTime % 60;
					str = new StringBuffer(" ").append(minutes / 10 % 10).append(minutes % 10).append(":")
							.append(seconds / 10 % 10).append(seconds % 10).toString();

					graphics.setColor(0x000000);
					graphics.drawString(str, 167, 93, Graphics.RIGHT | Graphics.TOP);

					graphics.setColor(0x00ff00);
					graphics.drawString(str, 166, 94, Graphics.RIGHT | Graphics.TOP);

					// Display level rank
					int rankColor;
					// The rank comes from the sum of the four counts: 0 to 3 gives texts[6], 4 to
					// 8 gives texts[7], more gives texts[8]. 1 alarm, 2 shots, 0 kills and 0 lost
					// total 3.
					if (total <= 3) {
						str = texts[6];
						rankColor = 0xffff80;
					} else if (total <= 8) {
						str = texts[7];
						rankColor = 0x808080;
					} else {
						str = texts[8];
						rankColor = 0xc08080;
					}

					graphics.setColor(0x000000);
					graphics.drawString(str, 89, 123, Graphics.HCENTER | Graphics.TOP);

					graphics.setColor(rankColor);
					graphics.drawString(str, 88, 124, Graphics.HCENTER | Graphics.TOP);
				}

				stateTimer++;

				// A key before frame 10 only skips the slide to frame 10; after that a key saves
				// progress and goes to state 3, which loads the selectedLevel set by the exit
				// trigger.
				if (keysPressed != 0) {
					if (stateTimer < 10) {
						stateTimer = 10;
						return;
					}

					saveRecord();

					// Releases images
					overlayImage = null;
					fadeImage = null;

					stateTimer = 0;
					state = 3;
				}

				return;

			// Entered when the death animation ends. On hard difficulty the game ends once three
			// agents are lost; otherwise the level's actors are reloaded and play resumes.
			case 11:
				// Game over once enough agents are lost in hard mode
				if (difficulty == 2 && stats[4] >= 3) {
					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, 176, 208);
					graphics.setFont(fontLarge);

					graphics.setColor(0xffffff);
					graphics.drawString(texts[11], 88, 102, Graphics.BOTTOM | Graphics.HCENTER);
					graphics.drawString(texts[12], 88, 106, Graphics.TOP | Graphics.HCENTER);

					if (keysPressed != 0) {
						overlayImage = null;
						System.gc();

						bgImage = loadSprite(8);

						stateTimer = -1;
						state = 4;
					}
					return;
				}

				// loadObjects reuses targetX and targetY, so the player restarts where they were
				// last set.
				overlayImage = null;
				System.gc();

				loadObjects(0);
				state = 2;
				return;

			case 12:
				drawFade(graphics);
				drawSprite(graphics, bgImage, 5, 21, 0);
				drawMenu(graphics, 1);
				return;

			// Four help pages. A negative stateTimer, -(page + 1), asks for the page to be drawn
			// once and is then turned back into the page number; the screen stays until a key
			// changes the page.
			case 13:
				// Controls help pages
				if (stateTimer < 0) {
					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, 176, 208);

					graphics.setFont(fontLarge);
					graphics.setColor(0, 192, 0);

					graphics.drawString(texts[104], 88, 10, Graphics.HCENTER | Graphics.TOP);

					graphics.setFont(fontSmall);
					graphics.setColor(0xc0c0c0);

					if (stateTimer == -1) {
						graphics.drawString(texts[139], 10, 206, Graphics.LEFT | Graphics.BOTTOM);
						graphics.drawString(texts[138], 166, 206, Graphics.RIGHT | Graphics.BOTTOM);
					} else if (stateTimer == -4) {
						graphics.drawString(texts[137], 10, 206, Graphics.LEFT | Graphics.BOTTOM);
						graphics.drawString(texts[139], 166, 206, Graphics.RIGHT | Graphics.BOTTOM);
					} else {
						graphics.drawString(texts[137], 10, 206, Graphics.LEFT | Graphics.BOTTOM);
						graphics.drawString(texts[138], 166, 206, Graphics.RIGHT | Graphics.BOTTOM);
					}

					// Decodes -(page + 1) back to the page number; -3 becomes 2.
					stateTimer = -(stateTimer + 1);
					graphics.setFont(fontSystem);
					graphics.setColor(0, 192, 0);

					switch (stateTimer) {
					case 0:
						graphics.drawString(texts[105], 88, 45, Graphics.TOP | Graphics.HCENTER);

						graphics.setColor(0xffffff);

						for (int i = 0; i < 6; i++) {
							graphics.drawString(texts[106 + i], 11, 70 + i * 15, Graphics.LEFT | Graphics.TOP);
						}
						break;

					case 1:
						graphics.drawString(texts[112], 88, 45, Graphics.TOP | Graphics.HCENTER);

						graphics.setColor(0xffffff);
						for (int i = 0; i < 4; i++) {
							graphics.drawString(texts[113 + i], 11, 70 + i * 15, Graphics.LEFT | Graphics.TOP);
						}
						break;

					case 2:
						graphics.drawString(texts[117], 88, 45, Graphics.TOP | Graphics.HCENTER);

						graphics.setColor(0xffffff);
						for (int i = 0; i < 5; i++) {
							graphics.drawString(texts[118 + i], 11, 70 + i * 15, Graphics.LEFT | Graphics.TOP);
						}
						break;

					case 3:
						graphics.drawString(texts[123], 88, 45, Graphics.TOP | Graphics.HCENTER);

						graphics.setColor(0xffffff);
						for (int i = 0; i < 6; i++) {
							graphics.drawString(texts[124 + i], 11, 70 + i * 15, Graphics.LEFT | Graphics.TOP);
						}
						break;

					default:
						break;
					}
				}

				// Back on page 0 leaves the help. On later pages it steps back one page, with & 3
				// wrapping, and stores the page as negative so it is redrawn.
				if ((keysPressed & 4) != 0 || (keysPressed & 0x10) != 0) {
					if (stateTimer == 0) {
						stateTimer = -1;
						state = 4;
					} else {
						stateTimer = (stateTimer + 3) & 3;
						stateTimer = -(stateTimer + 1);
					}
				}

				// Select on the last page (3) leaves the help; otherwise the next page is stored
				// for redraw.
				if ((keysPressed & 0x1028) != 0) {
					if (stateTimer == 3) {
						stateTimer = -1;
						state = 4;
						return;
					}

					stateTimer = (stateTimer + 1) & 3;
					stateTimer = -(stateTimer + 1);
				}

				return;

			// Shows the actor that an onTrigger call focused, while the world keeps updating. On
			// entry the map jumps to the 176-pixel screen that contains the actor, and chunk 10 is
			// loaded as a frame overlay.
			case 14:
				// Focus on an actor triggered by the player
				if (stateTimer == -1) {
					// alignBlock rounds to a whole screen of 16 tiles (45056 units), so the view
					// snaps to the screen that holds the actor.
					if (focusBullet != null)
						renderMap(-alignBlock(focusBullet.x), -alignBlock(focusBullet.y));
					else {
						// For an Enemy, the y used comes from its int slot 1 or slot 0, shifted
						// left by 8, depending on its slot 3 value.
						switch (focusEnemy.getInt(3)) {
						case 0:
						case 1:
						case 5:
							renderMap(-alignBlock(focusEnemy.x), -alignBlock(focusEnemy.getInt(1) << 8));
							break;

						case 2:
						case 3:
						case 4:
							renderMap(-alignBlock(focusEnemy.x), -alignBlock(focusEnemy.getInt(0) << 8));
							break;

						default:
							break;
						}
					}

					// Focus frame overlay
					bgImage = loadSprite(10);
				}

				// Keeps the player cycling his idle stance, since updatePlayer does nothing else
				// in this state.
				if (player.isLastFrame()) {
					if ((playerFlags & 1) != 0)
						player.setFrame(3);
					else
						player.setFrame(0);
				}

				// A focused Bullet is shown for 20 frames, a focused Enemy until its slot 3 value
				// is 0 or 3. Ending the focus clears flag 0x20 and lets updateCamera bring the
				// view back to the player.
				if (focusBullet != null) {
					if (stateTimer >= 20) {
						state = 0;

						// Restore normal drawing and update
						focusBullet.flags &= ~0x20;
						focusBullet = null;

						updateCamera();
					}
				} else {
					switch (focusEnemy.getInt(3)) {
					case 0:
					case 3:
						state = 0;

						// Restore normal drawing and update
						focusEnemy.flags &= ~0x20;
						focusEnemy = null;

						updateCamera();
						break;

					default:
						break;
					}
				}

				// Update all map entities
				updateSprites();

				drawHud(graphics);

				// Chunk 10 is drawn through small clip windows, so only its corners, a label and a
				// mark that shows 4 frames out of every 8 appear over the map.
				if (bgImage != null) {
					graphics.setClip(2, 2, 9, 9);
					drawSprite(graphics, bgImage, -28, 2, 0);

					graphics.setClip(165, 2, 9, 9);
					drawSprite(graphics, bgImage, 126, 2, 0);

					graphics.setClip(2, 165, 9, 9);
					drawSprite(graphics, bgImage, -28 - 18, 165, 0);

					graphics.setClip(165, 165, 9, 9);
					drawSprite(graphics, bgImage, 126 - 18, 165, 0);

					graphics.setClip(140, 7, 19, 9);
					drawSprite(graphics, bgImage, 129, 7, 0);

					if ((animFrame & 4) == 0) {
						graphics.setClip(125, 6, 11, 11);
						drawSprite(graphics, bgImage, 125, 6, 0);
					}
				}

				stateTimer++;
				animFrame++;
				return;

			// Ending sequence, started by state 3 after the last mission. When runIntro finishes,
			// the images are freed and the title is reloaded for the main menu.
			case 15:
				if (runIntro(graphics)) {
					stateTimer = -1;

					overlayImage = null;
					bgImage = null;
					fadeImage = null;
					System.gc();

					bgImage = loadSprite(8);

					state = 4;
				}

				return;

			// Pause menu drawn over the last game frame, since drawMenu does not clear the screen
			// for option block 3.
			case 16:
				drawMenu(graphics, 3);
				return;

			// Drawn once; by the next frame the state is already 1.
			case 17:
				// Legal screen
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 176, 208);

				if (overlayImage != null)
					drawSprite(graphics, overlayImage, 44, 10, 0);

				if (bgImage != null)
					drawSprite(graphics, bgImage, 50, 170, 0);

				graphics.setColor(0xffffff);
				graphics.setFont(fontMedium);
				graphics.drawString(texts[95], 88, 50, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(texts[96], 88, 62, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(texts[97], 88, 74, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(texts[98], 88, 86, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(texts[99], 88, 98, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(texts[100], 88, 110, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(texts[101], 88, 122, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(texts[102], 88, 134, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(texts[103], 88, 190, Graphics.TOP | Graphics.HCENTER);
				state = 1;
				return;

			default:
				return;
			}

			// Mission briefing: stateTimer encodes the typed line (thousands) and character
			int txt = (missionId - 1) * 8;

			graphics.setFont(fontMedium);

			int line = stateTimer / 1000;
			int charIndex = stateTimer % 1000;
			int x = 0;
			int y = 0;
			int pause = 0;

			if (keysPressed != 0) {
				// A key only leaves from the full view or once the last line is typed. It returns
				// to play when retry is set (after a pause or an objective update) and goes to the
				// cutscene on the first visit.
				if (stateTimer < 0 || (line == 7 && charIndex - 1 >= texts[20 + txt].length())) {
					stateTimer = 0;

					if (retry)
						state = 2;
					else
						state = 9;

					return;
				}

				// A key pressed during typing switches to the full view at once.
				stateTimer = -1;
			}

			// Background
			if (stateTimer == 0 || stateTimer == -1) {
				// The frame layout is drawn only on the first typing frame or on entering the full
				// view; later frames draw over it.
				graphics.setColor(0x000000);
				graphics.setClip(0, 0, 176, 208);
				graphics.fillRect(0, 0, 176, 208);

				// Panels: the outer frame, two header boxes, the objectives area, the bottom line
				// box and the small box beside the message.
				drawBox(graphics, 2, 2, 175 - 1, 207 - 1);

				drawBox(graphics, 5, 5, 145 - 4, 42 - 5);
				drawBox(graphics, 142, 5, 176 - 5, 42 - 5);

				drawBox(graphics, 5, 38, 176 - 5, 150 - 5);
				drawBox(graphics, 5, 178, 176 - 5, 208 - 5);

				drawBox(graphics, 35, 146, 176 - 5, 208 - 5);
				drawBox(graphics, 5, 146, 35 - 1, 177);

				graphics.setClip(0, 0, 176, 208);

				graphics.setColor(0xffffff);

				graphics.setColor(0x2b2b2f);
				graphics.drawLine(25, 201, 25 + 25, 201);
				graphics.drawLine(25, 201 + 2, 25 + 25, 201 + 2);

				graphics.setColor(0x585c61);
				graphics.drawLine(25, 201 + 1, 25 + 25, 201 + 1);

				graphics.setColor(0x6f7b5a);
				graphics.drawLine(25, 201 - 1, 25 + 25, 201 - 1);

				graphics.setColor(0x83906a);
				graphics.fillRect(30, 183 - 1, 40, 18);

				// Each sprite is decoded just to be drawn once, and is dropped before the gc.
				graphics.setClip(146, 9, 22, 25);
				drawSprite(graphics, loadSprite(1), 146, 9, 0);

				graphics.setClip(9, 150, 22, 25);
				drawSprite(graphics, loadSprite(5), 9, 150, 0);

				graphics.setClip(35, 178, 4, 4);
				drawSprite(graphics, loadSprite(4), 35, 178, 0);

				System.gc();
			}

			// Typing mode: each frame draws one more character in black and moves the solid cursor
			// after it.
			if (stateTimer >= 0) {
				graphics.setClip(0, 0, 176, 208);

				// Line position and pause after it
				switch (line) {
				case 0:
					y = 16;
					x = 15;
					pause = 25;
					break;

				case 1:
					y = 48;
					x = 88 - fontMedium.stringWidth(texts[14 + txt]) / 2;
					pause = 1;
					break;

				case 2:
					y = 80;
					x = 15;
					pause = 1;
					break;

				case 3:
					y = 100;
					x = 15;
					pause = 1;
					break;

				case 4:
					y = 120;
					x = 15;
					pause = 25;
					break;

				case 5:
					y = 154;
					x = 45;
					pause = 1;
					break;

				case 6:
					y = 170;
					x = 45;
					pause = 1;
					break;

				case 7:
					y = 186;
					x = 15;
					pause = 1;
					break;

				default:
					break;
				}

				// charIndex 0 only draws the cursor at the line start; characters begin at
				// charIndex 1.
				if (charIndex - 1 < texts[13 + line + txt].length()) {
					if (charIndex - 1 >= 0) {
						if (charIndex != 0)
							x += fontMedium.substringWidth(texts[13 + line + txt], 0, charIndex - 1);

						graphics.setColor(0x83906a);

						// Clear previous cursor
						if (x < 176 - 17)
							graphics.fillRect(x + 1 + 1, y + 1, 8, 10);

						// x has been advanced by the width of the characters before this one, so
						// drawing one character per frame lines up with the earlier ones.
						graphics.setColor(0x000000);
						graphics.drawChar(texts[13 + line + txt].charAt(charIndex - 1), x, y, Graphics.TOP
								| Graphics.LEFT);

						// Draw cursor after the character
						if (fontMedium.substringWidth(texts[13 + line + txt], charIndex - 1, 1) + x < 176 - 17)
							graphics.fillRect(fontMedium.substringWidth(texts[13 + line + txt], charIndex - 1, 1) + x
									+ 1 + 1, y + 1, 8, 10);
					} else {
						graphics.setColor(0x000000);

						if (x < 176 - 17)
							graphics.fillRect(x + 1 + 1, y + 1, 8, 10);
					}
				} else {
					// The line is complete. The cursor blinks at its end for pause more frames (25
					// after the time line and after the third objective, 1 elsewhere), then the
					// next line starts at (line + 1) * 1000.
					int cursorX = x + fontMedium.stringWidth(texts[13 + line + txt]);

					// Blinking cursor
					if ((stateTimer % 6) <= 2)
						graphics.setColor(0x83906a);
					else
						graphics.setColor(0x000000);

					if (cursorX < 176 - 17)
						graphics.fillRect(cursorX + 1 + 1, y + 1, 8, 10);

					if (charIndex - 1 >= texts[13 + line + txt].length() + pause) {
						if (line != 7) {
							graphics.setColor(0x83906a);

							if (cursorX < 176 - 17)
								graphics.fillRect(cursorX + 1 + 1, y + 1, 8, 10);

							stateTimer = (line + 1) * 1000;
						} else {
							// After the last line the counter is parked at 7032 (7036 - 7036 % 6)
							// plus its phase modulo 6. This keeps the 6-frame cursor blink going
							// and keeps charIndex past the line length, which the exit test at the
							// top checks.
							stateTimer = 7036 - (line * 1000 + 36) % 6 + stateTimer % 6;
						}
					}
				}

				stateTimer++;
				return;
			}

			// Whole briefing displayed at once
			if (stateTimer <= -2) {
				// Full view: all eight lines at their final places; entered on a key press, or
				// from a pause or an objective update with stateTimer -1.
				graphics.setColor(0x000000);
				graphics.setClip(0, 0, 176, 208);
				graphics.drawString(texts[13 + txt], 15, 15 + 1, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(texts[14 + txt], 88, 45 + 3, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(texts[15 + txt], 15, 80, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(texts[16 + txt], 15, 100, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(texts[17 + txt], 15, 120, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(texts[18 + txt], 45, 153 + 1, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(texts[19 + txt], 45, 170, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(texts[20 + txt], 15, 184 + 2, Graphics.TOP | Graphics.LEFT);

				// Marks completed objectives
				for (int i = 2; i <= 4; i++) {
					// An X goes beside each objective that has text and is done; empty objective
					// lines are skipped.
					if (texts[13 + i + txt].length() > 0 && objectives[i - 2])
						graphics.drawString("X", 15 + 5, 45 - 4 + 20 * i, Graphics.TOP | Graphics.LEFT);
				}
			}

			// Cycles stateTimer through -2 to -7 so the end cursor blinks; it is lit when
			// stateTimer % 6 is -4 or -5.
			if (stateTimer == -7)
				stateTimer = -2;
			else
				stateTimer--;

			if ((stateTimer % 6) <= -4)
				graphics.setColor(0x83906a);
			else
				graphics.setColor(0x000000);

			if (15 + 2 + fontMedium.stringWidth(texts[20 + txt]) < 176 - 17)
				graphics.fillRect(15 + 2 + fontMedium.stringWidth(texts[20 + txt]), 184 + 3, 8, 10);

			return;
		}

		// In-game: keys that open the pause menu
		if ((keysDown & 0xa00000) != 0) {
			// The keys keyMask maps to 0x200000 and 0x800000 open the pause menu; the game still
			// updates and draws during this frame.
			stateTimer = -1;
			state = 16;
		}

		// updateSprites moves everything, then drawHud draws the map, the actors and the HUD.
		updateSprites();
		drawHud(graphics);

		graphics.setClip(0, 0, 176, 208);

		// A trigger that set a focus during the update switches to the focus view on the next
		// frame.
		if (focusBullet != null || focusEnemy != null) {
			stateTimer = -1;
			state = 14;
		}

		animFrame++;
	}

	/** Draws the animated green lens overlay of the menus */
	private static final void drawFade(Graphics graphics) {
		// Builds the lens image once and keeps it until a state change nulls fadeImage. Each half
		// of the 120x160 image holds three overlapping discs whose green rises from 0 at the rim
		// to 160 at the centre. The top half uses a 20-step gradient and the bottom half a 19-step
		// one, so the two halves differ slightly.
		if (fadeImage == null) {
			fadeImage = Image.createImage(120, 160);
			Graphics fadeGraphics = fadeImage.getGraphics();
			fadeGraphics.setColor(0x000000);
			fadeGraphics.fillRect(0, 0, fadeImage.getWidth(), fadeImage.getHeight());

			final int GRADIENT_A = 160;
			int GRADIENT_B = 20;

			fadeGraphics.setClip(0, 0, fadeImage.getWidth(), fadeImage.getHeight() / 2);

			// Draws from the largest disc, diameter 60, down to the smallest, diameter 20, each
			// one brighter: i = 40 gives green 0, i = 20 gives 80, i = 0 gives 160.
			for (int i = GRADIENT_B * 2; i >= 0; i--) {
				fadeGraphics.setColor(((GRADIENT_A * (GRADIENT_B - i / 2)) / GRADIENT_B) << 8);

				fadeGraphics.fillArc((fadeImage.getWidth() - i - GRADIENT_B) / 2, (GRADIENT_B / 2) - (i / 2), i
						+ GRADIENT_B, i + GRADIENT_B, 0, 359);

				fadeGraphics.fillArc(((fadeImage.getWidth() - i - GRADIENT_B) / 2) - 28, (GRADIENT_B / 2)
						+ 25 - (i / 2), i + GRADIENT_B, i + GRADIENT_B, 0, 359);

				fadeGraphics.fillArc(((fadeImage.getWidth() - i - GRADIENT_B) / 2) + 28, (GRADIENT_B / 2)
						+ 25 - (i / 2), i + GRADIENT_B, i + GRADIENT_B, 0, 359);
			}

			GRADIENT_B = 19;

			fadeGraphics.setClip(0, fadeImage.getHeight() / 2, fadeImage.getWidth(), fadeImage.getHeight() / 2);

			for (int i = GRADIENT_B * 2; i >= 0; i--) {
				fadeGraphics.setColor(((GRADIENT_A * (GRADIENT_B - i / 2)) / GRADIENT_B) << 8);

				fadeGraphics.fillArc((fadeImage.getWidth() - i - GRADIENT_B) / 2, (fadeImage.getHeight() / 2)
						+ (GRADIENT_B / 2) - (i / 2), i + GRADIENT_B, i + GRADIENT_B, 0, 359);

				fadeGraphics.fillArc(((fadeImage.getWidth() - i - GRADIENT_B) / 2) - 28, (fadeImage.getHeight() / 2)
						+ (GRADIENT_B / 2) + 25 - (i / 2), i + GRADIENT_B, i + GRADIENT_B, 0, 359);

				fadeGraphics.fillArc(((fadeImage.getWidth() - i - GRADIENT_B) / 2) + 28, (fadeImage.getHeight() / 2)
						+ (GRADIENT_B / 2) + 25 - (i / 2), i + GRADIENT_B, i + GRADIENT_B, 0, 359);
			}
		}

		graphics.setColor(0x000000);

		// Only an 80-pixel-high window at y 60 is shown, and the image is drawn at y 60 or y -20
		// on alternate animFrame values, so the two halves take turns every frame.
		graphics.setClip((176 - fadeImage.getWidth()) / 2, 60, fadeImage.getWidth(), fadeImage.getHeight() / 2);

		// Alternates between both halves of the image
		if (animFrame % 2 == 0)
			graphics.drawImage(fadeImage, (176 - fadeImage.getWidth()) / 2, 60, 0);
		else
			graphics.drawImage(fadeImage, (176 - fadeImage.getWidth()) / 2, 60 - (fadeImage.getHeight() / 2), 0);

		// The menus advance animFrame here, which drives that alternation.
		animFrame++;
		graphics.setClip(0, 0, 176, 208);
	}

	/**
	 * Draws a bevelled panel from (x1, y1) to (x2, y2): dark outer lines on each side, lighter
	 * inner lines, a filled face and a corner piece at each corner. The corner sprite, chunk 3, is
	 * decoded again on every call.
	 */
	private static final void drawBox(Graphics graphics, int x1, int y1, int x2, int y2) {
		graphics.setClip(0, 0, 176, 208);

		graphics.setColor(0x2b2b2f);
		graphics.drawLine(x1 + 4, y1, x2 - 4, y1);
		graphics.drawLine(x1 + 4, y1 + 2, x2 - 4, y1 + 2);

		graphics.drawLine(x1, y1 + 4, x1, y2 - 4);
		graphics.drawLine(x1 + 2, y1 + 4, x1 + 2, y2 - 4);
		graphics.drawLine(x2 - 2, y1 + 4, x2 - 2, y2 - 4);
		graphics.drawLine(x2, y1 + 4, x2, y2 - 4);

		graphics.drawLine(x1 + 4, y2 - 2, x2 - 4, y2 - 2);
		graphics.drawLine(x1 + 4, y2, x2 - 4, y2);

		graphics.setColor(0x585c61);
		graphics.drawLine(x1 + 4, y1 + 1, x2 - 4, y1 + 1);

		graphics.drawLine(x1 + 1, y1 + 4, x1 + 1, y2 - 4);
		graphics.drawLine(x2 - 1, y1 + 4, x2 - 1, y2 - 4);

		graphics.drawLine(x1 + 4, y2 - 1, x2 - 4, y2 - 1);

		graphics.setColor(0x5b654a);
		graphics.drawLine(x1 + 3, y1 + 4, x1 + 3, y2 - 4);

		graphics.drawLine(x1 + 4, y1 + 3, x2 - 4, y1 + 3);

		graphics.setColor(0x6f7b5a);
		graphics.drawLine(x2 - 3, y1 + 4, x2 - 3, y2 - 4);

		graphics.drawLine(x1 + 4, y2 - 3, x2 - 4, y2 - 3);

		graphics.setColor(0x83906a);
		graphics.fillRect(x1 + 4, y1 + 4, (x2 - x1) - 7, (y2 - y1) - 7);

		short[] corner = loadSprite(3);

		// For the right and bottom corners the sprite is shifted left or up by 4, so each 4x4 clip
		// shows a different quarter of it.
		graphics.setClip(x1, y1, 4, 4);
		drawSprite(graphics, corner, x1, y1, 0);

		graphics.setClip(x2 - 3, y1, 4, 4);
		drawSprite(graphics, corner, x2 - 3 - 4, y1, 0);

		graphics.setClip(x2 - 3, y2 - 3, 4, 4);
		drawSprite(graphics, corner, x2 - 3 - 4, y2 - 3 - 4, 0);

		graphics.setClip(x1, y2 - 3, 4, 4);
		drawSprite(graphics, corner, x1, y2 - 3 - 4, 0);
	}

	/** Tests if two bounding rectangles overlap */
	static final boolean rectsOverlap(int[] r1, int[] r2) {
		// Rectangles are [left, top, right, bottom]. Returns true when r2's top-left corner lies
		// in r1 widened to the left by r2's width and upward by r2's height, that is r1.left - w2
		// <= r2.left < r1.right, and the same vertically. For r1 = [10, 10, 20, 20] and r2 = [5,
		// 15, 12, 18]: 3 <= 5 < 20 and 7 <= 15 < 20, so true.
		int[] tmpRect = new int[4];
		int dx = r2[2] - r2[0];
		int dy = r2[3] - r2[1];

		tmpRect[0] = r1[0] - dx;
		tmpRect[1] = r1[1] - dy;

		tmpRect[2] = r1[2];
		tmpRect[3] = r1[3];

		if ((tmpRect[0] <= r2[0]) && (tmpRect[2] > r2[0])) {
			if ((tmpRect[1] <= r2[1]) && (tmpRect[3] > r2[1]))
				return true;
			else
				return false;
		}

		return false;
	}

	/**
	 * Tile codes 552, 680 and 808; isBlockingTile counts all three as blocking.
	 */
	static final boolean isDoorTile(int tile) {
		switch (tile) {
		case 552:
		case 680:
		case 808:
			return true;

		default:
			return false;
		}
	}

	/**
	 * Door codes plus 4095, which tileAt returns for positions left of, right of or above the map.
	 */
	static final boolean isBlockingTile(int tile) {
		if (isDoorTile(tile))
			return true;

		switch (tile) {
		case 4095:
			return true;

		default:
			return false;
		}
	}

	/**
	 * The codes isDangerTile accepts, plus 872.
	 */
	static final boolean isHazardTile(int tile) {
		if (isDangerTile(tile))
			return true;

		switch (tile) {
		case 872:
			return true;

		default:
			return false;
		}
	}

	/** Loads saved progress and settings from record store */
	private static final void loadRecord() {
		// Copies the first 14 bytes of record 1 into saveData when the store has a record at least
		// that long; otherwise saveData keeps its contents. Layout used in this class: bytes 0 to
		// 5 hold the best difficulty + 1 per mission, byte 10 the difficulty, byte 11 is 1 when
		// sound is off. Errors are caught.
		try {
			// Open record store
			RecordStore store = RecordStore.openRecordStore("QuaviDex", true);

			if (store.getNumRecords() != 0) {
				byte[] record = store.getRecord(1);
				store.closeRecordStore();

				if (record.length >= 14) {
					for (int i = 0; i < 14; i++)
						saveData[i] = record[i];
				}
			} else
				store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** Saves progress and settings to persistent record store */
	private static final void saveRecord() {
		// Writes saveData as record 1, adding the record on the first save, and closes the store
		// after each write; errors are caught.
		try {
			// Open record store
			RecordStore store = RecordStore.openRecordStore("QuaviDex", true);

			// If record already exists, replaces it
			if (store.getNumRecords() != 0)
				store.setRecord(1, saveData, 0, saveData.length);
			else
				store.addRecord(saveData, 0, saveData.length);

			store.closeRecordStore();

		} catch (Exception e) {
		}
	}

	/** Frees game resources */
	private static final void freeResources() {
		// Called once after the main loop ends, just before the MIDlet is destroyed.
		spriteData = null;
		chunkOffsets = null;
		chunkSizes = null;

		tileFlags = null;

		tileImage = null;

		System.gc();
	}

	/** FullCanvas constructor */
	Game() {
		// Saves game instance
		instance = this;

		// Sets current display to instance
		Display.getDisplay(cMIDlet.instance).setCurrent(this);

		// Starts game thread
		new Thread(this).start();
	}

	/** Defines key pressed event handler */
	protected final void keyPressed(int keyCode) {
		// Replaces the held set with this key alone, so only the most recent key counts as held.
		heldKeys = keyMask(keyCode);
	}

	/** Defines key repeated event handler */
	protected final void keyRepeated(int keyCode) {
		// A repeat is treated like a new press of the same key.
		heldKeys = keyMask(keyCode);
	}

	/** Defines key released event handler */
	protected final void keyReleased(int keyCode) {
		// If paint has already seen the key down, its bit is removed now. If the key was pressed
		// and released between two frames, the bit stays for one frame and is recorded in
		// pendingKeys, so paint clears the held set after that frame.
		if ((keysDown & keyMask(keyCode)) != 0)
			heldKeys = heldKeys & (~keyMask(keyCode));
		else
			pendingKeys |= keyMask(keyCode);
	}

	/** Converts a key code into the game's key bit mask */
	private static int keyMask(int keyCode) {
		// Turns a key code into one bit of the game's masks, 0 for unknown codes. Digit keys use
		// their character codes, '1' to '9' getting 0x100 << (digit - 1); codes -7 and -5 share
		// bit 0x20.
		switch (keyCode) {
		case -50:
			return 0x200000;

		case -10:
			return 0x800000;

		case -7:
			return 0x20;

		case -6:
			return 0x10;

		case -5:
			return 0x20;

		case -4:
			return 0x8;

		case -3:
			return 0x4;

		case -2:
			return 0x2;

		case -1:
			return 0x1;

		case 35: // '#'
			return 0x80000;

		case 42: // '*'
			return 0x40000;

		case 48: // '0'
			return 0x20000;

		case 49: // '1'
			return 0x100;

		case 50:
			return 0x200;

		case 51:
			return 0x400;

		case 52:
			return 0x800;

		case 53:
			return 0x1000;

		case 54:
			return 0x2000;

		case 55:
			return 0x4000;

		case 56:
			return 0x8000;

		case 57: // '9'
			return 0x10000;

		default:
			return 0;
		}
	}

	/** Defines the event handler for resuming the main application context */
	public final void resume() {
		// Makes the canvas the current display again only if pause had run; a repaint is queued
		// either way.
		if (paused) {
			paused = false;
			Display.getDisplay(cMIDlet.instance).setCurrent(this);
		}

		repaint();
	}

	/** Defines the event handler for pausing the main application context */
	public final void pause() {
		// Pausing during play or the briefing switches to the full objective screen (state 8,
		// stateTimer -1); a key there resumes play once retry is set.
		if (state == 0 || state == 8) {
			state = 8;

			stateTimer = -1;
		}

		paused = true;
	}

	/** Empty application event handler */
	public final void hideNotice() {
	}

	/** Canvas execution thread loop */
	public final void run() {
		// Load game resources
		init();

		// main loop
		while (state != -1) {
			// One iteration per frame: repaint and serviceRepaints draw synchronously, then the
			// thread spins until the state's frame time has passed since frameStart.
			Thread.yield();

			// save current time
			frameStart = System.currentTimeMillis();

			frameCounter++;

			// draw current frame
			if (!paused) {
				repaint();
				serviceRepaints();
			}

			// Frame duration depends on the state
			int sleepTime = 0;

			// Frame times in milliseconds: 70 for play, the focus view, the cutscene and the
			// menus; 50 for the mission list, credits, briefing, death screen, controls and
			// ending; 20 for the results screen; none for the other states.
			switch (state) {
			case 0:
			case 4:
			case 6:
			case 9:
			case 12:
			case 14:
			case 16:
				sleepTime = 70;
				break;

			case 5:
			case 7:
			case 8:
			case 11:
			case 13:
			case 15:
				sleepTime = 50;
				break;

			case 10:
				sleepTime = 20;
				break;

			default:
				break;
			}

			while (System.currentTimeMillis() - frameStart < sleepTime)
				Thread.yield();
		}

		// Release game resources
		freeResources();

		// Exit program
		cMIDlet.instance.destroyApp(true);
	}

	/** Paint current frame */
	public final void paint(Graphics graphics) {
		// Computes keypad events
		keysPressed = ~keysDown & heldKeys;
		// Edge detection against the previous frame: pressed bits are held now but were not
		// before, released bits the reverse. keysDown 0x1 with heldKeys 0x201 gives pressed 0x200
		// and released 0.
		keysReleased = keysDown & ~heldKeys;
		keysDown = heldKeys;

		// The masks are updated even while paused; only drawing stops.
		if (paused)
			return;

		drawFrame(graphics);

		// Clear pending events
		if (pendingKeys != 0)
			heldKeys = 0;

		// A tap that began and ended within one frame has now been seen as held for exactly this
		// frame, so the held set is cleared.
		pendingKeys = 0;
	}

	/**
	 * Prepares runIntro. introStep -1 makes its next call reload the title and reset the counters,
	 * and fadeImage becomes a 35x20 black buffer that step 4 draws into.
	 */
	private static final void openBuffer() {
		introStep = 0;
		subPhase = -1 + 1;
		introStep = -1;
		phaseTick = 0;

		// Init a background buffer
		fadeImage = Image.createImage(35, 20);
		bufferGraphics = fadeImage.getGraphics();
		bufferGraphics.setColor(0x000000);
		bufferGraphics.fillRect(0, 0, fadeImage.getWidth(), fadeImage.getHeight());
	}

	/** Runs and displays the ending sequence and the credits */
	private static final boolean runIntro(Graphics graphics) {
		// Draws one frame of the ending (state 15) or the credits (state 7), and returns true only
		// when the last credit page has finished. introStep runs 0 (curtain), 2 (walk-in), 3
		// (ellipse and static), 4 (crosshair), 5 ("Target Lost") and 6 (credits); the credits-only
		// path jumps from 0 straight to 6.
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, 176, 208);
		graphics.fillRect(0, 0, 176, 208);

		switch (introStep) {
		// Setup step, which falls into step 0 in the same frame; only the ending creates the
		// walking actor.
		case -1:
			System.gc();

			bgImage = loadSprite(8);

			if (state == 15) {
				introActor = new AnimSprite(0, null, 0, 208 - 57);
				introActor.setFrame(2);
			}

			phaseTick = 0;
			subPhase = 0;

			introStep = 0;
			// fall through

		case 0:
			// Opening transition
			graphics.setClip(((176 - (phaseTick * 2)) / 2) + 5, 0, phaseTick * 2, 208);
			// The clip opens 2 pixels wider per frame around the centre, revealing the title; once
			// its left edge reaches 0, at phaseTick 88, the next step starts.
			drawSprite(graphics, bgImage, 5, 21, 0);

			if (((176 - (phaseTick * 2)) / 2) <= 0) {
				if (state == 15) {
					subPhase = 0;
					phaseTick = 0;

					introStep = 2;
				} else {
					subPhase = 6;
					phaseTick = 0;

					introStep = 6;
				}
			}

			phaseTick++;
			break;

		case 1:
			subPhase = 0;
			phaseTick = 0;
			introStep = 2;
			break;

		// The actor walks 704 units (2.75 pixels) per frame until its x reaches 0x5280, that is
		// 21120 units or 82.5 pixels.
		case 2:
			introActor.x += 704;
			introActor.paint(graphics);

			phaseTick++;

			if (introActor.x >= 0x5280) {
				subPhase = 0;
				phaseTick = 0;

				introStep = 3;
			}

			break;

		// After a 10-frame wait, a grey ellipse slides in and settles at x 71 by phaseTick 51,
		// green static fades in from phaseTick 60, and the step moves on at phaseTick 80.
		case 3:
			if (subPhase == 0 && phaseTick >= 10) {
				subPhase = 1;
				phaseTick = 0;
			}

			if (subPhase >= 1) {
				graphics.setColor(0x404040);

				if (phaseTick <= 47) {
					graphics.fillArc(phaseTick * 2 - 30 + 28, 148, 30, 10, 0, 360);
				} else if (phaseTick <= 51) {
					graphics.fillArc(43 + (51 - phaseTick) * 4 + 28, 148, 30, 10, 0, 360);
				} else {
					if (phaseTick >= 60) {
						// The colour grows from black to 0x10b010 over 20 frames: each channel
						// value of 16, 176, 16 is scaled by (phaseTick - 60) / 20, giving 8, 88, 8
						// at phaseTick 70.
						drawStatic(graphics, (16 * (phaseTick - 60) / 20 << 16) + (176 * (phaseTick - 60) / 20 << 8)
								+ 16 * (phaseTick - 60) / 20);
					}

					if (phaseTick >= 80)
						subPhase = 2;

					graphics.setColor(0x404040);
					graphics.fillArc(71, 148, 30, 10, 0, 360);
				}
			}

			if (subPhase >= 2) {
				drawStatic(graphics, 0x10b010);

				if (phaseTick >= 80) {
					subPhase = 0;
					phaseTick = 0;
					introStep = 4;
				}
			}

			introActor.paint(graphics);
			phaseTick++;
			break;

		// The crosshair slides from x -15 to 58 in 2-pixel steps and waits until phaseTick 50. For
		// the next 96 frames the small buffer fills with green dots; after that, red marks and the
		// "Locked" text blink until phaseTick 150.
		case 4:
			if (subPhase == 0) {
				circleX = -15;
				circleY = 115;
				subPhase++;
				phaseTick = 0;
			}

			if (subPhase == 1) {
				circleX = phaseTick * 2;

				if (circleX >= 58) {
					circleX = 58;
					circleY = 115;

					if (phaseTick >= 50) {
						subPhase = 2;
						phaseTick = 0;
					}
				}
			}

			drawStatic(graphics, 0x10b010);

			graphics.setColor(0x404040);
			graphics.fillArc(71, 148, 30, 10, 0, 360);

			introActor.paint(graphics);

			graphics.setClip(0, 0, 176, 208);

			if (subPhase >= 2) {
				bufferGraphics.setClip(0, 0, fadeImage.getWidth(), fadeImage.getHeight());
				graphics.setColor(0x10b010);

				graphics.drawLine(28 + 66, 110 + 20, 28 + (66 + 15), 130);
				graphics.drawLine(28 + (66 + 15), 130, 28 + (66 + 15) + 7, 130 + 7);

				// The first 17 frames of each 96-frame cycle clear the buffer; later frames each
				// try one dot on a 16-column grid with rows 2 pixels apart, and the dot is drawn
				// about two times in three.
				if ((phaseTick % 96) <= 16) {
					bufferGraphics.setColor(0x000000);
					bufferGraphics.fillRect(0, 0, 35, 20);
				} else {
					bufferGraphics.setColor(0x10b010);

					if ((random.nextInt() & 0xff) % 6 >= 2)
						bufferGraphics.fillRect((phaseTick % 96) % 16, ((phaseTick % 96) / 16) * 2, 1, 1);
				}

				graphics.drawImage(fadeImage, 28 + (66 + 15) + 7 + 2, 130 + 7 + 2, 0);

				if (phaseTick >= 96)
					subPhase = 3;
			}

			drawCrosshair(graphics);

			if (subPhase >= 3) {
				// Red dimmed by 0x100000 for each step of phaseTick % 5.
				graphics.setColor(0xff0000 - (0x100000 * (phaseTick % 5)));

				if ((random.nextInt() % 5) >= 2)
					graphics.fillRect(57 + (random.nextInt() % 3 - 1) + 29, 110 + (random.nextInt() % 3 - 1) + 24, 2,
							2);
				else
					graphics.fillRect(86, 134, 2, 2);

				if ((phaseTick % 11) <= 5) {
					graphics.setColor(0xff0000);
					graphics.drawString(texts[155], 4, 146, Graphics.BOTTOM | Graphics.LEFT);
				}

				if (phaseTick >= 150) {
					subPhase = 0;
					phaseTick = 0;
					introStep = 5;
				}
			}

			phaseTick++;
			break;

		// The actor switches to frame 20 and moves left by 1056 units per frame while the static
		// fades out over phaseTick 20 to 40. "Target Lost" then shows for 20 frames and fades out
		// with the ellipse over 20 more before the credits.
		case 5:
			if (subPhase == 0) {
				introActor.setFrame(20);
				subPhase = 1;
			}

			introActor.x -= 0x420;

			if (subPhase == 1) {
				if (phaseTick <= 20)
					drawStatic(graphics, 0x10b010);
				else
					drawStatic(graphics, (16 * (40 - phaseTick) / 20 << 16) + (176 * (40 - phaseTick) / 20 << 8)
							+ 16 * (40 - phaseTick) / 20);

				introActor.paint(graphics);
				graphics.setClip(0, 0, 176, 208);

				drawCrosshair(graphics);

				if (phaseTick >= 40) {
					subPhase = 2;
					phaseTick = 0;
				}
			}

			if (subPhase <= 2) {
				graphics.setColor(0x404040);
				graphics.fillArc(71, 148, 30, 10, 0, 360);
			}

			if (subPhase == 2) {
				graphics.setColor(0xff0000);
				graphics.drawString(texts[154], 88, 134, Graphics.BOTTOM | Graphics.HCENTER);

				if (phaseTick >= 20) {
					subPhase = 3;
					phaseTick = 0;
				}
			}

			if (subPhase == 3) {
				graphics.setColor(((64 * (20 - phaseTick) / 20) << 16) + ((64 * (20 - phaseTick) / 20) << 8)
						+ (64 * (20 - phaseTick) / 20));
				graphics.fillArc(71, 148, 30, 10, 0, 360);

				graphics.setColor((255 * (20 - phaseTick) / 20) << 16);
				graphics.drawString(texts[154], 88, 134, Graphics.BOTTOM | Graphics.HCENTER);

				if (phaseTick >= 20) {
					subPhase = 0;
					phaseTick = 0;
					introStep = 6;
				}
			}

			phaseTick++;
			break;

		// Credits in pages of 40 frames, with subPhase as the first text index minus 61. Pages
		// below 27 show three lines and advance by 3, page 27 shows five lines (texts 88 to 92),
		// then page 32 shows two lines and ends the sequence. The ending starts at subPhase 0
		// (texts 61 onward), the credits-only path at 6 (texts 67 onward).
		case 6:
			// Draws credits screen
			if (subPhase < 27) {
				for (int i = 0; i < 3; i++)
					drawCredit(graphics, texts[67 - 6 + subPhase + i], 90 + i * 20);

				if (phaseTick == 40) {
					subPhase += 3;
					phaseTick = 0;
				}
			} else if (subPhase == 27) {
				for (int i = 0; i < 5; i++)
					drawCredit(graphics, texts[67 - 6 + subPhase + i], 90 + i * 20);

				if (phaseTick == 40) {
					subPhase = 32;
					phaseTick = 0;
				}
			} else {
				drawCredit(graphics, texts[67 - 6 + subPhase], 90 + 20);
				drawCredit(graphics, texts[67 - 6 + subPhase + 1], 90 + 40);

				if (phaseTick == 40)
					return true;
			}

			phaseTick++;
			break;

		default:
			break;
		}

		graphics.setClip(0, 0, 176, 208);

		// Once past the curtain step, the title art is drawn last, at 5,21.
		if (introStep != 0)
			drawSprite(graphics, bgImage, 5, 21, 0);

		return false;
	}

	/**
	 * Draws one centred credit line with its baseline 24 pixels below y, fading in over phaseTick
	 * 0 to 10 and out over 30 to 40; phaseTick 5 gives grey 127, and so does 35.
	 */
	private static final void drawCredit(Graphics graphics, String text, int y) {
		y += 24;
		int timeToEnd = phaseTick;

		// Fade in then fade out
		if (timeToEnd <= 10)
			graphics.setColor(((255 * timeToEnd / 10) << 16) | ((255 * timeToEnd / 10) << 8) | (255 * timeToEnd / 10));
		else if ((timeToEnd >= 30) && (timeToEnd <= 40))
			graphics.setColor((((255 * (40 - timeToEnd)) / 10) << 16) | (((255 * (40 - timeToEnd)) / 10) << 8)
					| ((255 * (40 - timeToEnd)) / 10));
		else
			graphics.setColor(0xffffff);

		graphics.drawString(text, 88, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * Crosshair centred at (circleX + 28, circleY + 20): a circle of diameter 21 and four 4-pixel
	 * ticks. In step 4 it fades in green, flickers green while moving and flickers red once
	 * subPhase passes 2; in step 5 it fades out between phaseTick 20 and 40.
	 */
	private static final void drawCrosshair(Graphics graphics) {
		if (introStep == 4) {
			if (subPhase <= 2) {
				if ((phaseTick <= 20) && (subPhase == 1))
					graphics.setColor((16 * phaseTick / 20 << 16) + (176 * phaseTick / 20 << 8) + 16 * phaseTick / 20);
				else
					graphics.setColor(0x10b010 + (0x301030 * (phaseTick % 5)));
			} else {
				graphics.setColor(0xb01010 + (0x103030 * (phaseTick % 5)));
			}
		} else if ((phaseTick >= 20) && phaseTick <= 40 && subPhase <= 1) {
			graphics.setColor((16 * (40 - phaseTick) / 20 << 16) + (176 * (40 - phaseTick) / 20 << 8)
					+ 16 * (40 - phaseTick) / 20);
		} else {
			graphics.setColor(0x10b010 + (0x301030 * (phaseTick % 5)));
		}

		graphics.drawArc(circleX - 10 + 28, circleY - 10 + 20, 20 + 1, 20 + 1, 0, 359);

		graphics.drawLine(circleX + 28, circleY - 12 + 20, circleX + 28, circleY - 8 + 20);
		graphics.drawLine(circleX + 28, circleY + 12 + 20, circleX + 28, circleY + 8 + 20);

		graphics.drawLine(circleX - 12 + 28, circleY + 20, circleX - 8 + 28, circleY + 20);
		graphics.drawLine(circleX + 12 + 28, circleY + 20, circleX + 8 + 28, circleY + 20);
	}

	/**
	 * Draws one frame of screen noise in the given colour over a black screen: two random-length
	 * bars, a row of black gaps, 22 random-height ticks, up to five random blocks, two wave traces
	 * and a random five-digit number.
	 */
	private static final void drawStatic(Graphics graphics, int color) {
		graphics.setClip(0, 0, 176, 208);

		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 176, 208);

		graphics.setColor(color);
		graphics.fillRect(24, 172 - 78, 4 + Math.abs(random.nextInt()) % 32, 3);
		graphics.fillRect(24, 172 - 74, 4 + Math.abs(random.nextInt()) % 32, 3);

		graphics.setColor(0x000000);
		for (int i = 0; i < 35; i += 2)
			graphics.fillRect(4 + i + 20, 94, 1, 7);

		graphics.setColor(color);

		for (int i = 0; i < 22; i++) {
			graphics.drawLine(90 + 2 * i + 20, 102, 90 + 2 * i + 20, 98 + (random.nextInt() % 5));
		}

		graphics.setColor(color);

		if (random.nextInt() < 0)
			graphics.fillRect(24, 208 - 36, 5, 8);

		if (random.nextInt() < 0)
			graphics.fillRect(30, 208 - 36, 5, 8);

		if (random.nextInt() < 0)
			graphics.fillRect(36, 208 - 36, 5, 8);

		if (random.nextInt() < 0)
			graphics.fillRect(42, 208 - 36, 5, 8);

		if (random.nextInt() < 0)
			graphics.fillRect(48, 208 - 36, 5, 8);

		graphics.setColor(color);

		// sinTable values are scaled so that 1 << 16 is 1.0; dividing by 16384 gives offsets from
		// -3 to 4 pixels, and adding phaseTick scrolls the two traces, the second one 10 entries
		// ahead.
		for (int i = 0; i < sinTable.length; i++) {
			graphics.fillRect(46 + i + 20, 175 + (sinTable[(i + phaseTick) % sinTable.length] / (65536 / 4)), 1, 1);
			graphics.fillRect(46 + i + 20, 175 + (sinTable[(i + phaseTick + 10) % sinTable.length] / (65536 / 4)), 1,
					1);
		}

		graphics.setColor(color);
		// The modulo and the added 10000 give a number from 10000 to 99999.
		graphics.drawString("" + (Math.abs(random.nextLong()) % 90000L + 10000L), 106, 208 - 36, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * Rounds toward zero to a multiple of 45056 units (11 * 16 * 256), one 176-pixel screen of 16
	 * tiles. 100000 becomes 90112 and -50000 becomes -45056.
	 */
	static final int alignBlock(int value) {
		return value - (value % (11 * 16 * 256));
	}

	/**
	 * Rounds toward zero to a multiple of 2816 units (11 * 256), one tile; callers then add 1408
	 * to put a position at the tile centre. 48576 becomes 47872.
	 */
	static final int alignCell(int value) {
		return value - (value % (11 * 256));
	}

	/**
	 * Redraws mapImage for the camera offset (mapX, mapY), given as negative positions in 1/256
	 * pixels, stores the offset in camera and rebuilds the enemies list from the visible sprites.
	 * The offset is clamped so the view stays on the map.
	 */
	private static final void renderMap(int mapX, int mapY) {
		int trans = 444;
		boolean clip = false;
		shakeOffset = 0;

		// Clip viewport to keep it inside bounds
		if (mapX > 0)
			mapX = 0;

		// The lowest allowed offset is minus the map size less one screen, shifted into 1/256
		// pixels (the shift binds after the subtraction). For 48 columns of 11 pixels: (528 - 176)
		// << 8 = 90112.
		if (mapX < -(mapCols * tileW - 176 << 8))
			mapX = -(mapCols * tileW - 176 << 8);

		if (mapY > 0)
			mapY = 0;

		if (mapY < -(mapRows * tileH - 176 << 8))
			mapY = -(mapRows * tileH - 176 << 8);

		// Whole tiles skipped; a screen-aligned offset gives a multiple of 16, for example 90112 /
		// 2816 = 32.
		int tileX = -(mapX / 2816);
		int tileY = -(mapY / 2816);

		// Draw overlay if needed
		if (overlayTiles != null) {
			// With an overlay, its sprite is painted into mapImage at x 0 and x 88, and the tiles
			// switch to transparency and the 4444 format so the background shows through;
			// otherwise the tiles are drawn opaque in the 444 format.
			Graphics graphics = mapImage.getGraphics();

			graphics.setClip(0, 0, 176, 176);
			drawSprite(graphics, overlayTiles, 0, 0, 0);
			drawSprite(graphics, overlayTiles, 88, 0, 0);

			trans = 4444;
			clip = true;
		}

		// Renders the map
		mapGraphics.setClip(0, 0, 176, 176);

		// Draws a 16x16 block of tiles; each mapIndices value, multiplied by the tile size, gives
		// the tile's offset into tileImage.
		for (int row = 0, y = 0; row < 16; row++, y += tileH) {
			for (int col = 0, x = 0; col < 16; col++, x += tileW) {
				if (mapIndices[tileX + col + (tileY + row) * mapCols] != -1)
					mapDirect.drawPixels(tileImage, clip, mapIndices[tileX + col + (tileY + row) * mapCols] * tileW
							* tileH, tileW, x, y, tileW, tileH, 0, trans);
			}
		}

		// Updates camera location
		if (mapX > 0)
			mapX = 0;

		if (mapX < -(mapCols * tileW - 176 << 8))
			mapX = -(mapCols * tileW - 176 << 8);

		camera.x = mapX;

		if (mapY > 0)
			mapY = 0;

		if (mapY < -(mapRows * tileH - 176 << 8))
			mapY = -(mapRows * tileH - 176 << 8);

		camera.y = mapY;

		// Updates visible bullets list
		for (int i = 0; i < enemies.length; i++)
			enemies[i] = null;

		// Collects, in sprite-array order, the sprites that are visible and have type bit 1.
		int count = 0;
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null && sprites[i].isVisible() && (sprites[i].type & 1) != 0)
				enemies[count++] = (Bullet) sprites[i];
		}
	}

	/** Obtains tile code for given coordinates */
	final static int tileAt(int x, int y) {
		// Looks up the collision code at a position in 1/256 pixels, with 2816 units per tile.
		// Positions left of, right of or above the map give 4095, below it -1, and an empty cell
		// 0.
		int tx = x / 2816;
		int ty = y / 2816;

		if (tx < 0 || tx >= mapCols || ty < 0)
			return 4095;

		if (ty >= mapRows)
			return -1;

		short index = mapIndices[tx + ty * mapCols];

		if (index < 0)
			return 0;

		return tileFlags[index];
	}

	/** Adds sprite to the sprites array (if possible) */
	final static boolean addSprite(Sprite sprite, boolean recursive) {
		// Stores the sprite in the first free slot, scanning from the end when recursive is true
		// and from the start otherwise; returns false when every slot is taken.
		if (recursive) {
			// Adds sprite to the end of the array
			for (int i = sprites.length - 1; i >= 0; i--) {
				if (sprites[i] == null) {
					sprites[i] = sprite;
					return true;
				}
			}
		} else {
			// Adds sprite to the beginning of the array
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] == null) {
					sprites[i] = sprite;
					return true;
				}
			}
		}

		// No space left for new object
		return false;
	}

	/** Removes sprite from the sprites array */
	final static void removeSprite(Sprite sprite) {
		// Clears every slot that holds this exact reference.
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] == sprite) {
				sprites[i] = null;
			}
		}

		System.gc();
	}

	/** Loads level data from resources */
	private static final void loadLevel(int index) {
		// Loads level index (1 to 6) from scratch. The order of file switches matters: the map
		// comes from the "/l" file opened earlier and the tiles from "/t", and "/l" is reopened
		// before the actor chunk because readChunk reads whichever file loadChunks opened last.
		releaseLevel();

		camera.x = 0;
		camera.y = 0;

		// Inits actors array
		sprites = new Sprite[64];
		// Visible sprites with type bit 1, refilled by each renderMap call.
		enemies = new Bullet[8];

		tileW = 0;
		tileH = 0;
		shakeOffset = 0;
		tileCount = 0;
		mapCols = 0;
		mapRows = 0;
		missionId = (byte) index;

		stats = new short[6];
		targetX = -1;
		targetY = -1;

		tileTimers = new short[4 * 3];
		doorStates = new short[2 * 6];
		statsBackup = new short[6];
		objectiveBackup = new boolean[3];

		for (int k = 0; k < 4 * 3; k++) {
			tileTimers[k] = -1;
		}

		for (int k = 0; k < 6; k++) {
			doorStates[k * 2 + 0] = -1;
			doorStates[k * 2 + 1] = 0;
		}

		hudScroll = 0;

		// Resets player to default state
		resetPlayer();

		introActors = null;

		// Creates new map image
		mapImage = Image.createImage(176, 176);
		mapGraphics = mapImage.getGraphics();
		mapDirect = DirectUtils.getDirectGraphics(mapGraphics);

		int x = 0;

		// Level chunk layout: tile width and height bytes, column and row counts as little-endian
		// 16-bit values, a bank size byte, that many 16-bit tile indices, then one bank index byte
		// per cell.
		byte[] chunk = readChunk(index - 1);

		tileW = chunk[0] & 0xff;
		tileH = chunk[1] & 0xff;
		mapCols = (chunk[2] & 0xff) + ((chunk[3] & 0xff) << 8);
		mapRows = (chunk[4] & 0xff) + ((chunk[5] & 0xff) << 8);

		int tilesCount = chunk[6] & 0xff;
		int i = 7;

		int size = mapCols * mapRows;

		int[] bankHeader = new int[tilesCount];

		for (x = 0; x < tilesCount; x++) {
			bankHeader[x] = chunk[i++] & 0xff;
			bankHeader[x] += (chunk[i++] & 0xff) << 8;
		}

		mapIndices = new short[size];

		for (x = 0; x < size; x++) {
			// Each cell's byte selects a bank entry, and the short cast turns a 0xFFFF entry into
			// -1, the empty-cell marker; byte 3 with bank entry 57 stores 57.
			mapIndices[x] = (short) bankHeader[chunk[i++] & 0xff];
		}

		chunk = null;
		bankHeader = null;

		System.gc();

		// Tile data is loaded only for the first level; later levels keep the arrays, which
		// releaseLevel does not touch.
		loadChunks("/t", false);

		// Reads tiles collision bank
		if (tileFlags == null) {
			// Chunk 0 of "/t": a 16-bit count, then one 16-bit code per tile.
			chunk = readChunk(0);

			tileCount = (chunk[0] & 0xff) + ((chunk[1] & 0xff) << 8);
			tileFlags = new short[tileCount];

			for (i = 0; i < tileCount; i++)
				tileFlags[i] = (short) ((chunk[2 + i * 2] & 0xff) + ((chunk[3 + i * 2] & 0xff) << 8));

			chunk = null;
			System.gc();

			// Processes tile properties
			for (i = 0; i < tileCount; i++) {
				// Codes below 21 become 0; the others keep their bits above 0x3f and get 0x28
				// added, so every non-zero code is 40 plus a multiple of 64. 600 becomes 576 | 40
				// = 616.
				if (tileFlags[i] < 21) {
					tileFlags[i] = 0;
				} else {
					tileFlags[i] &= 0xffc0;
					tileFlags[i] |= 0x28;
				}
			}
		}

		// Reads map tiles images
		if (tileImage == null) {
			// Chunk 1 holds the tile count and a palette, chunk 2 one palette index per pixel; the
			// array is sized with this level's tile width and height.
			chunk = readChunk(1);

			int n = ((chunk[0] & 0xff) + ((chunk[1] & 0xff) << 8));

			int colors = chunk[2] & 0xff;
			short[] palette = new short[colors];

			for (int j = 0; j < colors; j++) {
				palette[j] = (short) ((chunk[3 + j * 2] & 0xff) + ((chunk[4 + j * 2] & 0xff) << 8));
			}

			chunk = null;
			System.gc();

			// Reads pixel data
			chunk = readChunk(2);
			int pixels = n * tileW * tileH;

			tileImage = new short[pixels];

			for (int j = 0; j < pixels; j++) {
				tileImage[j] = palette[chunk[j] & 0xff];
			}

			chunk = null;
			System.gc();
		}

		if (index == 3 || index == 4) {
			overlayTiles = loadSprite(11);
		}

		// Reopens "/l" so the actor chunk, 6 + index - 1, is read from the level file rather than
		// from "/t".
		loadChunks("/l", false);

		// Reads actors data
		sceneData = readChunk(6 + index - 1);

		hudIconsA = null;
		hudIconsB = null;
		System.gc();

		// Reset game stats
		for (x = 0; x < 6; x++) {
			// Both counters start at zero for the level; loadObjects restores stats only from
			// statsBackup.
			stats[x] = 0;
			statsBackup[x] = 0;
		}

		// Load map actors and collectibles
		loadObjects(0);

		// Save level number
		levelNumber = index;
	}

	/** Releases sprites and resources for level graphics, sprites, etc */
	private static final void releaseLevel() {
		// Releases previous sprites
		if (sprites != null) {
			// Each sprite gets its hideNotice call before the array is dropped; tile data stays
			// loaded.
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] != null)
					sprites[i].hideNotice();

				sprites[i] = null;
			}

			sprites = null;
		}

		mapIndices = null;

		hudIconsB = null;
		hudIconsA = null;

		sceneData = null;
		overlayTiles = null;

		mapDirect = null;
		mapGraphics = null;
		mapImage = null;

		System.gc();
	}

	/** Draws the map, all in-game actors and the HUD */
	private static final void drawHud(Graphics graphics) {
		// Clip map screen area
		graphics.setClip(0, 0, 176, 176);
		// Despite its name, this draws the whole play view: the map image, then the sprites that
		// are visible, carry flag 0x20 or are the player (drawn by drawPlayer), then the alert
		// gauge and the lives display.
		graphics.drawImage(mapImage, 0, 0 - shakeOffset, 0);

		int toUpdate = 0;

		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				// Same visibility rule as updateSprites, so what is updated is what is drawn.
				if (sprites[i].isVisible() || (sprites[i].flags & 0x20) != 0 || sprites[i] == player) {
					if (sprites[i] == player)
						drawPlayer(graphics);
					else
						sprites[i].paint(graphics);
				}
			}
		}

		// alertTimer falls by one per drawn frame, so 155 lasts 155 frames.
		alertTimer--;
		if (alertTimer < 0)
			alertTimer = 0;

		// Draw alert icon
		graphics.setClip(0, 0, 176, 208);

		if (alertTimer == 0) {
			graphics.setClip(103, 184, 30, 15);
			drawSprite(graphics, hudIconsB, 103, 184, 0);
		} else {
			graphics.setClip(103, 184, 30, 6);

			// While the alert runs, the top of the icon shows its alternate rows 3 frames out of
			// 4.
			if ((animFrame & 3) <= 2)
				drawSprite(graphics, hudIconsB, 103, 169, 0);
			else
				drawSprite(graphics, hudIconsB, 103, 184, 0);

			graphics.setClip(103, 184 + 8, 30, 7);
			drawSprite(graphics, hudIconsB, 103, 184, 0);

			// The bar is 1 + alertTimer * 30 / 155 pixels wide: 31 at the start, 16 at 78, 1 at 0.
			graphics.setClip(103, 184 + 8, 1 + (alertTimer * 30 / 155), 7);
			drawSprite(graphics, hudIconsB, 103, 169, 0);
		}

		// Lives display
		graphics.setClip(14, 184, 70, 14);

		graphics.setColor(64, 80, 48);
		graphics.fillRect(14, 185, 70, 12);

		// The lives strip is drawn at y 153 + 11 * lives, so each lives count puts a different
		// 11-pixel band of it in the 10-pixel window at y 186; 3 lives shows its top rows.
		graphics.clipRect(hudScroll, 186, 20, 10);
		drawSprite(graphics, hudIconsA, 17 - 1, 164 - 11 + (11 * lives), 0);

		// Moves the window 4 pixels to the right per frame.
		hudScroll += 4;

		if (hudScroll > 80)
			hudScroll = 0;
	}

	private static final void loadObjects(int type) {
		// Recreates all actors from sceneData. Each record is a count byte followed by that many
		// big-endian 16-bit values: code, x and y in pixels, then blind, tag, facing, chase and
		// the lowest difficulty that shows the actor. A start record places the player at
		// targetX/targetY, which a restart keeps from the previous load.
		byte[] sceneData = Game.sceneData;

		// Remove all previous actors and reset actors list
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				// onStart runs on each old sprite before its slot is cleared.
				sprites[i].onStart();
				sprites[i] = null;
			}
		}

		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null) {
				enemies[i].onStart();
				enemies[i] = null;
			}
		}

		resetPlayer();

		// Forces GC
		System.gc();

		int[] prop = new int[16];

		int result = 0;

		// Parse scene file and create/place actors accordingly
		for (int offset = 0; offset < sceneData.length;) {
			// Clear temporary props data
			for (int k = 0; k < 16; k++)
				prop[k] = 0;

			// Read prop properties
			int propCount = sceneData[offset++] & 0xff;

			// Only the first propCount slots are filled; the rest stay 0 from the clear above.
			for (int k = 0; k < propCount; k++) {
				prop[k] = ((sceneData[offset] & 0xff) << 8) + (sceneData[offset + 1] & 0xff);
				offset += 2;
			}

			int propCode = prop[0];
			int x = prop[1];
			int y = prop[2];

			int blind = prop[3];
			int tag = prop[4];
			int facing = prop[5];
			int chase = prop[6];

			// Actor not present in this difficulty
			if (prop[7] > difficulty)
				propCode = -1;

			// Objectives start cleared and are overwritten from objectiveBackup when a saved
			// position exists; this runs for every record but gives the same result each time.
			for (int k = 0; k < 3; k++)
				objectives[k] = false;

			// Restore saved stats when restarting from a checkpoint
			if (targetX != -1 || targetY != -1) {
				for (int k = 0; k < 4; k++)
					stats[k] = statsBackup[k];

				for (int k = 0; k < 3; k++)
					objectives[k] = objectiveBackup[k];
			}

			switch (propCode) {
			case 0: // Player start position
				if (x == 0 && y == 0)
					continue;

				// The first start record sets the saved position, converting pixels to 1/256
				// units; later restarts keep it.
				if (targetX == -1 && targetY == -1) {
					targetX = x << 8;
					targetY = y << 8;
				}

				player.x = targetX;
				player.y = targetY;
				cameraY = camera.y;

				// The player goes into the first free slot from the front.
				addSprite(player, false);

				if (blind != 0)
					player.flags |= 1;

				if (targetX == -1 && targetY == -1)
					continue;

				player.flags = defaultFlags;
				continue;

			case 1:
				// Actors are built from the record's values and are not kept here; case 3 nests an
				// Enemy inside an AnimSprite.
				new Bullet(2, 11, camera, x, y, (byte) 17, blind, tag, facing, chase != 0);
				continue;

			case 2:
				new Bullet(3, 13, camera, x, y, (byte) 31, blind, tag, 0, true);
				continue;

			case 3:
				new AnimSprite(4, new Enemy(5, 4, camera, x, y, (byte) 31, blind, tag, facing, true), 0, 0, (byte) 31,
						true);
				continue;

			case 4: {
				Enemy guard = new Enemy(6, 5, camera, x, y, (byte) 31, blind, 0, 0, true);

				// Ids 100 to 199 are looked up in doorStates to restore launched.
				if (blind >= 100 && blind <= 199) {
					for (int k = 0; k < doorStates.length / 2; k++) {
						if (doorStates[k * 2 + 0] == blind)
							guard.launched = doorStates[k * 2 + 1] != 0;
					}
				}

				guard = null;
				continue;
			}

			case 5:
				new Enemy(7, 12, camera, x, y, (byte) 31, blind, tag, facing, chase != 0);
				continue;

			case 6:
				new Enemy(2, 2, camera, x, y, (byte) 31, 0, 0, 0, true);
				continue;

			case 7:
				new Enemy(1, 1, camera, x, y, (byte) 31, 0, 0, 0, true);
				continue;

			case 8:
				new Enemy(4, 3, camera, x, y, (byte) 31, 0, 0, 0, true);
				continue;

			case 9:
				new Enemy(3, 7, camera, x, y, (byte) 31, 0, 0, 0, true);
				continue;

			case 10:
				new ProbeSprite(0, camera, player, x, y, blind, tag, facing, 1);
				continue;

			case 13:
				new ProbeSprite(1, camera, player, x, y, blind, tag, facing, chase);
				continue;

			case 14:
				new Bullet(1, 14, camera, x, y, (byte) 31, blind, 0, 0, true);
				continue;

			case 15:
				new Bullet(0, 17, camera, x, y, (byte) 0, blind, tag, facing, false);
				continue;

			case 16:
				new Enemy(10, 15, camera, x, y, (byte) 31, blind, tag, facing, true);
				continue;

			case 17:
				new Enemy(9, 16, camera, x, y, (byte) 31, blind, tag, 0, true);
				continue;

			case 18:
				new AnimSprite(18, camera, x, y, (byte) 31, false);
				continue;

			case 19:
				// Not created once the linked objective is completed
				if (tag - 501 >= 0 && tag - 501 < objectives.length && objectives[tag - 501])
					continue;

				// Skipped when its tag, 501 to 503, names an objective that is already done, so
				// the actor does not reappear after a restart.
				new Enemy(0, 19, camera, x, y, (byte) 31, blind, tag, 0, true);
				continue;

			default:
				continue;
			}
		}

		// Load HUD images
		if (hudIconsB != null)
			hudIconsB = null;

		// The HUD sprites are decoded again on every load.
		hudIconsB = loadSprite(0);

		if (hudIconsA != null)
			hudIconsA = null;

		hudIconsA = loadSprite(6);

		// The start view uses the same offsets as updateCamera (+704 in x, -5632 in y), so the
		// first updateCamera finds the map already on the right screen and does not redraw it.
		loadIndex = type;

		// Reset map scroll around the player
		renderMap(-alignBlock(player.x + 0x2c0), -alignBlock(player.y - 0x1600));
	}

	/**
	 * Handles an action code. 100 to 199 focus the sprite of type 16777217 whose slot 0 holds the
	 * code. 300 to 399 focus the type 33554432 sprite whose slot 2 holds it and advance its slot 3
	 * value. 400 raises the alert, 500 ends the level if all three objectives are done, and 501 to
	 * 503 complete one objective. Setting focusBullet or focusEnemy makes drawFrame switch to the
	 * focus view.
	 */
	final static void onTrigger(int action) {
		int i;

		if (action >= 100 && action <= 199) {
			for (i = 0; i < sprites.length; i++) {
				if (sprites[i] != null && sprites[i].type == 16777217) {
					AnimSprite current = (AnimSprite) sprites[i];

					if (current.getInt(0) == action) {
						current.setInt(3, 1);
						focusBullet = (Bullet) current;

						// Set sprite focus interaction flag
						current.flags |= 0x20;
						return;
					}
				}
			}
			return;
		}

		if (action == 200 && action <= 299)
			return;

		if (action >= 300 && action <= 399) {
			playSound(7);

			for (i = 0; i < sprites.length; i++) {
				if (sprites[i] != null && sprites[i].type == 33554432) {
					AnimSprite current = (AnimSprite) sprites[i];

					if (current.getInt(2) == action) {
						focusEnemy = (Enemy) current;

						// Set sprite focus interaction flag
						current.flags |= 0x20;

						// Slot 3 goes from 0 or 5 to 1, and from 2 or 3 to 4; other values are
						// left as they are, but the sprite is still focused.
						switch (current.getInt(3)) {
						case 0:
						case 5:
							current.setInt(3, 1);
							return;

						case 2:
						case 3:
							current.setInt(3, 4);
							return;

						default:
							return;
						}
					}
				}
			}
			return;
		}

		// The alert lasts 155 frames and counts once in the alarms statistic.
		if (action == 400) {
			// Launch alert
			alertTimer = 155;
			stats[3]++;
		} else if (action == 500) {
			// Level exit: only when all objectives are completed
			if (objectives[0] && objectives[1] && objectives[2]) {
				// selectedLevel becomes 7 after mission 6, which makes state 3 run the ending.
				selectedLevel = levelNumber + 1;

				stateTimer = 0;
				state = 10;

				// Clearing the saved position makes the next level start at its own start record.
				targetX = -1;
				targetY = -1;
			}
		} else if (action == 501) {
			if (objectives[0])
				return;

			objectives[0] = true;

			// A mission with an empty objective line still needs that objective completed; the
			// trigger then marks it silently instead of opening the objective screen. Mission 1
			// has an empty third objective, so 503 must fire before its exit at 500 works.
			if (texts[15 + (levelNumber - 1) * 8].length() == 0)
				return;

			// Opens the objective screen in full view so the new X shows; a key then returns to
			// play, because retry is set during play.
			stateTimer = -1;
			state = 8;
			playSound(7);

		} else if (action == 502) {
			if (objectives[1])
				return;

			objectives[1] = true;

			if (texts[16 + (levelNumber - 1) * 8].length() == 0)
				return;

			stateTimer = -1;
			state = 8;
			playSound(7);
		} else if (action == 503) {
			if (objectives[2])
				return;

			objectives[2] = true;

			if (texts[17 + (levelNumber - 1) * 8].length() == 0)
				return;

			stateTimer = -1;
			state = 8;
			playSound(7);
		}
	}

	/** Alternating vertical offset for bobbing cutscene actors */
	private final static int sideOffset(int i) {
		// Returns +352 when i % 4 is 2 or 3 and -352 otherwise, so four steps bring an actor back
		// to its height, a bob of 1.375 pixels. Steps 1 to 4 give -352, +352, +352, -352.
		if ((i % 4) - 2 >= 0)
			return 176 * 2;

		return -(176 * 2);
	}

	/** Builds and runs current mission cutscene */
	private final static boolean runCutscene(Graphics graphics, int step) {
		// Stops cutscene early (key pressed)
		if (keysPressed != 0) {
			// Skipping renders mission 1's final screen (-45056, -90112) directly and sets flag 1
			// on the player for mission 3.
			if (missionId == 1)
				renderMap(-45056, -90112);

			if (missionId == 3)
				player.flags |= 1;

			return true;
		}

		// Cutscene definition
		switch (missionId) {
		// Mission 1
		case 1:
			// Each mission is a script keyed by step (stateTimer). Step 0 creates the actors and
			// renders the first screen, later step ranges move actors by fixed amounts per frame
			// or set their frames, and the first step past the last range returns true. 704 units
			// per step is 2.75 pixels.
			if (step <= 0) {
				introActors = new AnimSprite[5];
				introActors[0] = new AnimSprite(0, camera, -52, 131);
				introActors[0].setFrame(4);

				// -90112 is two screens down (2 * 45056), so the cutscene starts on the third row
				// of screens.
				renderMap(0, -90112);
			} else if (step <= 43)
				introActors[0].x += 704;
			else if (step <= 49)
				introActors[0].setFrame(7);
			else if (step <= 52) {
				introActors[0].flags |= 1;
				introActors[0].setFrame(22);
			} else if (step <= 57)
				introActors[0].setFrame(7);
			else if (step <= 60) {
				introActors[0].flags = 0;
				introActors[0].setFrame(22);
			} else if (step <= 64)
				introActors[0].setFrame(7);
			else if (step <= 65)
				introActors[0].setFrame(28);
			else if (step <= 76) {
				introActors[0].flags = 0;
				introActors[0].setFrame(2);
				introActors[0].x += 1408;

				// Stops at 48576 until the screen switch at step 77 rebases x.
				if (introActors[0].x >= 48576)
					introActors[0].x = 48576;
			} else if (step <= 86) {
				if (step == 77) {
					renderMap(-45056, -90112);
					introActors[0].x = 35200;
				}

				introActors[0].flags = 0;
				introActors[0].setFrame(2);
				introActors[0].x += 1408;
			} else if (step <= 92) {
				introActors[0].setFrame(0);
				// alignCell followed by +1408 centres the actor in its tile: 47872 + 1408 = 49280.
				introActors[0].x = alignCell(48576);
				introActors[0].x += 1408;
				introActors[0].y = 33440;
			} else
				return true;
			break;

		// Mission 2
		case 2:
			if (step <= 0) {
				introActors = new AnimSprite[5];
				introActors[0] = new AnimSprite(0, camera, 28, 413);
				introActors[0].setFrame(29);
				renderMap(0, -90112);
			} else if (step <= 18)
				introActors[0].y -= 704;
			else if (step <= 27) {
				introActors[0].y = 84480;
				introActors[0].setFrame(26);
			} else if (step <= 31) {
				introActors[0].x += 704;
				introActors[0].setFrame(35);
			} else if (step <= 32) {
				introActors[0].x = alignCell(9152);
				introActors[0].x += 1408;
				introActors[0].setFrame(28);
			} else if (step <= 51)
				introActors[0].setFrame(7);
			else if (step <= 55)
				introActors[0].setFrame(3);
			else if (step <= 56)
				introActors[0].setFrame(28);
			else if (step <= 83)
				introActors[0].setFrame(0);
			else
				return true;
			break;

		// Mission 3
		case 3:
			// Mission 3 moves two actors bobbing with sideOffset, slowing from 704 to 352 to 176
			// units per step.
			if (step <= 0) {
				introActors = new AnimSprite[5];
				introActors[0] = new AnimSprite(0, camera, -66, 508);
				introActors[1] = new AnimSprite(1, camera, -48, 512);
				introActors[2] = new AnimSprite(2, camera, 126, 406);
				introActors[3] = new AnimSprite(11, camera, 28, 406);
				renderMap(0, -90112);
				introActors[0].setFrame(3);
				introActors[2].setFrame(1);
			} else if (step <= 30) {
				introActors[0].y += sideOffset(step);
				introActors[1].y += sideOffset(step);

				introActors[0].x += 704;
				introActors[1].x += 704;

				introActors[0].flags = 8;
			} else if (step <= 35) {
				introActors[0].y += sideOffset(step);
				introActors[1].y += sideOffset(step);

				introActors[0].x += 352;
				introActors[1].x += 352;
			} else if (step <= 45) {
				if (step == 44)
					introActors[0].setFrame(28);

				introActors[0].y += sideOffset(step);
				introActors[1].y += sideOffset(step);

				introActors[0].x += 176;
				introActors[1].x += 176;
			} else if (step <= 47) {
				introActors[0].flags = 0;
				introActors[0].setFrame(35);

				introActors[0].x += 1408;
				introActors[0].y += sideOffset(step);
				introActors[1].y += sideOffset(step);
			} else if (step <= 53) {
				introActors[1].y += sideOffset(step);

				introActors[0].x = 11968;
				introActors[0].y = 140448;
				introActors[0].setFrame(11);
			} else if (step <= 59) {
				introActors[1].y += sideOffset(step);

				introActors[0].x = alignCell(12672);
				introActors[0].x += 1408;
				introActors[0].y = 126464;
				introActors[0].setFrame(0);
			} else
				return true;
			break;

		// Mission 4
		case 4:
			// Starts on screen (-135168, -90112): three screens right and two down.
			if (step <= 0) {
				introActors = new AnimSprite[5];
				introActors[0] = new AnimSprite(0, camera, 599, 224);
				introActors[0].setFrame(29);

				introActors[1] = new AnimSprite(11, camera, 634, 87);

				introActors[2] = new AnimSprite(2, camera, 632, 142);
				introActors[2].setFrame(1);

				introActors[3] = new AnimSprite(14, camera, 545, 144);
				introActors[3].flags = 8;
				renderMap(-135168, -90112);
			} else if (step <= 18)
				introActors[0].y -= 704;
			else if (step <= 27) {
				introActors[0].y = 36352;
				introActors[0].setFrame(26);
			} else if (step <= 28) {
				introActors[0].x = alignCell(152064);
				introActors[0].x += 1408;
				introActors[0].setFrame(28);
			} else if (step <= 47)
				introActors[0].setFrame(7);
			else if (step <= 51)
				introActors[0].setFrame(3);
			else if (step <= 52)
				introActors[0].setFrame(28);
			else if (step <= 59)
				introActors[0].setFrame(0);
			else
				return true;
			break;

		// Mission 5
		case 5:
			if (step <= 0) {
				introActors = new AnimSprite[5];
				introActors[0] = new AnimSprite(0, camera, 33, 307);
				introActors[0].setFrame(18);
				introActors[0].flags |= 1;

				renderMap(0, -90112);
			} else if (step <= 18)
				introActors[0].setFrame(15);
			else if (step <= 23) {
				introActors[0].setFrame(13);

				introActors[0].y += 0x420;
				introActors[0].x += 0x160;
			} else if (step <= 28) {
				introActors[0].setFrame(3);
				introActors[0].y = 84224;
			} else if (step <= 31) {
				introActors[0].setFrame(22);
				introActors[0].flags &= ~1;
			} else if (step <= 36) {
				introActors[0].setFrame(3);
			} else if (step <= 52) {
				introActors[0].x += 1408;
				introActors[0].setFrame(2);
			} else
				return true;
			break;

		// Mission 6
		case 6:
			if (step <= 0) {
				introActors = new AnimSprite[5];
				introActors[0] = new AnimSprite(0, camera, -17, 340);
				introActors[0].setFrame(2);

				introActors[1] = new AnimSprite(5, camera, 23, 263);
				introActors[1].flags = 8;

				introActors[2] = new AnimSprite(15, camera, 154, 340);
				introActors[2].flags = 8;

				introActors[3] = new AnimSprite(16, camera, 83, 313);
				introActors[3].flags = 8;

				renderMap(0, -90112);
			} else if (step <= 8)
				introActors[0].x += 1408;
			else if (step <= 14) {
				introActors[0].x = alignCell(5632);
				introActors[0].x += 1408;
				introActors[0].y = 87040;
				introActors[0].setFrame(7);
			} else if (step <= 17) {
				introActors[0].flags |= 1;
				introActors[0].setFrame(22);
			} else if (step <= 23) {
				introActors[0].setFrame(7);
			} else if (step <= 26) {
				introActors[0].flags = 0;
				introActors[0].setFrame(22);
			} else if (step <= 30) {
				introActors[0].setFrame(7);
			} else if (step <= 31) {
				introActors[0].setFrame(28);
			} else if (step <= 38) {
				introActors[0].setFrame(0);
			} else
				return true;
			break;

		default:
			return true;
		}

		// Clip map screen area
		graphics.setClip(0, 0, 176, 176);
		// Draws the map image, then each actor with a full-screen clip, then 32-pixel black bars
		// across the top and over everything below the map.
		graphics.drawImage(mapImage, 0, 0 - shakeOffset, 0);

		for (int i = 0; i < 5; i++) {
			if (introActors[i] == null)
				continue;

			graphics.setClip(0, 0, 176, 208);
			introActors[i].paint(graphics);
		}

		// Cinema borders
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0x000000);

		graphics.fillRect(0, 0, 176, 16 * 2);
		graphics.fillRect(0, 176, 176, 16 * 2);

		return false;
	}

	private final static void updateSprites() {
		// Updates the same set that drawHud draws: visible sprites, sprites with flag 0x20 and the
		// player, who goes through updatePlayer.
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				if (sprites[i].isVisible() || (sprites[i].flags & 0x20) != 0 || sprites[i] == player) {
					if (sprites[i] == player)
						updatePlayer();
					else
						sprites[i].update();
				}
			}
		}

		// Objectives screen
		if ((keysPressed & 0x10) != 0) {
			// Mask 0x10 opens the objective screen in full view.
			stateTimer = -1;
			state = 8;
		}
	}

	private final static void initPlayer() {
		// Creates the player once at start-up; levels reset him rather than create a new one.
		player = new AnimSprite();
		player.parent = camera;

		player.sheetIndex = AnimSprite.toIndex(0);
		iconImage = loadSprite(5);

		resetPlayer();
	}

	private final static void resetPlayer() {
		// Set default flags
		player.flags = 0x20;

		// Restores three lives, clears the timers and state bits, and puts the player in layer 0
		// with frame 0.
		lives = 3;
		playerFlags = 0;
		noisy = false;

		sightCooldown = 0;
		alertTimer = 0;
		alarmTimer = 0;

		player.setFrame(0);

		player.layer = 0;
		iconFrame = 0;

		player.frameTime = 0;
		player.frameCount = 0;
	}

	private final static void updatePlayer() {
		// One player step. It counts down the damage and sight timers, then runs the handler for
		// player.layer, which serves as the movement state: 0 standing (stepPlayer), 1 moveWalk, 2
		// moveClimb, 3 moveCrouch, 4 fireShot, 10 waitState, 16 the death fall. The other layers
		// are fixed move sequences that mostly advance when their animation ends.
		moved = false;
		climbing = false;

		sightCooldown--;
		if (sightCooldown < 0)
			sightCooldown = 0;

		alarmTimer--;
		if (alarmTimer < 0)
			alarmTimer = 0;

		// In the focus view only the timers run; the player is frozen.
		if (state == 14)
			return;

		switch (player.layer) {
		case 0:
			stepPlayer();
			break;

		case 1:
			moveWalk();
			break;

		case 2:
			moveClimb();
			break;

		case 3:
			moveCrouch();
			break;

		case 4:
			fireShot();
			break;

		case 5:
			// Layer 5 runs until its animation ends, then switches to 6. While the animation flag
			// is not 255, the player steps down one tile when the tile ahead four tiles up is not
			// a wall code but the one three tiles up is.
			moved = true;
			if (player.getFlag() != 255) {
				int dx = (player.flags & 1) != 0 ? -1408 : 1408;
				int upper = tileAt(player.x + dx, player.y - 11264);
				int lower = tileAt(player.x + dx, player.y - 8448);

				if (!isWallTile(upper) && isWallTile(lower))
					player.y += 2816;
			}

			if (player.isLastFrame())
				player.layer = 6;
			break;

		case 6:
			moved = true;
			// Layer 6 zeroes the horizontal speed (frameTime) and moves on to layer 71 at the last
			// frame or at frame 15.
			player.frameTime = 0;
			if (player.isLastFrame() || player.isFrame(15))
				player.layer = 71;
			break;

		case 7:
			moved = true;
			// Layer 7 checks for a guard under the player on animation tick 2, then returns to
			// layer 6 at the end.
			if (player.tick == 2)
				checkGuardHit();

			if (player.isLastFrame())
				player.layer = 6;
			break;

		case 8:
			// Layer 8 ends by moving the player a tile back or 352 units forward, depending on
			// facing, centring him and lifting him 13824 units. He takes the crouched stance if
			// the tile two tiles up holds a code isDangerTile accepts.
			if (player.isLastFrame()) {
				player.x += (player.flags & 1) != 0 ? -2816 : 352;

				player.x = alignCell(player.x);
				player.x += 1408;

				player.y -= 13824;

				if (isDangerTile(tileAt(player.x, player.y - 5632))) {
					playerFlags |= 1;
					player.setFrame(3);
				} else
					player.setFrame(0);

				player.layer = 0;
			}
			break;

		case 9: {
			moved = true;

			// Layer 9 is the jump, with frameTime as the horizontal speed. While the animation
			// flag is neither 255 nor 10, the position is snapped to the grid and tested with
			// checkWallSide. On a match with clear tiles ahead, the player goes to layer 7 with
			// frame 34, or to layer 6 with frame 15 and noisy set when any of the three tiles one
			// row up is solid; otherwise the position is restored.
			if (player.getFlag() != 255 && player.getFlag() != 10) {
				player.x += player.frameTime;

				int oldX = player.x;
				int oldY = player.y;

				player.x = alignCell(player.x);
				player.y = alignCell(player.y);

				player.y -= 352;

				if (checkWallSide(player.x, player.y + 5632)) {
					int ahead = player.x + ((player.flags & 1) == 0 ? -1408 : 4224);

					if (!isDangerTile(tileAt(ahead, player.y)) && !isDangerTile(tileAt(ahead, player.y + 2816))) {
						int left = tileAt(player.x - 2816, player.y - 2816);
						int middle = tileAt(player.x, player.y - 2816);
						int right = tileAt(player.x + 2816, player.y - 2816);

						if (!isSolid(left) && !isSolid(middle) && !isSolid(right)) {
							player.setFrame(34);
							player.layer = 7;
						} else {
							player.setFrame(15);
							noisy = true;
							player.layer = 6;
						}

						player.x += (player.flags & 1) != 0 ? 2816 : 0;
						player.y += 5632;
					} else {
						player.x = oldX;
						player.y = oldY;
					}
				} else {
					player.x = oldX;
					player.y = oldY;
				}
			}

			// Checks walls ahead
			int front = tileAt(player.x + ((player.flags & 1) != 0 ? -1408 : 1408), player.y - 5632);
			// Probes half a tile ahead at two tiles and one tile up, plus a foot probe; the foot
			// probe only uses the tile one further when the player is above his last support
			// (cameraY > y).
			int frontLow = tileAt(player.x + ((player.flags & 1) != 0 ? -1408 : 1408), player.y - 2816);
			int frontFeet = cameraY <= player.y ? front : tileAt(player.x + ((player.flags & 1) != 0 ? -2816 : 2816),
					player.y);

			if (!isSolid(front) && !isSolid(frontLow) && !isSolid(frontFeet)) {
				// Flag 10: with support underfoot, the player stops if the next tile has none and
				// stays in the jump; without support, he halves his speed and drops to layer 0
				// with frame 13.
				if (player.getFlag() == 10) {
					if (isDangerTile(tileAt(player.x, player.y + 352))) {
						if (!isDangerTile(tileAt(player.x + ((player.flags & 1) != 0 ? -2816 : 2816), player.y + 352)))
							player.frameTime = 0;
						break;
					}

					player.frameTime /= 2;
					player.layer = 0;
					player.setFrame(13);
					player.tick = 2;

					if ((player.flags & 1) != 0)
						player.x -= 1760;
				} else if (player.getFlag() != 255) {
					// The jump moves one tile (2816) per frame in the facing direction, and the
					// animation flag shapes the arc: flag 0 rises 1760, flag 1 rises 1056, flag 2
					// falls 1056, flag 3 falls 1760.
					if ((player.flags & 1) != 0)
						player.frameTime = -2816;
					else
						player.frameTime = 2816;

					// A 744 code three tiles up ends the jump, drops the player 5632 units and
					// sets bit 4.
					if (tileAt(player.x, player.y - 8448) == 744) {
						player.y += 5632;
						playerFlags |= 4;
						player.layer = 0;
						break;
					}

					switch (player.getFlag() + 1) {
					case 1:
						player.y -= 704;
						player.y -= 1056;
						break;

					case 2:
						player.y -= 1056;
						break;

					case 4:
						player.y += 704;
						// fall through

					case 3: {
						player.y += 1056;

						int ground = tileAt(player.x, player.y);
						// On the way down the player is pushed up 352 units at a time out of
						// support tiles and lands standing.
						if (isDangerTile(ground)) {
							for (; isDangerTile(ground); ground = tileAt(player.x, player.y))
								player.y -= 352;

							player.frameTime = 0;
							player.layer = 0;

							stepPlayer();
							updateCamera();

							playerFlags &= ~8;
							wasMoving = false;
							return;
						}
						break;
					}

					default:
						break;
					}
				}

				if (player.isLastFrame())
					player.layer = 0;

				// From tick 9 on, holding a direction key (mask 0x280c) cuts the jump short.
				if (player.tick >= 9 && (keysDown & 0x280c) != 0)
					player.layer = 0;
				break;
			}

			// Steps back out of the wall
			do {
				// Something solid ahead: the player backs off 352 units at a time, against his
				// direction of travel, until all three probes are clear, then stands.
				player.x += player.frameTime > 0 ? -352 : 352;
				front = tileAt(player.x + ((player.flags & 1) != 0 ? -1408 : 1408), player.y - 5632);
				frontLow = tileAt(player.x + ((player.flags & 1) != 0 ? -1408 : 1408), player.y - 2816);
				frontFeet = cameraY <= player.y ? front : tileAt(player.x + ((player.flags & 1) != 0 ? -1408 : 1408),
						player.y);
			} while (isSolid(front) || isSolid(frontLow) || isSolid(frontFeet));

			player.frameTime = 0;
			player.layer = 0;
			stepPlayer();
			break;
		}

		case 10:
			waitState();
			break;

		case 11: {
			// Layer 11: on animation ticks 4 and 5, a solid tile half a tile behind, two or one
			// tiles up, ends the move with the player raised by 8448 or 5632 units. When the
			// animation ends, frame 19 and layer 6 follow unless the tiles behind hold a code
			// isDangerTile accepts, in which case he steps back half a tile and stands.
			if (player.tick == 4
					&& isSolid(tileAt(player.x + ((player.flags & 1) != 0 ? 1408 : -1408), player.y - 5632))) {
				player.x += (player.flags & 1) != 0 ? 1408 : -1408;
				player.layer = 0;
				player.y -= 8448;
				stepPlayer();
				break;
			}

			if (player.tick == 5
					&& isSolid(tileAt(player.x + ((player.flags & 1) != 0 ? 1408 : -1408), player.y - 2816))) {
				player.x += (player.flags & 1) != 0 ? 1408 : -1408;
				player.layer = 0;
				player.y -= 5632;
				stepPlayer();
				break;
			}

			moved = true;
			if (!player.isLastFrame())
				break;

			int back = tileAt(player.x + ((player.flags & 1) != 0 ? 1408 : -1408), player.y - 2816);
			int backFeet = tileAt(player.x + ((player.flags & 1) != 0 ? 1408 : -1408), player.y);

			if (!isDangerTile(back) && !isDangerTile(backFeet)) {
				player.setFrame(19);
				player.layer = 6;
				break;
			}

			player.x += (player.flags & 1) != 0 ? 1408 : -1408;
			player.layer = 0;
			stepPlayer();
			break;
		}

		case 12:
			// Layer 12 holds frame 20 until a key in mask 0xaa0f is pressed; drawPlayer treats
			// this layer as hidden.
			player.setFrame(20);

			if ((keysPressed & 0xaa0f) != 0)
				player.layer = 0;
			break;

		case 13:
			// Layer 13: the up and down keys move the player 704 units per frame, stepping the
			// animation tick by hand so it wraps with the animation length. Going up stops three
			// tiles from the map top, carries on while the tile two up is neither 296 nor 1000,
			// and otherwise, unless three up is blocked, lifts him 8448 units into frame 26 and
			// layer 10. Going down onto a support code ends the layer.
			if ((keysDown & 0x201) != 0) {
				if (player.y / 2816 - 3 <= 0)
					break;

				int tile = tileAt(player.x, player.y - 5632);

				if (tile != 296 && tile != 1000) {
					moved = true;
					player.tick++;

					if (player.tick >= AnimSprite.frameTable[player.sheetIndex][player.animation * 2])
						player.tick = 0;

					player.y -= 704;
					break;
				}

				if (isDangerTile(tileAt(player.x, player.y - 8448)))
					break;

				player.flags &= ~8;

				player.y -= 8448;
				player.setFrame(26);
				player.layer = 10;
				break;
			}

			if ((keysDown & 0x8002) != 0) {
				if (isDangerTile(tileAt(player.x, player.y))) {
					player.flags &= ~8;
					player.layer = 0;
					break;
				}

				moved = true;
				player.tick--;

				if (player.tick < 0)
					player.tick = AnimSprite.frameTable[player.sheetIndex][player.animation * 2] - 1;

				player.y += 704;
			}
			break;

		case 14:
			if (player.isLastFrame()) {
				// Layer 14 ends by moving the player 9856 units down into frame 29 and layer 13,
				// with sprite flag 8 set.
				player.y += 9856;
				player.setFrame(29);

				player.flags |= 8;
				player.layer = 13;
			}
			break;

		case 15:
			// Layer 15 waits out frame 24, which alertGuards sets on a hit, then sets the stance
			// frame.
			if (player.isFrame(24) && !player.isLastFrame())
				return;

			if ((playerFlags & 1) != 0)
				player.setFrame(3);
			else
				player.setFrame(0);
			break;

		case 16: { // Dying fall
			// Layer 16, the death fall: speed grows by 1056 per frame up to 5632, ceilings and
			// support tiles stop the fall, and when the animation ends an agent is counted as lost
			// and control passes to state 11.
			int hitCeiling = 0;

			player.flags &= ~8;
			player.frameCount += 1056;

			if (player.frameCount > 5632)
				player.frameCount = 5632;

			player.x += player.frameTime;
			player.y += player.frameCount;

			if (player.frameCount > 2816) {
				int upperLeft = tileAt(player.x - 352, player.y - 2816);
				int upperRight = tileAt(player.x, player.y - 2816);

				if (isDangerTile(upperLeft) || isDangerTile(upperRight)) {
					hitCeiling = 1;
					player.y -= 2816;
				}
			}

			int left = tileAt(player.x - 352, player.y);
			int right = tileAt(player.x, player.y);

			if (isDangerTile(left) || isDangerTile(right) || hitCeiling != 0) {
				player.frameCount = 0;

				do {
					player.y -= 352;

					left = tileAt(player.x - 352, player.y);
					right = tileAt(player.x, player.y);
				} while (isDangerTile(left) || isDangerTile(right));

				player.frameTime = 0;
			}

			if (player.isLastFrame()) {
				stats[4]++;
				state = 11;

				player.frameTime = 0;
				player.frameCount = 0;
			}
			break;
		}

		case 71: {
			// Layer 71: down drops away, up climbs when the space above is free, and left or right
			// (or a 744 tile four up) moves sideways onto a 616 or 744 tile four up, setting bit 4
			// with frame 30 and layer 10. cameraY is kept 1408 above the player, so a later fall
			// is measured from here.
			player.setFrame(15);
			noisy = true;

			int ledge = tileAt(player.x, player.y - 11264) == 744 ? 1 : 0;

			if ((keysDown & 0x8002) != 0) {
				player.x += (player.flags & 1) != 0 ? 1760 : -352;
				player.y -= 2816;

				player.frameCount = 0;
				player.layer = 0;

				player.setFrame(13);
			} else if ((keysDown & 0x201) != 0) {
				int tile;
				if ((player.flags & 1) == 0)
					tile = tileAt(player.x + 2816, player.y - 11264);
				else
					tile = tileAt(player.x - 5632, player.y - 11264);

				if (tile == 744 || isDangerTile(tileAt(player.x + ((player.flags & 1) != 0 ? -1408 : 704),
						player.y - 14080)))
					break;

				player.frameCount = 0;
				player.setFrame(10);
				player.layer = 8;
			} else if ((keysDown & 0x804) == 0 && ledge == 0 || (player.flags & 1) == 0) {
				if (((keysDown & 0x2008) != 0 || ledge != 0) && (player.flags & 1) == 0) {
					int tile = tileAt(player.x + 2816, player.y - 11264);

					if (tile != 616 && tile != 744)
						break;

					player.x += 2816;
					player.y += 352;

					playerFlags &= ~1;
					playerFlags |= 4;
					player.setFrame(30);
					player.layer = 10;
				}
			} else {
				int tile = tileAt(player.x - 5632, player.y - 11264);

				if (tile != 616 && tile != 744)
					break;

				player.x -= 4224;
				player.y += 352;

				playerFlags &= ~1;
				playerFlags |= 4;
				player.setFrame(30);
				player.layer = 10;
			}

			cameraY = player.y - 1408;
			break;
		}

		default:
			break;
		}

		// Handlers that break, rather than return, end here: the camera follows the player, and
		// bit 8 and wasMoving are cleared.
		updateCamera();
		playerFlags &= ~8;
		wasMoving = false;
	}

	private final static void drawPlayer(Graphics graphics) {
		// Checks the tiles around Sam to choose his visibility icon
		int index = 8;
		// Samples three points 512 units apart across the middle of the player's bounds. Tile code
		// 40, 360 or 296 at any of them marks him as hidden (index 0), which selects his icon and
		// palette 1.
		int[] rect = player.getBounds();

		int x = (rect[0] + rect[2]) / 2 - (16 * 2 * 16);
		int y = (rect[1] + rect[3]) / 2;

		for (int z = 0; z < 3; z++) {
			int tile = tileAt(x, y);

			if (tile == 40 || tile == 360 || tile == 296) {
				index = 0;
				break;
			}

			x += 512;
		}

		if (player.layer == 12)
			index = 0;

		aimFlag = index;

		// Draws player's HUD icon
		graphics.setClip(176 - 22 - 3, 184 - 5, 24 - 2, 26);

		// While hidden, the icon plays six transition frames (x offset -25) and then holds the
		// hidden frame (-47). While visible it shows the normal frame (-3); during an alert it
		// alternates with the alert frame (-69) as iconFrame cycles from -1 to -12.
		if (index == 0) {
			if (iconFrame < 0)
				iconFrame = 0;

			if (iconFrame <= 5) {
				drawSprite(graphics, iconImage, 176 - 22 - 25, 184 - 5, 0);
				iconFrame++;
			} else
				drawSprite(graphics, iconImage, 176 - 22 - 47, 184 - 5, 0);
		} else {
			if (iconFrame > 0)
				iconFrame = -1;

			if (alertTimer > 0 && iconFrame < -5)
				drawSprite(graphics, iconImage, 176 - 22 - 69, 184 - 5, 0);
			else
				drawSprite(graphics, iconImage, 176 - 22 - 3, 184 - 5, 0);

			iconFrame--;
			if (iconFrame < -12)
				iconFrame = -1;
		}

		// Draws player
		AnimSprite.paletteIndex = index == 0 && player.animation != 20 ? 1 : 0;
		// Palette 1 is used while hidden, except in animation 20.
		player.paint(graphics);
	}

	private static final boolean checkWallSide(int x, int y) {
		// Looks for a wall edge four tiles above (x, y): codes 808, 872 or 744 when facing left,
		// 680, 872 or 744 when facing right. If the tile at x is not one of them, the next tile in
		// the facing direction is checked, and player.x moves one tile onto it when it matches, so
		// callers must restore x themselves when they reject the result.
		int tile = tileAt(x, y - 11264);
		boolean found = false;

		if ((player.flags & 1) != 0) {
			if (tile != 808 && tile != 872 && tile != 744) {
				int next = tileAt(x - 2816, y - 11264);

				if (next == 808 || next == 872 || next == 744) {
					player.x -= 2816;
					found = true;
				}
			} else {
				found = true;
			}
		} else if (tile != 680 && tile != 872 && tile != 744) {
			int next = tileAt(x + 2816, y - 11264);

			if (next == 680 || next == 872 || next == 744) {
				player.x += 2816;
				found = true;
			}
		} else {
			found = true;
		}

		return found;
	}

	/** Applies gravity and landing to the player; returns true while falling */
	private static final boolean movePlayer() {
		// Gravity for the player. On the ground it applies the horizontal speed, pushes him up out
		// of support tiles, records the support height in cameraY, and starts a fall when neither
		// foot point has support 352 units below. While falling it adds 1056 per frame up to 5280,
		// lands on support, judges the fall height, and can catch a wall edge or land on a guard.
		// Returns false only while standing or when bit 8 is set.
		int steps = 0;

		player.flags &= ~8;

		if ((playerFlags & 8) != 0)
			return false;

		if ((playerFlags & 0x10) == 0) {
			player.x += player.frameTime;

			int left = tileAt(player.x - 352, player.y);
			int right = tileAt(player.x, player.y);

			// Foot points are x - 352 and x; the codes isDangerTile accepts count as support here.
			if (isDangerTile(left) || isDangerTile(right)) {
				do {
					player.y--;

					left = tileAt(player.x - 352, player.y);
					right = tileAt(player.x, player.y);
				} while (isDangerTile(left) || isDangerTile(right));
			}

			cameraY = player.y;

			left = tileAt(player.x - 352, player.y + 352);
			right = tileAt(player.x, player.y + 352);

			// Nothing below: starts falling
			if (!isDangerTile(left) && !isDangerTile(right)) {
				playerFlags |= 0x10;
				player.setFrame(13);
				playerFlags &= ~2;
				return true;
			}

			return false;
		}

		moved = true;
		// Speed grows by 1056 per frame and is capped at 5280 units, about 20.6 pixels per frame.
		player.frameCount += 1056;

		if (player.frameCount > 5280)
			player.frameCount = 5280;

		player.y += player.frameCount;

		// At more than one tile per frame, a support tile one tile above the feet pulls the player
		// back 2464 units.
		if (player.frameCount > 2816) {
			int upperLeft = tileAt(player.x - 352, player.y - 2816);
			int upperRight = tileAt(player.x, player.y - 2816);

			if (isDangerTile(upperLeft) || isDangerTile(upperRight))
				player.y -= 2464;
		}

		int left = tileAt(player.x - 352, player.y);
		int right = tileAt(player.x, player.y);

		if (isDangerTile(left) || isDangerTile(right)) {
			player.frameCount = 0;

			do {
				steps++;
				player.y--;

				left = tileAt(player.x - 352, player.y);
				right = tileAt(player.x, player.y);
			} while (isDangerTile(left) || isDangerTile(right));

			// Landing. The fall is measured in whole tiles: from y 10 * 2816 to 19 * 2816 is 9
			// tiles, which costs one life through alertGuards. More than 11 tiles kills, and a
			// landing marked by cameraY -1 (on a guard) plays frame 14 instead.
			if ((playerFlags & 0x10) != 0) {
				// Landing
				player.frameTime = 0;
				playerFlags &= ~0x10;
				noisy = false;

				int fall = (player.y - cameraY) / 2816;

				if (cameraY == -1) {
					player.setFrame(14);
					player.layer = 10;
					return true;
				}

				// Impact sound from a fall of 3 tiles, or 1 tile when noisy.
				if (fall >= 3 && !noisy || fall >= 1 && noisy)
					playSound(1);

				if (fall > 11) {
					player.setFrame(25);
					player.layer = 16;
					return true;
				}

				if (fall > 7) {
					if (alertGuards(1)) {
						player.setFrame(14);
						player.layer = 10;
					}
					return true;
				}

				return true;
			}
		}

		// Sideways drift in the air; a solid tile ahead pushes the player back 352 units at a time
		// and stops the drift.
		if (player.frameTime != 0 && player.y >> 8 < mapRows * 16) {
			player.x += player.frameTime;

			int front = tileAt(player.x + ((player.flags & 1) != 0 ? -1408 : 1408), player.y);

			if (isSolid(front)) {
				for (; isSolid(front); front = tileAt(player.x + ((player.flags & 1) != 0 ? -1408 : 1408), player.y))
					player.x += player.frameTime > 0 ? -352 : 352;

				player.frameTime = 0;
			}
		}

		// Catches a ledge while falling
		if (player.tick < 4) {
			// Early in the fall (tick below 4), tries to catch a wall edge two or three tiles up
			// from a grid-snapped position, with the same outcome as the jump in layer 9. A miss
			// restores x and y, undoing any shift made by checkWallSide.
			int oldX = player.x;
			int oldY = player.y;

			player.x += (player.flags & 1) != 0 ? 0 : 1056;
			player.x = alignCell(player.x);
			player.y = alignCell(player.y);
			player.y -= 352;

			if (!checkWallSide(player.x, player.y + 5632) && !checkWallSide(player.x, player.y + 8448)) {
				player.x = oldX;
				player.y = oldY;
			} else {
				if (checkWallSide(player.x, player.y + 8448))
					player.y += 2816;

				int ahead = player.x + ((player.flags & 1) == 0 ? -1408 : 4224);

				if (!isDangerTile(tileAt(ahead, player.y)) && !isDangerTile(tileAt(ahead, player.y + 2816))) {
					int upperLeft = tileAt(player.x - 2816, player.y - 2816);
					int upperMiddle = tileAt(player.x, player.y - 2816);
					int upperRight = tileAt(player.x + 2816, player.y - 2816);

					if (!isSolid(upperLeft) && !isSolid(upperMiddle) && !isSolid(upperRight)) {
						player.setFrame(34);
						player.layer = 7;
					} else {
						player.setFrame(15);
						noisy = true;
						player.layer = 6;
					}

					player.x += (player.flags & 1) != 0 ? 2816 : 0;
					player.y += 5632;
					cameraY = player.y;
				} else {
					player.x = oldX;
					player.y = oldY;
				}
			}
		}

		// A fall of 3 tiles (1 when noisy) onto a guard knocks it out, and cameraY -1 marks the
		// landing.
		int fall = (player.y - cameraY) / 2816;

		if ((fall >= 3 && !noisy || fall >= 1 && noisy) && checkGuardHit())
			cameraY = -1;

		return true;
	}

	/** Tests whether the falling player lands on a guard */
	private final static boolean checkGuardHit() {
		// Sets life -1 on the first enemy with type bit 2, not in layer 20 and with life 0 or
		// more, whose bounds overlap the player's while the player's bottom is above the guard's
		// bottom. Returns true on a hit.
		int[] rect = player.getBounds();

		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null && (enemies[i].type & 2) != 0 && enemies[i].layer != 20) {
				int[] guard = enemies[i].getBounds();

				if (enemies[i].life >= 0 && rect[3] < guard[3] && rectsOverlap(rect, guard)) {
					playSound(1);
					enemies[i].setLife(-1);

					// Only type 50331651 counts toward stats[2].
					if (enemies[i].type == 50331651)
						stats[2]++;

					return true;
				}
			}
		}

		return false;
	}

	/** Damages the player; returns false when no life remains */
	static final boolean alertGuards(int damage) {
		// Despite its name, this damages the player: damage comes off lives unless a hit landed
		// within the last 5 frames (alarmTimer), in which case nothing changes and true is
		// returned. At 0 lives the death layer 16 starts and false is returned.
		if (alarmTimer != 0)
			return true;

		int[] rect = player.getBounds();
		alarmTimer = 5;

		lives -= damage;

		boolean alive;

		if (lives <= 0) {
			player.setFrame(25);
			player.layer = 16;
			alive = false;
		} else {
			player.setFrame(24);

			if (player.layer != 15)
				player.layer = 10;

			player.frameTime = 0;
			player.frameCount = 0;
			alive = true;
		}

		// Re-position player after animation change
		int[] newRect = player.getBounds();

		// The new frame can move the top of the bounds down; the player is raised by the
		// difference so his top edge does not drop. An old top of 100 and a new top of 104 move y
		// by -4.
		if (rect[1] < newRect[1])
			player.y += rect[1] - newRect[1];

		return alive;
	}

	/** Handles player input while standing or crouching */
	private final static void stepPlayer() {
		// Standing handler, layer 0. It runs gravity unless bit 4 is set and centres the player on
		// his tile. It then reads input in priority order: crouched up and down actions, standing
		// up actions, down to crouch, the action key (fire, grab a guard or crouch), then left and
		// right, else the idle frame.
		if ((playerFlags & 4) == 0) {
			if (movePlayer())
				return;

			noisy = false;
		}

		player.frameTime = 0;
		player.x = alignCell(player.x);
		player.x += 1408;

		// A support code two tiles up forces the crouched stance.
		if (isDangerTile(tileAt(player.x, player.y - 5632)))
			playerFlags |= 1;

		if ((playerFlags & 1) != 0) {
			// Crouched: up stands back up through frame 28.
			if ((keysDown & 0x201) != 0) {
				playerFlags &= ~3;
				player.setFrame(28);
				return;
			}

			// Crouched with down pressed: a wall code (680, 872 or 808) under the player starts
			// layer 11 14080 units lower, with facing set by the code. Codes 1000 or 296 in the
			// row below start layer 14, shifting the player toward the tile that has them.
			if ((keysPressed & 0x8002) != 0) {
				int left = tileAt(player.x - 2816, player.y + 2816);
				int middle = tileAt(player.x, player.y + 2816);
				int right = tileAt(player.x + 2816, player.y + 2816);

				if (middle == 680 || middle == 872 || middle == 808) {
					if (middle == 680 && isSolid(left) || middle == 808 && isSolid(right))
						return;

					playerFlags &= ~3;

					if (middle != 872) {
						if (middle == 680)
							player.flags &= ~1;
						else
							player.flags |= 1;
					}

					player.setFrame(18);

					player.x = alignCell(player.x);
					player.x += (player.flags & 1) != 0 ? 2816 : 0;
					player.y += 14080;

					player.layer = 11;
					return;
				}

				if (left == 1000 || middle == 1000 || right == 1000 || left == 296 || middle == 296 || right == 296) {
					playerFlags &= ~3;
					player.setFrame(27);

					if (left != 1000 && left != 296) {
						if (middle != 1000 && middle != 296)
							player.x += 2816;
						else
							player.x += 0;
					} else {
						player.x -= 2816;
					}

					player.layer = 14;
					return;
				}
			}
		} else {
			// Standing with up pressed. With bit 4 set, the player only climbs onto a 616 tile
			// four up that has free space above it. Otherwise, wall edges found 0 to 3 tiles up
			// start a climb (layer 5 or 8), codes 936 or 360 at foot level start layer 13, a 424
			// tile starts layer 12, and failing all those a jump (layer 9) starts if the space
			// above and ahead is free.
			if ((keysPressed & 0x201) != 0) {
				if ((playerFlags & 4) != 0) {
					int above = tileAt(player.x, player.y - 11264);
					int higher = tileAt(player.x, player.y - 14080);

					if (above == 616 && higher == 0) {
						playerFlags &= ~4;
						player.setFrame(10);
						player.layer = 8;
						return;
					}
					return;
				}

				boolean wall = checkWallSide(player.x, player.y);
				boolean wall1 = checkWallSide(player.x, player.y + 2816);
				boolean wall2 = checkWallSide(player.x, player.y + 5632);
				int anyWall = !checkWallSide(player.x, player.y + 8448) && !wall2 && !wall1 && !wall ? 0 : 1;

				int left = tileAt(player.x - 2816, player.y);
				int middle = tileAt(player.x, player.y);
				int right = tileAt(player.x + 2816, player.y);

				if (left != 936 && middle != 936 && right != 936 && left != 360 && middle != 360 && right != 360) {
					// Frame 9 and layer 5 when an edge is found at foot level or one tile up;
					// otherwise frame 10 or 11, with the player moved 5632 or 8448 units, and
					// layer 8.
					if (anyWall != 0) {
						if (!wall1 && !wall) {
							if (wall2) {
								player.y += 5632;
								player.setFrame(10);
							} else {
								player.y += 8448;
								player.setFrame(11);
							}
						} else {
							player.setFrame(9);
						}

						if (!wall1 && !wall) {
							if ((player.flags & 1) != 0)
								player.x -= 704;

							player.layer = 8;
						} else {
							player.layer = 5;
						}

						player.x += (player.flags & 1) != 0 ? 2816 : 0;
						player.x = alignCell(player.x);
						return;
					}

					// Without a 424 tile, the jump needs the tile three up clear and, in the
					// facing direction, the tiles one and two up clear; if any is blocked, frame 1
					// in layer 10 plays instead.
					if (left != 424 && middle != 424) {
						int above = tileAt(player.x, player.y - 8448);

						if (isSolid(above))
							return;

						player.setFrame(1);
						player.layer = 10;

						if ((player.flags & 1) != 0) {
							if (isSolid(left))
								return;

							if (isSolid(tileAt(player.x - 2816, player.y - 2816)))
								return;

							if (isSolid(tileAt(player.x - 2816, player.y - 5632)))
								return;
						} else {
							if (isSolid(above))
								return;

							if (isSolid(tileAt(player.x + 2816, player.y - 2816)))
								return;

							if (isSolid(tileAt(player.x + 2816, player.y - 5632)))
								return;
						}

						// Tick 2 skips the start of the jump while sightCooldown is running.
						player.layer = 9;
						player.setFrame(12);

						if (sightCooldown != 0)
							player.tick = 2;
						return;
					}

					if (left == 424)
						player.x = alignCell(player.x);
					else
						player.x = alignCell(player.x + 2816);

					player.layer = 12;
					return;
				}

				// Codes 936 or 360 at foot level: snaps to the centre of the matching tile,
				// checking left, then middle, then right, and starts layer 13 with sprite flag 8.
				player.setFrame(29);
				player.flags |= 8;

				if (left != 936 && left != 360) {
					if (middle != 936 && middle != 360)
						player.x = alignCell(player.x + 2816) + 1408;
					else
						player.x = alignCell(player.x) + 1408;
				} else {
					player.x = alignCell(player.x - 2816) + 1408;
				}

				player.layer = 13;
				return;
			}

			// Down while standing: leaves bit 4 by dropping 2816 units, or crouches (frame 28, bit
			// 1).
			if ((keysDown & 0x8002) != 0) {
				if ((playerFlags & 4) != 0) {
					playerFlags &= ~4;
					player.y -= 2816;
					return;
				}

				player.setFrame(28);
				playerFlags |= 1;
				playerFlags &= ~2;
				return;
			}
		}

		// Action key
		if ((keysDown & 0x1020) != 0 && (playerFlags & 4) == 0) {
			if (wasMoving)
				return;

			// Bit 2, set by moveCrouch, makes the action key fire at once.
			if ((playerFlags & 2) != 0) {
				player.layer = 4;
				player.tick = 0;
				player.subTick = 0;

				fireShot();
				return;
			}

			// Grab a guard standing close enough
			for (int i = 0; i < enemies.length; i++) {
				// A guard of type 50331651 that is alive, not already in layer 20 and in layer 17,
				// 18 or 22 is grabbed when within 512 units vertically and between half a tile
				// behind and two tiles ahead. He is placed 2112 units in front, counted in
				// stats[2], given frame 9 and layer 20, and his slot 2 gets the current second
				// plus 30.
				if (enemies[i] != null && enemies[i].type == 50331651 && enemies[i].layer != 20 && enemies[i].life >= 0) {
					Bullet guard = enemies[i];

					if ((guard.layer == 17 || guard.layer == 18 || guard.layer == 22)
							&& guard.y - player.y <= 512
							&& guard.y - player.y >= -512
							&& ((player.flags & 1) != 0 ? guard.x <= player.x + 1408 && guard.x >= player.x - 5632
									: guard.x >= player.x - 1408 && guard.x <= player.x + 5632)) {
						if ((player.flags & 1) != 0) {
							guard.x = player.x - 2112;
							guard.flags |= 1;
						} else {
							guard.x = player.x + 2112;
							guard.flags &= ~1;
						}

						stats[2]++;
						playSound(2);

						player.setFrame(36);
						guard.setFrame(9);
						guard.setInt(2, (int) (System.currentTimeMillis() / 1000) + 30);

						player.layer = 10;
						guard.layer = 20;
						return;
					}
				}
			}

			// A fresh press with no guard in reach crouches into layer 3.
			if ((keysPressed & 0x1020) != 0) {
				player.layer = 3;
				moveCrouch();
			}
		}

		// Left
		if ((keysDown & 0x804) != 0) {
			// Left (mask 0x804): the first press turns the player around with frame 22 or 21.
			// Held, he moves if the tiles 1760 units ahead are free: 704 per frame walking, 704
			// crouched through moveClimb, or 352 with bit 4.
			if ((player.flags & 1) == 0) {
				player.flags |= 1;

				if ((playerFlags & 4) != 0)
					return;

				player.setFrame((playerFlags & 1) != 0 ? 22 : 21);
				player.layer = 10;
				return;
			}

			// Crouched, both probes test one point 3168 units up; standing, they test one and two
			// tiles up.
			int front = tileAt(player.x - 1760, player.y + ((playerFlags & 1) != 0 ? -3168 : -2816));
			int frontHigh = tileAt(player.x - 1760, player.y + ((playerFlags & 1) != 0 ? -3168 : -5632));

			if (!isSolid(front) && !isSolid(frontHigh)) {
				playerFlags &= ~2;

				if ((playerFlags & 1) != 0) {
					player.frameTime = -704;
					player.layer = 2;
					moveClimb();
				} else if ((playerFlags & 4) != 0) {
					player.frameTime = -352;
					player.layer = 2;
					moveClimb();
				} else {
					player.frameTime = -704;
					player.layer = 1;
					moveWalk();
				}
				return;
			}

			player.setFrame((playerFlags & 1) != 0 ? 3 : 0);
			return;
		}

		// Right
		if ((keysDown & 0x2008) != 0) {
			// Right mirrors left, with its probes 1408 units ahead.
			if ((player.flags & 1) != 0) {
				player.flags &= ~1;

				if ((playerFlags & 4) != 0)
					return;

				player.setFrame((playerFlags & 1) != 0 ? 22 : 21);
				player.layer = 10;
				return;
			}

			int front = tileAt(player.x + 1408, player.y + ((playerFlags & 1) != 0 ? -3168 : -2816));
			int frontHigh = tileAt(player.x + 1408, player.y + ((playerFlags & 1) != 0 ? -3168 : -5632));

			if (!isSolid(front) && !isSolid(frontHigh)) {
				playerFlags &= ~2;

				if ((playerFlags & 1) != 0) {
					player.frameTime = 704;
					player.layer = 2;
					moveClimb();
				} else if ((playerFlags & 4) != 0) {
					player.frameTime = 352;
					player.layer = 2;
					moveClimb();
				} else {
					player.frameTime = 704;
					player.layer = 1;
					moveWalk();
				}
				return;
			}

			player.setFrame((playerFlags & 1) != 0 ? 3 : 0);
			return;
		}

		// Idle animation
		if ((playerFlags & 2) == 0) {
			// Idle: the stance frame follows bits 1 and 4.
			if ((playerFlags & 1) != 0)
				player.setFrame(3);
			else if ((playerFlags & 4) != 0)
				player.setFrame(31);
			else
				player.setFrame(0);
		} else {
			if ((playerFlags & 1) != 0)
				player.setFrame(8);
			else
				player.setFrame(6);

			// With bit 2 set, the aiming animation is held on its last frame by setting tick to
			// its length minus one.
			player.tick = AnimSprite.frameTable[player.sheetIndex][player.animation * 2] - 1;
		}
	}

	/**
	 * Walking step, layer 1. It moves by frameTime, then lets gravity act with the speed zeroed so
	 * movePlayer adds no second step, and plays frame 35 while the way ahead is clear. Holding the
	 * facing key when the animation flag is 1 switches to layer 2 at 1408 per frame; the end of
	 * the animation stops the walk.
	 */
	private final static void moveWalk() {
		moved = true;

		int oldFX = player.frameTime;

		player.x += player.frameTime;
		player.frameTime = 0;

		// Starting to fall ends the walk.
		if (movePlayer()) {
			player.layer = 0;
			return;
		}

		player.frameTime = oldFX;

		int front = tileAt(player.x + ((player.flags & 1) != 0 ? -1408 : 1408), player.y
				+ ((playerFlags & 1) != 0 ? -2816 : -2816));

		int frontHigh = tileAt(player.x + ((player.flags & 1) != 0 ? -1408 : 1408), player.y
				+ ((playerFlags & 1) != 0 ? -2816 : -5632));

		if (!isSolid(front) && !isSolid(frontHigh)) {
			player.setFrame(35);

			// Key held in the facing direction
			int keys = (player.flags & 1) != 0 ? 0x804 : 0x2008;

			if (player.getFlag() == 1 && (keysDown & keys) != 0) {
				player.frameTime = (player.flags & 1) != 0 ? -1408 : 1408;
				player.layer = 2;
			}

			if (player.isLastFrame()) {
				player.frameTime = 0;
				player.layer = 0;
			}
			return;
		}

		player.frameTime = 0;
		player.layer = 0;
		player.setFrame((playerFlags & 1) != 0 ? 3 : 0);
	}

	/**
	 * Layer 2. With bit 4 set, the player moves along a row of 616, 680, 744 or 808 tiles 14080
	 * units up, stops at a solid tile ahead, and at a 680 end (facing left) or an 808 end (facing
	 * right) turns round into frame 33 and layer 6. Without it, he moves like moveWalk, with frame
	 * 4 when crouched or frame 2 when standing.
	 */
	private final static void moveClimb() {
		moved = true;

		if ((playerFlags & 4) != 0) {
			player.x += player.frameTime;

			int tile = tileAt(player.x, player.y - 14080);

			if (tile != 616 && tile != 680 && tile != 744 && tile != 808) {
				playerFlags &= ~4;
				player.layer = 0;
				return;
			}

			if (isSolid(tileAt(player.x + ((player.flags & 1) != 0 ? -2816 : 2816), player.y - 5632))) {
				player.layer = 0;
				player.setFrame(31);
				return;
			}

			int above = tileAt(player.x, player.y - 14080);

			if ((player.flags & 1) != 0) {
				if (above == 680) {
					player.x -= 2112;
					player.y -= 352;

					player.frameTime = 0;
					player.flags &= ~1;
					playerFlags &= ~4;

					player.setFrame(33);
					player.layer = 6;

					player.x = alignCell(player.x);
					return;
				}
			} else if (above == 808) {
				player.x += 3520;
				player.y -= 352;

				player.frameTime = 0;
				player.flags |= 1;
				playerFlags &= ~4;

				player.setFrame(33);
				player.layer = 6;

				player.x = alignCell(player.x);
				return;
			}

			player.setFrame(32);
		} else {
			int oldFX = player.frameTime;

			player.x += player.frameTime;
			player.frameTime = 0;

			if (movePlayer()) {
				player.layer = 0;
				return;
			}

			player.frameTime = oldFX;

			int front = tileAt(player.x + ((player.flags & 1) != 0 ? -1408 : 1408), player.y
					+ ((playerFlags & 1) != 0 ? -3168 : -2816));

			int frontHigh = tileAt(player.x + ((player.flags & 1) != 0 ? -1408 : 1408), player.y
					+ ((playerFlags & 1) != 0 ? -3168 : -5632));

			if (isSolid(front) || isSolid(frontHigh)) {
				player.frameTime = 0;
				player.layer = 0;
				player.setFrame((playerFlags & 1) != 0 ? 3 : 0);
				return;
			}

			if ((playerFlags & 1) != 0)
				player.setFrame(4);
			else
				player.setFrame(2);
		}

		// When the animation flag is not 255 and no direction key is held, the last step is undone
		// and movement stops; up with no state bits set then starts a standing jump if the space
		// is free.
		if (player.getFlag() != 255 && (keysDown & 0x280c) == 0) {
			player.x -= player.frameTime;
			player.frameTime = 0;

			player.layer = 0;

			// Jump
			if ((keysDown & 0x201) != 0 && playerFlags == 0) {
				if ((player.flags & 1) != 0) {
					if (isSolid(tileAt(player.x, player.y - 8448)))
						return;

					if (isSolid(tileAt(player.x - 2816, player.y - 2816)))
						return;

					if (isSolid(tileAt(player.x - 2816, player.y - 5632)))
						return;
				} else {
					if (isSolid(tileAt(player.x, player.y - 8448)))
						return;

					if (isSolid(tileAt(player.x + 2816, player.y - 2816)))
						return;

					if (isSolid(tileAt(player.x + 2816, player.y - 5632)))
						return;
				}

				player.layer = 9;
				player.setFrame(12);
				player.tick = 2;
			}
		}
	}

	/**
	 * Crouch or aim animation, layer 3: bit 2 is set on tick 1, and layer 4 follows when the
	 * animation ends.
	 */
	private final static void moveCrouch() {
		moved = true;

		if ((playerFlags & 1) != 0) {
			player.setFrame(7);

			if (player.tick == 1)
				playerFlags |= 2;
		} else {
			player.setFrame(5);

			if (player.tick == 1)
				playerFlags |= 2;
		}

		if (!player.isLastFrame())
			return;

		player.layer = 4;
	}

	/**
	 * Fire, layer 4. The first tick spawns an Enemy of kind 8 and a ProbeSprite at the muzzle,
	 * 3840 forward and 6912 up when standing or 4096 and 4608 when crouched, mirrored when facing
	 * left, and counts the shot in stats[0].
	 */
	private final static void fireShot() {
		moved = true;

		if ((playerFlags & 1) != 0)
			player.setFrame(8);
		else
			player.setFrame(6);

		int crouched = (playerFlags & 1) != 0 ? 1 : 0;
		int dx = crouched != 0 ? 4096 : 3840;
		int dy = crouched != 0 ? 4608 : 6912;

		if ((player.flags & 1) != 0)
			dx = -dx;

		// Spawn shot
		if (player.tick == 0 && player.subTick == 0) {
			// The Enemy gets its position in pixels (shifted down by 8), the ProbeSprite in 1/256
			// units.
			new Enemy(8, 9, camera, player.x + dx >> 8, player.y - dy >> 8, (byte) 30,
					(player.flags & 1) != 0 ? 1 : 0, 0, 0, true);

			new ProbeSprite(2, camera, player, player.x + dx, player.y - dy, 0, 0, player.flags & 1, 0);

			stats[0]++;
		}

		if (!player.isLastFrame())
			return;

		player.layer = 0;
	}

	/**
	 * Layer 10: waits until the animation is on its last frame or back on frame 0, then stands.
	 */
	private final static void waitState() {
		moved = true;

		if (!player.isLastFrame() && !player.isFrame(0))
			return;

		player.layer = 0;
	}

	private final static void updateCamera() {
		// Camera tracking
		int x = alignBlock(player.x + 704);
		// The target screen is the 176-pixel block holding a point 704 units ahead of the player
		// and two tiles above his feet; the map is redrawn only when that differs from the current
		// camera.
		int y = alignBlock(player.y - 5632);

		if (x < mapCols * 2816 && y < mapRows * 2816 && x >= 0 && y >= 0) {
			int mx = alignCell(player.parent.x);
			int my = alignCell(player.parent.y);

			if (mx != -x || my != -y)
				renderMap(-x, -y);

			return;
		}

		// Player left the map
		player.setFrame(25);
		// A point outside the map starts the death fall (frame 25, layer 16).
		player.layer = 16;
	}

	/**
	 * Codes 680, 808 and 744.
	 */
	private final static boolean isWallTile(int tile) {
		switch (tile) {
		case 680:
		case 808:
		case 744:
			return true;

		default:
			return false;
		}
	}

	/**
	 * Codes 552, 4095, 680, 808, 1000, 296 and 616; the movement code uses them as floors and
	 * ceilings.
	 */
	final static boolean isDangerTile(int tile) {
		if (tile == 552)
			return true;

		if (tile == 4095)
			return true;

		if (tile == 680 || tile == 808)
			return true;

		if (tile == 1000 || tile == 296)
			return true;

		if (tile == 616)
			return true;

		return false;
	}

	/**
	 * The codes isBlockingTile accepts, plus -2.
	 */
	private final static boolean isSolid(int tile) {
		if (isBlockingTile(tile))
			return true;

		switch (tile) {
		case -2:
			return true;

		default:
			return false;
		}
	}

	/**
	 * Draws one of four menus and handles its keys: block 0 main, 1 difficulty, 2 options, 3
	 * pause. first is the text index of the first entry. Each menu shows three rows, and
	 * menuCursor wraps over 0 to 2. stateTimer -1 sets the menu up, then 0 to 15 animates the
	 * highlight wave.
	 */
	private static final void drawMenu(Graphics graphics, int optionBlock) {
		int first = 0, last = 0;
		int i, y;

		graphics.setFont(fontSmall);

		switch (optionBlock) {
		case 0: // Main menu
			first = 141;
			last = 3;
			break;

		case 1: // Difficulty menu
			first = 144;
			last = 3;
			break;

		case 2: // Options
			first = 147;
			last = 4;
			break;

		case 3: // Pause menu
			first = 151;
			last = 3;
			break;

		default:
			break;
		}

		// The full-screen menus clear the screen and draw the soft key labels once; the pause menu
		// draws over the game at hudY 75. The difficulty menu starts on the difficulty saved in
		// saveData[10] and sets difficulty to it.
		if (stateTimer == -1) {
			stateTimer++;

			menuCursor = 0;

			if (optionBlock < 3) {
				hudY = 150;

				// Clear screen and draw soft keys labels
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 176, 208);

				graphics.setColor(0xc0c0c0);

				if (optionBlock == 0)
					graphics.drawString(texts[139], 10, 206, Graphics.LEFT | Graphics.BOTTOM);
				else
					graphics.drawString(texts[137], 10, 206, Graphics.LEFT | Graphics.BOTTOM);

				graphics.drawString(texts[136], 166, 206, Graphics.RIGHT | Graphics.BOTTOM);

				// Selects current difficulty
				if (optionBlock == 1)
					menuCursor = difficulty = saveData[10];
			} else
				hudY = 75;
		}

		for (i = 0, y = 0; i < last; i++, y++) {
			// Shows only the current sound setting
			if (optionBlock == 2 && ((i == 0 && saveData[11] != 0) || (i == 1 && saveData[11] == 0)))
				i++;

			graphics.setColor((optionBlock == 1) ? hudColors[y * 3] : 0x00c000);
			graphics.drawString(texts[first + i], 88, hudY + y * 15, Graphics.HCENTER | Graphics.BOTTOM);
		}

		// Draw special effect on selected item
		int menuCursorOver = ((optionBlock == 2) && (menuCursor > 0 || saveData[11] != 0)) ? 1 : 0;
		// Text index of the selected entry; in options it shifts by one past the skipped sound
		// line. Cursor 0 with sound off picks 148, cursor 1 picks 149.
		int startX = 88 - fontSmall.stringWidth(texts[first + menuCursor + menuCursorOver]) / 2;

		for (i = 0; i < texts[first + menuCursor + menuCursorOver].length(); i++) {
			// Per character, j = (i - stateTimer) & 15 folded into 0..8 makes a wave that moves
			// one character per frame; j 8 takes the bright colour, other values white minus j
			// dimming steps. Character 3 gives j 3 at stateTimer 0, and 14 folded to 2 at
			// stateTimer 5.
			int j = ((i - stateTimer) & 0xf);

			if (j > 8)
				j = 16 - j;

			if (j != 8)
				graphics.setColor(0xffffff - ((optionBlock == 1) ? hudColors[menuCursor * 3 + 1] : 0x201020) * j);
			else
				graphics.setColor((optionBlock == 1) ? hudColors[menuCursor * 3 + 2] : 0x008000);

			graphics.drawChar(texts[first + menuCursor + menuCursorOver].charAt(i), startX, hudY + menuCursor * 15,
					Graphics.LEFT | Graphics.BOTTOM);

			startX += fontSmall.substringWidth(texts[first + menuCursor + menuCursorOver], i, 1);
		}

		stateTimer++;
		if (stateTimer >= 16)
			stateTimer = 0;

		// Masks 0x201 and 0x8002 move the cursor up and down, with wrap.
		if ((keysPressed & 0x201) != 0) {
			playSound(6);
			menuCursor--;
			if (menuCursor < 0)
				menuCursor = 2;
		}

		if ((keysPressed & 0x8002) != 0) {
			playSound(6);
			menuCursor++;
			if (menuCursor > 2)
				menuCursor = 0;
		}

		// Left soft key
		if ((keysPressed & 0x10) != 0) {
			// Left soft key (0x10): exits from the main menu, goes back from the difficulty and
			// options menus, and resumes from pause.
			playSound(7);
			switch (optionBlock) {
			case 0: // Exit
				state = -1;
				break;

			case 1:
			case 2: // Back
				stateTimer = -1;
				state = 4;
				break;

			case 3:
				stateTimer = 0;
				state = 2;
				break;

			default:
				break;
			}
		}

		// Select
		if ((keysPressed & 0x1028) != 0) {
			playSound(7);
			switch (optionBlock) {
			case 0:
				switch (menuCursor) {
				case 0: // Start game
					stateTimer = -1;
					state = 12;
					break;

				case 1: // Controls
					stateTimer = -1;
					state = 13;
					break;

				case 2: // Options
					stateTimer = -1;
					state = 6;
					break;

				default:
					break;
				}
				break;

			// Choosing a difficulty stores it in saveData[10] and opens the mission list; it
			// reaches the record store on the next save.
			case 1:
				stateTimer = -1;

				difficulty = menuCursor;
				state = 5;
				saveData[10] = difficulty;

				// Restart blinking
				blinkTime = frameCounter;
				break;

			case 2:
				switch (menuCursor) {
				// Toggles saveData[11] (1 means sound off) and saves at once; the menu is reopened
				// so it redraws.
				case 0: // Sounds
					if (saveData[11] == 0)
						saveData[11] = 1;
					else
						saveData[11] = 0;

					saveRecord();

					stateTimer = -1;
					state = 6;
					break;

				// Clears the six mission results, locking missions 2 to 6 again.
				case 1: // Reset
					for (int j = 0; j < 6; j++)
						saveData[j] = 0;

					saveRecord();

					stateTimer = -1;
					state = 4;
					break;

				case 2: // Credits
					// The credits reuse runIntro through state 7.
					openBuffer();

					stateTimer = -1;
					state = 7;
					break;

				default:
					break;
				}
				break;

			case 3:
				switch (menuCursor) {
				case 0: // Resume
					stateTimer = 0;
					state = 2;
					break;

				case 1: // Main menu
					overlayImage = null;
					bgImage = null;
					System.gc();

					// Reloads the title art the menus draw; the level's data is left for state 3
					// to release.
					bgImage = loadSprite(8);

					stateTimer = -1;
					state = 4;
					break;

				case 2: // Quit game
					stateTimer = -1;
					// state -1 ends the run loop, which frees resources and destroys the MIDlet.
					state = -1;
					break;

				default:
					break;
				}
				break;

			default:
				break;
			}
		}
	}
}
