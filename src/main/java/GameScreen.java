/*
 * Runs the game on a full-screen canvas whose own thread drives a screen state machine: loading,
 * menus, mission cards, play, debriefing and rewards. run() starts a frame about every 75 ms,
 * counts down the key lock and repaints. paint() turns the raw key mask kept by the key callbacks
 * into per-frame pressed and released edges, then render() switches on screenState. Resources come
 * from packed files: LoadResSet reads the offset and size tables, and loadRes pulls one record
 * through them. startLevel turns a level script into the player and level objects, and progress is
 * kept in one record-store record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Screens change only inside render(), which runs from paint() on the loop thread; the key
 * callbacks only update jbKeysDown, so a key takes effect on the next frame.
 */
public class GameScreen extends FullCanvas implements Runnable
{
	// redraw step counter used when coming back to the in-game menu
	int redrawStep = 0;
	/**
	 * Path of the packed file last opened by LoadResSet; loadRes reopens this path for every
	 * record it reads.
	 */
	static String mDatFile;
	/**
	 * Record count, read as a two-byte little-endian number at the start of the packed file.
	 */
	static int mRecCount;
	/**
	 * Start of each record, measured from the data area that follows the header, not from the
	 * start of the file.
	 */
	static int[] resourceOffsets;
	/**
	 * File offset of the data area: 2 count bytes plus 4 offset bytes per record, so 24 records
	 * give 2 + 96 = 98.
	 */
	static int mDatDataStart;
	/**
	 * Record sizes, each taken as the difference between consecutive offsets; the last record has
	 * no following offset, so its size stays 0.
	 */
	static int[] mRecSize;
	/**
	 * Cleared at the start of every in-game frame before worldData.update(), so it is drawn only
	 * in frames where something sets it after that clear.
	 */
	static String mTempMessage;
	/**
	 * Counts loop frames; it times the message blink, a garbage collection every 10 frames and the
	 * frame-rate readout.
	 */
	static long frameCounter;
	static boolean mShowFps = false;
	// glyph widths of the bitmap font
    static byte[] glyphWidths = { 4, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 3, 5, 4, 6, 5,
        5, 4, 5, 4, 5, 4, 5, 6, 8, 4, 6, 4, 4, 4, 4, 4, 4, 3, 4, 4, 2, 3, 4, 2, 6, 4, 5, 4, 4, 3, 4, 3, 5, 4,
        6, 4, 4, 4, 2, 2, 3, 2, 4, 2, 2, 6, 8, 2, 4 };
    // glyph x offsets inside the font image, built from the widths
    static short[] glyphOffsets = new short[ 73 ];
    // saved game record
    static byte[] buff = new byte[ 36 ];
    static Image imgL2;
    static Image imgL1;
    static Image imgL3;
    /**
     * Cursor shared by the main menu, the sound menu and the in-game menu, so every screen change
     * resets it.
     */
    static byte menuItem;
    /**
     * Where Back on the sound menu leads: 0 returns to the main menu and 1 to the in-game menu.
     */
    byte optionMenuState;
	/**
	 * Per-screen frame counter; 0 marks a screen's first frame, when most screens load their
	 * images.
	 */
	static int menuAnimPos;
	/**
	 * One-based mission number; it becomes 10 once mission 9 is finished, which the debriefing and
	 * finish screens test for.
	 */
	static int levelToPlay = 1;
	/**
	 * -1 means no pending mission; any other value makes the next in-game frame switch to the
	 * loading card for that mission.
	 */
	static int nextNumToPlay = -1;
	// highest unlocked mission for each difficulty level
	static int[] unlockedMissions = new int[ 3 ];
	/**
	 * Slots follow the debriefing labels: 0 bullets fired, 1 guards killed, 2 guards stunned, 3
	 * alarms, 4 agents lost, 5 time in milliseconds.
	 */
	static int[] mSessionStats;
	static int[] mLevelTimer;
	byte creditsMenuPos;
	byte helpMenuPos;
	byte debriefingMenuPos;
	// selected difficulty level
	static int choiceLevel;
	// highest unlocked difficulty level
	static int mMaxLevelReached;
	/**
	 * Set when finishing the last mission unlocks a difficulty; it routes the finish to the reward
	 * screen and the menu to the difficulty choice.
	 */
	static boolean newLevelUnlockedReward;
    /**
     * Indices match the main menu switch: 0 goes to the loading card and 5 ends the loop.
     */
    String[] menuItems =
    { "Continue", "New Game", "Options", "Help", "Credits", "Exit" };
    /**
     * Index 0 is shown when sound is off, 2 when it is on, and 1 is Back; the cursor itself only
     * moves between 0 and 1.
     */
    String[] optionItems =
    { "Sound Off", "Back", "Sound On" };
    /**
     * Indexed by choiceLevel, which mMaxLevelReached keeps at 0 or 1.
     */
    String[] levelItems =
    { "Normal", "Veteran" };
    /**
     * Entry 1 is rewritten before the menu is shown so that it names the current sound state.
     */
    String[] ingameItems =
    { "Resume", "Sound On", "Menu", "Exit" };
	static Font mSmallFont;
	static Font mBigFont;
	static int mFontHeightSmall;
	static int mFontHeightBig;
	/**
	 * When true the main menu cursor skips item 0, the Continue entry, in both directions.
	 */
	static boolean isContinueEnabled;
	static TileMap worldData;
	static PlayerMover player;
	static int cameraOffsetY;
	/**
	 * Percentage from 0 to 100 set by renduDroit and drawn as a bar on the loading screen.
	 */
	int loadProgress = 0;
    /**
     * Three images loaded by loadMenuRes and cleared by unloadMenuRes.
     */
    static Image portraitImage[];
    /**
     * Count of sound records, 0 through 12, copied into mSndChuckHeader by renduDroit; playWav ids
     * index these arrays.
     */
    static int mTotalSndChuckNr;
    static int mFirstSndChunk;
    static byte[][] mSndChuckHeader;
    /**
     * Created by the first playWav call and then reused through init for later sounds.
     */
    static Sound soundPlayer;
    /**
     * -1 until the first sound plays; after that it only tells playWav that soundPlayer exists.
     */
    static int music;
    /**
     * 1 means sound on and 0 off; the menus toggle it with 1 - soundState, and it is saved in byte
     * 6 of the record.
     */
    static int soundState;
    /**
     * While true playWav plays nothing; startLevel and resetGame set it back to false.
     */
    static boolean isTextRender;
    /**
     * Script text parsed by startLevel; the cursor, the current line and the position in that line
     * are shared by nextMessageLine and nextMessagePart.
     */
    static String msgTextInGame;
    static int mTempCursor;
    static String mTempBuffer;
    static int messagePos;
    /**
     * Start time of the current frame; renduEscalier measures its waits from here.
     */
    static long lTime;
    /**
     * Frames left during which keyPressed and keyRepeated ignore input; run() counts it down once
     * per frame, so 6 is roughly 450 ms.
     */
    static int lockInGameKeys;
    /**
     * Key bitmasks built from keyToKeysDown values: jbKeysDown is live, jbKeysOld is the previous
     * frame's, and pressed and released are this frame's edges.
     */
    static int jbKeysOld;
    static int jbKeysPressed;
    static int jbKeysReleased;
    private static int jbKeysDown;
    // keys released before a frame could see them
    private static int jbKeysPendingRelease;
    /*
     * state 0   : in game
     * state 1   : loading screen
     * state 3   : loading level
     * state 4   : main menu
     * state 5   : credits
     * state 7   : ingame menu
     * state 8   : copyright screen
     * state 10  : mission debriefing screen
     * state 13  : help
     * state 16  : mission finished
     * state 17  : new difficulty level unlocked
     */
    static int screenState;
    /*
     * state 0   : main menu
     * state 1   : sound menu
     * state 2   : choose difficulty level
     * state 4   : choose mission
     */
    static int menuState;
    /**
     * Set by hideNotify and pause; while set the loop skips repaints and paint() skips render.
     */
    static boolean paused;
	/**
	 * Frame-rate readout state: frames counted at the last update, the last rate in tenths, the
	 * time collected so far and the last paint time.
	 */
	private static long fpsL1;
	private static long fpsE;
	private static long fpsCurrentTime;
	private static long lastTime;
	/**
	 * Set by showNotify so that the in-game menu redraws the level beneath it on its next two
	 * frames.
	 */
	boolean bypassCutscene = false;
	static
	{
		unlockedMissions[2] = 1;
		unlockedMissions[1] = 1;
		unlockedMissions[0] = 1;
		choiceLevel = 0;
		mMaxLevelReached = 0;
		newLevelUnlockedReward = false;
		mSmallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		mBigFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
		mFontHeightSmall = mSmallFont.getHeight();
		mFontHeightBig = mBigFont.getHeight();
		isContinueEnabled = false;
		portraitImage = new Image[ 3 ];
		soundPlayer = null;
		music = -1;
		soundState = 1;
		isTextRender = false;
		msgTextInGame = null;
		mTempCursor = 0;
		mTempBuffer = null;
		messagePos = 0;
		lockInGameKeys = 0;
		jbKeysOld = 0;
		jbKeysPressed = 0;
		jbKeysReleased = 0;
		jbKeysDown = 0;
		jbKeysPendingRelease = 0;
		screenState = -1;
		menuState = 0;
		paused = false;
		fpsCurrentTime = 0;
		fpsE = 0;
		fpsL1 = 0;
		// Places lastTime 100 ms in the past, so the first frame-rate interval starts at about 100
		// ms rather than 0.
		lastTime = System.currentTimeMillis() - 100;
	}

