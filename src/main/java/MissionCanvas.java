import com.siemens.mp.color_game.GameCanvas;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class MissionCanvas extends GameCanvas implements Runnable
{
// Constants declaration section
	static long rndseed = 0x12345678L;
	static Random rnd = new Random();

	// Scene constants: this is the list of all the states the game can be in
	static final int INGAME = 0,
		LOADING = 1,               // Splashscreen graphics loading
		BRIEFING = 3,              // Briefing screen
		MENU = 4,                  // Main menu
		PAUSE = 5,                 // In-game pause menu
		CREDITS = 6,               // Credits
		SPLASHSCREEN = 8,          // Startup logos and legal screens
		DEBRIEFING = 10,           // Score screen
		HELPTEXT = 13,             // Help text dialog
		MISSIONEND = 16,           // Mission end screen
		DEBRIEFINGREWARD = 17;     // Reward unlocked screen

	// A couple vital constants
	static final int CAM_WIDTH = 101,
			CAM_HEIGHT = 80,
			LEVEL_SCROLLY = 10240;

	// Current scene, starting with the splashscreen
	static int scene = SPLASHSCREEN;

	// Current menu page
	static int menuState = 0;

	static boolean paused = false, loaded = false, painting = false;

	// Game scroll variables
	static int targetX, targetY, camBiasY;

	// This is the filenames list for the numbered resource files
	static String resFile;
	static int entries;
	static int entryTbl[];
	static int headerSize;
	static int entrySize[];

	// Imaged file list indices and sizes
	static int imgOfsTbl[] = { 0, 630, 891, 2909, 8544, 9029, 9293, 9635 },
		imgSizeTbl[] = { 630, 261, 2018, 5635, 485, 264, 342, 475 };

	// Splashscreen objects
	static Image img, selImg;

	// Loading screen variables
	static int loadCompletion = 0;

	// Credits block index and help page index
	static int creditIdx, helpTextScreen;

	// Options menu return target: 0 main menu, 1 pause menu
	static int exitScene;

	// Menu selection variables
	static int curSelIdx;

	// Frame counter of the current scene
	static int sceneFrame;

	// Current selected mission
	static int missionIdx = 1;

	// Highest unlocked mission for each difficulty
	static int unlocked[] = { 1, 1, 1 };

	// Mission statistics
	static int stats[];

	final static int NUM_MAIN_OPTS = 5, NUM_PAUSE_OPTS = 4;
	static String mainOptions[] = { "Continue", "New Game", "Options", "About", "Exit" },
			optOptions[] = { "Sound Off", "Help", "Back", "Sound On" },
			diffOptions[] = { "Normal", "Veteran" },
			pauseOptions[] = { "Resume", "Options", "Menu", "Exit" };

	// Version string
	static String szVersion;

	// Fonts
	static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	// Player info
	static Actor scrollP, hudObj;
	static PlatformerPlayer hero;

	// Difficulty settings
	static int difficulty = 0, maxDifficulty = 0;

	static boolean bonusUnlocked = false;

	// Scroll lock variables
	static int scrollX = -1, scrollY = -1;
	static boolean scrollLock = false;

	static short sprInfo[];

	// HUD and screen effect state
	static int lastHudValue = 0, hudTimer = 0, effectState = 0, effectTimer = 0;

	static String helpText[] = { "ACROBATICS:\n\n4 OR 1 TO MOVE LEFT\n6 OR 3 TO MOVE RIGHT\n2 TO JUMP\n8 TO CROUCH\n8 AGAIN TO SUSPEND",
		"STEALTH:\n\nPRESS 2 ON DARK\n  NICHE TO HIDE.",
		"ACTION:\n\n5 TO SHOOT\n  OR TO ACTIVATE\n  COMPUTER",
		"MENU:\n\nLEFT OR RIGHT MENU KEYS\n  TO OPEN THE PAUSE MENU." };

	static String szCredits[][] =
	{
		{ "QuaviDex v" }, { "Info and support:", "", "WWW.ACME-MOBILE.EXAMPLE", "SUPPORT@ACME-MOBILE.EXAMPLE" },
		{ "Producer:", "", "ANNA BAKER" },
		{ "Game Design:", "", "PAUL CARTER", "MARIA DIAZ" },
		{ "Programming:", "", "JOHN SMITH", "LUCY GRANT", "MARK HOLT", "NINA PRICE", "OSCAR REED" },
		{ "Graphics:", "", "EVA LANE", "TOM WEBB", "IRIS MOORE" },
		{ "Sound:", "", "SAM YOUNG" },
		{ "Quality Assurance:", "", "DAN FORD", "KATE HILL", "LEO MARSH", "RUTH COLE" },
		{ "QuaviDex TM", "is licensed to", "Northwind Publishing", "All Rights Reserved" }
	};

	static String szEnd[][] =
	{
		{ "\u0002(c) 2003 Acme Mobile S.A.", "All Rights Reserved", "Acme Mobile and Acme Mobile logo", "are registered trademarks", "of Acme Mobile S.A.", "under license by", "Northwind Publishing" },

		{ "", "", "", "Splinter Cell is a trademark", "of Northwind Publishing", "in the US and/or", "other countries." },

		{ "", "", "", "also available on", "PC CD ROM and on your", "Next-Gen Console", "\u0002www.northwind.example" }
	};

	// Entity list
	static Actor[] entities = null;

	// Level tiles manager objects
	static int nTiles = 0;
	static byte[] mapTileTbl = null;
	static Image[] mapTiles = null;

	// Double buffered objects: tile buffer for both tile scrolling and the shape clipping
	static Image backBuffer = null;
	static Graphics backGraphics = null;

	// Tile engine offset vars
	static boolean tileScroll = false;
	static int tmpMapX = -101, tmpMapY = -80, tmpOffsetX, tmpOffsetY, initialTileX, initialTileY;

	// Map size (in tiles) and map tile layout
	static int mapWidth = 0, mapHeight = 0;
	static byte[] mapData = null;

	// Free look camera flags
	static boolean oldDraw = false, freeLook = false;

	// Debug vars
	static int debNumEntities = 0, debugCounter = 0;

	// Free look camera target
	static int target2X = 0, target2Y = 0;

	// Input processing variables and flags
	static int keysPrev = 0, keysPressed = 0, keysReleased = 0, keysDown = 0, keysTapped = 0;

	// Keypad lock timer
	static int kbdStatus = 0;

	static long dtStart;

	// Set while game time has to be accounted
	static boolean timerActive;

	// Global frame counter
	static int frameCount;

	static boolean debugFlag = false;

	// Font glyph widths and heights
	static byte[] glyphWidths = new byte[96], glyphHeights = new byte[96];

	static Image f2Img = null;

	static String debugText = null;
	static Exception debugException = null;

	static boolean debugMode = false;
	static int debugValue1 = 0, debugValue2 = 0;

	static long debugTime1 = 0, debugTime2 = 0;

	// Sound variables
	static boolean bSound = true;
	static Player[] midiPlayers = null;
	static int nCurrPlayer = -1;

	// Time the current track was started
	static long musicStartTime = 0;

	// Music track lengths to detect when the track has ended
	static long iMusicTrackLengthTbl[] = { 1615, 1615, 585, 183, 350, 1615, 478, 46654, 200, 8849, 1615, 9020, 799 };

	MissionCanvas()
	{
		super(true);

		Display.getDisplay(cMIDlet.instance).setCurrent(this);

		Thread tThread = new Thread(this);
		tThread.start();
	}

	private final static boolean loadEntryTable(String resName)
	{
		resFile = resName;

		try
		{
			InputStream hInputStream = (rnd.getClass()).getResourceAsStream(resName);

			entries = hInputStream.read() & 0xFF;
			entries += (hInputStream.read() & 0xFF) << 8;

			headerSize = 2 + (4 * entries);

			entryTbl = new int[entries];
			entrySize = new int[entries];

			for (int entNum = 0; entNum < entries; entNum++)
			{
				entryTbl[entNum] = hInputStream.read() & 0xFF;
				entryTbl[entNum] += (hInputStream.read() & 0xFF) << 8;
				entryTbl[entNum] += (hInputStream.read() & 0xFF) << 16;
				entryTbl[entNum] += (hInputStream.read() & 0xFF) << 24;

				if (entNum != 0)
					entrySize[entNum - 1] = entryTbl[entNum] - entryTbl[entNum - 1];
			}

			hInputStream.close();
			hInputStream = null;

			return true;
		}
		catch (Exception eExc) {  }

		return false;
	}

	private final static byte[] readEntry(int entIdx)
	{
		if (entIdx < 0 || entIdx >= entries) return null;

		byte[] pEntry = null;

		try
		{
			InputStream hInputStream = (rnd.getClass()).getResourceAsStream(resFile);

			hInputStream.skip(entryTbl[entIdx] + headerSize);

			pEntry = new byte[entrySize[entIdx]];

			hInputStream.read(pEntry);
			hInputStream.close();

			hInputStream = null;
		}
		catch (Exception eExc) {  }

		return pEntry;
	}

	private final static Image loadImage(int imgIdx)
	{
		// Read imaged file into memory
		byte[] pImgCont = null;

		try
		{
			InputStream hInputStream = (rnd.getClass()).getResourceAsStream("/i");

			hInputStream.skip(imgOfsTbl[imgIdx]);

			pImgCont = new byte[imgSizeTbl[imgIdx]];

			hInputStream.read(pImgCont);
			hInputStream.close();

			hInputStream = null;
		}
		catch (Exception eExc) {  }

		Image img = null;

		try
		{
			img = Image.createImage(pImgCont, 0, imgSizeTbl[imgIdx]);
		}
		catch (Exception e) {  }

		pImgCont = null;

		System.gc();

		return img;
	}

	private void loadAssets()
	{
		// Check if there's a savegame and load the mission index from it
		syncRecordStore( false );

		szVersion = ((MIDlet)cMIDlet.instance).getAppProperty("MIDlet-Version");

		System.gc();

		// Allocate the frame sets
		FrameSet.instances = new FrameSet[13];
		for (int setIdx = 0; setIdx < 13; setIdx++)
			FrameSet.instances[setIdx] = new FrameSet();

		loadCompletion = 10;
		repaint();
		serviceRepaints();

		// Load the music and start the title track
		loadMusic();
		playTrack(7);

		loadCompletion = 20;
		repaint();
		serviceRepaints();

		// Load sprite containers
		byte[][] pCols = new byte[13][], pAnims = new byte[13][];

		pCols[0] = readResource("/s01");

		loadCompletion = 35;
		repaint();
		serviceRepaints();

		pCols[1] = readResource("/s02");

		loadCompletion = 40;
		repaint();
		serviceRepaints();

		loadEntryTable("/s1");
		for (int frmSetIdx = 0; frmSetIdx < 11; frmSetIdx++)
			pCols[frmSetIdx + 2] = readEntry(frmSetIdx);

		loadCompletion = 48;
		repaint();
		serviceRepaints();

		loadEntryTable("/s2");
		for (int animIdx = 0; animIdx < 13; animIdx++)
			pAnims[animIdx] = readEntry(animIdx);

		loadCompletion = 50;
		repaint();
		serviceRepaints();

		// Static aux arrays for the frame decompression fast methods
		FrameSet.nibbles = new short[2048];
		FrameSet.pixels = new byte[4096];

		for (int atLoop = 0; atLoop < 13; atLoop++)
		{
			FrameSet.instances[atLoop].load(pCols[atLoop], pAnims[atLoop]);

			// Free containers immediately
			pCols[atLoop] = null;
			pAnims[atLoop] = null;

			System.gc();

			loadCompletion = 52 + (atLoop * 2);

			repaint();
			serviceRepaints();
		}

		// Free the auxiliary arrays
		FrameSet.pixels = null;
		FrameSet.nibbles = null;

		pCols = pAnims = null;

		System.gc();

		loadCompletion = 80;
		repaint();
		serviceRepaints();

		// Load tile images
		loadTileImages();

		// Double buffer object for the tile engine
		backBuffer = Image.createImage(128, 96);
		backGraphics = backBuffer.getGraphics();

		System.gc();

		loadCompletion = 90;
		repaint();
		serviceRepaints();

		sprInfo = new short[16];

		// Create the entity array object
		entities = new Actor[48];
		scrollP = new Actor();
		hero = new PlatformerPlayer();

		stats = new int[6];

		hudObj = new Actor();
		hudObj.sprite = FrameSet.getInstance(8);
		hudObj.posX = 0x0100;
		hudObj.posY = 0x0100;

		resetSpriteInfoTable();
		loadEntryTable("/l");

		loadCompletion = 100;
		repaint();
		serviceRepaints();

		// Mark the starting time
		dtStart = System.currentTimeMillis();

		// Force the loading scene last one second
		waitMillis(1000);

		// Is this the first game play?
		curSelIdx = ( maxDifficulty == 0 && unlocked[ 0 ] <= 1 ) ? 1 : 0;

		keysPressed = 0;

		kbdStatus = 6;

		sceneFrame = 0;

		scene = MENU;
	}

	private void drawScene(Graphics g)
	{
		g.setClip(0, 0, CAM_WIDTH, CAM_HEIGHT);

		switch (scene)
		{
			case INGAME:
				drawGameplay(g);
				break;

			case LOADING:
				sceneFrame++;

				if (sceneFrame == 1)
				{
					img = null;

					// Load loading icons
					selImg = loadImage(1);

					// Load splash screen
					img = loadImage(2);
				}
				else if (sceneFrame == 2)
				{
					loadAssets();
				}

				if (img != null) g.drawImage(img, 0, 0, Graphics.TOP|Graphics.LEFT);

				if (selImg != null)
				{
					g.setClip(1, CAM_HEIGHT - 12, 69, 11);
					g.drawImage(selImg, 1, CAM_HEIGHT - 12, Graphics.TOP|Graphics.LEFT);

					g.setClip(0, 0, CAM_WIDTH, CAM_HEIGHT);
				}

				{
					// Calculate completion bar length
					int barLen = (loadCompletion * 18) / 100;

					drawText(g, "loading", 77, 71, Graphics.TOP|Graphics.LEFT);

					// Draw the empty bar
					g.setColor(0xff303030);
					g.drawLine(77, 77, 77 + 18, 77);

					// Draw the completion bar
					g.setColor(0xff00ff00);
					g.drawLine(77, 77, 77 + barLen, 77);

					// Draw the blinking progress point
					g.setColor((sceneFrame % 2 == 0) ? 0xffffff00 : 0xffffffff);
					g.drawLine(77 + barLen, 77, 77 + barLen, 77);
				}
				break;

			case BRIEFING:
				sceneFrame++;

				if (sceneFrame == 1)
				{
					g.setColor(0xff000000);
					g.fillRect(0, 0, CAM_WIDTH, CAM_HEIGHT);

					drawText(g, "loading...", 5, 5, Graphics.TOP|Graphics.LEFT);

					// Draw mission info
					g.setFont(smallFont);
					g.setColor(0xff00ff00);
					g.drawString("Mission " + missionIdx, 50, 25, Graphics.TOP|Graphics.HCENTER);

					if (missionIdx != 6 && missionIdx != 9)
					{
						if (difficulty > 0)
						{
							g.drawString("Do not trigger", 50, 40, Graphics.TOP|Graphics.HCENTER);
							g.drawString("any alarm!", 50, 50, Graphics.TOP|Graphics.HCENTER);
						}
					}
					else
					{
						g.drawString("No weapon", 50, 40, Graphics.TOP|Graphics.HCENTER);
						g.drawString("available!", 50, 50, Graphics.TOP|Graphics.HCENTER);
					}

					img = null;
					break;
				}

				// Mark the starting game time
				dtStart = System.currentTimeMillis();

				// Reset statistics
				for (int i = 0; i < 6; i++)
					stats[i] = 0;

				// Load level map and script
				loadMap();
				loadLevelScript();

				// Store game data
				syncRecordStore( true );

				playTrack(8);

				waitMillis(1500);

				kbdStatus = 6;

				scene = INGAME;
				break;

			case MENU:
				drawMenu(g);
				break;

			case PAUSE:
				sceneFrame++;

				if ((keysPressed & 0x402) != 0)
				{
					curSelIdx--;
					if (curSelIdx < 0) curSelIdx = NUM_PAUSE_OPTS - 1;
				}
				else if ((keysPressed & 0x10004) != 0)
				{
					curSelIdx++;
					if (curSelIdx > NUM_PAUSE_OPTS - 1) curSelIdx = 0;
				}
				else if ((keysPressed & 0x2060) != 0)
				{
					if (curSelIdx == 0)
					{
						// Resume
						kbdStatus = 20;
						keysDown = 0;
						keysPrev = 0;
						keysPressed = 0;

						scene = INGAME;
					}
					else if (curSelIdx == 1)
					{
						// Options
						scene = MENU;

						menuState = 1;
						exitScene = 1;
					}
					else if (curSelIdx == 2)
					{
						// Menu
						scene = MENU;
						menuState = 0;
					}
					else if (curSelIdx == 3)
					{
						scene = -1;
					}

					curSelIdx = ( menuState == 0 && maxDifficulty == 0 && unlocked[ 0 ] <= 1 ) ? 1 : 0;

					sceneFrame = 0;

					break;
				}

				if (sceneFrame == 1)
				{
					// First pause drawing call: draw the world and the whole pause menu into the back buffer
					paused = true;
					drawWorld(backGraphics);
					paused = false;

					tileScroll = false;

					// Draw the pause menu rectangle
					backGraphics.setClip(0, 0, CAM_WIDTH, CAM_HEIGHT);
					backGraphics.setColor(0xc0007000);
					backGraphics.fillRect(14, 10, 73, 59);
					backGraphics.setColor(0xc07fff7f);
					backGraphics.drawRect(13, 9, 74, 60);

					backGraphics.setFont(smallFont);
					backGraphics.setColor(0xff303030);

					// Draw the pause menu items outlined
					for (int item = 0; item < NUM_PAUSE_OPTS; item++)
						for (int oy = -1; oy <= 1; oy++)
							for (int ox = -1; ox <= 1; ox++)
								backGraphics.drawString(pauseOptions[item], 29 + ox, 40 + oy + 1 + (item - 2) * 11, Graphics.TOP|Graphics.LEFT);

					backGraphics.setColor(0xff00ff00);

					for (int item = 0; item < NUM_PAUSE_OPTS; item++)
						backGraphics.drawString(pauseOptions[item], 29, 41 + (item - 2) * 11, Graphics.TOP|Graphics.LEFT);

					break;
				}

				g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);

				// Draw the selection marker and the selected item
				g.setColor(0xc07fff7f);
				g.fillRect(19, 43 + (curSelIdx - 2) * 11, 4, 4);
				g.setFont(smallFont);
				g.setColor(0xffffffff);
				g.drawString(pauseOptions[curSelIdx], 29, 41 + (curSelIdx - 2) * 11, Graphics.TOP|Graphics.LEFT);
				break;

			case CREDITS:
				sceneFrame++;

				if ((keysPressed & 0x2086) != 0)
				{
					sceneFrame = 0;
					scene = MENU;
					menuState = 0;
				}

				if (sceneFrame == 1)
				{
					backGraphics.setClip(0, 0, CAM_WIDTH, CAM_HEIGHT);
					backGraphics.setColor(0xff000000);
					backGraphics.fillRect(0, 0, CAM_WIDTH, CAM_HEIGHT);
				}
				else
				{
					// Scroll the buffer image up 1 px and erase the last line
					backGraphics.setClip(0, 0, CAM_WIDTH, CAM_HEIGHT);
					backGraphics.drawImage(backBuffer, 0, -1, Graphics.TOP|Graphics.LEFT);
					backGraphics.setColor(0xff000000);
					backGraphics.drawLine(0, CAM_HEIGHT - 1, CAM_WIDTH, CAM_HEIGHT - 1);
				}

				// Draw the credits
				for (creditIdx = 0; creditIdx < szCredits.length; creditIdx++)
				{
					int pY = CAM_HEIGHT * (creditIdx + 1) - sceneFrame % ((szCredits.length + 1) * CAM_HEIGHT);
					int iLL = szCredits[creditIdx].length;

					// Draw header line when it enters the screen
					if (creditIdx < 8 && pY > 62 && pY < 72)
					{
						backGraphics.setColor(0xffffffff);
						backGraphics.drawLine(17, pY + 8, 86, pY + 8);
						backGraphics.setColor(0xff7f7f7f);
						backGraphics.drawLine(17, pY + 8 + 1, 86, pY + 8 + 1);
						backGraphics.setColor(0xff3f3f3f);
						backGraphics.drawLine(17, pY + 8 + 2, 86, pY + 8 + 2);
					}

					for (int nLine = 0; nLine < iLL; nLine++)
					{
						int curLinePY = nLine * 8 + pY;

						// Only the lines entering at the bottom need drawing after the first frame
						if (sceneFrame == 1 ?
								(curLinePY <= CAM_HEIGHT && curLinePY >= -8) :
								(curLinePY <= CAM_HEIGHT && curLinePY >= 70))
						{
							String str = szCredits[creditIdx][nLine];
							if (creditIdx == 0 && nLine == 0) str += szVersion;

							drawText(backGraphics, str, 50, curLinePY, Graphics.TOP|Graphics.HCENTER);
						}
					}
				}

				g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
				break;

			case SPLASHSCREEN:
				sceneFrame++;

				switch (sceneFrame)
				{
					case 1:
						g.setColor(0xffffffff);
						g.fillRect(0, 0, CAM_WIDTH, CAM_HEIGHT);
						img = loadImage(5);
						break;

					case 2:
					case 3:
					case 4:
						break;

					case 10:
						img = null;
						System.gc();
						return;

					case 15:
						loadFont();
						return;

					case 16:
						img = loadImage(6);
						// Fall through to draw the first legal page

					case 31:
					case 46:
					{
						g.setColor(0xff000000);
						g.fillRect(0, 0, CAM_WIDTH, CAM_HEIGHT);

						int page = sceneFrame <= 30 ? 0 : sceneFrame <= 45 ? 1 : 2;

						if (page > 0)
							g.drawImage(img, 50, 8, Graphics.TOP|Graphics.HCENTER);

						int iLL = szEnd[page].length;

						for (int i = 0; i < iLL; i++)
							drawText(g, szEnd[page][i], 50, 41 - (iLL - 1) * 8 / 2 + i * 8, Graphics.VCENTER|Graphics.HCENTER);

						return;
					}

					case 60:
						img = null;
						scene = LOADING;
						sceneFrame = 0;
						return;

					default:
						return;
				}

				g.drawImage(img, 3, 29, Graphics.TOP|Graphics.LEFT);
				break;

			case DEBRIEFING:
				sceneFrame++;

				if (sceneFrame == 1)
				{
					backGraphics.setClip(0, 0, CAM_WIDTH, CAM_HEIGHT);
					backGraphics.setColor(0xff000000);
					backGraphics.fillRect(0, 0, CAM_WIDTH, CAM_HEIGHT);
					backGraphics.setColor(0xff404040);
					backGraphics.drawLine(0, 13, CAM_WIDTH, 13);
					backGraphics.drawLine(0, 67, CAM_WIDTH, 67);
					backGraphics.setFont(smallFont);
					backGraphics.setColor(0xffffffff);
					backGraphics.drawString("Debriefing", 2, 2, Graphics.TOP|Graphics.LEFT);
					backGraphics.setColor(0xff00ff00);

					drawText(backGraphics, "GUARDS STUNTED:", 2, 18, Graphics.TOP|Graphics.LEFT);
					drawText(backGraphics, "BULLETS FIRED:", 2, 26, Graphics.TOP|Graphics.LEFT);
					drawText(backGraphics, "GUARDS KILLED:", 2, 34, Graphics.TOP|Graphics.LEFT);
					drawText(backGraphics, "ALARMS:", 2, 42, Graphics.TOP|Graphics.LEFT);
					drawText(backGraphics, "AGENTS LOST:", 2, 50, Graphics.TOP|Graphics.LEFT);
					drawText(backGraphics, "TIME:", 2, 58, Graphics.TOP|Graphics.LEFT);

					drawText(backGraphics, "" + stats[2], 99, 18, Graphics.TOP|Graphics.RIGHT);
					drawText(backGraphics, "" + stats[0], 99, 26, Graphics.TOP|Graphics.RIGHT);
					drawText(backGraphics, "" + stats[1], 99, 34, Graphics.TOP|Graphics.RIGHT);
					drawText(backGraphics, "" + stats[3], 99, 42, Graphics.TOP|Graphics.RIGHT);
					drawText(backGraphics, "" + stats[4], 99, 50, Graphics.TOP|Graphics.RIGHT);
				}
				else
				{
					g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);

					// Animated gradient lines
					int lineX = sceneFrame % 22 * 8 - 80;

					for (int i = 0; i < 10; i++)
					{
						int shade = 64 + (i << 4);

						g.setColor(shade, shade, shade);
						g.drawLine(lineX + i * 4, 13, lineX + 80 - i * 4, 13);
						g.drawLine(CAM_WIDTH - lineX - i * 4, 67, CAM_WIDTH - lineX - 80 + i * 4, 67);
					}

					// Blinking mission time
					if (sceneFrame % 3 > 0)
					{
						int seconds = stats[5] / 1000;
						int min = seconds / 60;
						int sec = seconds % 60;

						drawText(g, " " + (min / 10 % 10) + (min % 10) + ":" + (sec / 10 % 10) + (sec % 10), 99, 58, Graphics.TOP|Graphics.RIGHT);
					}
				}

				if ((keysPressed & 0x20e0) != 0)
				{
					if (missionIdx == 10)
					{
						sceneFrame = 0;

						if (bonusUnlocked)
						{
							scene = DEBRIEFINGREWARD;
							kbdStatus = 6;
							break;
						}

						scene = MISSIONEND;
						break;
					}

					scene = BRIEFING;
					sceneFrame = 0;
				}
				break;

			case HELPTEXT:
				sceneFrame++;

				if ((keysPressed & 0x2086) != 0)
				{
					scene = MENU;
					menuState = 1;
				}
				else if ((keysPressed & 0xa78) != 0)
				{
					// Next help page
					helpTextScreen++;
					if (helpTextScreen >= helpText.length) helpTextScreen = 0;

					sceneFrame = 1;
				}

				if (sceneFrame == 1)
				{
					backGraphics.setClip(0, 0, CAM_WIDTH, CAM_HEIGHT);
					backGraphics.setColor(0xff000000);
					backGraphics.fillRect(0, 0, CAM_WIDTH, CAM_HEIGHT);

					drawText(backGraphics, helpText[helpTextScreen], 50, 41, Graphics.VCENTER|Graphics.HCENTER);
					drawText(backGraphics, (helpTextScreen + 1) + "/" + helpText.length, 100, 81, Graphics.BOTTOM|Graphics.RIGHT);
					break;
				}

				g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
				break;

			case MISSIONEND:
				if (sceneFrame == 0)
				{
					resetLevel();

					if (missionIdx == 11 && difficulty < 2)
					{
						img = null;
					}
					else
					{
						img = loadImage(3);
						g.drawImage(img, 0, 0, Graphics.TOP|Graphics.LEFT);
						img = null;
						img = loadImage(4);

						if (missionIdx == 10)
						{
							g.setClip(0, 67, CAM_WIDTH, 13);
							g.drawImage(img, 2, 54, Graphics.TOP|Graphics.LEFT);
						}
						else
						{
							g.setClip(0, 64, CAM_WIDTH, 13);
							g.drawImage(img, 2, 64, Graphics.TOP|Graphics.LEFT);
						}

						g.setClip(0, 0, CAM_WIDTH, CAM_HEIGHT);

						img = null;
					}

					sceneFrame++;
					break;
				}

				waitMillis(2000);

				sceneFrame = 0;
				kbdStatus = 6;

				// Unlock the next mission
				if (unlocked[difficulty] <= missionIdx && unlocked[difficulty] < 9)
					unlocked[difficulty]++;

				resetSpriteInfoTable();

				if (missionIdx == 10)
				{
					// Last mission done: back to the menu
					missionIdx = 1;
					scene = MENU;
					curSelIdx = 1;
					creditIdx = 0;

					if (bonusUnlocked && difficulty < 2)
					{
						// Difficulty selection with the new difficulty selected
						menuState = 2;
						difficulty = maxDifficulty;
						break;
					}

					menuState = 0;
					break;
				}

				missionIdx++;
				scene = DEBRIEFING;
				bonusUnlocked = false;

				// Reaching the last mission on the highest difficulty unlocks the next one
				if (missionIdx == 10 && difficulty == maxDifficulty && maxDifficulty < 1)
				{
					bonusUnlocked = true;

					maxDifficulty++;
					if (maxDifficulty > 1) maxDifficulty = 1;
				}
				break;

			case DEBRIEFINGREWARD:
				g.setColor(0xff000000);
				g.fillRect(0, 0, CAM_WIDTH, CAM_HEIGHT);
				g.setColor(0xff00ff00);
				g.fillRect(0, 2, CAM_WIDTH, 1);
				g.fillRect(0, 16, CAM_WIDTH, 1);

				g.setFont(largeFont);
				g.drawString("Reward", 50, 4, Graphics.TOP|Graphics.HCENTER);
				g.setFont(smallFont);

				g.drawString("New difficulty", 50, 24, Graphics.TOP|Graphics.HCENTER);
				g.drawString("level", 50, 35, Graphics.TOP|Graphics.HCENTER);
				g.drawString("available!", 50, 46, Graphics.TOP|Graphics.HCENTER);

				if ((keysPressed & 0x2086) != 0)
				{
					sceneFrame = 0;
					scene = MISSIONEND;
				}
				break;

			default:
				break;
		}
	}

	private void drawGameplay(Graphics g)
	{
		// Check for menu triggering
		if ((keysPressed & 0x60) != 0)
		{
			curSelIdx = 0;
			sceneFrame = 0;
			scene = PAUSE;
			return;
		}

		updateActors();

		// Get player bbox to calculate the scrolling target
		int bbox[] = hero.getBounds();

		targetX = -hero.posX + ((hero.bits & 0x1000000) == 0 ? 0x2000 : 0x4500);
		targetY = -bbox[3] + LEVEL_SCROLLY - camBiasY;

		// Draw the world
		drawWorld(g);

		// Draw screen effects, if any
		if (effectState != 0)
		{
			g.setColor(0xff000000);

			if (effectState != 3)
				FrameSet.getInstance(12).draw(g, (frameCount % 8 < 4) ? 0 : 4, 2, 70, 0);
			else if (effectState == 3)
				FrameSet.getInstance(10).draw(g, 0, 2, 70, 0);

			if (effectTimer > 0)
				effectTimer--;
			else
				effectState = 0;
		}

		if (!freeLook)
		{
			if (lastHudValue != hero.timer)
			{
				lastHudValue = hero.timer;
				hudTimer = 40;
			}

			if (hudTimer > 0)
			{
				hudTimer--;

				if (hero.timer > 0)
				{
					int sy = 1;

					// Slide the HUD out during the last frames
					if (hudTimer < 10)
						sy = -9 + hudTimer;

					hudObj.posX = 0x0100;
					hudObj.posY = sy << 8;
					hudObj.setAnimation(hero.timer);
					hudObj.draw(g);
				}
			}
		}

		if (Actor.alertLevel > 0)
		{
			FrameSet.getInstance(11).draw(g, (frameCount % 8 < 4) ? 0 : 4, 71, 2, 0);
			g.setColor((frameCount % 8 < 4) ? 0xffff0000 : 0xffffff00);
			g.drawRect(0, 0, CAM_WIDTH - 1, CAM_HEIGHT - 1);
			Actor.alertLevel--;

			if (difficulty > 0)
			{
				if (Actor.alertLevel > 105)
				{
					g.setFont(largeFont);
					g.setColor(0xff000000);
					g.fillRect(0, 65, CAM_WIDTH, 15);
					g.setColor(0xffff0000);
					g.drawString("DETECTED!", 50, 67, Graphics.TOP|Graphics.HCENTER);
				}
				else
				{
					// Detected: restart the mission
					stats[4]++;
					loadLevelScript();
				}
			}
		}

		if (hero.state == 17)
		{
			g.setFont(largeFont);
			g.setColor(0xff000000);
			g.fillRect(0, 65, CAM_WIDTH, 15);
			g.setColor(0xffff0000);
			g.drawString("MISSION FAILED", 50, 67, Graphics.TOP|Graphics.HCENTER);
		}

		// Show hiding hint in case its needed
		if (missionIdx == 1)
		{
			int zone[] = hero.getBounds();

			if (zone[0] <= 0x16a00 && zone[2] >= 0x16600 && zone[1] <= 0x6f00 && zone[3] >= 0x5300)
			{
				g.setFont(smallFont);
				g.setColor(0xff000000);
				g.fillRect(0, 65, CAM_WIDTH, 15);
				g.setColor(0xff00ff00);
				g.drawString("Press 2 to hide", 50, 68, Graphics.TOP|Graphics.HCENTER);
			}
		}
	}

	private void drawMenu(Graphics g)
	{
	sceneFrame++;

	// First background clear
	if (sceneFrame == 1)
	{
	img = null;

	// Load splash screen
	img = loadImage(2);
	}

	g.drawImage(img, 0, 0, Graphics.TOP|Graphics.LEFT);

	// Draw arrows
	g.setClip(1, CAM_HEIGHT - 12, 9, 11);
	g.drawImage(selImg, 1 - 69, CAM_HEIGHT - 12, Graphics.TOP|Graphics.LEFT);
	g.setClip(CAM_WIDTH - 10, CAM_HEIGHT - 12, 9, 11);
	g.drawImage(selImg, 13, CAM_HEIGHT - 12, Graphics.TOP|Graphics.LEFT);
	g.setClip(0, 0, CAM_WIDTH, CAM_HEIGHT);

	// Print menu text
	g.setColor(0xff00ff00);
	g.setFont(smallFont);

	switch (menuState)
	{
	case 0:
	// Main menu: Continue, New Game, Options, About, Exit
	drawOutlinedText(g, mainOptions[curSelIdx]);

	if ((keysPressed & 0x228) != 0)
	{
	curSelIdx--;
	if (curSelIdx < 0) curSelIdx = NUM_MAIN_OPTS - 1;
	break;
	}

	if ((keysPressed & 0x850) != 0)
	{
	curSelIdx++;
	if (curSelIdx > NUM_MAIN_OPTS - 1) curSelIdx = 0;
	break;
	}

	if ((keysPressed & 0x2082) != 0)
	{
	if (curSelIdx == 0)
	{
	// Continue
	scene = BRIEFING;
	}
	else if (curSelIdx == 1)
	{
	// New Game
	missionIdx = 1;

	resetSpriteInfoTable();

	// Difficulty selection
	menuState = 2;
	}
	else if (curSelIdx == 2)
	{
	// Options
	menuState = 1;
	exitScene = 0;
	}
	else if (curSelIdx == 3)
	{
	// About
	scene = CREDITS;
	}
	else
	{
	// Exit
	scene = -1;
	}

	curSelIdx = 0;
	sceneFrame = 0;
	creditIdx = 0;
	}
	break;

	case 1:
	{
	// Options: Sound, Help, Back
	// The sound entry shows "Sound On" (optOptions[3]) while the sound is enabled
	int optCurSel = curSelIdx;

	if ((curSelIdx == 0) && bSound) optCurSel += 3;

	drawOutlinedText(g, optOptions[optCurSel]);

	if ((keysPressed & 0x228) != 0)
	{
	curSelIdx--;
	if (curSelIdx < 0) curSelIdx = 2;
	break;
	}

	if ((keysPressed & 0x850) != 0)
	{
	curSelIdx++;
	if (curSelIdx > 2) curSelIdx = 0;
	break;
	}

	if ((keysPressed & 0x2082) != 0)
	{
	switch (curSelIdx)
	{
	case 0:
	// Toggle sound; switching it off stops the track that plays
	bSound = !bSound;
	if (!bSound && nCurrPlayer >= 0)
	{
	try
	{
		midiPlayers[nCurrPlayer].stop();
	}
	catch (Exception eExc) {  }
	nCurrPlayer = -1;
	}
	break;

	case 1:
	// Help
	helpTextScreen = 0;
	sceneFrame = 0;
	scene = HELPTEXT;
	break;

	default:
	// Back to main menu or to the pause menu
	if ( exitScene == 0 )
	menuState = 0;
	else if ( exitScene == 1 )
	{
	curSelIdx = 0;
	sceneFrame = 0;
	scene = PAUSE;
	}

	// Save config
	syncRecordStore( true );
	break;
	}

	if ( menuState != 1 )
	{
	// Reset selection
	curSelIdx = ( menuState == 0 && maxDifficulty == 0 && unlocked[ 0 ] <= 1 ) ? 1 : 0;
	sceneFrame = 0;
	helpTextScreen = 0;
	}
	break;
	}

	if ((keysPressed & 4) != 0)
	{
	if ( exitScene == 1 )
	{
	// Back to the pause menu
	curSelIdx = 0;
	sceneFrame = 0;
	scene = PAUSE;
	break;
	}

	// Back to the main menu
	curSelIdx = ( maxDifficulty == 0 && unlocked[ 0 ] <= 1 ) ? 1 : 0;
	menuState = 0;
	}
	break;
	}

	case 2:
	// Difficulty selection, only when more than one difficulty is available
	if ( maxDifficulty != 0 )
	{
	if (sceneFrame == 1)
	{
	// Prepare the difficulty screen in the back buffer
	backGraphics.setClip(0, 0, CAM_WIDTH, CAM_HEIGHT);
	backGraphics.setColor(0xff000000);
	backGraphics.fillRect(0, 0, CAM_WIDTH, CAM_HEIGHT);

	backGraphics.setClip(1, CAM_HEIGHT - 12, 9, 11);
	backGraphics.drawImage(selImg, 1 - 69, CAM_HEIGHT - 12, Graphics.TOP|Graphics.LEFT);
	backGraphics.setClip(CAM_WIDTH - 10, CAM_HEIGHT - 12, 9, 11);
	backGraphics.drawImage(selImg, 13, CAM_HEIGHT - 12, Graphics.TOP|Graphics.LEFT);
	backGraphics.setClip(0, 0, CAM_WIDTH, CAM_HEIGHT);

	backGraphics.setColor(0xff00ff00);

	backGraphics.drawString("Choose", 50, 10, Graphics.TOP|Graphics.HCENTER);
	backGraphics.drawString("the difficulty", 50, 25, Graphics.TOP|Graphics.HCENTER);
	backGraphics.drawString("level:", 50, 40, Graphics.TOP|Graphics.HCENTER);
	}
	else
	{
	g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);

	g.setColor(0xffffffff);
	g.drawString(diffOptions[difficulty], 50, CAM_HEIGHT - 11, Graphics.TOP|Graphics.HCENTER);
	}

	if ((keysPressed & 0x228) != 0)
	{
	difficulty--;
	if (difficulty < 0) difficulty = maxDifficulty;
	break;
	}

	if ((keysPressed & 0x850) != 0)
	{
	difficulty++;
	if (difficulty > maxDifficulty) difficulty = 0;
	break;
	}

	if ((keysPressed & 0x2082) != 0)
	{
	// Mission selection
	menuState = 4;
	curSelIdx = 0;
	break;
	}

	if ((keysPressed & 4) != 0)
	{
	// Back to main menu
	menuState = 0;
	curSelIdx = 0;
	}
	break;
	}

	// Only the normal difficulty: go straight to mission selection
	menuState = 4;
	curSelIdx = 0;

	case 4:
	// Mission selection, skipped while only the first mission is unlocked
	if (unlocked[difficulty] <= 1)
	{
	g.setColor(0xff000000);
	g.fillRect(0, 0, CAM_WIDTH, CAM_HEIGHT);

	sceneFrame = 0;
	scene = BRIEFING;
	}
	else
	{
	drawOutlinedText(g, "Mission " + missionIdx);

	if ((keysPressed & 0x228) != 0)
	{
	missionIdx--;
	if (missionIdx < 1) missionIdx = 9;
	if (missionIdx > unlocked[difficulty]) missionIdx = unlocked[difficulty];
	}
	else if ((keysPressed & 0x850) != 0)
	{
	missionIdx++;
	if (missionIdx > 9) missionIdx = 1;
	if (missionIdx > unlocked[difficulty]) missionIdx = 1;
	}
	else if ((keysPressed & 0x2082) != 0)
	{
	// Go to the briefing
	sceneFrame = 0;
	scene = BRIEFING;
	}
	else if ((keysPressed & 4) != 0)
	{
	// Back to difficulty selection or main menu
	curSelIdx = 0;
	sceneFrame = 0;

	if ( maxDifficulty == 0 )
	menuState = 0;
	else
	menuState = 2;
	}
	}
	break;

	default:
	break;
	}
	}

	private static void drawOutlinedText(Graphics g, String s)
	{
	g.setColor(0xff000000);
	g.drawString(s, 51, CAM_HEIGHT - 11, Graphics.TOP|Graphics.HCENTER);
	g.drawString(s, 49, CAM_HEIGHT - 11, Graphics.TOP|Graphics.HCENTER);
	g.drawString(s, 50, CAM_HEIGHT - 10, Graphics.TOP|Graphics.HCENTER);
	g.drawString(s, 50, CAM_HEIGHT - 12, Graphics.TOP|Graphics.HCENTER);
	g.setColor(0xff00ff00);
	g.drawString(s, 50, CAM_HEIGHT - 11, Graphics.TOP|Graphics.HCENTER);
	}

	private static void syncRecordStore( boolean bDoSave )
	{
		RecordStore rs = null;

		try
		{
			rs = RecordStore.openRecordStore("SplinterCell2", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			if ( bDoSave )
			{
				// Save the current game data: mission index, difficulties, unlocked missions and options
				byte[] pData = new byte[10];

				pData[0] = (byte)missionIdx;
				pData[1] = (byte)difficulty;
				pData[2] = (byte)maxDifficulty;
				pData[3] = (byte)unlocked[0];
				pData[4] = (byte)unlocked[1];
				pData[5] = (byte)unlocked[2];
				pData[6] = (byte)( bSound ? 0x01 : 0x00 );

				if (re.hasNextElement())
					rs.setRecord(re.nextRecordId(), pData, 0, pData.length);
				else
					rs.addRecord(pData, 0, pData.length);
			}
			else
			{
				if ( re.hasNextElement() )
				{
					byte[] pData = rs.getRecord(re.nextRecordId());

					missionIdx = pData[0];
					difficulty = pData[1];
					maxDifficulty = pData[2];

					unlocked[0] = pData[3];
					unlocked[1] = pData[4];
					unlocked[2] = pData[5];

					bSound = ( pData[6] != 0x00 );
				}
			}

			re.destroy();

			re = null;
		}
		catch (Exception eExc) {  }

		try
		{
			if (rs != null)
			{
				rs.closeRecordStore();
				rs = null;
			}
		}
		catch (Exception eExc) {  }
	}

	// Put an entity in the first free slot; with bGoReverse the slots are searched from the end
	static final boolean addActor(Actor pNewEnt, boolean bGoReverse)
	{
		int i;

		if (bGoReverse)
		{
			for (i = 47; i >= 0; i--)
				if (entities[i] == null)
				{
					entities[i] = pNewEnt;
					return true;
				}
		}
		else
		{
			for (i = 0; i < 48; i++)
				if (entities[i] == null)
				{
					entities[i] = pNewEnt;
					return true;
				}
		}

		return false;
	}

	static final void removeActor(Actor pOldEnt)
	{
		for (int i = 0; i < 48; i++)
			if (entities[i] == pOldEnt)
				entities[i] = null;
	}

	private static void resetLevel()
	{
		// Reset the hud object
		lastHudValue = -1;
		hudTimer = 0;

		// Kill all active entities (player included)
		for (int i = 0; i < 48; i++)
			entities[i] = null;

		// Force a full redraw of the tile buffer
		tileScroll = false;

		// Reset timer status flag
		timerActive = false;

		System.gc();
	}

	private static void resetSpriteInfoTable()
	{
		// Reset scrolling
		scrollX = scrollY = -1;
		scrollLock = false;

		// Clean up sprite info table
		for (int i = 0; i < 16; i++)
			sprInfo[i] = (short)-1;
	}

	private static byte[] readResource(String resName)
	{
		byte[] data = null;

		try
		{
			InputStream resIStr = resName.getClass().getResourceAsStream(resName);

			data = new byte[resIStr.available()];
			resIStr.read(data);

			resIStr.close();

			resIStr = null;
			System.gc();
		}
		catch (Exception eExc) {  }

		return data;
	}

	private static void loadTileImages()
	{
		try
		{
			// Read map tile bundle
			mapTileTbl = readResource("/tm");

			// Load palette set and compressed tile data into a temp buffer
			byte tmp[] = readResource("/t");

			int pos = 0, aux = 0, len, width, height, nColors;

			len = (short)(tmp[pos++] & 0xff) + (short)((tmp[pos++] & 0xff) << 8);

			width = (short)(tmp[pos++] & 0xff) + (short)((tmp[pos++] & 0xff) << 8);
			height = (short)(tmp[pos++] & 0xff) + (short)((tmp[pos++] & 0xff) << 8);
			nTiles = (width / 16) * (height / 16);

			// Read the image palette
			nColors = (short)(tmp[pos++] & 0xff) + (short)((tmp[pos++] & 0xff) << 8);
			byte palett[] = new byte[nColors];

			System.arraycopy(tmp, pos, palett, 0, nColors);
			pos += nColors;

			mapTiles = new Image[nTiles];

			byte raw[] = new byte[256];

			int curTile = 0;

			len += pos;

			// Uncompress the RLE data: values above 0x7f are run lengths followed by a palette index
			while (pos < len)
			{
				int cp = tmp[pos++] & 0xff;

				if (cp > 0x7f)
				{
					int color = tmp[pos++] & 0xff;

					while (--cp >= 0x80)
					{
						if (aux >= 256)
						{
							mapTiles[curTile++] = com.siemens.mp.ui.Image.createRGBImage(raw, 16, 16, 5);

							aux = 0;
						}

						raw[aux++] = palett[color];
					}

					continue;
				}

				if (aux >= 256)
				{
					mapTiles[curTile++] = com.siemens.mp.ui.Image.createRGBImage(raw, 16, 16, 5);

					aux = 0;
				}

				raw[aux++] = palett[cp];
			}

			mapTiles[curTile++] = com.siemens.mp.ui.Image.createRGBImage(raw, 16, 16, 5);

			raw = null;
			tmp = null;

			System.gc();
		}
		catch (Exception eExc) {  }
	}

	private static void loadMap()
	{
		byte tmp[] = readEntry(0 + missionIdx - 1);

		// The two first bytes are the map width and height
		mapWidth = tmp[0] & 0xff;
		mapHeight = tmp[1] & 0xff;

		int iMapSize = mapWidth * mapHeight;

		mapData = new byte[iMapSize];
		System.arraycopy(tmp, 2, mapData, 0, iMapSize);

		tmp = null;
	}

	final static int tileAt(int ex, int ey)
	{
		// Return the tile at the given half-block coordinates
		if (ex >= 0 && ex < mapWidth * 2 && ey >= 0 && ey < mapHeight * 2)
		{
			byte refTile = mapData[(ex >> 1) + (ey >> 1) * mapWidth];

			int rx = refTile % 15 * 2 + (ex & 1), ry = refTile / 15 * 2 + (ey & 1);

			return mapTileTbl[rx + ry * 30];
		}

		return -1;
	}

	final static int tileAtPixel(int ex, int ey)
	{
		return tileAt(ex >> 3, ey >> 3);
	}

	final static void loadLevelScript()
	{
		kbdStatus = 6;

		resetLevel();

		int j = 0, fieldCount;
		int[] pap = new int[16];
		int[] args = new int[13];

		byte[] script = readEntry(0x09 + missionIdx - 1);

		while (j < script.length)
		{
			// Reset param vars
			for (int i = 0; i < 16; i++) pap[i] = 0;

			fieldCount = script[j++] & 0xff;

			for (int i = 0; i < fieldCount; i++)
			{
				pap[i] = ((script[j] & 0xff) << 8) + (script[j + 1] & 0xff);
				j += 2;
			}

			int opCode = pap[0],
				opA = pap[1],
				opB = pap[2];

			for (int i = 0; i < 13; i++)
				args[i] = pap[i + 3];

			// Run command
			switch (opCode)
			{
				case 0:
					// Player start position
					if (opA == 0 && opB == 0) break;

					if (scrollX == -1 && scrollY == -1)
					{
						scrollX = opA << 8;
						scrollY = opB << 8;

						scrollLock = (args[0] != 0);
					}
					else
					{
						stats[2] = 0;
						stats[1] = 0;
					}

					addActor(hero, false);

					hero.initialize(scrollP, scrollX, scrollY, scrollLock);

					break;

				case 1:
					new Actor(458754, 1, scrollP, opA, opB, 18, false, args);
					break;

				case 2:
					new Actor(196612, 4, scrollP, opA, opB, 31, false, args);
					break;

				case 3:
					new Actor(10, 2, scrollP, opA, opB, 31, false, args);
					break;

				case 4:
					new Actor(9, 9, scrollP, opA, opB, 31, false, args);
					break;

				case 6:
					new Actor(6, 5, scrollP, opA, opB, 13, false, args);
					break;

				case 10:
					new Actor(14, -1, scrollP, opA, opB, 1, false, args);
					break;

				case 13:
					new Actor(14, -1, scrollP, opA, opB, 2, false, args);
					break;

				default:
					break;
			}
		}

		// Let the garbage collector free the memory
		script = null;
		args = null;

		System.gc();

		// Restart the music
		playTrack(8);
	}

	final static void updateSceneSprites(int x, int y, boolean bLock)
	{
		scrollX = x << 8;
		scrollY = y << 8;
		scrollLock = bLock;

		int bid = 0, j = 0;

		// Record target id and row of every entity of type 10
		for (int i = 0; i < 48; i++)
		{
			if (entities[i] == null || entities[i].type != 10) continue;

			sprInfo[bid * 2 + 0] = (short)entities[i].targetId;
			sprInfo[bid * 2 + 1] = (short)(entities[i].posY >> 8);
			bid++;
		}
	}

	final static void triggerEvent(int _evIndex)
	{
		if (_evIndex < 200)
			return;

		if (_evIndex < 300)
			return;

		if (_evIndex < 400)
		{
			// Wake all entities bound to this event
			for (int i = 0; i < 48; i++)
			{
				if (entities[i] == null) continue;

				if (entities[i].targetId == _evIndex) entities[i].wake();
			}

			return;
		}

		if (_evIndex == 0x0190)
			Actor.raiseAlert();
		else if (_evIndex == 0x01f4)
			{
			playTrack(9);

			// Show mission end screen
			scene = MISSIONEND;

			sceneFrame = 0;
			}
	}

	private static void updateActors()
	{
		for (int i = 0; i < 48; i++)
			if (entities[i] != null)
				entities[i].updateFlags();

		for (int i = 0; i < 48; i++)
			if (entities[i] != null && (((entities[i].bits & 0x20000000) != 0) || entities[i].hasFlag(1)))
				entities[i].update();
	}

	private static void drawTile(int idx, int x, int y)
	{
		// Draw the tile at the given map index at the given x,y position of the back buffer
		backGraphics.setClip(x, y, 16, 16);
		backGraphics.drawImage(mapTiles[mapData[idx]], x, y, Graphics.TOP|Graphics.LEFT);
	}

	private static void redrawFull(Graphics g)
	{
		int cx, cy;

		cx = -(scrollP.posX >> 8);
		cy = -(scrollP.posY >> 8);

		initialTileX = cx / 16;
		initialTileY = cy / 16;

		for (int j = initialTileY, dy = 0; j < mapHeight && dy < 96; j++, dy += 16)
		{
			int rstart = j * mapWidth;

			for (int i = initialTileX, dx = 0; i < mapWidth && dx < 128; i++, dx += 16)
				drawTile(i + rstart, dx, dy);
		}

		tmpOffsetX = (cx % 16);
		tmpOffsetY = (cy % 16);

		g.setClip(0, 0, 112, CAM_HEIGHT);
		g.drawImage(backBuffer, 0 - tmpOffsetX, 0 - tmpOffsetY, Graphics.TOP|Graphics.LEFT);

		tmpMapX = cx;
		tmpMapY = cy;

		tileScroll = true;
	}

	// Scroll the tile back buffer, redrawing only the tiles that came into view
	private static void scrollCamera(Graphics g)
	{
		int cx, cy, dx, dy;

		cx = -(scrollP.posX >> 8);
		cy = -(scrollP.posY >> 8);

		dx = cx - tmpMapX;
		dy = cy - tmpMapY;

		if (oldDraw != freeLook)
		{
			oldDraw = freeLook;
			tileScroll = false;
		}

		if (tileScroll && dx < 16 && dx > -16 && dy < 16 && dy > -16)
		{
			int xStep = 0, deltaY = 0, deltaX = 0;

			if (dx != 0)
			{
				if (dx < 0)
				{
					if (tmpOffsetX + dx < 0)
					{
						if (initialTileX > 0)
						{
							initialTileX--;
							tmpOffsetX += 16 + dx;
							deltaX = 1;
							xStep = 16;
						}
					}
					else
					{
						tmpOffsetX += dx;
					}
				}
				else if (tmpOffsetX + dx > 15)
				{
					if (initialTileX < mapWidth - 1)
					{
						initialTileX++;
						tmpOffsetX += dx - 16;
						deltaX = 1;
						xStep = -16;
					}
				}
				else
				{
					tmpOffsetX += dx;
				}
			}

			if (dy != 0)
			{
				if (dy < 0)
				{
					if (tmpOffsetY + dy < 0)
					{
						if (initialTileY > 0)
						{
							initialTileY--;
							tmpOffsetY += 16 + dy;
							deltaY = 1;
						}
					}
					else
					{
						tmpOffsetY += dy;
					}
				}
				else if (tmpOffsetY + dy > 15)
				{
					if (initialTileY < mapHeight - 1)
					{
						initialTileY++;
						tmpOffsetY += dy - 16;
						deltaY = 1;
					}
				}
				else
				{
					tmpOffsetY += dy;
				}
			}

			// Shift the back buffer contents by one tile
			if (deltaX != 0 || deltaY != 0)
			{
				if (deltaY != 0)
				{
					if (dy > 0)
					{
						for (int sy = 0; sy < CAM_HEIGHT; sy += 16)
						{
							backGraphics.setClip(0, sy, 128, 16);
							backGraphics.drawImage(backBuffer, xStep, -16, Graphics.TOP|Graphics.LEFT);
						}
					}
					else
					{
						for (int sy = 0; sy < CAM_HEIGHT; sy += 16)
						{
							backGraphics.setClip(0, CAM_HEIGHT - sy, 128, 16);
							backGraphics.drawImage(backBuffer, xStep, 16, Graphics.TOP|Graphics.LEFT);
						}
					}
				}
				else if (dx > 0)
				{
					for (int sx = 0; sx < 112; sx += 16)
					{
						backGraphics.setClip(sx, 0, 16, 96);
						backGraphics.drawImage(backBuffer, -16, 0, Graphics.TOP|Graphics.LEFT);
					}
				}
				else
				{
					for (int sx = 0; sx < 112; sx += 16)
					{
						backGraphics.setClip(112 - sx, 0, 16, 96);
						backGraphics.drawImage(backBuffer, 16, 0, Graphics.TOP|Graphics.LEFT);
					}
				}
			}

			scrollP.posX -= 0 - tmpOffsetX << 8;
			scrollP.posY -= 0 - tmpOffsetY << 8;

			// Draw the new column of tiles
			if (deltaX != 0)
			{
				if (dx < 0)
				{
					for (int row = initialTileY, py = 0; py < 96 && row < mapHeight; row++, py += 16)
						drawTile(initialTileX + row * mapWidth, 0, py);
				}
				else if (initialTileX + 7 < mapWidth)
				{
					for (int row = initialTileY, py = 0; py < 96 && row < mapHeight; row++, py += 16)
						drawTile(initialTileX + 7 + row * mapWidth, 112, py);
				}
			}

			// Draw the new row of tiles
			if (deltaY != 0)
			{
				if (dy < 0)
				{
					for (int col = initialTileX, px = 0; px < 128 && col < mapWidth; col++, px += 16)
						drawTile(col + initialTileY * mapWidth, px, 0);
				}
				else if (initialTileY + 5 < mapHeight)
				{
					for (int col = initialTileX, px = 0; px < 128 && col < mapWidth; col++, px += 16)
						drawTile(col + (initialTileY + 5) * mapWidth, px, CAM_HEIGHT);
				}
			}

			scrollP.posX += 0 - tmpOffsetX << 8;
			scrollP.posY += 0 - tmpOffsetY << 8;

			g.setClip(0, 0, 112, CAM_HEIGHT);
			g.drawImage(backBuffer, 0 - tmpOffsetX, 0 - tmpOffsetY, Graphics.TOP|Graphics.LEFT);

			tmpMapX = cx;
			tmpMapY = cy;

			return;
		}

		redrawFull(g);
	}

	static final void onIdle()
	{
	}

	private static void drawWorld(Graphics g)
	{
		// Scroll limits
		int minScrollX = -(((mapWidth * 16) - CAM_WIDTH) << 8);
		int minScrollY = -(((mapHeight * 16) - CAM_HEIGHT) << 8);

		if (freeLook)
		{
			if (target2X > 0)
				target2X = 0;

			if (target2X < minScrollX)
				target2X = minScrollX;

			if (target2Y > 0)
				target2Y = 0;

			if (target2Y < minScrollY)
				target2Y = minScrollY;

			scrollP.posX = (3 * scrollP.posX + 2 * target2X) / 5;
			scrollP.posY = (3 * scrollP.posY + 2 * target2Y) / 5;
		}
		else
		{
			if (targetX > 0)
				targetX = 0;

			if (targetX < minScrollX)
				targetX = minScrollX;

			if (targetY > 0)
				targetY = 0;

			if (targetY < minScrollY)
				targetY = minScrollY;

			// Move 2/5 of the way to the target each frame for a smooth camera
			scrollP.posX = (3 * scrollP.posX + 2 * targetX) / 5;
			scrollP.posY = (3 * scrollP.posY + 2 * targetY) / 5;
		}

		if (scrollP.posX > 0)
			scrollP.posX = 0;

		if (scrollP.posX < minScrollX)
			scrollP.posX = minScrollX;

		if (scrollP.posY > 0)
			scrollP.posY = 0;

		if (scrollP.posY < minScrollY)
			scrollP.posY = minScrollY;

		// Draw tile background
		scrollCamera(g);

		g.setClip(0, 0, CAM_WIDTH, CAM_HEIGHT);

		for (int i = 0; i < 48; i++)
		{
			if (entities[i] != null && ((entities[i].bits & 0x20000000) != 0 || entities[i].hasFlag(0)))
				entities[i].draw(g);
		}

		// Draw free look camera framing
		if (freeLook)
			{
			g.setColor(0xffff0000);

			g.drawLine(1, 1, 10, 1);
			g.drawLine(1, 1, 1, 10);

			g.drawLine(99, 1, 90, 1);
			g.drawLine(99, 1, 99, 10);

			g.drawLine(1, 78, 10, 78);
			g.drawLine(1, 78, 1, 69);

			g.drawLine(99, 78, 90, 78);
			g.drawLine(99, 78, 99, 69);
			}
	}

	protected final void keyPressed(int iKeyCode)
	{
	if (kbdStatus > 0) return;

	keysDown = keyToDirection(iKeyCode);
	}

	protected final void keyRepeated(int iKeyCode)
	{
	}

	protected final void keyReleased(int iKeyCode)
	{
	if ((keysPrev & keyToDirection(iKeyCode)) != 0)
		keysDown &= ~keyToDirection(iKeyCode);
	else
		keysTapped |= keyToDirection(iKeyCode);
	}

	private static int keyToDirection(int iKeyCode)
	{
	int result = 0;

	switch (iKeyCode)
	{
	case -62:
	result |= 16;
	break;

	case -61:
	result |= 8;
	break;

	case -60:
	result |= 4;
	break;

	case -59:
	result |= 2;
	break;

	case -11:
	result |= 128;
	break;

	case -4:
	result |= 64;
	break;

	case -1:
	result |= 32;
	break;

	case KEY_POUND:
	result |= 1048576;
	break;

	case KEY_STAR:
	result |= 524288;
	break;

	case KEY_NUM0:
	result |= 262144;
	break;

	// '1' and '4' both serve as left, '3' and '6' both as right
	case KEY_NUM1:
	case KEY_NUM4:
	result |= 512;
	break;

	case KEY_NUM2:
	result |= 1024;
	break;

	case KEY_NUM3:
	case KEY_NUM6:
	result |= 2048;
	break;

	case KEY_NUM5:
	result |= 8192;
	break;

	case KEY_NUM8:
	result |= 65536;
	break;

	default:
	break;
	}

	return result;
	}

	public final void resume()
	{
	if (paused)
	{
		paused = false;

		Display.getDisplay(cMIDlet.instance).setCurrent(this);
	}

	repaint();
	}

	public final void pause()
	{
	paused = true;
	}

	protected final void hideNotify()
	{
	if (scene == INGAME)
	{
		// Open the pause menu when the game gets hidden
		curSelIdx = 0;
		sceneFrame = 0;
		scene = PAUSE;
	}
	}

	protected final void showNotify()
	{
	}

	private static void waitMillis(long ms)
	{
	// Loop until we reach the desired time
	while (System.currentTimeMillis() - dtStart < ms)
		Thread.yield();
	}

	public final void run()
	{
	// Start with the splash scene
	scene = SPLASHSCREEN;

	frameCount = 0;

	while (scene != -1)
	{
		Thread.yield();

		// Decrement keyboard lock timer
		if (kbdStatus > 0) kbdStatus--;

		long dtNow = System.currentTimeMillis();

		// Account the game time of the last frame
		if (timerActive)
		{
			int dt = (int)(dtNow - dtStart);
			stats[5] += dt;

			timerActive = false;
		}

		dtStart = dtNow;

		checkTrackEnd();

		if (!paused)
		{
			repaint();
			serviceRepaints();
		}

		// Limit framerate, slower on the splash screens
		if (scene == SPLASHSCREEN)
			waitMillis(150);
		else
			waitMillis(66);

		frameCount++;
	}

	// Save the records after the exit
	syncRecordStore( true );

	cMIDlet.instance.destroyApp(true);
	}

	public final void paint(Graphics g)
	{
	// Avoid reentrant painting
	if (painting) return;

	if (scene != LOADING || sceneFrame == 0)
		painting = true;

	// Keys pressed and released since the last frame
	keysPressed = ~keysPrev & keysDown;
	keysReleased = keysPrev & ~keysDown;
	keysPrev = keysDown;

	if (paused)
	{
		painting = false;

		return;
	}

	drawScene(g);

	// Clear the held keys if a key was released before it got processed
	if (keysTapped != 0)
		keysDown = 0;

	keysTapped = 0;

	painting = false;
	}

	// Load the font image and fill the glyph tables
	private static void loadFont()
	{
	f2Img = loadImage(7);

	try
	{
		byte[] cbuf = readResource("/f2");

		// Read in glyph widths and heights
		System.arraycopy(cbuf, 768, glyphWidths, 0, 96);
		System.arraycopy(cbuf, 864, glyphHeights, 0, 96);

		cbuf = null;
	}
	catch (Exception eExc) {  }
	}

	// Draws the specified string using the bitmap font
	private static void drawText(Graphics g, String szText, int x, int y, int anchor)
	{
	int width = 0, height = 7;

	if ((anchor & (Graphics.BOTTOM|Graphics.RIGHT|Graphics.VCENTER|Graphics.HCENTER)) != 0)
	{
		int w = 0;

		for (int i = 0; i < szText.length(); i++)
		{
			char c = szText.charAt(i);

			if (c == ' ')
			{
				w += 3;
			}
			else if (c == '\n')
			{
				if (w > width) width = w;
				w = 0;
				height += 7;
			}
			else if (c >= ' ')
			{
				w += glyphWidths[c - ' '] + 1;
			}
		}

		if (w > width) width = w;
	}

	// Calculate the initial offsets to print properly the string
	if ((anchor & Graphics.RIGHT) != 0)
	{
		x -= width - 1;
	}
	else if ((anchor & Graphics.HCENTER) != 0)
	{
		x -= width / 2 - 1;
	}

	if ((anchor & Graphics.BOTTOM) != 0)
	{
		y -= height;
	}
	else if ((anchor & Graphics.VCENTER) != 0)
	{
		y -= height / 2;
	}

	int dx = x, dy = y;

	for (int i = 0; i < szText.length(); i++)
	{
		int c = szText.charAt(i);

		if (c == ' ')
		{
			dx += 3;
		}
		else if (c == '\n')
		{
			dx = x;
			dy += 7;
		}
		else if (c >= ' ')
		{
			c -= ' ';

			byte glyphW = glyphWidths[c];

			// Glyphs without width or height are not drawn
			if (glyphW == 0)
				continue;

			byte glyphH = glyphHeights[c];

			if (glyphH == 0)
				continue;

			if (c == 32) dy--;

			int clx = dx, cly = dy, clw = glyphW, clh = glyphH;

			if (clx < 0)
			{
				clw += clx;
				clx = 0;
			}
			else if (clx + clw > CAM_WIDTH)
			{
				clw = CAM_WIDTH - clx;
			}

			if (cly < 0)
			{
				clh += cly;
				cly = 0;
			}
			else if (cly + clh > CAM_HEIGHT)
			{
				clh = CAM_HEIGHT - cly;
			}

			if (clw > 0 && clh > 0)
			{
				g.setClip(clx, cly, clw, clh);

				g.drawImage(f2Img, dx - (c % 16) * 8, dy - (c / 16) * 8, Graphics.TOP|Graphics.LEFT);
			}

			dx += glyphW + 1;

			if (c == 32) dy++;
		}
	}

	g.setClip(0, 0, CAM_WIDTH, CAM_HEIGHT);
	}

	private static final void loadMusic()
	{
	midiPlayers = new Player[13];

	try
	{
		for (int i = 0; i < 13; i++)
		{
			midiPlayers[i] = Manager.createPlayer("s" + i + ".mid");

			midiPlayers[i].addPlayerListener(cMIDlet.instance);
		}

		System.gc();
	}
	catch (Exception eExc) {  }
	}

	// Play a midi track, stopping the last one that was running
	static final void playTrack(int pos)
	{
	if (!bSound) return;

	try
	{
		if (nCurrPlayer >= 0) midiPlayers[nCurrPlayer].stop();

		nCurrPlayer = -1;
		midiPlayers[pos].start();
		nCurrPlayer = pos;

		musicStartTime = System.currentTimeMillis();
	}
	catch (Exception eExc) {  }
	}

	// Stop the current track once it has played for its whole length
	private static final void checkTrackEnd()
	{
	if (nCurrPlayer < 0) return;

	if (System.currentTimeMillis() - musicStartTime > iMusicTrackLengthTbl[nCurrPlayer])
	{
		try
		{
		midiPlayers[nCurrPlayer].stop();

		nCurrPlayer = -1;
		}
		catch(Exception eExc)
		{

		}
	}
	}
}