	/**
	 * Reads only the header of the packed file: a 16-bit record count, then one 32-bit
	 * little-endian offset per record, from which the size table is derived. The data itself is
	 * read later by loadRes.
	 */
	static boolean LoadResSet(String levelFile )
	{
	    mDatFile = levelFile ;
		try
		{
			// levelFile.getClass() is String's class; with the leading slash the path resolves
			// from the root of the application's resources.
			InputStream inputstream = levelFile.getClass().getResourceAsStream( levelFile );
			System.gc();
			// Low byte first: bytes 0x18 then 0x00 give 24 records.
			mRecCount = inputstream.read() & 0xff;
			mRecCount += ( inputstream.read() & 0xff ) << 8;
			mDatDataStart = 2 + ( 4 * mRecCount );
			resourceOffsets = new int[ mRecCount ];
			mRecSize = new int[ mRecCount ];
			for ( int i = 0; i < mRecCount; i++ )
			{
				// Four bytes assembled low to high, e.g. 0x10 0x02 0x00 0x00 gives 0x0210 = 528.
				resourceOffsets[i] = inputstream.read() & 0xff;
				resourceOffsets[i] += ( inputstream.read() & 0xff ) << 8;
				resourceOffsets[i] += ( inputstream.read() & 0xff ) << 16;
				resourceOffsets[i] += ( inputstream.read() & 0xff ) << 24;
				// The size of record i-1 is known only once offset i has been read.
				if ( i != 0 )
				{
					mRecSize[ i-1 ] = resourceOffsets[i]-resourceOffsets[i-1];
				}
			}

			inputstream.close();
			inputstream = null;
			System.gc();
			return true;
		}
		catch ( Exception exception )
		{
			// Any failure, including a missing resource that leaves the stream null, returns false
			// with the tables possibly half replaced.
			return false;
		}
	}

	/**
	 * Returns a fresh array with the record's bytes, reopening the file and skipping from its
	 * start each time; an id outside 0 to mRecCount-1 gives null, and an exception returns
	 * whatever array was allocated, possibly null.
	 */
	static byte[] loadRes(int resId )
	{
		if ( ( resId >= 0 ) && ( resId < mRecCount ) )
		{
			byte[] image = null;
			
	            try
	            {
	                InputStream inputstream = mDatFile.getClass().getResourceAsStream( mDatFile );
	                // The skip adds the header length because offsets count from the data area.
	                inputstream.skip( resourceOffsets[resId] + mDatDataStart );
	                image = new byte[mRecSize[resId]];
	                
	                inputstream.read( image );
	                inputstream.close();
	                inputstream = null;
	            }
	            catch ( Exception exception )
	            {
	            }
	            
				return image;
		}
		return null;
	}

	// waits until the given time has passed since the start of the frame
	void renduEscalier(long delay )
	{
		while ( ( System.currentTimeMillis() - lTime ) < delay )
		{
			Thread.yield();
		}
	}

	/**
	 * Loads everything once at start-up, repainting with progress in loadProgress, and ends on the
	 * main menu.
	 */
	void renduDroit()
	{
		byte animTable[] = null;
		LoadResSet( "/d" );
		loadProgress = 15;
		repaint();
		serviceRepaints();
		mFirstSndChunk = 0;
		// 12 - 0 + 1 gives 13 chunks, one per record 0 to 12.
		mTotalSndChuckNr = ( 12 - mFirstSndChunk ) + 1;
		try
		{
			mSndChuckHeader = new byte[ mTotalSndChuckNr ][];
			for ( int j = mFirstSndChunk; j <= 12; j++ )
			{
				// If loadRes returns null the copy throws, the catch ends the loop, and the
				// remaining chunks stay null.
				mSndChuckHeader[j - mFirstSndChunk] = new byte[ mRecSize[j] ];
				animTable = loadRes( j );
				System.arraycopy( animTable, 0, mSndChuckHeader[j - mFirstSndChunk], 0, mRecSize[j] );
				animTable = null;
			}
		}
		catch ( Exception exception )
		{
		}
		loadProgress = 30;
		repaint();
		serviceRepaints();
		// Sheet base 13 and count 10 match the records 13 to 22 loaded below.
		SpriteSheet.sheetBase = 13;
		SpriteSheet.sheetCount = 10;
		SpriteSheet.sheets = new SpriteSheet[SpriteSheet.sheetCount];
		for ( int i = 0; i < SpriteSheet.sheetCount; i++ )
		{
			SpriteSheet.sheets[ i ] = new SpriteSheet();
		}
		loadProgress = 40;
		repaint();
		serviceRepaints();

		// Sums the sizes of records 13 to 23 so that the block can be read with one stream instead
		// of one reopen per sheet.
		int blockSize = 0;
		for ( int record = 13; record < 24; record++ )
		{
			blockSize += mRecSize[ record ];
		}
        try
        {
            InputStream inputstream = mDatFile.getClass().getResourceAsStream( mDatFile );
            // Records 13 onward lie next to each other, so skipping to the start of record 13 lets
            // one read cover all of them.
            inputstream.skip( resourceOffsets[13] + mDatDataStart );
            animTable = new byte[blockSize];
            
            inputstream.read( animTable );
            inputstream.close();
            inputstream = null;
            System.gc();
        }
        catch ( Exception exception )
        {
        }
		loadProgress = 60;
		repaint();
		serviceRepaints();
		int offset = 0;
		// Sheet record - 13 starts at the sum of the sizes of records 13 to record - 1 within the block.
		for ( int record = 13; record < 23; record++ )
		{
			/**
			 * Each sheet parses its part of the shared block; the offset advances by that record's
			 * size.
			 */
			SpriteSheet.sheets[ record - 13 ].load( animTable, offset );
			offset += mRecSize[ record ];
		}

		offset = 0;
		animTable = null;
		loadProgress = 80;
		repaint();
		serviceRepaints();
		System.gc();
		worldData = new TileMap();
		loadProgress = 90;
		repaint();
		serviceRepaints();
		player = new PlayerMover();
		// From here on loadRes reads the mission file, so loadGame and all later level loads use
		// this set.
		LoadResSet( "/l" );
		loadGame();
		// A saved mission of 0 counts as no progress: resetGame sets it back to 1 and the cursor
		// to New Game.
		if ( levelToPlay == 0 )
		{
			menuItem = 1;
			resetGame();
		}
		mSessionStats = new int[ 6 ];
		mLevelTimer = new int[ 6 ];
		loadProgress = 100;
		repaint();
		serviceRepaints();
		// Dropping the loading bar image makes the final repaint show the background without the
		// bar.
		imgL1 = null;
		playWav( 7 );
		repaint();
		serviceRepaints();
		lTime = System.currentTimeMillis();
		// lTime is set just before, so the last screen stays about 1.5 s before the main menu.
		renduEscalier( 1500L );
		screenState = 4;
		// Puts the cursor on New Game (1) when nothing beyond mission 1 on the first difficulty is
		// unlocked, otherwise on Continue (0).
		menuItem = (byte) ( ( menuState == 0 ) && ( mMaxLevelReached == 0 ) && ( unlockedMissions[0] <= 1 ) ? 1 : 0 );
		menuAnimPos = 0;
		jbKeysPressed = 0;
		// Blocks keys for 6 frames so a key held during loading doesn't act on the menu.
		lockInGameKeys = 6;
	}

	/**
	 * Draws one frame of the current screen and applies its input from jbKeysPressed, which
	 * paint() sets just before; a screen change takes effect on the next frame.
	 */
	void render(Graphics g )
	{
        DeviceControl.stopVibra();
        screens:
        switch ( screenState )
		{
			case 0:
			{
				// Sets a full-screen clip, since the bitmap font and other screens may leave a
				// smaller clip behind.
				g.setClip( 0, 0, 128, 128 );
				// menu soft key opens the in-game menu
				if ( ( jbKeysPressed & 0x10 ) != 0 )
				{
					if ( soundState == 1 )
					{
						ingameItems[1] = "Sound On";
					}
					else
					{
						ingameItems[1] = "Sound Off";
					}
					screenState = 7;
					break;
				}
				mTempMessage = null;
				worldData.update();
				int[] bounds = player.getBounds();
				// Keeps the player at a fixed horizontal screen offset that depends on bit 0 of
				// player.flags: 10752 when clear and twice that, 21504, when set.
				worldData.viewX = -player.posX + ( ( player.flags & 1 ) == 0 ? 10752 : 21504 );
				// Places the bottom of the player's bounds 14336 units below the top of the view,
				// raised by cameraOffsetY.
				worldData.viewY = -bounds[3] + 14336 - cameraOffsetY;
				// In state 28 only the failure text is drawn; the early return also skips the
				// message and the pending mission check for that frame.
				if ( player.state == 28 )
				{
					g.fillRect( 0, 0, 128, 96 );
					g.setColor( -1 );
					g.drawString( "Mission failed", 64, 30, 1 + 16 );
					g.drawString( "Try again", 64, 56, 1 + 16 );
					g.setColor( 0 );
					return;
				}
				worldData.render( g );
				if ( player.alertTimer > 0 )
				{
					// The warning is drawn only above difficulty 0 and only while the timer is
					// above 140: first in black, then red one pixel lower.
					if ( ( choiceLevel > 0 ) && ( player.alertTimer > 140 ) )
					{
						g.setFont( mBigFont );
						g.setColor( 0 );
						g.drawString( "DETECTED!", 64, 30, 1 + 16 );
						g.setColor( 0xff0000 );
						g.drawString( "DETECTED!", 64, 31, 1 + 16 );
					}
					player.alertTimer--;
					// on higher difficulty being detected restarts the mission
					if ( ( player.alertTimer < 140 ) && ( choiceLevel > 0 ) )
					{
						mSessionStats[4]++;
						// Rerunning the mission script with a checkpoint stored takes the restart
						// branch of startLevel: the player goes back to the checkpoint and the
						// stunned and killed counts reset, while the agents lost count just
						// incremented is kept.
						startLevel( 9 + levelToPlay - 1 );
						player.speedX = 0;
						player.speedY = 0;
					}
				}
				// / binds tighter than &, so frames 5 to 9 show the message, 10 to 14 hide it, and
				// so on: it blinks every 5 frames.
				if ( ( mTempMessage != null ) && ( ( frameCounter / 5 & 1 ) != 0 ) )
				{
					// Splits at the first match of the searched character: line1 keeps that
					// character, and line2 starts two characters later, skipping the one after it.
					int split = mTempMessage.indexOf( 50 );
					String line1 = mTempMessage.substring( 0, split + 1 );
					String line2 = mTempMessage.substring( split + 2, mTempMessage.length() );
					// Each line is drawn twice: a first copy one pixel right and down, then the
					// main copy on top.
					g.setColor( -65536 );
					g.drawString( line1, 65, 56, 1 | 0x10 );
					g.drawString( line2, 65, 76, 1 | 0x10 );
					g.setColor( -256 );
					g.drawString( line1, 64, 55, 1 | 0x10 );
					g.drawString( line2, 64, 75, 1 | 0x10 );
				}
				// A mission number requested during this frame's update switches to the loading
				// card; menuAnimPos isn't reset here, so that card's first-frame branch runs only
				// if it is already 0.
				if ( nextNumToPlay != -1 )
				{
					levelToPlay = nextNumToPlay;
					nextNumToPlay = -1;
					screenState = 3;
				}
				break;
			}

			// Two-frame loader: the first frame loads the background and bar images, and the
			// second calls renduDroit, which repaints progress itself and ends on the main menu.
			case 1:
	            if(menuAnimPos == 0)
	            {   
	            	imgL2 = null;
	            	imgL1 = null;
	            	System.gc();
	            	try
	            	{
	            		imgL2 = Image.createImage( "/in" );
	            		imgL1 = Image.createImage( "/li" );
	            	}
	            	catch ( Exception ez )
	            	{
	            	}
		    		menuAnimPos++;
	            }
				else if(menuAnimPos == 1)
				{
		    		menuAnimPos++;
					renduDroit();
				}
				if(imgL2 != null)
					g.drawImage( imgL2, 0, 0, Graphics.TOP | Graphics.LEFT );
	            if ( imgL1 != null )
	            {
	                g.drawImage( imgL1, 0, 104, Graphics.TOP | Graphics.LEFT );
	                g.setColor( 0xffffff );
	                // The bar is loadProgress percent of 19 pixels: 40 gives 7 pixels and 100 gives
	                // 19.
	                g.fillRect( 54, 112, ( loadProgress * 19 ) / 100, 1 );
	            }
	            System.gc();
		        break;

			// The first frame draws the mission card. The next frame waits until 1.5 s after its
			// own start, loads the tile map and script, and switches to play.
			case 3:
				if ( menuAnimPos == 0 )
				{
					imgL2 = null;
					imgL1 = null;
					imgL3 = null;
					System.gc();
					try
					{
						imgL2 = Image.createImage( "/ld" );
						System.gc();
					}
					catch ( Exception ez )
					{
					}
					g.setClip( 0, 0, 128, 128 );
					g.setColor( 0 );
					g.fillRect( 0, 0, 128, 128 );

					g.drawImage( imgL2, 65, 40, 1 + 16 );
					g.setColor( 0xffffff );
					g.drawString( "Mission " + String.valueOf( levelToPlay ), 65, 55, 1 + 16 );
					// A difficulty stored by an earlier attempt at this mission overrides the menu
					// choice, so a restarted mission keeps its difficulty.
					if ( worldData.checkpointDifficulty != -1 )
					{
						choiceLevel = worldData.checkpointDifficulty;
					}
					if ( ( levelToPlay == 6 ) ||  ( levelToPlay == 9 ) )
					{
						g.setFont( mSmallFont );
						g.drawString( "No weapon", 64, 80, Graphics.TOP | Graphics.HCENTER );
						g.drawString( "available!", 64, 90, Graphics.TOP | Graphics.HCENTER );
					}
					else if ( choiceLevel > 0 )
					{
						g.setFont( mSmallFont );
						g.drawString( "Do not trigger", 64, 80, Graphics.TOP | Graphics.HCENTER );
						g.drawString( "any alarm!", 64, 90, Graphics.TOP | Graphics.HCENTER );
					}
					menuAnimPos++;
					imgL2 = null;
		            System.gc();
				}
				else
				{
	            	renduEscalier( 1500L );
					DeviceControl.stopVibra();
	                // Mission n reads tile map record n-1 and script record 9+n-1 of the mission
	                // file; mission 3 uses records 2 and 11.
	                worldData.createTileMap( loadRes( 0 + ( levelToPlay - 1 ) ) );
	                startLevel( 9 + ( levelToPlay - 1 ) );
					// Loads the tiles and portraits needed in play, and marks the world for a full
					// redraw.
					loadMenuRes();
					g.setClip( 0, 0, 128, 128 );
					g.setColor( 0 );
					g.fillRect( 0, 0, 128, 128 );
					screenState = 0;
					// Saves the mission just started, so that Continue resumes it.
					saveLevelStats();
					lockInGameKeys = 6;
					playWav( 11 );
				}
				break;

			// Main menu and its sub-menus. The first frame loads the background and arrow images
			// and unloads play tiles; menuAnimPos grows every frame, so the images load only once
			// per visit.
			case 4:
		        if ( menuAnimPos == 0 )
		        {
                    unloadMenuRes();
		            imgL2 = null;
		            imgL1 = null;
		            try
		            {
		                imgL2 = Image.createImage( "/in" );
		                imgL1 = Image.createImage( "/le" );
		                imgL3 = Image.createImage( "/ri" );
		                System.gc();
		            }
		            catch ( Exception ex )
		            {
		            }
		        }

		        g.drawImage( imgL2, 0, 0, Graphics.TOP | Graphics.LEFT );
		        g.setColor( 0 );
		        g.fillRect( 0, 104, 128, 24 );
		        g.drawImage( imgL1, 15, 109, Graphics.TOP | Graphics.LEFT );
		        g.drawImage( imgL3, 99, 109, Graphics.TOP | Graphics.LEFT );
		        g.setColor( 0xffffff );
		        g.setFont( mSmallFont );
		        menuAnimPos++;

		        // Sub-menus 0, 1 and 2 (with a choice to make) leave render through break screens;
		        // sub-menu 2 with nothing to choose and sub-menu 4 fall through to the mission
		        // picker below.
		        switch ( menuState )
		        {
		            case 0:
		                g.drawString( menuItems[menuItem], 64, 111, Graphics.TOP | Graphics.HCENTER );
		                // up, left or 4
		                if ( ( jbKeysPressed & 0x805 ) != 0 )
		                {
		                	--menuItem;
		                    // Moving up from 1 to 0 while isContinueEnabled is set wraps to 5, so
		                    // the Continue item is skipped.
		                    if ( ( menuItem == 0 ) && ( isContinueEnabled ) )
		                    {
		                        menuItem = 5;
		                    }
		                    else if ( menuItem < 0 )
		                    {
		                    	menuItem = 5;
		                    }
		                }
		                // down, right or 6
		                else if ( ( jbKeysPressed & 0x200a ) != 0 )
		                {
		                	++menuItem;
		                    // Past 5 the cursor wraps to 1 if Continue is skipped, otherwise to 0.
		                    if ( menuItem > 5 )
		                    {
		                        if ( isContinueEnabled )
		                        {
		                        	menuItem = 1;
		                        }
		                        else
		                        {
		                        	menuItem = 0;
		                        }
		                    }
		                }
		                // soft keys, send or 5
		                else if ( ( jbKeysPressed & 0x1070 ) != 0 )
		                {
		                    if ( menuItem == 0 )
		                    {
		                        screenState = 3;
		                    }
		                    else if ( menuItem == 1 )
		                    {
		                    	resetGame();
		                    	menuState = 2;
		                    }
		                    else if ( menuItem == 2 )
		                    {
		                        menuState = 1;
		                        optionMenuState = 0;
		                    }
		                    else if ( menuItem == 3 )
		                    {
		                        screenState = 13;
		                        optionMenuState = 0;
		                    }
		                    else if ( menuItem == 4 )
		                    {
		                        screenState = 5;
		                    }
		                    else
		                    {
		                        // -1 ends the run() loop, which then saves and destroys the
		                        // MIDlet.
		                        screenState = -1;
		                    }
		                    // Resets the cursor, animation counter and credits page for whichever
		                    // screen comes next.
		                    menuItem = 0;
		                    menuAnimPos = 0;
		                    creditsMenuPos = 0;
		                }
		                break screens;

		            case 1:
		                // With sound on the cursor's item 0 shows optionItems[2], so the entry
		                // always names the current state.
		                if ( ( menuItem == 0 ) && ( soundState == 1 ) )
		                {
		                    g.drawString( optionItems[2], 64, 111, Graphics.TOP | Graphics.HCENTER );
		                }
		                else
		                {
		                    g.drawString( optionItems[menuItem], 64, 111, Graphics.TOP | Graphics.HCENTER );
		                }
		                if ( ( jbKeysPressed & 0x805 ) != 0 )
		                {
		                	--menuItem;
		                    if ( menuItem < 0 )
		                    {
		                    	menuItem = 1;
		                    }
		                }
		                else if ( ( jbKeysPressed & 0x200a ) != 0 )
		                {
		                	++menuItem;
		                    if ( menuItem > 1 )
		                    {
		                    	menuItem = 0;
		                    }
		                }
		                else if ( ( jbKeysPressed & 0x1070 ) != 0 )
		                {
		                    switch ( menuItem )
		                    {
		                        case 0:
		                            soundState = 1 - soundState;
		                            break;

		                        default:
		                            if ( optionMenuState == 0 )
		                            {
		                                menuState = 0;
		                            }
		                            else if ( optionMenuState == 1 )
		                            {
		                                screenState = 7;
		                                if ( soundState == 1 )
		                                {
		                                    ingameItems[1] = "Sound On";
		                                }
		                                else
		                                {
		                                    ingameItems[1] = "Sound Off";
		                                }
		                            }
		                            break;
		                    }
		                    // Saves every time an entry is chosen, so that the sound state is kept
		                    // in byte 6 of the record.
		                    saveLevelStats();
		                    menuItem = (byte) ( ( ( menuState == 0 ) && ( mMaxLevelReached == 0 ) && ( unlockedMissions[0] <= 1 ) ) ? 1 : 0 );
		                    menuAnimPos = 0;
		                    helpMenuPos = 0;
		                }
		                break screens;

		            case 2:
		                // Only with a second difficulty unlocked is the choice shown; otherwise
		                // this falls through to the mission picker.
		                if ( mMaxLevelReached != 0 )
		                {
		                    g.setColor( 0 );
		                    g.fillRect( 0, 0, 128, 35 );
		                    g.setColor( 0x76a709 );
		                    g.drawString( "Choose", 64, 5, Graphics.TOP | Graphics.HCENTER );
		                    g.drawString( "the difficulty", 64, 15, Graphics.TOP | Graphics.HCENTER );
		                    g.drawString( "level:", 64, 25, Graphics.TOP | Graphics.HCENTER );
		                    g.setColor( 0xffffff );
		                    g.drawString( levelItems[choiceLevel], 64, 111, Graphics.TOP | Graphics.HCENTER );
		                    if ( ( jbKeysPressed & 0x805 ) != 0 )
		                    {
		                        choiceLevel--;
		                        if ( choiceLevel < 0 )
		                        {
		                            // Wraps through 0 to mMaxLevelReached in both directions.
		                            choiceLevel = mMaxLevelReached;
		                        }
		                    }
		                    else if ( ( jbKeysPressed & 0x200a ) != 0 )
		                    {
		                        choiceLevel++;
		                        if ( choiceLevel > mMaxLevelReached )
		                        {
		                            choiceLevel = 0;
		                        }
		                    }
		                    else if ( ( jbKeysPressed & 0x1070 ) != 0 )
		                    {
		                        menuState = 4;
		                        menuItem = 0;
		                    }
		                    break screens;
		                }
		                // only one difficulty available: go straight to the mission choice
	                	menuState = 4;
	                    menuItem = 0;
	                    break;

		            case 4:
		            	break;

		            default:
		            	break screens;
		        }

		        // With only mission 1 unlocked for this difficulty the picker is skipped and
		        // mission 1 loads at once.
		        if ( unlockedMissions[choiceLevel] <= 1 )
		        {
		            screenState = 3;
		            // -1 lets startLevel take the menu's difficulty instead of one stored from an
		            // earlier run.
		            worldData.checkpointDifficulty = -1;
		            menuAnimPos = 0;
		            g.setColor( 0 );
		            g.fillRect( 0, 0, 128, 96 );
		            break;
		        }
		        g.drawString( "Mission " + String.valueOf( levelToPlay ), 64, 111, Graphics.TOP | Graphics.HCENTER );
		        if ( ( jbKeysPressed & 0x805 ) != 0 )
		        {
		            // Up wraps below 1 to 9 and then clamps to the highest unlocked mission: with
		            // 4 unlocked, 1 goes to 9 and then to 4.
		            levelToPlay--;
		            if ( levelToPlay < 1 )
		            {
		                levelToPlay = 9;
		            }
		            if ( levelToPlay > unlockedMissions[choiceLevel] )
		            {
		            	levelToPlay = unlockedMissions[choiceLevel];
		            }
		        }
		        else if ( ( jbKeysPressed & 0x200a ) != 0 )
		        {
		            levelToPlay++;
		            if ( levelToPlay > 9 )
		            {
		                levelToPlay = 1;
		            }
		            // Down past the highest unlocked mission wraps to 1: with 4 unlocked, 4 goes
		            // to 5 and then to 1.
		            if ( levelToPlay > unlockedMissions[choiceLevel] )
		            {
		                levelToPlay = 1;
		            }
		        }
		        else if ( ( jbKeysPressed & 0x1070 ) != 0 )
		        {
		            screenState = 3;
		            menuAnimPos = 0;
		            worldData.checkpointDifficulty = -1;
		        }
		        break;

			// Any confirm key returns to the main menu; any direction or number key 1 to 4 or 6
			// moves through the three pages in a loop.
			case 5:
		        g.setFont( mSmallFont );
		        g.setColor( 0 );
		        g.fillRect( 0, 0, 128, 128 );
		        g.setColor( 0xffffff );
		        if ( ( jbKeysPressed & 0x1070 ) != 0 )
		        {
		            screenState = 4;
		            menuState = 0;
		            menuAnimPos = 0;
		        }
		        else if ( ( jbKeysPressed & 0xaa0f ) != 0 )
		        {
		            creditsMenuPos++;
		            if ( creditsMenuPos > 2 )
		            {
		                creditsMenuPos = 0;
		            }
		        }

		        // Pages 0 and 1 list credits, and page 2 the licence notice.
		        switch ( creditsMenuPos )
		        {
		        	case 0:
	                    g.setFont( mBigFont );
	                    g.drawString( "Credits", 64, 2, 1 + 16 );
	                    g.setFont( mSmallFont );
	                    g.drawString( "Game Design",  3, 25, 4 + Graphics.TOP );
	                    g.drawString( "Paul Martin",  10, 40, 4 + Graphics.TOP );
	                    g.drawString( "Code",  3, 60, 4 + Graphics.TOP );
	                    g.drawString( "Henri Dubois",  10, 75, 4 + Graphics.TOP );
	                    g.drawString( "Marc Leroy",  10, 85, 4 + Graphics.TOP );
	                    g.drawString( "Louis Garnier",  10, 95, 4 + Graphics.TOP );
	                    g.drawString( "Ivan Popescu",  10, 105, 4 + Graphics.TOP );
	                    break;
		        	case 1:
	                    g.setFont( mBigFont );
	                    g.drawString( "Credits", 64, 2, 1 + 16 );
	                    g.setFont( mSmallFont );
	                    g.drawString( "2D Artists",  3, 25, 4 + Graphics.TOP );
	                    g.drawString( "Jules Fontaine",  10, 40, 4 + Graphics.TOP );
	                    g.drawString( "Yves Moreau",  10, 50, 4 + Graphics.TOP );
	                    break;
		        	case 2:
	                    g.drawString( "QuaviDex Tm", 64, 15, 1 + 16 );
	                    g.drawString( "is licensed to", 64, 25, 1 + 16 );
	                    g.drawString( "Bluepeak", 64, 35, Graphics.TOP | Graphics.HCENTER );
	                    g.drawString( "Media SA", 64, 45, Graphics.TOP | Graphics.HCENTER );
	                    g.drawString( "All rights reserved",  64, 55, 1 + 16 );
	                    g.drawString( "Enjoy other",  64, 75, 1 + 16 );
	                    g.drawString( "games at",  64, 85, 1 + 16 );
	                    g.drawString( "www.northwind.example",  64, 95, 1 + 16 );
	                    break;
	                default:
	                	break;
		        }
		        break;

			// In-game menu drawn over the frozen level. After showNotify, steps 0 and 1 redraw the
			// level beneath, the first also clearing the screen, and step 2 clears the flag.
			case 7:
				if(bypassCutscene)
				{
					if(redrawStep == 0)
					{
						g.setColor( 0 );
						g.fillRect( 0, 0, 128, 128 );
						worldData.render( g );
					}
					else if(redrawStep == 1)
						worldData.render( g );
					else
						bypassCutscene = false;
					redrawStep++;
				}
		        g.setClip( 0, 0, 128, 128 );
		        g.setColor( 0xffffff );
		        g.fillRect( 0, 0, 128, 10 );
		        g.fillRect( 6, 10, 116, 54 );
		        g.setColor( 0 );
		        g.fillRect( 0, 10, 128, 1 );
		        g.setFont( mSmallFont );
		        g.drawString( "Splinter Cell", 0, 0, Graphics.TOP | Graphics.LEFT );
		        // The header's right edge shows the MIDlet-Version application property.
		        g.drawString( "v" + cMIDlet.instance.getAppProperty("MIDlet-Version"), 128, 0, Graphics.TOP | Graphics.RIGHT );
		        g.drawRect( 6, 10, 116, 54 );
		        g.drawString( "Diff: " + levelItems[choiceLevel],  20, 14, Graphics.TOP | Graphics.LEFT );
				// Draws the cursor triangle at row menuItem, 10 pixels per row, in line with the
				// item text drawn at 24 + 10 i.
				DirectUtils.getDirectGraphics( g ).fillTriangle( 10, 24 + ( menuItem * 10 ), 10, 30 + ( menuItem * 10 ), 15, 27 + ( menuItem * 10 ), -16777216 );
		        for ( int i = 0; i < 4; i++ )
		        {
		            g.drawString( ingameItems[i], 20, 24 + ( i * 10 ), Graphics.TOP | Graphics.LEFT );
		        }

		        // Only up, down and the left soft key (bit 0x10) act here.
		        if ( ( jbKeysPressed & 1 ) != 0 )
		        {
		        	--menuItem;
		            if ( menuItem < 0 )
		            {
		            	menuItem = 3;
		            }
		        }
		        else if ( ( jbKeysPressed & 2 ) != 0 )
		        {
		        	++menuItem;
		            if ( menuItem > 3 )
		            {
		            	menuItem = 0;
		            }
		        }
		        else if ( ( jbKeysPressed & 0x10 ) != 0 )
		        {
		            if ( menuItem == 0 )
		            {
		                screenState = 0;
		                imgL2 = null;
		                System.gc();
		                menuItem = (byte) ( ( ( menuState == 0 ) && ( mMaxLevelReached == 0 ) && ( unlockedMissions[0] <= 1 ) ) ? 1 : 0 );
		                menuAnimPos = 0;
		            }
		            else if ( menuItem == 1 )
		            {
		                soundState = 1 - soundState;
		                if ( soundState == 1 )
		                {
		                    ingameItems[1] = "Sound On";
		                }
		                else
		                {
		                    ingameItems[1] = "Sound Off";
		                }
		            }
		            else if ( menuItem == 2 )
		            {
		                // Returning to the menu leaves the level loaded; the menu's first frame
		                // unloads its tiles.
		                screenState = 4;
		                menuState = 0;
		                menuItem = (byte) ( ( ( menuState == 0 ) && ( mMaxLevelReached == 0 ) && ( unlockedMissions[0] <= 1 ) ) ? 1 : 0 );
		                menuAnimPos = 0;
		            }
		            else if ( menuItem == 3 )
		            {
		                // Ends the loop, which then saves and exits.
		                screenState = -1;
		                menuItem = (byte) ( ( ( menuState == 0 ) && ( mMaxLevelReached == 0 ) && ( unlockedMissions[0] <= 1 ) ) ? 1 : 0 );
		                menuAnimPos = 0;
		            }
		        }
		        break;

			// Shows two notice pages for 25 frames each, drawn with the bitmap font, then moves to
			// the loading screen at frame 50.
			case 8:
		        try
		        {
	                if ( menuAnimPos == 0 )
	                {
	                    imgL2 = null;
	                    System.gc();
	                    imgL2 = Image.createImage( "/f" );
	                    imgL1 = Image.createImage( "/s" );
	                    // Offsets must exist before drawTextInRect draws its first glyph this
	                    // frame.
	                    buildDecompte();
	                }
	                if ( menuAnimPos < 25 )
	                {
		                g.setColor( 0 );
		                g.fillRect( 0, 0, 128, 128 );
		                g.drawImage( imgL1, 25, 10, Graphics.TOP | Graphics.LEFT );
		                drawTextInRect( "< 2003 Northwind S.A.", 27, 42, g );
		                drawTextInRect( "All Rights Reserved.", 31, 55, g );
		                drawTextInRect( "Northwind and Northwind logo", 16, 65, g );
		                drawTextInRect( "are registered trademarks", 20, 75, g );
		                drawTextInRect( "of Northwind S.A.", 36, 85, g );
		                drawTextInRect( "under license by", 36, 95, g );
		                drawTextInRect( "Bluepeak Media", 26, 105, g );
	                }
	                else
	                {
	    	            g.setColor( 0 );
		                g.fillRect( 0, 0, 128, 128 );
		                g.drawImage( imgL1, 25, 10, Graphics.TOP | Graphics.LEFT );
                        drawTextInRect( "Splinter Cell is a trademark", 18, 37, g );
		                drawTextInRect( "of Bluepeak Media", 21, 47, g );
		                drawTextInRect( "in the US and/or", 36, 57, g );
		                drawTextInRect( "other countries.", 36, 67, g );
		                drawTextInRect( "Also available on", 35, 77, g );
		                drawTextInRect( "PC CD ROM and on your", 25, 87, g );
		                drawTextInRect( "Next-Gen Console", 34, 97, g );
		                drawTextInRect( "www.bluepeak.example", 33, 110, g );
	                }
		        }
		        catch ( Exception e )
		        {
		        }
		        menuAnimPos++;
		        if ( menuAnimPos == 50 )
		        {
		        	screenState = 1;
		            menuAnimPos = 0;
		        }
		        break;

			// Mission statistics page; confirming moves on to the next mission, or after the last
			// one to the reward or finish screen.
			case 10:
			{
		        g.setClip( 0, 0, 128, 128 );
		        g.setColor( 0 );
		        g.fillRect( 0, 0, 128, 128 );
		        int left = 17;
		        g.setColor( 0x76a709 );
		        g.setFont( mBigFont );
		        g.fillRect( 0, 2, 128, 1 );
		        g.drawString( "Debriefing", 64, 4, 1 | Graphics.TOP );
		        g.fillRect( 0, 5 + mFontHeightBig, 128, 1 );
		        g.setFont( mSmallFont );
		        // The first row sits below the title bar: 3 + the big font's height + 20.
		        int lineY = 3 + mFontHeightBig + 10 + 10;
		        switch ( debriefingMenuPos )
		        {
		        case 0:
		            g.drawString( "Guards stunned:", left, lineY, 4 + Graphics.TOP );
		            g.drawString( "" + mSessionStats[2], left + 94, lineY, 8 + Graphics.TOP );
		            lineY += mFontHeightSmall + 3;
	                g.drawString( "Bullets fired:", left, lineY, 4 + Graphics.TOP );
	                g.drawString( "" + mSessionStats[0], left + 94, lineY, 8 + Graphics.TOP );
		            lineY += mFontHeightSmall + 3;
	                g.drawString( "Guards killed:", left, lineY, 4 + Graphics.TOP );
	                g.drawString( "" + mSessionStats[1], left + 94, lineY, 8 + Graphics.TOP );
		            lineY += mFontHeightSmall + 3;
	            	g.drawString( "Alarms:", left, lineY, 4 + Graphics.TOP );
	                g.drawString( "" + mSessionStats[3], left + 94, lineY, 8 + Graphics.TOP );
		            lineY += mFontHeightSmall + 3;
	            	g.drawString( "Agents lost:", left, lineY, 4 + Graphics.TOP );
	                g.drawString( "" + mSessionStats[4], left + 94, lineY, 8 + Graphics.TOP );
		            lineY += mFontHeightSmall + 3;
	                g.drawString( "Time:", left, lineY, 4 + Graphics.TOP );
	                // the time value blinks
		            if ( ( menuAnimPos++ & 1 ) == 0 )
		            {
			            // Turns milliseconds into a two-digit minutes and seconds string: 125000
			            // ms gives 2 and 5, shown as " 02:05".
			            int minutes = ( mSessionStats[5] / 1000 ) / 60;
			            int secondes = ( mSessionStats[5] / 1000 ) % 60;
			            
			            g.drawString( " " + ( ( minutes / 10 ) % 10 ) + ( minutes % 10 ) + ":" + ( ( secondes / 10 ) % 10 )
			                    + ( secondes % 10 ), left + 94, lineY, 8 + Graphics.TOP );
			        }
		            break;

		        default:
	            	break;
		        }

		        if ( ( jbKeysPressed & 0x1070 ) != 0 )
		        {
		        	debriefingMenuPos = 0;
		            // levelToPlay is already incremented by the finish screen, so 10 means mission
		            // 9 was just finished.
		            if ( levelToPlay == 10 )
		            {
		                menuAnimPos = 0;
		                if ( newLevelUnlockedReward )
	                    {
				            screenState = 17;
				            lockInGameKeys = 6;
				            break;
	                    }
	                    screenState = 16;
	                    break;
			        }
	            	// Statistics start from zero for each new mission, and the loading card loads
	            	// the mission number set by the finish screen.
	            	for ( int i = 0; i < 6; i++ )
	                {
	                    mSessionStats[i] = 0;
	                }
	            	menuAnimPos = 0;
	            	screenState = 3;
	            	// Same reset of PlayerMover.lastTickMillis as startLevel applies on a restart.
	            	PlayerMover.lastTickMillis = -1L;
		        }
		        break;
			}

			// Two help pages; a confirm key returns to the main menu, and the direction keys, 1 to
			// 4 and 6 switch pages.
			case 13:
				g.setFont( mSmallFont );
				g.setColor( 0 );
		        g.fillRect( 0, 0, 128, 128 );
		        g.setColor( 0xffffff );
				
		        if ( ( jbKeysPressed & 0x1070 ) != 0 )
		        {
		            screenState = 4;
		            menuState = 0;
		            menuAnimPos = 0;
		        }
		        else if ( ( jbKeysPressed & 0x280f ) != 0 )
		        {
		        	helpMenuPos++;
		            if ( helpMenuPos > 1 )
		            {
		            	helpMenuPos = 0;
		            }
		        }

		        switch ( helpMenuPos )
				{
					case 0:
						g.drawString( "Pohyby", 64, 5, 1 + 16 );
						g.drawString( "4/6 pohyb", 8, 20, 4 + Graphics.TOP );
						g.drawString( "2 skok", 8, 30, 4 + Graphics.TOP );
						g.drawString( "8 pl\u00ed\u017een\u00ed", 8, 40, 4 + Graphics.TOP );
						g.drawString( "8 znovu pro zastaven\u00ed", 8, 50, 4 + Graphics.TOP );
						g.drawString( "Pl\u00ed\u017een\u00ed", 64, 70, 1 + 16 );
						g.drawString( "Stiskn\u011bte 2 v temnot\u011b", 8, 85, 4 + Graphics.TOP );
						g.drawString( "pro skryt\u00ed.", 8, 95, 4 + Graphics.TOP );
					break;

					case 1:
						g.drawString( "Akce", 64, 5, 1 + 16 );
						g.drawString( "1, 3 \u010di 5 pro st\u0159elbu", 8, 20, 4 + Graphics.TOP );
						g.drawString( "\u010di aktivaci po\u010d\u00edta\u010de.", 8, 30, 4 + Graphics.TOP );
						g.drawString( "Menu", 64, 60, 1 + 16 );
						g.drawString( "Lev\u00e1 menu kl\u00e1vesa", 8, 75, 4 + Graphics.TOP );
						g.drawString( "pro hern\u00ed menu.", 8, 85, 4 + Graphics.TOP );
					break;

					default:
					break;
				}
				break;

			// Mission finished. The first frame draws a picture (no picture for mission 11 below
			// difficulty 2); the next frame holds it until 3.5 s after its own start, then unlocks
			// the next mission and goes to the debriefing, or after the last mission back to the
			// menu.
			case 16:
		        if ( menuAnimPos == 0 )
		        {
		            try
		            {
	                    unloadMenuRes();
	                    imgL2 = null;
	            		g.setClip( 0, 0, 128, 128 );
	            		g.setColor( 0 );
	            		g.fillRect( 0, 0, 128, 128 );
	                    if ( ( levelToPlay == 11 ) && ( choiceLevel < 2 ) )
	                    {
	                        imgL2 = null;
	                    }
	                    else
	                    {
	                        imgL2 = Image.createImage( "/in" );
	                        g.drawImage( imgL2, 0, 0, Graphics.TOP | Graphics.LEFT );
	                        if ( levelToPlay == 10 )
	                        {
	                            g.drawImage( Image.createImage( "/c" ), 16, 108, Graphics.TOP | Graphics.LEFT );
	                        }
	                        else
	                        {
	                            g.drawImage( Image.createImage( "/b" ), 20, 108, Graphics.TOP | Graphics.LEFT );
	                        }
	                    }
		                menuAnimPos++;
		                break;
		            }
		            catch ( Exception e )
		            {
		            	break;
		            }
		        }
	            // A set imgL2 means the picture was drawn on the previous frame, so the hold
	            // applies only once.
	            if ( imgL2 != null )
	            {
	                imgL2 = null;
	                System.gc();
	                renduEscalier( 3500L );
	            }
	            // Unlocks the next mission only when the finished one is at or beyond the highest
	            // unlocked and that is below 9: finishing mission 3 with 3 unlocked gives 4, but
	            // replaying mission 1 changes nothing.
	            if ( ( unlockedMissions[choiceLevel] <= levelToPlay ) && ( unlockedMissions[choiceLevel] < 9 ) )
	            {
	                unlockedMissions[choiceLevel]++;
	            }
	            // Clears the checkpoint so that the next mission starts at its script's position.
	            worldData.mLastCheckpoint = -1;
	            worldData.mPrevPattern = -1;
	            for ( int i = 0; i < 12; i++ )
	            {
	                worldData.tempID[i] = -1;
	            }

	            // Arriving here with 10 means the debriefing after the last mission has already
	            // been shown, so play returns to the menu on New Game.
	            if ( levelToPlay == 10 )
	            {
	                screenState = 4;
	                menuAnimPos = 0;
	                menuItem = 1;
	                jbKeysPressed = 0;
	                creditsMenuPos = 0;
	                levelToPlay = 1;
	                // After a new difficulty is unlocked the menu opens on the difficulty choice,
	                // with the new level selected.
	                if ( newLevelUnlockedReward && ( choiceLevel < 2 ) )
                    {
	                    menuState = 2;
	                    choiceLevel = mMaxLevelReached;
                    }
                    else
                    {
                        menuState = 0;
                    }
	                imgL2 = null;
	                System.gc();
	                break;
	            }
                // The next mission's number is set before the debriefing, which reads it when
                // loading; after mission 9 this gives 10.
                levelToPlay++;
                nextNumToPlay = -1;
                menuAnimPos = 0;
                screenState = 10;
                lockInGameKeys = 6;
                newLevelUnlockedReward = false;
                // finishing the last mission on the highest difficulty unlocks the next one
                if ( ( levelToPlay == 10 ) && ( choiceLevel == mMaxLevelReached ) && ( mMaxLevelReached < 1 ) )
                {
                    newLevelUnlockedReward = true;
                    mMaxLevelReached++;
                    // Keeps the highest difficulty at 1, matching the two entries of levelItems.
                    if ( mMaxLevelReached > 1 )
                    {
                        mMaxLevelReached = 1;
                    }
                }
		        break;

			// Reward for a new difficulty; confirming returns to the finish screen, which with
			// levelToPlay at 10 opens the difficulty choice.
			case 17:
			{
                g.setColor( 0 );
                g.fillRect( 0, 0, 128, 128 );
                g.setColor( 0x76a709 );
		        g.setFont( mBigFont );
		        g.fillRect( 0, 2, 128, 1 );
		        g.drawString( "Reward", 64, 4, 1 | Graphics.TOP );
		        g.fillRect( 0, 5 + mFontHeightBig, 128, 1 );
		        g.setFont( mSmallFont );
		        int lineY = 3 + mFontHeightBig + 10 + 10;
		        g.drawString( "New level", 64, lineY, 1 | Graphics.TOP );
		        lineY += mFontHeightSmall + 2;
		        g.drawString( "of difficulty", 64, lineY, 1 | Graphics.TOP );
		        g.drawString( "available!", 64, lineY + ( mFontHeightSmall + 2 ), 1 | Graphics.TOP );
	            if ( ( jbKeysPressed & 0x1070 ) != 0 )
	            {
	                menuAnimPos = 0;
	                screenState = 16;
	            }
		        break;
			}

			default:
				break;
		}
	}

	/**
	 * Returns true only for 8, 10 and 12.
	 */
	static boolean keyAction(int keyState )
	{
		if ( keyState == 8 )
		{
			return true;
		}
		if ( keyState == 10 )
		{
			return true;
		}
		if ( keyState == 12 )
		{
			return true;
		}
		return false;
	}

	/**
	 * Starts a new run from mission 1 with no stored checkpoint; unlocked missions and
	 * difficulties are not touched.
	 */
	void resetGame()
	{
		isTextRender = false;
		levelToPlay = 1;
		worldData.checkpointFlags = 0;
		worldData.mLastCheckpoint = -1;
		worldData.mPrevPattern = -1;
		for ( int i = 0; i < 12; i++ )
		{
			worldData.tempID[i] = -1;
		}
	}
	
	/**
	 * Loads record 1 of the store into the progress fields in byte order: mission, difficulty,
	 * highest difficulty, three unlocked counts and sound. If the store is empty, it writes a
	 * default record: zeros, with sound on in byte 6.
	 */
	static void loadGame()
	{
		buff[6] = 1;
		try
		{
			RecordStore recordstore = RecordStore.openRecordStore( "QuaviDex", true );
			if ( recordstore.getNumRecords() > 0 )
			{
				recordstore.getRecord( 1, buff, 0 );
				levelToPlay = buff[0];
				choiceLevel = buff[1];
				mMaxLevelReached = buff[2];
				unlockedMissions[0] = buff[3];
				unlockedMissions[1] = buff[4];
				unlockedMissions[2] = buff[5];
				soundState = buff[6];
				// Progress still at mission 1 on the first difficulty sets the flag that skips the
				// Continue item.
				if ( ( choiceLevel == 0 ) && ( unlockedMissions[0] == 1 ) )
				{
					isContinueEnabled = true;
				}
			}
			else
			{
				// A fresh store has nothing to continue, so Continue is skipped and the cursor
				// starts on New Game.
				isContinueEnabled = true;
				menuItem = 1;
				recordstore.addRecord( buff, 0, 36 );
			}
			recordstore.closeRecordStore();
		}
		catch ( Exception recordstoreexception )
		{
		}
		System.gc();
	}

	/**
	 * Writes the progress fields back into record 1 with the same byte layout as loadGame; the
	 * store is opened without creating it, so if it is missing or empty nothing is saved.
	 */
	static void saveLevelStats()
	{
		try
		{
		    if ( ( choiceLevel == 0 ) && ( unlockedMissions[0] == 1 ) )
		    {
		    	isContinueEnabled = true;
		    }
		    else
		    {
		    	isContinueEnabled = false;
		    }
			RecordStore recordstore = RecordStore.openRecordStore( "QuaviDex", false );
			if ( recordstore.getNumRecords() > 0 )
			{
			    // Each value is cast to a byte, which holds it as long as it stays within -128 to
			    // 127.
			    buff[0] = (byte) levelToPlay;
			    buff[1] = (byte) choiceLevel;
			    buff[2] = (byte) mMaxLevelReached;
			    buff[3] = (byte) unlockedMissions[0];
			    buff[4] = (byte) unlockedMissions[1];
			    buff[5] = (byte) unlockedMissions[2];
			    buff[6] = (byte) soundState;
				recordstore.setRecord( 1, buff, 0, 36 );
			}
			recordstore.closeRecordStore();
		}
		catch ( Exception recordstoreexception )
		{
		}
		System.gc();
	}

	// parses the level script and creates the player and the level objects
	static void startLevel(int scriptId )
	{
		worldData.onTick();
		lockInGameKeys = 6;
		// Decodes the script bytes with the platform's default character encoding.
		msgTextInGame = new String( loadRes( scriptId ) );
		mTempCursor = 0;
		isTextRender = false;
		while ( nextMessageLine() )
		{
			int type = nextMessagePart();
			int posX = nextMessagePart();
			int posY = nextMessagePart();
			int param1 = nextMessagePart();
			int param2 = nextMessagePart();
			int param3 = nextMessagePart();
			String text = null;
			int flag;
			if ( ( type == 10 ) && ( param3 == 800 ) )
			{
				// the rest of the line is a message text
				mTempBuffer.length();
				while ( ( messagePos < mTempBuffer.length() ) && ( ( mTempBuffer.charAt( messagePos ) == ' ' ) || ( mTempBuffer.charAt( messagePos ) == '\t' ) ) )
				{
					messagePos++;
				}
				text = "";
				while ( messagePos < mTempBuffer.length() )
				{
					char c = mTempBuffer.charAt( messagePos );
					if ( c == '}' )
					{
						text = text + '\u011b';
					}
					else
					{
						text = text + c;
					}
					messagePos++;
				}
				// A text line has no flag field, so the flag is set to 1 here.
				flag = 1;
			}
			else
			{
				flag = nextMessagePart();
				nextMessagePart();
			}
			switch ( type )
			{
				case 0:
				{
					// A player line at 0,0 creates nothing.
					if ( ( posX == 0 ) && ( posY == 0 ) )
					{
						continue;
					}
					// With no checkpoint yet, the script position becomes the checkpoint, shifted
					// into position units, and the script's facing its flags. Otherwise this is a
					// restart, and the stunned and killed counts go back to 0.
					if ( ( worldData.mLastCheckpoint == -1 ) && ( worldData.mPrevPattern == -1 ) )
					{
						worldData.mLastCheckpoint = posX << 8;
						worldData.mPrevPattern = posY << 8;
						worldData.checkpointFlags = param1 != 0 ? 1 : 0;
					}
					else
					{
						mSessionStats[2] = 0;
						mSessionStats[1] = 0;
						PlayerMover.lastTickMillis = -1L;
					}
					if ( worldData.checkpointDifficulty != -1 )
					{
						choiceLevel = worldData.checkpointDifficulty;
					}
					else
					{
						worldData.checkpointDifficulty = choiceLevel;
					}
					player.posX = worldData.mLastCheckpoint;
					( (GameObject) player ).posY = worldData.mPrevPattern;
					// The player gets the map's current vertical offset before the map is moved
					// below.
					player.mapOffsetY = ( (GameObject) worldData ).posY;
					if ( param1 != 0 )
					{
						player.flags |= 1;
					}
					player.map = worldData;
					worldData.addEntity( player, false );
					// Moves the map so that the player appears at a fixed screen offset: 8192
					// facing one way and 16384 with flag bit 0 set, and 14336 down.
					worldData.posX = -player.posX + ( ( player.flags & 1 ) == 0 ? 8192 : 16384 );
					( (GameObject) worldData ).posY = -( (GameObject) player ).posY + 14336;
					// After the branch above one of the two checkpoint values is always set, so
					// the facing comes from checkpointFlags.
					if ( ( worldData.mLastCheckpoint != -1 ) || ( worldData.mPrevPattern != -1 ) )
					{
						player.flags = worldData.checkpointFlags;
					}
					// Reads the tiles in the player's row at the columns left of and under posX >>
					// 8, to test for ground.
					int tileLeft = worldData.getTile( ( player.posX >> 8 ) - 1, ( (GameObject) player ).posY >> 8 );
					int tileRight = worldData.getTile( player.posX >> 8, ( (GameObject) player ).posY >> 8 );
					// move the player down until there is ground below
					if ( !PlayerMover.isSolid( tileLeft ) && !PlayerMover.isSolid( tileRight ) )
					{
						// Moves down 256 units, one row, at a time until either tile is solid, so
						// the player doesn't start in the air.
						do
						{
							( (GameObject) player ).posY += 256;
							tileLeft = worldData.getTile( ( player.posX >> 8 ) - 1, ( (GameObject) player ).posY >> 8 );
							tileRight = worldData.getTile( player.posX >> 8, ( (GameObject) player ).posY >> 8 );
						}
						while ( !PlayerMover.isSolid( tileLeft ) && !PlayerMover.isSolid( tileRight ) );
					}
					continue;
				}
				// Enemies, props and triggers add themselves to worldData in their constructors,
				// so the new objects need no reference here.
				case 1:
					new Guard( 14, worldData, posX, posY, param1, param2, param3, flag != 0 );
					continue;
				case 2:
					new Sentry( 18, worldData, posX, posY, param1, param2 );
					continue;
				case 3:
					new Prop( 2, 16, worldData, posX, posY, (byte) 26, false, param1, param2, param3 );
					continue;
				case 4:
					new Prop( 3, 15, worldData, posX, posY, (byte) 26, false, param1, 0, 0 );
					continue;
				case 6:
					new Prop( 1, 19, worldData, posX, posY, (byte) 13, false, 0, 0, 0 );
					continue;
				case 10:
					new Trigger( worldData, player, posX, posY, param1, param2, param3, true, text );
					continue;
				case 13:
					new Trigger( worldData, player, posX, posY, param1, param2, param3, flag );
					continue;
				default:
					continue;
			}
		}
		msgTextInGame = null;
		mTempBuffer = null;
		mTempCursor = 0;
		messagePos = 0;
	}

	/**
	 * Plays sound chunk id unless isTextRender is set or sound is off: the first call creates the
	 * Sound, later calls stop the current one when its state is 0 and reload the same object.
	 */
	static void playWav(int id )
	{
		if ( isTextRender )
		{
			return;
		}
		if ( soundState == 1 )
		{
			if ( music == -1 )
			{
				soundPlayer = new Sound( mSndChuckHeader[id], 1 );
				soundPlayer.play( 1 );
				music = id;
			}
			else
			{
				if ( soundPlayer.getState() == 0 )
				{
					soundPlayer.stop();
				}
				soundPlayer.init( mSndChuckHeader[id], 1 );
				soundPlayer.play( 1 );
			}
		}
		// Vibration is stopped even when no sound plays.
		DeviceControl.stopVibra();
	}

	/**
	 * Moves to the next line of msgTextInGame: skips spaces, tabs and line breaks, then copies up
	 * to the next line break into mTempBuffer and resets messagePos. It returns false at the end
	 * of the text or when msgTextInGame is null.
	 */
	static boolean nextMessageLine()
	{
		if ( ( msgTextInGame != null ) && ( mTempCursor < msgTextInGame.length() ) )
		{
			while ( ( mTempCursor < msgTextInGame.length() )
					&& ( ( msgTextInGame.charAt( mTempCursor ) == ' ' ) || ( msgTextInGame.charAt( mTempCursor ) == '\n' )
							|| ( msgTextInGame.charAt( mTempCursor ) == '\r' ) || ( msgTextInGame.charAt( mTempCursor ) == '\t' ) ) )
			{
				mTempCursor++;
			}
			mTempBuffer = "";
			while ( ( mTempCursor < msgTextInGame.length() ) && ( msgTextInGame.charAt( mTempCursor ) != '\n' ) && ( msgTextInGame.charAt( mTempCursor ) != '\r' ) )
			{
				mTempBuffer = mTempBuffer + msgTextInGame.charAt( mTempCursor );
				mTempCursor++;
			}
			messagePos = 0;
			return mTempBuffer.length() != 0;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Reads the next space- or tab-separated token of the current line as an int: "  12 -3" gives
	 * 12 and then -3. A missing or non-numeric token gives 0.
	 */
	static int nextMessagePart()
	{
		if ( ( mTempBuffer != null ) && ( messagePos < mTempBuffer.length() ) )
		{
			String digits = "";
			int nextInt = 0;
			while ( ( messagePos < mTempBuffer.length() ) && ( ( mTempBuffer.charAt( messagePos ) == ' ' ) || ( mTempBuffer.charAt( messagePos ) == '\t' ) ) )
			{
				messagePos++;
			}
			
			for ( ; ( messagePos < mTempBuffer.length() ) && ( mTempBuffer.charAt( messagePos ) != ' ' ) && ( mTempBuffer.charAt( messagePos ) != '\t' ); messagePos++ )
			{
				digits += mTempBuffer.charAt( messagePos );
			}

			try
			{
				nextInt = Integer.parseInt( digits );
			}
			catch ( Exception _ex )
			{
			}
			digits = null;
			return nextInt;
		}
		else
		{
			return 0;
		}
	}

	GameScreen()
	{
		Display.getDisplay( cMIDlet.instance ).setCurrent( this );
		new Thread( this ).start();
	}

	/**
	 * Replaces the whole mask with this key's bit, so only the last pressed key is held; unknown
	 * keys map to 0 and clear the mask.
	 */
	protected void keyPressed(int i )
	{
		if ( lockInGameKeys > 0 )
		{
			return;
		}
        jbKeysDown = keyToKeysDown( i );
	}

	protected void keyRepeated(int i )
	{
		if ( lockInGameKeys > 0 )
		{
			return;
		}
		jbKeysDown = keyToKeysDown( i );
	}

	/**
	 * A release is applied at once only if a frame has already seen the key, so that a tap shorter
	 * than a frame still counts as one press.
	 */
	protected void keyReleased(int i )
	{
		if ( ( jbKeysOld & keyToKeysDown( i ) ) != 0 )
		{
			jbKeysDown &= ~keyToKeysDown( i );
		}
		else
		{
			// the key has not been seen by a frame yet, clear it after the next one
			jbKeysPendingRelease |= keyToKeysDown( i );
		}
	}
	
	/**
	 * Maps key codes to mask bits: arrows 1, 2, 4 and 8, soft keys 16 and 32, code -10 to 64, and
	 * number keys from 256 up. The menu masks combine these: 0x805 is up, left and 4; 0x200a is
	 * down, right and 6; 0x1070 is both soft keys, -10 and 5.
	 */
	private int keyToKeysDown(int i)
	{
        switch (i) {
            case -10:
                return 64;
            case -7:
                return 32;
            case -6:
                return 16;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case KEY_NUM0:
                return 131072;
            case KEY_NUM1:
                return 256;
            case KEY_NUM2:
                return 512;
            case KEY_NUM3:
                return 1024;
            case KEY_NUM4:
                return 2048;
            case KEY_NUM5:
                return 4096;
            case KEY_NUM6:
                return 8192;
            case KEY_NUM7:
                return 16384;
            case KEY_NUM8:
                return 32768;
            case KEY_NUM9:
                return 65536;
            default:
                return 0;
        }
    }

	/**
	 * Makes the canvas current again only if it was paused, and requests a repaint in both cases.
	 */
	public void resume()
	{
		if ( paused )
		{
			paused = false;
			Display.getDisplay( cMIDlet.instance ).setCurrent( this );
		}
		repaint();
	}

	/**
	 * Stops repaints and makes the map rebuild its display on the next render.
	 */
	public void pause()
	{
		paused = true;
        worldData.skipRenderer = true;
        worldData.forceRedraw = true;
        worldData.autoCut = true;
	}
	
	/**
	 * Drops references to assets and releases the sound player so that their memory can be
	 * reclaimed; nothing here may run after this call, since most fields become null.
	 */
	public void releaseAssets()
	{
		unlockedMissions = null;
		resourceOffsets = null;
		mRecSize = null;
		worldData = null;
		player = null;
		buff = null;
		imgL2 = null;
		imgL1 = null;
		mSessionStats = null;
		mLevelTimer = null;
		menuItems = null;
		optionItems = null;
		levelItems = null;
		ingameItems = null;
		mSmallFont = null;
		mBigFont = null;
		if ( soundPlayer != null )
		{
			soundPlayer.release();
		}
		soundPlayer = null;
		mSndChuckHeader = null;
		portraitImage = null;
		System.gc();
	}

	/**
	 * Main loop: one frame per pass, at least 75 ms apart, until a screen sets screenState to -1;
	 * then it saves progress and destroys the MIDlet.
	 */
	public void run()
	{
	    screenState = 8;
	    frameCounter = 0L;
		while ( screenState != -1 )
		{
			Thread.yield();
			if ( lockInGameKeys > 0 )
			{
				lockInGameKeys--;
			}
			lTime = System.currentTimeMillis();

			if ( !paused )
			{
				// serviceRepaints waits for paint() to finish, so render runs fully inside this
				// frame's timing.
				repaint();
				serviceRepaints();
			}
			renduEscalier( 75L );
			
			frameCounter++;
			if ( ( frameCounter % 10 ) == 0 )
			{
				System.gc();
			}
		}
		saveLevelStats();
		cMIDlet.instance.destroyApp( true );
	}

	/**
	 * Works out key edges from the previous frame: if jbKeysOld is 0 and jbKeysDown is 2, pressed
	 * is 2; on the next frame both are 2 and pressed is 0.
	 */
	protected void paint(Graphics g)
	{
		jbKeysPressed = ~jbKeysOld & jbKeysDown;
		jbKeysReleased = jbKeysOld & ~jbKeysDown;
		jbKeysOld = jbKeysDown;
		// Edges are updated even while paused, so keys pressed then don't count as new presses
		// later.
		if ( paused )
		{
			return;
		}
		render( g );
		// A release deferred by keyReleased is applied after the frame has used the press;
		// clearing the whole mask is enough because only one key is held at a time.
		if ( jbKeysPendingRelease != 0 )
		{
			jbKeysDown = 0;
		}
		jbKeysPendingRelease = 0;
		
        if ( mShowFps )
        {
            fpsCurrentTime -= lastTime;
            lastTime = System.currentTimeMillis();
            fpsCurrentTime += lastTime;
            if ( fpsCurrentTime >= 1000 )
            {
            	// Rate in tenths of a frame per second: 13 frames over 1000 ms give 13 × 10000 /
            	// 1000 = 130, meaning 13.0.
            	fpsE = ( ( ( frameCounter - fpsL1 ) * 1000 * 10 ) / fpsCurrentTime );
            	fpsCurrentTime = 0;
            	fpsL1 = frameCounter;
            }
            g.setColor( 0xff0000 );
            g.drawString( String.valueOf( fpsE ), 0, 0, 20 );
        }
	}

	/**
	 * Fills glyphOffsets with running sums of glyphWidths, so each glyph's x position in the font
	 * sheet is the total width of the glyphs before it.
	 */
	static void buildDecompte()
	{
        short j = 0;
        for ( int i = 0; i < glyphWidths.length; i++ )
        {
        	glyphOffsets[i] = j;
            j += glyphWidths[i];
        }
    }

	/**
	 * Draws one glyph from the font sheet in imgL2 and returns its width. Digits map to 0 to 9,
	 * capitals to 10 to 35, lower case to 36 to 61 and listed punctuation to 62 to 72; any other
	 * character uses glyph 0.
	 */
	static int newDrawBlueChar(char c, int x, int y, Graphics graphics)
    {
		int glyph = 0;
		if ( ( c >= '0' ) && ( c <= '9' ) )
		{
			glyph = c - '0';
		}
		else if ( ( c >= 'A' ) && ( c <= 'Z' ) )
		{
			glyph = ( c - 'A' ) + 10;
		}
		else if ( ( c >= 'a' ) && ( c <= 'z' ) )
		{
			glyph = ( c - 'a' ) + 36;
		}
		else
		{
			switch ( c )
			{
				case '!':
					glyph = 65;
					break;
				case '\'':
					glyph = 67;
					break;
				case '*':
					glyph = 69;
					break;
				case ',':
					glyph = 68;
					break;
				case '-':
					glyph = 64;
					break;
				case '.':
					glyph = 71;
					break;
				case '/':
					glyph = 72;
					break;
				case ':':
					glyph = 63;
					break;
				case ';':
					glyph = 62;
					break;
				case '<':
					glyph = 70;
					break;
				case '?':
					glyph = 66;
					break;
				default:
					break;
			}
		}

		short offset = glyphOffsets[glyph];
		byte width = glyphWidths[glyph];
		// Clips to the glyph's box, 8 pixels high, then draws the whole sheet shifted left by the
		// glyph's offset, so only that glyph shows; the clip is left set afterwards.
		graphics.setClip( x, y, width, 8 );
		graphics.drawImage( imgL2, x - offset, y, 20 );
		return width;
    }

	/**
	 * x and y place the first glyph. Spaces advance 2 pixels
	 * and other characters their glyph width. imgL2 must hold the font sheet.
	 */
	static void drawTextInRect(String text, int x, int y, Graphics g )
    {
      int advance = 0;
      for ( int l = 0; l < text.length(); l++ )
      {
      	char c = text.charAt( l );
      	if ( c == ' ' )
        {
            advance += 2;
        }
      	else
      	{
      		advance += newDrawBlueChar( c, x + advance, y, g );
      	}
      }
    }

	/**
	 * Prepares play: flags the map for a full redraw, loads the tiles and loads each of the three
	 * portraits unless it is already loaded. A failure stops the remaining loads without any
	 * report.
	 */
	static void loadMenuRes()
	{
		try
		{
			worldData.skipRenderer = true;
			worldData.forceRedraw = true;
			worldData.autoCut = true;
			TileMap.loadTiles();
			TileMap.tileCacheValid = false;
			if ( portraitImage[0] == null )
			{
				portraitImage[0] = Image.createImage( "/p0" );
			}
			if ( portraitImage[1] == null )
			{
				portraitImage[1] = Image.createImage( "/p2" );
			}
			if ( portraitImage[2] == null )
			{
				portraitImage[2] = Image.createImage( "/p3" );
			}
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Frees the tiles and portraits while menus are shown; loadMenuRes loads them again before
	 * play.
	 */
	static void unloadMenuRes()
	{
		TileMap.unloadTiles();
		for ( int i = 0; i < 3; i++ )
		{
			portraitImage[i] = null;
		}
		System.gc();
	}

	/**
	 * Pausing here stops the loop's repaints until showNotify.
	 */
	protected void hideNotify()
	{
		paused = true;
	}

	/**
	 * Clears all key state so that a key held when the canvas was hidden doesn't stick; during
	 * play or in the in-game menu, the in-game menu opens with the level redrawn beneath it.
	 */
	protected void showNotify()
	{
		paused = false;
		jbKeysOld = 0;
		jbKeysPressed = 0;
		jbKeysReleased = 0;
		jbKeysDown = 0;
		jbKeysPendingRelease = 0;
		if ( ( screenState == 0 ) || ( screenState == 7 ) )
		{
			menuItem = 0;
			menuAnimPos = 0;
			bypassCutscene = true;
			redrawStep = 0;
			worldData.skipRenderer = true;
			worldData.forceRedraw = true;
			worldData.autoCut = true;
		}
		// coming back during play opens the in-game menu
		if ( screenState == 0 )
		{
			screenState = 7;
		}
	}
}
