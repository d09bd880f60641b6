/*
 * Runs a small J2ME game's display loop. The constructor starts a background thread that first
 * works through a fourteen-step asset load, one step per 75 ms pass, and then repaints at the same
 * rate until screenState becomes -1 and the MIDlet is destroyed. Each repaint goes through paint,
 * which turns raw key events into held, pressed and released bit masks and passes the frame to a
 * drawing method chosen by screenState. Most of those methods both draw and pick the next state.
 * Most state lives in static fields, progress is packed into one record-store byte, and music is
 * sliced out of one MIDI pack.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The class is the Canvas, the Runnable for its own frame thread and the listener for every Player
 * it creates, so MIDI events arrive in playerUpdate.
 */
public class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Set to this in the first startup step; static code such as playTrack registers instance as
     * the Player listener through it.
     */
    public static GameCanvas instance;
    static Image introImage;
    static Image cornerImage;
    static Image menuBackground;
    static Image alarmIcon;
    static Image logoImage;
    Image overlayImage;
    /**
     * True while the application is hidden; paint returns right after updating the key masks, and
     * the run loop stops requesting repaints.
     */
    static boolean paused;
    /**
     * Selects the drawing method in drawScreen; -2 is the three-frame transition, -1 ends the run
     * loop, and the other values are the screens listed there.
     */
    static int screenState;
    /**
     * Screen restored when a transition started by beginTransition finishes.
     */
    static int previousScreen;
    static int transitionCount;
    static int currentTrack;
    /**
     * Key masks rebuilt by updateKeyState once per paint: keysHeld has the bits down this frame,
     * keysPressed only those not down in the previous frame, keysJustReleased those that were down
     * and now are not.
     */
    static int keysHeld;
    static int keysPressed;
    static int keysJustReleased;
    static boolean soundOn;
    static boolean audioFailed;
    /**
     * Follows the STARTED and STOPPED events of the current Player; while it is true, playTrack
     * refuses to switch to most other tracks.
     */
    static boolean playing;
    static Graphics currentGraphics;
    static Font2 textRenderer;
    static Player2 player;
    static int missionTick;
    int loadingFlag = -1;
    /**
     * Startup step shown on the loading screen; drawLoading draws a bar 4 * (loadStage - 5) pixels
     * wide, so step 6 gives 4 pixels and step 14 gives 36.
     */
    int loadStage = -1;
    /**
     * Fourteen bytes kept only in memory: index 10 holds the chosen difficulty, and indexes 0 to 5
     * hold the best difficulty plus one for each cleared mission. saveData does not write this
     * buffer.
     */
    byte[] saveBuffer;
    byte savedDifficulty;
    /**
     * Highest mission index selectable on the mission carousel at the highest difficulty;
     * persisted in the low four bits of the save byte.
     */
    byte unlockedMissions = 0;
    /**
     * Highest difficulty unlocked, 0 to 2; persisted in bits 4 and 5 of the save byte.
     */
    byte highestDifficulty = 0;
    /**
     * Next step of startupSequence; run performs one step per pass of its first loop.
     */
    byte startupStep = 1;
    /**
     * Next step of the mission load in drawLoadingScreen, 1 to 5, set back to 1 after the last
     * step.
     */
    byte loadPhase = 1;
    byte menuCursor;
    int loadCounter = 0;
    int selectedMission;
    boolean running = true;
    boolean[] objectivesDone;
    boolean briefingActive;
    /**
     * Second (milliseconds / 1000) from which the briefing and mission-cleared screens count their
     * automatic advance; 0 means no countdown is running.
     */
    long autoAdvanceStart = 0L;
    LockAnimation lockAnimation;
    long now;
    long frameStart;
    /**
     * Mission start in seconds; drawMissionCleared overwrites it with the elapsed play time.
     */
    long missionStart;
    /**
     * Seconds spent outside play during a mission (pause menu, briefing page, long frame gaps),
     * subtracted from the mission time.
     */
    long pausedSeconds = 0L;
    /**
     * Second at which the current pause began; 0 when no pause is being timed.
     */
    long pauseStart = 0L;
    /**
     * Serves as the carousel scroll offset on mission select and, from the end of a mission load
     * on, as the number (1 to 6) of the mission being played.
     */
    int scrollOffset;
    int animTick;
    /**
     * Per-screen counter whose meaning each draw method defines; most screens treat -1 as a
     * request to set themselves up on their next frame.
     */
    int stateTimer;
    LevelScene mission;
    /**
     * When either is non-null, drawGameplay switches to screenState 14, where drawPlayfield
     * scrolls to it and clears it again once its end condition holds.
     */
    Patroller targetPatroller = null;
    Guard targetActor = null;
    /**
     * True until the game-over screen has been drawn once, so its text and track start only on the
     * first frame of screenState 11.
     */
    boolean gameOverPending = true;
    RecordStore recordStore;
    /**
     * One-byte record mirrored in the record store "scs".
     */
    byte[] saveRecord;
    static final String[] missionNames;
    /**
     * One eight-line array per mission, indexed by mission number minus one: a header, a location,
     * up to three objective lines and three lines of closing remarks.
     */
    static final String[][] briefingTexts;
    static String versionText;
    static final String[] missionBriefing1;
    static final String[] missionBriefing2;
    static final String[] blankLines;
    static final String[] missionBriefing3;
    static final String[] missionBriefing4;
    static final String[] missionBriefing5;
    static final String[] missionBriefing6;
    static final String[] creditsLines;
    static String resourcePath;
    /**
     * Index of the packed file named by resourcePath: entry count, each entry's byte offset after
     * the header, the header length, and each entry's size taken from the gap between neighbouring
     * offsets.
     */
    static int resourceCount;
    static int[] resourceOffsets;
    static int resourceDataLength;
    static int[] resourceSizes;
    static byte[] resourceBuffer;
    /**
     * Key state written by the event callbacks and folded into the public masks at the start of
     * each paint.
     */
    static private int keysDownPending;
    static private int keysReleasedPending;
    static InputStream midiStream;
    static long lastFrameTime  = 0L;
    static Player[] players;
    static byte[] midiData;
    static VolumeControl volumeControl;
    /**
     * Offsets and lengths cut midiData into twelve back-to-back MIDI tracks. Each offset equals
     * the previous offset plus its length, ending at 3026 + 87 = 3113, the size of midiData.
     */
    static int[] trackOffsets;
    static int[] trackLengths;

    // Reads the entry count and offset table of a packed resource file; optionally loads the data block too.
    private static final boolean loadResourceIndex(String path, boolean loadData) {
        // Both values are little-endian: two bytes of entry count, then four bytes per offset, low
        // byte first. For a header starting 03 00 there are three entries, and the data block
        // begins 2 + 4 * 3 = 14 bytes in. The leading slash makes the lookup through String.class
        // start from the root of the application's resources.
        InputStream stream = path.getClass().getResourceAsStream(path);
        resourcePath = path;
        resourceBuffer = null;
        // A missing resource is the only case that returns false; read errors below are swallowed,
        // and the method still returns true.
        if (stream == null) {
            return false;
        }
        try {
            resourceCount = stream.read() & 0xFF;
            resourceCount += (stream.read() & 0xFF) << 8;
            resourceDataLength = 2 + 4 * resourceCount;
            resourceOffsets = new int[resourceCount];
            resourceSizes = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = 0xFF & stream.read();
                resourceOffsets[i] += (0xFF & stream.read()) << 8;
                resourceOffsets[i] += (stream.read() & 0xFF) << 16;
                resourceOffsets[i] += (0xFF & stream.read()) << 24;
                // Each entry's size is the gap to the next offset, so the last offset only marks
                // the end of the data, and its own size stays 0.
                if (i != 0) {
                    resourceSizes[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
                }
            }
        } catch (Exception e) {
        }
        // The stream now sits right after the header, so a single read pulls the data block, whose
        // length is the last offset.
        if (loadData) {
            try {
                resourceBuffer = new byte[resourceOffsets[resourceCount - 1]];
                stream.read(resourceBuffer);
            } catch (Exception e) {
            }
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
        stream = null;
        return true;
    }

    /**
     * Reopens the file named by the last loadResourceIndex call on every read, skips the header
     * plus the entry's offset and reads exactly that entry's size; out-of-range indexes return
     * null. With three entries at offsets 0, 40 and 90, entry 1 is 50 bytes starting at byte 14 +
     * 40 = 54.
     */
    final static byte[] readResource(int index) {
        if (index < 0 || index >= resourceCount) return null;
        InputStream stream = null;
        byte[] result = null;
        try {
            stream = resourcePath.getClass().getResourceAsStream(resourcePath);
            stream.skip(resourceOffsets[index] + resourceDataLength);
            result = new byte[resourceSizes[index]];
            stream.read(result);
        } catch (Exception e) {
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Performs one loading step per call and advances startupStep, so the run loop can repaint the
     * progress between steps; the last step ends that loop by clearing running.
     */
    private final void startupSequence() {
        switch (startupStep) {
            case 1:
                saveBuffer = new byte[14];
                screenState = 1;
                instance = this;
                paused = false;
                briefingActive = false;
                selectedMission = 0;
                scrollOffset = 0;
                stateTimer = -1;
                menuCursor = 0;
                savedDifficulty = 1;
                lockAnimation = null;
                setFullScreenMode(true);
                try {
                    // First splash image; drawLoading centres overlayImage on white whenever it is
                    // set.
                    overlayImage = Image.createImage("/g.png");
                } catch (Exception e) {
                }
                // serviceRepaints after repaint forces the frame onto the screen before the slower
                // work of the next step starts.
                repaint();
                serviceRepaints();
                ++startupStep;
                break;
            case 2:
                // Marks when the first splash went up, so step 5 can keep it on screen for three
                // seconds in total.
                frameStart = System.currentTimeMillis();
                try {
                    cornerImage = Image.createImage("/h.png");
                } catch (IOException e) {
                }
                objectivesDone = new boolean[3];
                for (int i = 0; i < 3; i++) {
                    objectivesDone[i] = false;
                }
                ++startupStep;
                break;
            case 3:
                textRenderer = new Font2();
                textRenderer.loadFont();
                try {
                    menuBackground = Image.createImage("/mc.png");
                } catch (Exception e) {
                }
                ++startupStep;
                break;
            case 4:
                try {
                    alarmIcon = Image.createImage("/v.png");
                } catch (IOException e) {
                }
                ++startupStep;
                break;
            case 5:
                // Turns frameStart into the time spent since step 2 and sleeps for the rest of
                // three seconds. If steps 2 to 4 took 1200 ms the sleep is 1800 ms; past 3000 ms
                // there is no sleep.
                frameStart = System.currentTimeMillis() - frameStart;
                if (3000 - frameStart > 0) {
                    try {
                        Thread.sleep(3000 - frameStart);
                    } catch (Exception e) {
                    }
                }
                try {
                    overlayImage = Image.createImage("/c.png");
                    introImage = overlayImage;
                } catch (Exception e) {
                }
                repaint();
                serviceRepaints();
                // Restarts the timer so the second splash also lasts three seconds, measured in
                // step 6.
                frameStart = System.currentTimeMillis();
                ++startupStep;
                break;
            case 6:
                try {
                    logoImage = Image.createImage("/s.png");
                } catch (Exception e) {
                }
                frameStart = System.currentTimeMillis() - frameStart;
                if (3000 - frameStart > 0) {
                    try {
                        Thread.sleep(3000 - frameStart);
                    } catch (Exception e) {
                    }
                }
                loadStage = 6;
                loadingFlag = 1;
                repaint();
                serviceRepaints();
                ++startupStep;
                break;
            case 7:
                loadStage = 7;
                loadingFlag = 1;
                overlayImage = null;
                repaint();
                serviceRepaints();
                // Loads both the index and the data block of the sprite pack into resourceBuffer.
                loadResourceIndex("/s.dat", true);
                ++startupStep;
                break;
            case 8:
                loadStage = 8;
                loadingFlag = 1;
                overlayImage = null;
                repaint();
                serviceRepaints();
                SpriteSheet.init(20);
                loadingFlag = 0;
                ++startupStep;
                break;
            case 9:
                // Steps 9 and 10 each handle indexes 0 to 19, one per frame, so the bar keeps
                // moving. Each takes 21 frames, because the frame that finds loadCounter at 20
                // only advances the step.
                if (loadCounter < 20) {
                    loadStage = 9;
                    loadingFlag++;
                    overlayImage = null;
                    repaint();
                    serviceRepaints();
                    SpriteSheet.create(loadCounter);
                    loadCounter++;
                } else {
                    loadingFlag = 0;
                    // Reset here so step 10 can count from 0 to 19 again.
                    loadCounter = 0;
                    ++startupStep;
                }
                break;
            case 10:
                if (loadCounter < 20) {
                    loadStage = 10;
                    loadingFlag++;
                    overlayImage = null;
                    repaint();
                    serviceRepaints();
                    SpriteSheet.load(loadCounter);
                    loadCounter++;
                } else {
                    ++startupStep;
                }
                break;
            case 11:
                loadStage = 11;
                loadingFlag = 1;
                overlayImage = null;
                repaint();
                serviceRepaints();
                // Reads only the index of the level pack; from now on readResource reads its
                // entries one at a time from this file.
                loadResourceIndex("/l.dat", false);
                ++startupStep;
                break;
            case 12:
                loadStage = 12;
                loadingFlag = 1;
                overlayImage = null;
                repaint();
                serviceRepaints();
                player = new Player2();
                ++startupStep;
                break;
            case 13:
                loadStage = 13;
                loadingFlag = 1;
                overlayImage = null;
                repaint();
                serviceRepaints();
                try {
                    player.sprite2 = Image.createImage("/20.png");
                } catch (IOException ex) {
                }
                // sprite2 must be set before initialize(), which comes after player is created in
                // step 12.
                player.initialize();
                System.gc();
                ++startupStep;
                break;
            case 14:
                loadStage = 14;
                loadingFlag = 1;
                overlayImage = null;
                repaint();
                serviceRepaints();
                // Final step: music, save data, then a transition whose saved screen is 1.
                // drawLoading therefore resumes, and its stateTimer, now 0, counts towards the
                // main menu.
                loadMidi();
                stateTimer = 0;
                loadSaveData();
                beginTransition();
                startupStep = 1;
                // Clearing running ends the loading loop in run and moves it on to the repaint
                // loop.
                running = false;
                break;
        }
    }

    private final void drawScreen(Graphics graphics) {
        // FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL; the font is passed to the menu screens. Any
        // draw method may change screenState, and the new screen draws on the next frame.
        Font font = Font.getFont(0, 0, 8);
        switch (screenState) {
            // Draws nothing; it only counts the frames of a transition, so the previous image
            // stays.
            case -2:
                advanceTransition();
                break;
            case 1:
                drawLoading(graphics);
                break;
            case 2:
                startBriefing(graphics);
                break;
            case 3:
                drawLoadingScreen(graphics);
                break;
            case 4:
                drawMainMenu(graphics, font);
                break;
            case 5:
                drawMissionSelect(graphics, font);
                break;
            case 13:
                TutorialScreen.drawTutorial(graphics);
                break;
            case 12:
                drawDifficultyMenu(graphics, font);
                break;
            case 7:
                // versionText is built the first time this screen is shown.
                if (versionText == null) {
                    initVersion();
                }
                drawCutscene(graphics);
                break;
            case 9:
                drawMissionIntro(graphics);
                break;
            case 8:
                drawBriefing(graphics, font);
                break;
            case 14:
                drawPlayfield(graphics);
                break;
            case 10:
                drawMissionCleared(graphics);
                break;
            case 11:
                drawGameOver(graphics);
                break;
            case 0:
                drawGameplay(graphics);
                break;
            case 15:
                drawLockScreen(graphics);
                break;
            case 16:
                drawPauseMenu(graphics, font);
                break;
        }
    }

    /**
     * Draws a bevelled panel: dark, grey and two shaded lines along each edge, a filled centre,
     * then four 4x4 corner pieces cut from cornerImage. The left corners show image columns 92 to
     * 95 and the right ones 96 to 99; the top corners use rows 0 to 3 and the bottom ones rows 4
     * to 7.
     */
    private final void drawFrame(Graphics graphics, int left, int top, int right, int bottom) {
        // Resets the clip so the lines are not cut by an earlier setClip.
        graphics.setClip(0, 0, 128, 142);
        graphics.setColor(0x2B2B2F);
        graphics.drawLine(left + 4, top, right, top);
        graphics.drawLine(left + 4, top + 2, right, top + 2);
        graphics.drawLine(left, top + 4, left, bottom - 4);
        graphics.drawLine(left + 2, top + 4, left + 2, bottom - 4);
        graphics.drawLine(right - 2, top + 4, right - 2, bottom - 4);
        graphics.drawLine(right, top + 4, right, bottom - 4);
        graphics.drawLine(left + 4, bottom - 2, right, bottom - 2);
        graphics.drawLine(left + 4, bottom, right, bottom);
        graphics.setColor(0x585C61);
        graphics.drawLine(left + 4, top + 1, right, top + 1);
        graphics.drawLine(left + 1, top + 4, left + 1, bottom - 4);
        graphics.drawLine(right - 1, top + 4, right - 1, bottom - 4);
        graphics.drawLine(left + 4, bottom - 1, right, bottom - 1);
        graphics.setColor(0x5B654A);
        graphics.drawLine(left + 3, top + 4, left + 3, bottom - 4);
        graphics.drawLine(left + 4, top + 3, right, top + 3);
        graphics.setColor(0x6F7B5A);
        graphics.drawLine(right - 3, top + 4, right - 3, bottom - 4);
        graphics.drawLine(left + 4, bottom - 3, right, bottom - 3);
        graphics.setColor(0x83906A);
        graphics.fillRect(left + 4, top + 4, right - left - 7, bottom - top - 7);
        graphics.setClip(left, top, 4, 4);
        graphics.drawImage(cornerImage, left - 92, top, 0);
        graphics.setClip(right - 3, top, 4, 4);
        graphics.drawImage(cornerImage, right - 7 - 92, top, 0);
        graphics.setClip(right - 3, bottom - 3, 4, 4);
        graphics.drawImage(cornerImage, right - 7 - 92, bottom - 7, 0);
        graphics.setClip(left, bottom - 3, 4, 4);
        graphics.drawImage(cornerImage, left - 92, bottom - 7, 0);
    }

    /**
     * Bounds are {left, top, right, bottom}. Widening bounds1 to the left and up by bounds2's
     * width and height reduces the overlap test to a check on bounds2's top-left point, with
     * exclusive right and bottom edges. With bounds1 {10,10,20,20} and bounds2 {5,5,12,12}, the
     * widened box is {3,3,20,20} and (5,5) lies inside, so they collide. bounds2 {20,5,25,12}
     * fails because 20 is not below 20.
     */
    final static boolean collides(int[] bounds1, int[] bounds2) {
        int[] tempBounds = new int[4];
        int x1 = bounds2[2] - bounds2[0];
        int y1 = bounds2[3] - bounds2[1];
        tempBounds[0] = bounds1[0] - x1;
        tempBounds[1] = bounds1[1] - y1;
        tempBounds[2] = bounds1[2];
        tempBounds[3] = bounds1[3];
        if (tempBounds[0] <= bounds2[0] && tempBounds[2] > bounds2[0]) {
            if (tempBounds[1] <= bounds2[1] && tempBounds[3] > bounds2[1]) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * stopsBeam accepts these three tile values and four more.
     */
    final static boolean isBlocking(int tile) {
        if (tile == 552) {
            return true;
        }
        if (tile == 680) {
            return true;
        }
        if (tile == 808) {
            return true;
        }
        return false;
    }

    /**
     * The same test as isBlocking with four more tile values added.
     */
    final static boolean stopsBeam(int tile) {
        if (tile == 552) {
            return true;
        }
        if (tile == 680) {
            return true;
        }
        if (tile == 872) {
            return true;
        }
        if (tile == 808) {
            return true;
        }
        if (tile == 1000) {
            return true;
        }
        if (tile == 616) {
            return true;
        }
        if (tile == 1064) {
            return true;
        }
        return false;
    }

    private final void release() {
    }

    /**
     * Makes the canvas current, then starts the thread that enters run; all further loading
     * happens on that thread.
     */
    GameCanvas() {
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Assigns rather than ORs, so only the latest pressed key counts as held; input is ignored
     * while screenState is 1.
     */
    protected final void keyPressed(int key) {
        if (screenState != 1) {
            keysDownPending = keyToFlag(key);
        }
    }

    /**
     * A repeat sets the same single bit again, replacing any other pending key.
     */
    protected final void keyRepeated(int key) {
        if (screenState != 1) {
            keysDownPending = keyToFlag(key);
        }
    }

    /**
     * A key that paint has already seen as held clears its pending bit at once. A key pressed and
     * released before any paint saw it stays pending and is noted in keysReleasedPending, so it
     * still reads as pressed for one frame before clearPendingKeys drops it.
     */
    protected final void keyReleased(int key) {
        if ((keysHeld & keyToFlag(key)) != 0) {
            keysDownPending &= ~keyToFlag(key);
        } else {
            keysReleasedPending |= keyToFlag(key);
        }
    }

    /**
     * The same bookkeeping as keyReleased, taking a key code; paint and resetKeyStates call it to
     * force releases.
     */
    final void updateKey(int key) {
        if ((keysHeld & keyToFlag(key)) != 0) {
            keysDownPending &= ~keyToFlag(key);
        } else {
            keysReleasedPending |= keyToFlag(key);
        }
    }

    // Maps a device key code to the internal key bit mask.
    private int keyToFlag(int key) {
        // 48 to 57 and 42 are the Canvas KEY_NUM0 to KEY_NUM9 and KEY_STAR codes; the negative
        // codes are device specific. Several codes share a bit: -6 and 53 both give 4096, -5 and
        // -10 give 16, -9 and 22 give 128. Unmapped codes give 0.
        switch (key) {
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 4;
            case -4:
                return 8;
            case -5:
                return 16;
            case 49:
                return 256;
            case 50:
                return 512;
            case 51:
                return 1024;
            case 52:
                return 2048;
            case 53:
                return 4096;
            case 54:
                return 8192;
            case 55:
                return 16384;
            case 56:
                return 32768;
            case 57:
                return 65536;
            case 48:
                return 131072;
            case 42:
                return 262144;
            case -7:
                return 524288;
            case -6:
                return 4096;
            case -10:
                return 16;
            case -14:
                return 64;
            case -9:
                return 128;
            case -21:
                return 32;
            case 22:
                return 128;
            default:
                return 0;
        }
    }

    private void updateKeyState() {
        // Must run once per frame before any screen reads the masks. If keysHeld was 4 and the
        // pending mask is 12, keysPressed becomes 8, keysJustReleased 0 and keysHeld 12.
        keysPressed = ~keysHeld & keysDownPending;
        keysJustReleased = keysHeld & ~keysDownPending;
        keysHeld = keysDownPending;
    }

    private void clearPendingKeys() {
        // After any quick press has been noted, every pending down bit is dropped once the frame
        // is drawn, so such presses register for only one frame.
        if (keysReleasedPending != 0) {
            keysDownPending = 0;
        }
        keysReleasedPending = 0;
    }

    public final void resumeGame() {
        if (paused) {
            // Key states are cleared before the canvas is shown again, so keys let go while hidden
            // do not stay held.
            resetKeyStates();
            paused = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    public final void pauseGame() {
        // Both gameplay and the briefing move to the briefing page with stateTimer -1, which shows
        // the full page; a key there returns to play.
        if (screenState == 0 || screenState == 8) {
            screenState = 8;
            stateTimer = -1;
        }
        paused = true;
    }

    public final void onHide() {
    }

    public final void run() {
        // The first loop runs startupSequence until it clears running; the second repaints until a
        // screen sets screenState to -1 and then ends the application. Both aim at 75 ms per pass:
        // a pass that took 30 ms sleeps 45 ms, and with under 5 ms left the thread only yields.
        screenState = 1;
        lastFrameTime = System.currentTimeMillis();
        while (running) {
            now = System.currentTimeMillis();
            // A gap of over one second since the previous pass skips that pass's step and clears
            // all key state.
            if (now - lastFrameTime > 1000) {
                resetKeyStates();
                keysPressed = 0;
                keysHeld = 0;
                keysDownPending = 0;
            } else {
                startupSequence();
            }
            lastFrameTime = now;
            try {
                now = System.currentTimeMillis() - now;
                if (75 - now < 5) {
                    Thread.yield();
                } else {
                    Thread.sleep(75 - now);
                }
            } catch (Exception e) {
            }
        }
        lastFrameTime = System.currentTimeMillis();
        while (screenState != -1) {
            now = System.currentTimeMillis();
            if (now - lastFrameTime > 1000) {
                // After such a gap during play, the game moves to the briefing page and counts the
                // gap as paused time. Any screen other than a transition then restarts through a
                // transition, and its music is released.
                if (screenState == 0) {
                    screenState = 8;
                    stateTimer = -1;
                    pausedSeconds += (now - lastFrameTime) / 1000;
                }
                if (screenState != -2) {
                    beginTransition();
                    releaseTrack(currentTrack);
                }
            }
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            lastFrameTime = now;
            try {
                now = System.currentTimeMillis() - now;
                if (75 - now < 5) {
                    Thread.yield();
                } else {
                    Thread.sleep(75 - now);
                }
            } catch (Exception e) {
            }
        }
        release();
        cMIDlet.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        // Key masks are updated before the paused check, so presses made while hidden are folded
        // in even though nothing is drawn.
        updateKeyState();
        if (paused) {
            return;
        }
        currentGraphics = graphics;
        // With sound off, stopTrack runs every frame and currentTrack stays -1.
        if (!soundOn) {
            stopTrack();
            currentTrack = -1;
        }
        drawScreen(graphics);
        clearPendingKeys();
        // A press of the 4096 or 524288 bit is released again at once. The bit is in keysHeld now,
        // so updateKey clears its pending bit, and the key reads as pressed for a single frame
        // unless a repeat sets it again.
        switch (keysPressed) {
            case 4096:
                updateKey(-6);
                break;
            case 8:
            case 8192: {
                // The keys released here depend on bit 0 of player.flags. Pressing the 8 or 8192
                // bit releases the keys mapped to 4 and 2048, and the next case does the reverse
                // when the bit is clear.
                if ((player.flags & 1) != 0) {
                    // When bit 0 is set, the 4 and 2048 bits are not held, so updateKey records
                    // them in keysReleasedPending. The next clearPendingKeys then drops the 8 or
                    // 8192 press as well.
                    updateKey(-3);
                    updateKey(52);
                }
                break;
            }
            case 4:
            case 2048: {
                if ((player.flags & 1) == 0) {
                    updateKey(-4);
                    updateKey(54);
                }
                break;
            }
            case 524288: {
                updateKey(-7);
                break;
            }
        }
    }

    private final void advanceTransition() {
        // Runs on each frame in screenState -2. After three frames the saved screen returns and
        // keys are reset; until then held and pending keys are dropped every frame, so input
        // during the transition is lost.
        transitionCount++;
        if (transitionCount >= 3) {
            screenState = previousScreen;
            resetKeyStates();
        } else if (keysPressed != 0) {
            keysPressed = 0;
        }
        keysHeld = 0;
        keysDownPending = 0;
    }

    private final void drawLoading(Graphics graphics) {
        // Draws the splash or the menu background with the loading bar. Once startup has set
        // stateTimer to 0, it counts eleven frames and then opens the main menu.
        graphics.setClip(0, 0, 128, 142);
        if (overlayImage != null) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 128, 142);
            graphics.drawImage(overlayImage, 64, 71, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (loadStage == 6 || loadStage == 7) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 142);
            graphics.drawImage(menuBackground, 10, 41, 0);
            graphics.drawImage(logoImage, 4, 2, 0);
            graphics.setColor(0xF08020);
            textRenderer.drawText(graphics, "Nimbus 2003 (c)", 56, 130, 0);
        }
        if (loadStage != -1) {
            // The strip is cleared to black before the bar is drawn, so the bar only ever shows
            // the current step.
            graphics.setColor(0);
            graphics.fillRect(4, 138, 126, 4);
            graphics.setColor(0xFF00);
            textRenderer.drawText(graphics, "Loading...", 4, 130, 0);
            graphics.fillRect(4, 138, 4 * (loadStage - 5), 2);
            graphics.setColor(0xFFFF00);
        }
        if (stateTimer != -1) {
            stateTimer++;
            if (keysPressed != 0) {
                // Setting 10 here lets the next frame reach 11 and leave.
                stateTimer = 10;
            }
        }
        if (stateTimer == 11) {
            stateTimer = -1;
            screenState = 4;
        }
    }

    private final void drawMainMenu(Graphics graphics, Font font) {
        // Only four rows are drawn from the six strings. Row 3 shows "SOUND ON" with sound on,
        // "SOUND OFF" with sound off, and "SOUND DISABLED" once audioFailed is set, whatever
        // soundOn is. Rows sit at y = 94 + 10 * row, and the highlighted row is drawn again in
        // white.
        final String[] menuItems = {"START GAME", "CONTROLS", "ABOUT", "SOUND ON", "SOUND OFF", "SOUND DISABLED"};
        graphics.setFont(font);
        graphics.setClip(0, 0, 128, 142);
        // The black background, the menu image and the QUIT and OK labels are painted only on the
        // first frame (-1) or after a sound toggle (-113); later frames only redraw the text on
        // top.
        if (stateTimer == -1 || stateTimer == -113) {
            if (stateTimer == -1) {
                // Only the -1 entry resets the cursor, which is why a sound toggle uses -113: the
                // cursor stays on the sound row while the music is restarted.
                ++stateTimer;
                menuCursor = 0;
            } else {
                stateTimer = 0;
            }
            if (currentTrack != 10) {
                playTrack(10);
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 142);
            graphics.setClip(0, 0, 128, 142);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 142);
            graphics.drawImage(menuBackground, 10, 41, 0);
            graphics.setColor(0xC0C0C0);
            textRenderer.drawText(graphics, "QUIT", 10, 135, Graphics.BOTTOM | Graphics.LEFT);
            textRenderer.drawText(graphics, "OK", 118, 135, Graphics.BOTTOM | Graphics.RIGHT);
        }
        for (int i = 0; i < menuItems.length - 1 - 1; i++) {
            graphics.setColor(0xC000);
            if (i == menuItems.length - 2 - 1 && !soundOn) {
                if (audioFailed) {
                    textRenderer.drawText(graphics, menuItems[i + 2], 64, 114 + i * 10 - 20, 1 | Graphics.BOTTOM);
                } else {
                    textRenderer.drawText(graphics, menuItems[i + 1], 64, 114 + i * 10 - 20, 1 | Graphics.BOTTOM);
                }
            } else if (i == menuItems.length - 2 - 1 && audioFailed) {
                textRenderer.drawText(graphics, menuItems[i + 2], 64, 114 + i * 10 - 20, 1 | Graphics.BOTTOM);
            } else {
                textRenderer.drawText(graphics, menuItems[i], 64, 114 + i * 10 - 20, 1 | Graphics.BOTTOM);
            }
        }
        graphics.setColor(0xFFFFFF);
        if (menuCursor == menuItems.length - 2 - 1 && !soundOn) {
            if (audioFailed) {
                textRenderer.drawText(graphics, menuItems[menuCursor + 2], 64, 114 + menuCursor * 10 - 20, 1 | Graphics.BOTTOM);
            } else {
                textRenderer.drawText(graphics, menuItems[menuCursor + 1], 64, 114 + menuCursor * 10 - 20, 1 | Graphics.BOTTOM);
            }
        } else if (menuCursor == menuItems.length - 2 - 1 && audioFailed) {
            textRenderer.drawText(graphics, menuItems[menuCursor + 2], 64, 114 + menuCursor * 10 - 20, 1 | Graphics.BOTTOM);
        } else {
            textRenderer.drawText(graphics, menuItems[menuCursor], 64, 114 + menuCursor * 10 - 20, 1 | Graphics.BOTTOM);
        }
        stateTimer++;
        if (stateTimer >= 0x10) {
            stateTimer = 0;
        }
        // 0x201 is the -1 and 50 keys and 0x8002 the -2 and 56 keys; the cursor wraps between rows
        // 0 and 3.
        if ((keysPressed & 0x201) != 0) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = 3;
            }
        }
        if ((keysPressed & 0x8002) != 0) {
            menuCursor++;
            if (menuCursor > 3) {
                menuCursor = 0;
            }
        }
        // Bit 0x80000 (key -7) sets screenState -1, which ends the run loop.
        if ((keysPressed & 0x80000) != 0) {
            stateTimer = -1;
            screenState = -1;
        }
        if ((keysPressed & 0x44) != 0) {
            if (menuCursor == 12) {
                stateTimer = -1;
                screenState = 4;
            } else if (menuCursor == 16) {
                screenState = 0;
            }
        }
        // 0x1098 covers the -4, -5/-10, -9/22 and -6/53 keys. Row 0 opens the difficulty menu, row
        // 1 the tutorial, row 2 the about screen with a new LockAnimation, and row 3 toggles sound
        // and saves it.
        if ((keysPressed & 0x1098) != 0) {
            switch (menuCursor) {
                case 0: {
                    stateTimer = -1;
                    screenState = 12;
                    break;
                }
                case 1: {
                    stateTimer = -1;
                    screenState = 13;
                    break;
                }
                case 2: {
                    lockAnimation = new LockAnimation();
                    stateTimer = -1;
                    screenState = 7;
                    break;
                }
                case 3: {
                    stateTimer = -0x71;
                    soundOn = !soundOn;
                    saveData();
                    break;
                }
            }
        }
        graphics.drawImage(logoImage, 4, 2, 0);
    }

    private final void drawDifficultyMenu(Graphics graphics, Font font) {
        // Difficulties up to highestDifficulty are drawn green and can be confirmed; higher ones
        // are dark red, and confirming them does nothing. Rows sit 12 pixels apart from y = 94.
        final String[] menuItems = {"EASY", "NORMAL", "HARD"};
        graphics.setFont(font);
        graphics.setClip(0, 0, 128, 142);
        if (stateTimer == -1) {
            ++stateTimer;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 142);
            // The cursor starts on the difficulty chosen earlier in this run, kept in
            // saveBuffer[10]; it is 0 while the buffer is new.
            savedDifficulty = saveBuffer[10];
            menuCursor = savedDifficulty;
            graphics.setClip(0, 0, 128, 142);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 142);
            graphics.drawImage(menuBackground, 10, 41, 0);
            graphics.setColor(0xC0C0C0);
            textRenderer.drawText(graphics, "BACK", 10, 135, Graphics.BOTTOM | Graphics.LEFT);
            textRenderer.drawText(graphics, "OK", 118, 135, Graphics.BOTTOM | Graphics.RIGHT);
        }
        for (int i = 0; i < menuItems.length; i++) {
            if (highestDifficulty >= i) {
                graphics.setColor(0x28C828);
            } else {
                graphics.setColor(0x7A0000);
            }
            textRenderer.drawText(graphics, menuItems[i], 64, 114 + i * 12 - 20, 1 | Graphics.BOTTOM);
        }
        if (menuCursor <= highestDifficulty) {
            graphics.setColor(0xFF00);
        } else {
            graphics.setColor(0xff0000);
        }
        textRenderer.drawText(graphics, menuItems[menuCursor], 64, 114 + menuCursor * 12 - 20, 1 | Graphics.BOTTOM);
        stateTimer++;
        if (stateTimer >= 0x10) {
            stateTimer = 0;
        }
        if ((keysPressed & 0x201) != 0) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = 2;
            }
        }
        if ((keysPressed & 0x8002) != 0) {
            menuCursor++;
            if (menuCursor > 2) {
                menuCursor = 0;
            }
        }
        // 0x80044 (keys -7, -14 and -3) goes back to the main menu.
        if ((keysPressed & 0x80044) != 0) {
            stateTimer = -1;
            screenState = 4;
        }
        // Chooses the difficulty only when it is unlocked, stores it in saveBuffer[10] and opens
        // mission select.
        if ((keysPressed & 0x1058) != 0 && highestDifficulty >= menuCursor) {
            stateTimer = -1;
            savedDifficulty = menuCursor;
            screenState = 5;
            saveBuffer[10] = savedDifficulty;
        }
        graphics.drawImage(logoImage, 4, 2, 0);
    }

    private final void drawMissionSelect(Graphics graphics, Font font) {
        // A three-row carousel: rows 2 to 4 show missions (menuCursor + row) % 6, and row 3, at y
        // 121, is the highlighted middle. A mission index is locked when it exceeds
        // unlockedMissions at the highest difficulty, or 5 at lower ones, so every mission is open
        // below the highest difficulty.
        final String[] menuItems = missionNames;
        graphics.setFont(font);
        graphics.setClip(5, 0x14, 0x6e, 0x7e);
        if (stateTimer == -1) {
            stateTimer = 0;
            scrollOffset = 0;
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 142);
            graphics.fillRect(0, 0, 128, 142);
            graphics.setClip(5, 15, 0x76, 127);
            menuCursor = 3;
            graphics.setClip(0, 0, 128, 142);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 142);
            graphics.drawImage(menuBackground, 10, 41, 0);
            graphics.setColor(0xC0C0C0);
            textRenderer.drawText(graphics, "BACK", 10, 135, Graphics.BOTTOM | Graphics.LEFT);
            textRenderer.drawText(graphics, "OK", 118, 135, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // The screen is cleared and redrawn every frame, so the setup block above in effect only
        // resets the cursor, to 3 (middle index 0, "MISSION 1"), and the scroll state.
        graphics.setClip(0, 0, 128, 142);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 142);
        graphics.drawImage(menuBackground, 10, 41, 0);
        graphics.setColor(0xC0C0C0);
        textRenderer.drawText(graphics, "BACK", 10, 135, Graphics.BOTTOM | Graphics.LEFT);
        textRenderer.drawText(graphics, "OK", 118, 135, Graphics.BOTTOM | Graphics.RIGHT);
        for (int i = 2; i < menuItems.length - 1; i++) {
            // During a scroll, stateTimer 1 (up) shifts rows down by scrollOffset and 2 (down)
            // shifts them up; scrollOffset grows by 2 per frame and the move ends at 10, so one
            // step takes five frames.
            int y = 85 + i * 12;
            int color = 0;
            if (stateTimer == 1) {
                y += scrollOffset;
            }
            if (stateTimer == 2) {
                y -= scrollOffset;
            }
            // Entries fade towards the highlighted middle row; locked missions are shifted to another channel.
            if (y < 0x79) {
                // Rows above the middle brighten as they near it: at y 109 the value is 255 * 24 /
                // 36 = 170. For a locked mission the value is shifted one byte further left, so
                // the setColor(color << 8) below puts it in red instead of green.
                if (stateTimer == 1 && (savedDifficulty == highestDifficulty ? unlockedMissions : (byte) 5) < (menuCursor + i) % menuItems.length) {
                    color +=  0xff * (y - 85 - scrollOffset) / 36;
                    color <<= 8;
                }  else  {
                    color += 0xff * (y - 85) / 36;
                    if ((savedDifficulty == highestDifficulty ? unlockedMissions : (byte) 5) < (menuCursor + i) % menuItems.length)
                        color <<= 8;
                }
            }
            // Rows below the middle fade the same way in reverse: at y 133 the value is 255 - 255
            // * 12 / 36 = 170.
            if (y > 0x79) {
                if (stateTimer == 2 && (savedDifficulty == highestDifficulty ? unlockedMissions : (byte) 5) < (menuCursor + i) % menuItems.length) {
                    color += ( 0xff - 0xff * (y - 0x79 + scrollOffset) / 36)<< 8;
                } else {
                    color += 0xff - 0xff * (y - 0x79) / 36;
                    if ((savedDifficulty == highestDifficulty ? unlockedMissions : (byte) 5) < (menuCursor + i) % menuItems.length)
                        color <<= 8;
                }
            }
            if (y != 0x79) {
                graphics.setColor(color << 8);
            } else {
                graphics.setColor(0x70FF70);
            }
            // The middle row of a locked mission is drawn bright red instead of the highlight
            // green.
            if (i == 3 && (savedDifficulty == highestDifficulty ? unlockedMissions : (byte) 5) < (menuCursor + 3) % 6) {
                graphics.setColor(0xFF1010);
            }
            textRenderer.drawText(graphics, menuItems[(menuCursor + i) % menuItems.length], 64, y - 12, 1 | Graphics.BOTTOM);
        }
        int pulseColor = 0;
        if (animTick % 45 < 11) {
            pulseColor = (0xff * (animTick % 45) / 10) << 8;
        } else if (animTick % 45 < 22) {
            pulseColor = (0xff * (animTick % 45 - 11) / 10 << 0x10)  + 0xff00  + 0xff * (animTick % 45 - 11) / 10;
        } else if (animTick % 45 < 33) {
            pulseColor = ((0xff - 0xff * (animTick % 45 - 22) / 10) << 0x10)  + 0xff00  + (0xff - 0xff * (animTick % 45 - 22) / 10);
        }  else  {
            pulseColor = (0xff - 0xff * (animTick % 45 - 33) / 11) << 8;
        }
        graphics.setClip(0, 0, 128, 140);
        graphics.setColor(0xFF00);
        // Two small triangles built from stacked rectangles mark the middle row on both sides.
        graphics.fillRect(28, 102, 2, 6);
        graphics.fillRect(30, 103, 2, 4);
        graphics.fillRect(32, 104, 2, 2);
        graphics.fillRect(93, 104, 2, 2);
        graphics.fillRect(95, 103, 2, 4);
        graphics.fillRect(97, 102, 2, 6);
        if (stateTimer == 0) {
            // New input is read only while no scroll is running; up and down come from keysHeld,
            // so holding a key keeps scrolling.
            if ((keysHeld & 0x201) != 0) {
                stateTimer = 1;
                scrollOffset = 0;
            } else if ((keysHeld & 0x8002) != 0) {
                stateTimer = 2;
                scrollOffset = 0;
            }
            if ((keysPressed & 0x80044) != 0) {
                stateTimer = -1;
                screenState = 12;
            }
            // The mission number is the middle index plus one: menuCursor 3 gives (3 + 4) % 6 = 1,
            // and menuCursor 2, whose middle index is 5, gives 0, which becomes 6.
            if ((keysPressed & 0x1058) != 0 && (savedDifficulty == highestDifficulty ? unlockedMissions : (byte) 5) >= (menuCursor + 3) % 6) {
                selectedMission = (menuCursor + 4) % menuItems.length;
                if (selectedMission == 0) {
                    selectedMission = menuItems.length;
                }
                stateTimer = 0;
                screenState = 3;
                releaseTrack(10);
            }
        }
        // When a scroll ends, down advances menuCursor modulo 6. Up decrements it, and since -1 %
        // 6 is -1 in Java, the -1 is mapped to 5 by hand.
        if ((stateTimer == 1 || stateTimer == 2) && scrollOffset >= 10) {
            scrollOffset = 0;
            if (stateTimer == 2) {
                menuCursor++;
                menuCursor %= menuItems.length;
            }
            if (stateTimer == 1) {
                menuCursor--;
                menuCursor %= menuItems.length;
                if (menuCursor == -1) {
                    menuCursor = 5;
                }
            }
            stateTimer = 0;
        }
        graphics.drawImage(logoImage, 4, 2, 0);
        scrollOffset += 2;
    }

    private final void drawCutscene(Graphics graphics) {
        // Plays the LockAnimation created when the screen was opened until its paint reports
        // completion or a 0x81000 key (-7, or -6/53) skips it. It then returns to the main menu
        // and drops the animation.
        if ((keysPressed & 0x81000) != 0 || lockAnimation.paint(graphics)) {
            stateTimer = -1;
            screenState = 4;
            lockAnimation = null;
            System.gc();
        }
    }

    private final void drawLoadingScreen(Graphics graphics) {
        // The first frame (stateTimer 0) frees the previous mission and draws LOADING with a
        // one-pixel shadow; each later frame performs one loadPhase step, with a repaint between
        // steps.
        if (stateTimer == 0) {
            missionTick = 0;
            briefingActive = false;
            System.gc();
            overlayImage = null;
            if (mission != null) {
                mission.onRemove();
                mission = null;
            }
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 142);
            graphics.fillRect(0, 0, 128, 142);
            graphics.drawImage(menuBackground, 15, 19, 0);
            graphics.setFont(Font.getFont(0, 0, 0));
            textRenderer.drawText(graphics, "LOADING...", 66, 121, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0xFFFFFF);
            textRenderer.drawText(graphics, "LOADING...", 65, 120, Graphics.HCENTER | Graphics.TOP);
            stateTimer = 1;
            return;
        }
        if (loadPhase == 1) {
            // A selectedMission from 1 to 6 creates the LevelScene. Any other value raises
            // highestDifficulty instead: at 1 or 2 unlockedMissions restarts at 0, and past 2 the
            // difficulty stays at 2 with index 5 unlocked. The result is saved, and the lock
            // animation plays in screenState 15. loadPhase stays 1, so the switch below matches no
            // case.
            if (selectedMission <= 6 && selectedMission > 0) {
                loadPhase++;
                mission = new LevelScene(selectedMission);
                return;
            }
            highestDifficulty++;
            if (highestDifficulty > 2) {
                highestDifficulty = 2;
                unlockedMissions = 5;
            } else {
                unlockedMissions = 0;
            }
            saveData();
            lockAnimation = new LockAnimation();
            stateTimer = -1;
            screenState = 15;
        }
        switch (loadPhase) {
            case 2: {
                mission.loadLevelImage(selectedMission);
                loadPhase++;
                break;
            }
            case 3: {
                mission.loadLevel(selectedMission);
                loadPhase++;
                break;
            }
            case 4: {
                mission.resetState(selectedMission);
                loadPhase++;
                break;
            }
            case 5: {
                // From here on the mission number lives in scrollOffset and selectedMission is
                // cleared; the briefing opens after a transition and starts typing at stateTimer
                // 0.
                scrollOffset = selectedMission;
                selectedMission = 0;
                screenState = 8;
                stateTimer = 0;
                loadPhase = 1;
                beginTransition();
            }
        }
    }

    // stateTimer encodes the typed briefing position as line * 1000 + character index; negative values show the full page.
    private final void drawBriefing(Graphics graphics, Font font) {
        int mission = this.mission.phase - 1;
        String [][] missionBriefing = briefingTexts;
        int line = stateTimer / 1000;
        int charIndex = stateTimer % 1000;
        int offset = 0;
        int y = 0;
        int pause = 0;
        // When not opened from play (briefingActive false), the page moves on to the mission intro
        // four seconds after the countdown started, without any key.
        if (!briefingActive && autoAdvanceStart > 0 && System.currentTimeMillis() / 1000 - autoAdvanceStart >= 4) {
            stateTimer = 0;
            autoAdvanceStart = 0;
            screenState = 9;
            return;
        }
        if (keysPressed != 0) {
            if (stateTimer < 0 || (line == 7 && charIndex - 1 >= missionBriefing[mission][7].length())) {
                stateTimer = 0;
                if (briefingActive) {
                    screenState = 2;
                    if (pauseStart != 0) {
                        pausedSeconds += System.currentTimeMillis() / 1000 - pauseStart;
                    }
                    pauseStart = 0;
                    autoAdvanceStart = 0;
                } else {
                    screenState = 9;
                    autoAdvanceStart = 0;
                }
                return;
            }
            if (autoAdvanceStart == 0) {
                autoAdvanceStart = System.currentTimeMillis() / 1000;
            }
            stateTimer = -1;
        }
        // The panel layout is redrawn when typing starts (0) or the full page is requested (-1).
        // The transition started here keeps that image for the next three frames, and track 0
        // starts.
        if (stateTimer == 0 || stateTimer == -1) {
            beginTransition();
            playTrack(0);
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 142);
            graphics.fillRect(0, 0, 128, 142);
            drawFrame(graphics, 1, 1, 96, 29);
            drawFrame(graphics, 1, 31, 127, 102);
            drawFrame(graphics, 30, 104, 127, 141);
            drawFrame(graphics, 1, 134, 127, 141);
            graphics.setClip(0, 0, 128, 142);
            graphics.setColor(0xffffff);
            graphics.drawRect(100, 2, 24, 26);
            graphics.drawRect(3, 105, 24, 26);
            graphics.setColor(0x2B2B2F);
            graphics.drawLine(127, 132, 127, 138);
            graphics.drawLine(125, 132, 125, 138);
            graphics.setColor(0x585C61);
            graphics.drawLine(126, 132, 126, 138);
            graphics.setColor(0x6F7B5A);
            graphics.drawLine(124, 132, 124, 138);
            graphics.setColor(0x83906A);
            graphics.fillRect(34, 132, 91, 7);
            graphics.setClip(101, 3, 22, 25);
            graphics.drawImage(cornerImage, 35, 3, 0);
            graphics.setClip(4, 106, 22, 25);
            graphics.drawImage(cornerImage, 4, 106, 0);
            graphics.setClip(30, 134, 4, 4);
            graphics.drawImage(cornerImage, -58, 134, 0);
        }
        if (stateTimer >= 0) {
            graphics.setClip(0, 0, 128, 142);
            switch (line) {
                case 0: {
                    graphics.setClip(1, 1, 82, 28);
                    y = 13;
                    offset = 48 - textRenderer.stringWidth(missionBriefing[mission][0]) / 2;
                    pause = 15;
                    break;
                }
                case 1: {
                    y = 40;
                    offset = 64 - textRenderer.stringWidth(missionBriefing[mission][1]) / 2 + 2;
                    pause = 25;
                    break;
                }
                case 2: {
                    y = 57;
                    offset = 11;
                    pause = 1;
                    break;
                }
                case 3: {
                    y = 67;
                    offset = 11;
                    // The == checks hold because every array element is a string literal, and Java
                    // interns literals, so empty entries are the same object as "".
                    if (missionBriefing[mission][4] == "") {
                        pause = 25;
                        break;
                    }
                    pause = 1;
                    break;
                }
                case 4: {
                    y = 77;
                    offset = 11;
                    if (missionBriefing[mission][4] == "") {
                        pause = 0;
                        break;
                    }
                    pause = 25;
                    break;
                }
                case 5: {
                    y = 111;
                    offset = 36;
                    pause = 1;
                    break;
                }
                case 6: {
                    y = 121;
                    offset = 36;
                    pause = 1;
                    break;
                }
                case 7: {
                    y = 131;
                    offset = 36;
                    pause = 1;
                    if (autoAdvanceStart == 0) {
                        autoAdvanceStart = System.currentTimeMillis() / 1000;
                    }
                }
            }
            if (line == 7 && missionBriefing[mission][7] == "") {
                y = 121;
                offset = 36;
                for (int i = 0; i < missionBriefing[mission][6].length(); i++) {
                    offset += textRenderer.charWidth(missionBriefing[mission][6].charAt(i)) + 1;
                }
            }
            // While characters remain, the x offset is the sum of width + 1 over the characters
            // already typed. The new character is drawn on a cleared 8x8 cell, with a black block
            // after it as the cursor. charIndex 0 only draws the cursor at the start of the line.
            if (charIndex - 1 < missionBriefing[mission][line].length()) {
                if (charIndex - 1 >= 0) {
                    if (charIndex != 0) {
                        for (int i = 0; i < charIndex - 1; i++) {
                            offset += textRenderer.charWidth(missionBriefing[mission][line].charAt(i)) + 1;
                        }
                    }
                    graphics.setColor(0x83906A);
                    graphics.fillRect(offset, y - 1, 8, 8);
                    graphics.setColor(0);
                    textRenderer.drawText(graphics, "" + missionBriefing[mission][line].charAt(charIndex - 1), offset, y, 0);
                    graphics.fillRect(textRenderer.charWidth(missionBriefing[mission][line].charAt(charIndex - 1)) + 1 + offset, y - 1, 8, 8);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(offset, y - 1, 8, 8);
                }
            } else {
                for (int i = 0; i < missionBriefing[mission][line].length(); i++) {
                    offset += textRenderer.charWidth(missionBriefing[mission][line].charAt(i)) + 1;
                }
                // After the line is typed, the cursor blinks: light for stateTimer % 6 of 0 to 2,
                // dark for 3 to 5.
                if (stateTimer % 6 <= 2) {
                    graphics.setColor(0x83906A);
                } else {
                    graphics.setColor(0);
                }
                graphics.fillRect(offset, y - 1, 8, 8);
                if (charIndex - 1 >= missionBriefing[mission][line].length() + pause) {
                    if (line != 7) {
                        graphics.setColor(0x83906A);
                        graphics.fillRect(offset, y - 1, 8, 10);
                        stateTimer = (line + 1) * 1000;
                    } else {
                        stateTimer = 7036 - (line * 1000 + 36) % 6 + stateTimer % 6;
                    }
                }
            }
            stateTimer++;
        } else {
            // The full page cycles stateTimer through -2 to -7. Every frame at -2 or below redraws
            // all eight lines, marks done objectives with an X and, when the page was opened from
            // play, starts timing the pause.
            if (stateTimer <= -2) {
                graphics.setColor(0);
                graphics.setClip(0, 0, 128, 142);
                textRenderer.drawText(graphics, missionBriefing[mission][0], 48, 13, Graphics.HCENTER);
                textRenderer.drawText(graphics, missionBriefing[mission][1], 64, 40, Graphics.TOP | Graphics.HCENTER);
                textRenderer.drawText(graphics, missionBriefing[mission][2], 11, 57, 0);
                textRenderer.drawText(graphics, missionBriefing[mission][3], 11, 67, 0);
                textRenderer.drawText(graphics, missionBriefing[mission][4], 11, 77, 0);
                textRenderer.drawText(graphics, missionBriefing[mission][5], 36, 111, 0);
                textRenderer.drawText(graphics, missionBriefing[mission][6], 36, 121, 0);
                textRenderer.drawText(graphics, missionBriefing[mission][7], 36, 131, 0);
                graphics.setColor(0xB0E0B0);
                for (int i = 5; i > 0; i--) {
                    graphics.drawRect(115 + (5 - i), 131 + (5 - i), 2 * i - 2, 0);
                }
                graphics.setColor(0);
                if (pauseStart == 0 && briefingActive) {
                    pauseStart = System.currentTimeMillis() / 1000;
                }
                for (int i = 0; i <= 2; i++) {
                    if (missionBriefing[mission][i + 2].length() > 0 && objectivesDone[i]) {
                        textRenderer.drawText(graphics, "X", 14, 57 + 10 * i, 0);
                    }
                }
            }
            if (stateTimer == -7) {
                stateTimer = -2;
            } else {
                stateTimer = stateTimer - 1;
            }
            // The cursor after the last line is light when stateTimer % 6 is -4 or -5 and dark
            // otherwise.
            if (stateTimer % 6 <= -4) {
                graphics.setColor(0x83906A);
            } else {
                graphics.setColor(0);
            }
            int cursorOffset = 0;
            if (missionBriefing[mission][7] == "") {
                for (int i = 0; i < missionBriefing[mission][6].length(); i++) {
                    cursorOffset += textRenderer.charWidth(missionBriefing[mission][6].charAt(i)) + 1;
                }
                graphics.fillRect(36 + cursorOffset, 119, 8, 8);
            } else {
                for (int i = 0; i < missionBriefing[mission][7].length(); i++) {
                    cursorOffset += textRenderer.charWidth(missionBriefing[mission][7].charAt(i)) + 1;
                }
                graphics.fillRect(36 + cursorOffset, 130, 8, 8);
            }
        }
    }

    private final void drawMissionIntro(Graphics graphics) {
        // Runs the mission's intro with a rising frame count until runPhase returns true, then
        // starts play through screenState 2 and records the start second. pausedSeconds is zeroed
        // on every intro frame, so the mission time starts from nothing.
        pausedSeconds = 0;
        if (mission.runPhase(graphics, stateTimer)) {
            stateTimer = 0;
            screenState = 2;
            missionStart = System.currentTimeMillis() / 1000;
            // Starting position of the player for each mission.
            if (scrollOffset == 1 || scrollOffset == 3) {
                if (scrollOffset == 1) {
                    player.flags = 0;
                    if (player.x != 0x8c00) {
                        player.x = 0x8c00;
                    }
                    if (player.y != 0x5f00) {
                        player.y = 0x5f00;
                    }
                } else {
                    player.flags = 0;
                    if (player.x != 0x2400) {
                        player.x = 0x2400;
                    }
                    if (player.y != 0x16700) {
                        player.y = 0x16700;
                    }
                }
            }
            // Positions use the same scale as the targets in drawPlayfield, where getValue results
            // are shifted left by 8: mission 1 starts at 0x8c00, 0x5f00, which is 140 and 95 after
            // a right shift by 8. Missions 2 and 4 keep the player's flags.
            switch (scrollOffset) {
                case 2: {
                    player.x = 0x1c00;
                    player.y = 0xef00;
                    break;
                }
                case 5: {
                    player.flags = 0;
                    player.x = 0x5d00;
                    player.y = 0xef00;
                    break;
                }
                case 6: {
                    player.flags = 0;
                    player.x = 0x1400;
                    player.y = 0xf700;
                    break;
                }
                case 4: {
                    player.x = 0x1b400;
                    player.y = 0x6700;
                    break;
                }
            }
        } else {
            stateTimer++;
        }
    }

    private final void startBriefing(Graphics graphics) {
        // Enters play and sets briefingActive, so the briefing page and pause menu return here.
        // Pause timing is cleared and animTick restarts.
        pauseStart = 0;
        briefingActive = true;
        animTick = 0;
        screenState = 0;
    }

    private final void drawGameplay(Graphics graphics) {
        // Key bit 0x10 (-5 or -10) opens the full briefing page; 0x80000 (-7) opens the pause menu
        // and starts timing the pause. Otherwise the mission is stepped and drawn once per frame.
        if ((keysPressed & 0x10) != 0) {
            stateTimer = -1;
            screenState = 8;
            return;
        }
        if ((keysPressed & 0x80000) != 0) {
            stateTimer = -1;
            screenState = 16;
            pauseStart = System.currentTimeMillis() / 1000;
            return;
        }
        mission.update();
        mission.paint(graphics);
        graphics.setClip(0, 0, 128, 142);
        // A target set during the update hands the following frames to drawPlayfield (screenState
        // 14).
        if (targetActor != null || targetPatroller != null) {
            stateTimer = -1;
            screenState = 14;
        }
        animTick++;
    }

    private final void drawPauseMenu(Graphics graphics, Font font) {
        // The box is drawn over the last gameplay frame without clearing the screen. Row 2 shows
        // "SOUND OFF" instead of "SOUND ON" when sound is off. Each row is drawn twice, black and
        // then green one pixel to the lower right, and the selected row once more in white.
        final String[] menuItems = {"RESUME", "MAIN MENU", "SOUND ON", "QUIT", "SOUND OFF"};
        graphics.setFont(font);
        graphics.setClip(0, 0, 128, 142);
        graphics.setColor(2117664);
        graphics.fillRect(43, 70, 48, 43);
        graphics.setColor(1060880);
        graphics.fillRect(45, 72, 46, 41);
        graphics.setColor(4218944);
        graphics.fillRect(45, 72, 44, 39);
        if (stateTimer == -1) {
            stateTimer++;
            menuCursor = 0;
        }
        for (int i = 0; i < menuItems.length - 1; i++) {
            int itemIndex;
            if (!soundOn && i == 2) {
                itemIndex = 4;
            } else {
                itemIndex = i;
            }
            graphics.setColor(0);
            textRenderer.drawText(graphics, menuItems[itemIndex], 67, 88 + i * 10 - 8, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.setColor(0xC000);
            textRenderer.drawText(graphics, menuItems[itemIndex], 68, 88 + i * 10 - 7, Graphics.HCENTER | Graphics.BOTTOM);
        }
        byte selectedItem;
        if (!soundOn && menuCursor == 2) {
            selectedItem = 4;
        } else {
            selectedItem = menuCursor;
        }
        graphics.setColor(0xFFFFFF);
        textRenderer.drawText(graphics, menuItems[selectedItem], 68, 88 + menuCursor * 10 - 7, Graphics.HCENTER | Graphics.BOTTOM);
        stateTimer++;
        if (stateTimer >= 0x10) {
            stateTimer = 0;
        }
        if ((keysPressed & 0x201) != 0) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = 3;
            }
        }
        if ((keysPressed & 0x8002) != 0) {
            menuCursor++;
            if (menuCursor > 3) {
                menuCursor = 0;
            }
        }
        // 0x81058 includes the -7 key, so the key that opened this menu also confirms the
        // highlighted row. Resume adds the paused seconds and returns to play through screenState
        // 2; quit sets -1, which ends the run loop.
        if ((keysPressed & 0x81058) != 0) {
            switch (menuCursor) {
                case 0: {
                    stateTimer = 0;
                    if (pauseStart != 0) {
                        pausedSeconds += System.currentTimeMillis() / 1000 - pauseStart;
                    }
                    pauseStart = 0;
                    screenState = 2;
                    break;
                }
                case 1: {
                    stateTimer = -1;
                    screenState = 4;
                    break;
                }
                case 2: {
                    soundOn = !soundOn;
                    saveData();
                    break;
                }
                case 3: {
                    stateTimer = -1;
                    screenState = -1;
                    break;
                }
            }
        }
    }

    private final void drawGameOver(Graphics graphics) {
        // The game-over text appears only at difficulty 2, once LevelScene.counters[4] (shown as
        // Agent Lost on the results screen) has reached 3. In every other case the mission
        // respawns and play resumes at once.
        if (gameOverPending) {
            if (savedDifficulty != 2 || LevelScene.counters[4] < 3) {
                overlayImage = null;
                System.gc();
                instance.mission.respawn(0);
                screenState = 2;
                return;
            }
            gameOverPending = false;
            playTrack(4);
            graphics.setClip(0, 0, 128, 142);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 142);
            graphics.setFont(Font.getFont(0, 0, 16));
            graphics.setColor(0xFFFFFF);
            textRenderer.drawText(graphics, "GAME", 64, 72, Graphics.BOTTOM | Graphics.HCENTER);
            textRenderer.drawText(graphics, "OVER", 64, 76, Graphics.TOP | Graphics.HCENTER);
        }
        // Any key returns to the main menu and re-arms the screen for the next game over.
        if (keysPressed != 0) {
            gameOverPending = true;
            stateTimer = -1;
            screenState = 4;
        }
    }

    private final void drawMissionCleared(Graphics graphics) {
        // Frames 0 to 10 slide "MISSION CLEARED" in from the left, and frame 11 draws the
        // statistics once. The screen then holds until a key or eight seconds pass, after which
        // the next load starts in screenState 3.
        graphics.setClip(0, 0, 128, 142);
        // The mission's slot in saveBuffer keeps the best difficulty cleared plus one;
        // scrollOffset is the mission number here, so mission 1 uses index 0.
        if (saveBuffer[instance.scrollOffset - 1] < instance.savedDifficulty + 1) {
            saveBuffer[instance.scrollOffset - 1] = (byte) (instance.savedDifficulty + 1);
        }
        if (stateTimer == 0) {
            playTrack(7);
            mission.onRemove();
        }
        if (stateTimer <= 10) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 142);
            graphics.drawImage(menuBackground, 15, 0x13, 4 | 0x10);
            // With x = (step - 10) * 10 + 64, the text starts at -36 on frame 0 and reaches the
            // centre, 64, on frame 10. The countdown start is refreshed on each of these frames,
            // so the eight seconds count from the end of the slide.
            final int step = (stateTimer > 10) ? 10 : stateTimer;
            graphics.setFont(Font.getFont(0, 0, 0));
            int x = (step - 10) * 10 + 60 + 4;
            graphics.setColor(0);
            textRenderer.drawText(graphics, "MISSION", x + 1, 0x7A, 0x20 | Graphics.HCENTER);
            textRenderer.drawText(graphics, "CLEARED", x + 1, 0x79, 0x10 | Graphics.HCENTER);
            graphics.setColor(0xFFFFFF);
            textRenderer.drawText(graphics, "MISSION", x, 0x79, 0x20 | Graphics.HCENTER);
            textRenderer.drawText(graphics, "CLEARED", x, 0x78, 0x10 | Graphics.HCENTER);
            autoAdvanceStart = System.currentTimeMillis() / 1000;
        }
        if (stateTimer == 11) {
            graphics.setColor(0xB0E0B0);
            for (int i = 5; 0 < i; --i) {
                graphics.drawRect(115 + (5 - i), 131 + (5 - i), 2 * i - 2, 0);
            }
            graphics.setColor(0);
            textRenderer.drawText(graphics, "Alarm triggered:", 11, 11, 4 | 0x10);
            textRenderer.drawText(graphics, "Bullet fired:", 11, 23, 4 | 0x10);
            textRenderer.drawText(graphics, "Guard Killed:", 11, 35, 4 | 0x10);
            textRenderer.drawText(graphics, "Agent Lost:", 11, 47, 4 | 0x10);
            textRenderer.drawText(graphics, "Time:", 11, 59, 4 | 0x10);
            textRenderer.drawText(graphics, "Rank:", 65, 71, 1 | 0x10);
            graphics.setColor(0xC0C0C0);
            textRenderer.drawText(graphics, "Alarm triggered:", 10, 10, 4 | 0x10);
            textRenderer.drawText(graphics, "Bullet fired:", 10, 22, 4 | 0x10);
            textRenderer.drawText(graphics, "Guard Killed:", 10, 34, 4 | 0x10);
            textRenderer.drawText(graphics, "Agent Lost:", 10, 46, 4 | 0x10);
            textRenderer.drawText(graphics, "Time:", 10, 58, 4 | 0x10);
            textRenderer.drawText(graphics, "Rank:", 64, 70, 1 | 0x10);
            graphics.setFont(Font.getFont(0, 0, 8));
            // Each count is drawn right-aligned with a black shadow, in 0xFF00 when it is zero and
            // then 0xFFFF00, 0x80FF00 or 0xFF0000 by thresholds that differ per count; alarms, for
            // example, change colour above 2 and above 4.
            final short alarms = LevelScene.counters[3];
            int total = alarms;
            final String alarmText = " " + alarms;
            graphics.setColor(0);
            textRenderer.drawText(graphics, alarmText, 119, 11, 8 | 0x10);
            if (alarms == 0) {
                graphics.setColor(65280);
            } else if (alarms <= 2) {
                graphics.setColor(16776960);
            } else if (alarms <= 4) {
                graphics.setColor(8453888);
            } else {
                graphics.setColor(16711680);
            }
            textRenderer.drawText(graphics, alarmText, 118, 10, 8 | 0x10);
            final short bullets = LevelScene.counters[0];
            total += bullets;
            final String bulletText = " " + bullets;
            graphics.setColor(0);
            textRenderer.drawText(graphics, bulletText, 119, 23, 8 | 0x10);
            if (bullets == 0) {
                graphics.setColor(65280);
            } else if (bullets <= 4) {
                graphics.setColor(16776960);
            } else if (bullets <= 8) {
                graphics.setColor(8453888);
            } else {
                graphics.setColor(16711680);
            }
            textRenderer.drawText(graphics, bulletText, 118, 22, 8 | 0x10);
            final short kills = LevelScene.counters[1];
            total += kills;
            final String killText = " " + kills;
            graphics.setColor(0);
            textRenderer.drawText(graphics, killText, 119, 35, 8 | 0x10);
            if (kills == 0) {
                graphics.setColor(65280);
            } else if (kills == 1) {
                graphics.setColor(16776960);
            } else if (kills <= 3) {
                graphics.setColor(8453888);
            } else {
                graphics.setColor(16711680);
            }
            textRenderer.drawText(graphics, killText, 118, 34, 8 | 0x10);
            final short agentsLost = LevelScene.counters[4];
            total += agentsLost;
            final String lostText = " " + agentsLost;
            graphics.setColor(0);
            textRenderer.drawText(graphics, lostText, 119, 47, 8 | 0x10);
            if (agentsLost == 0) {
                graphics.setColor(65280);
            } else if (agentsLost <= 2) {
                graphics.setColor(16776960);
            } else if (agentsLost <= 3) {
                graphics.setColor(8453888);
            } else {
                graphics.setColor(16711680);
            }
            textRenderer.drawText(graphics, lostText, 118, 46, 8 | 0x10);
            // Elapsed play time is now minus the start, less the paused seconds when those are
            // smaller. 754 seconds print as " 12:34"; minutes keep two digits, so 100 minutes
            // print as 00.
            missionStart = System.currentTimeMillis() / 1000 - missionStart;
            if (missionStart > pausedSeconds) {
                missionStart -= pausedSeconds;
            }
            int minutes = (int) missionStart / 60;
            final int seconds = (int) missionStart % 60;
            final String timeText = new StringBuffer(" ").append(minutes / 10 % 10).append(minutes % 10).append(":").append(seconds / 10 % 10).append(seconds % 10).toString();
            graphics.setColor(0);
            textRenderer.drawText(graphics, timeText, 119, 59, 8 | 0x10);
            graphics.setColor(65280);
            textRenderer.drawText(graphics, timeText, 118, 58, 8 | 0x10);
            String rank;
            int rankColor = 0;
            // The rank comes from the sum of the four counts: 1 alarm and 3 shots give 4, "Swift &
            // Silent"; 3 or less gives the top rank, and over 8 the lowest.
            if (total <= 3) {
                rank = "Shadow Man";
                rankColor = 16777215;
            } else if (total <= 8) {
                rank = "Swift & Silent";
                rankColor = 16777215;
            } else {
                rank = "BruteSoldier";
                rankColor = 16777215;
            }
            graphics.setColor(0);
            textRenderer.drawText(graphics, rank, 65, 86, 1 | 0x10);
            graphics.setColor(rankColor);
            textRenderer.drawText(graphics, rank, 64, 85, 1 | 0x10);
        }
        if (stateTimer == 11) {
            // unlockedMissions rises by one when the cleared mission's number exceeds it. After
            // mission 1 with 0 unlocked it becomes 1, making index 1 ("MISSION 2") selectable. The
            // value is saved before it is capped at 5.
            if (unlockedMissions < scrollOffset) {
                unlockedMissions++;
            }
            saveData();
            if (unlockedMissions >= 5) {
                unlockedMissions = 5;
            }
        }
        stateTimer++;
        // A key during the slide jumps to its last frame; a key afterwards, or eight seconds after
        // the slide ends, moves on to the next load.
        if (keysPressed != 0 || System.currentTimeMillis() / 1000 - autoAdvanceStart >= 8) {
            autoAdvanceStart = 0;
            if (stateTimer < 10) {
                stateTimer = 10;
            }  else  {
                overlayImage = null;
                stateTimer = 0;
                screenState = 3;
                releaseTrack(7);
            }
        }
    }


    private final void drawPlayfield(Graphics graphics) {
        // The first frame (stateTimer -1) scrolls the mission so that the target's position,
        // rounded down to a multiple of 0x8000, sits at the origin. A Guard target hands back to
        // play after 20 frames, with flag bit 32 cleared; a Patroller hands back as soon as its
        // getValue(3) reads 0 or 3.
        if (stateTimer == -1) {
            if (targetActor != null) {
                mission.scrollTo(-(targetActor.x & -32768), -(targetActor.y & -32768));
            } else {
                // For a Patroller, the vertical coordinate comes from getValue(1) when getValue(3)
                // is 0, 1 or 5 and from getValue(0) when it is 2, 3 or 4; the shift left by 8
                // brings it to the scale of x.
                switch (targetPatroller.getValue(3)) {
                    case 0:
                    case 5:
                    case 1:
                        mission.scrollTo(-(targetPatroller.x & -32768), -(targetPatroller.getValue(1) << 8 & -32768));
                        break;
                    case 4:
                    case 2:
                    case 3:
                        mission.scrollTo(-(targetPatroller.x & -32768), -(targetPatroller.getValue(0) << 8 & -32768));
                        break;
                }
            }
        }
        // While a target is shown, the player's stance is set from bit 0 of flags2, to 3 or 0,
        // whenever canChangeStance allows it.
        if (player.canChangeStance()) {
            if ((player.flags2 & 0x1) != 0) {
                player.setStance(3);
            } else {
                player.setStance(0);
            }
        }
        if (targetActor != null) {
            if (stateTimer >= 20) {
                screenState = 0;
                targetActor.flags &= -33;
                targetActor = null;
                player.clearTargetState();
            }
        } else {
            switch (targetPatroller.getValue(3)) {
                case 0:
                case 3:
                    screenState = 0;
                    targetPatroller.flags &= -33;
                    targetPatroller = null;
                    player.clearTargetState();
            }
        }
        mission.update();
        mission.paint(graphics);
        // Parts of alarmIcon are drawn through small clips at the four corners and near the top
        // right. The last part appears only while bit 2 of animTick is clear, so it blinks four
        // frames on and four off.
        if (alarmIcon != null) {
            graphics.setClip(2, 2, 9, 9);
            graphics.drawImage(alarmIcon, -28, 2, 0);
            graphics.setClip(117, 2, 9, 9);
            graphics.drawImage(alarmIcon, 78, 2, 0);
            graphics.setClip(2, 102, 9, 9);
            graphics.drawImage(alarmIcon, -46, 102, 0);
            graphics.setClip(117, 102, 9, 9);
            graphics.drawImage(alarmIcon, 60, 102, 0);
            graphics.setClip(100, 7, 19, 9);
            graphics.drawImage(alarmIcon, 89, 7, 0);
            if ((animTick & 4) == 0) {
                graphics.setClip(85, 6, 11, 11);
                graphics.drawImage(alarmIcon, 85, 6, 0);
            }
        }
        stateTimer++;
        animTick++;
    }

    private final void drawLockScreen(Graphics graphics) {
        // Plays lockAnimation to its end with no skip key, then opens the main menu.
        if (lockAnimation.paint(graphics)) {
            stateTimer = -1;
            screenState = 4;
        }
    }

    private final void resetKeyStates() {
        // The range -21 to 100 covers every code keyToFlag maps (lowest -21, highest 57). Held
        // keys lose their pending bit and the rest mark a release, so the next clearPendingKeys
        // drops everything still pending.
        for (int i = -21; i <= 100; i++) {
            updateKey(i);
        }
    }

    private final void loadSaveData() {
        // Reads the first record of "scs": bit 7 is soundOn, bits 4 and 5 highestDifficulty, bits
        // 0 to 3 unlockedMissions. A byte of 0xA3 means sound on, difficulty 2 and index 3
        // unlocked. With no record, or on any error, the current values are written instead.
        try {
            recordStore = RecordStore.openRecordStore("scs", true);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                saveRecord = recordStore.getRecord(recordId);
                soundOn = (saveRecord[0] >> 7 & 0x1) == 1;
                highestDifficulty = (byte) (saveRecord[0] >> 4 & 0x3);
                unlockedMissions = (byte) (saveRecord[0]  & 0xf);
                enumeration.destroy();
                recordStore.closeRecordStore();
            } else {
                enumeration.destroy();
                recordStore.closeRecordStore();
                saveData();
            }
        } catch (Exception e) {
            saveData();
        }
    }

    // Packs the sound flag, highest difficulty and unlocked missions into a single byte record.
    private final void saveData() {
        // Only the first record is rewritten, and a record is added only when the store is empty.
        // Sound on, difficulty 2 and 3 unlocked give 128 + 32 + 3 = 163, stored as the byte 0xA3.
        if (saveRecord == null) {
            saveRecord = new byte[1];
        }
        saveRecord[0] = (byte) (0 + (soundOn ? 128 : 0) + (highestDifficulty << 4) + unlockedMissions);
        try {
            recordStore = RecordStore.openRecordStore("scs", true);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                recordStore.setRecord(recordId, saveRecord, 0, saveRecord.length);
            } else {
                recordStore.addRecord(saveRecord, 0, saveRecord.length);
            }
            enumeration.destroy();
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private final void beginTransition() {
        // Saves the current screen and enters the three-frame transition run by advanceTransition.
        previousScreen = screenState;
        screenState = -2;
        transitionCount = 0;
    }

    private final void loadMidi() {
        // Fills the 3113-byte midiData buffer from mid.pak, looked up relative to this class;
        // playTrack slices tracks out of it.
        try {
            midiStream = this.getClass().getResourceAsStream("mid.pak");
            midiStream.read(midiData);
            midiStream.close();
        } catch (final Exception e) {
        }
    }

    static final void playTrack(int trackIndex) {
        // While a track is playing, only tracks 7 and 1 interrupt it. A request for 10 then only
        // records 10 as current, so playerUpdate starts it when the playing track ends on a menu
        // screen. Otherwise the old Player is stopped and closed and a new one is built over the
        // track's slice of midiData. Any failure sets audioFailed, which silences every later
        // call.
        if (audioFailed) {
            return;
        }
        if (!soundOn) {
            return;
        }
        if (playing && trackIndex != 7 && trackIndex != 1) {
            if (trackIndex == 10) {
                currentTrack = 10;
            }
            return;
        }
        try {
            volumeControl.setLevel(95);
        } catch (final Exception e) {
        }
        if (currentTrack != -1 && players[currentTrack] != null) {
            try {
                players[currentTrack].stop();
                players[currentTrack].deallocate();
                players[currentTrack].close();
                try {
                    players[currentTrack].removePlayerListener(instance);
                } catch (final Exception e) {
                }
                players[currentTrack] = null;
            } catch (final Exception e) {
            }
        }
        currentTrack = trackIndex;
        try {
            // Track 4, for example, is bytes 512 to 772 of midiData (offset 512, length 261).
            final ByteArrayInputStream bais = new ByteArrayInputStream(midiData, trackOffsets[trackIndex], trackLengths[trackIndex]);
            players[trackIndex] = Manager.createPlayer(bais, "audio/midi");
            players[trackIndex].addPlayerListener(instance);
            players[trackIndex].realize();
            players[trackIndex].start();
        } catch (final Exception e) {
            audioFailed = true;
        }
    }

    private static final void stopTrack() {
        // Stops and frees the current player but leaves it in its slot with its listener attached;
        // paint calls this on every frame while sound is off.
        playing = false;
        if (audioFailed) {
            return;
        }
        if (currentTrack != -1) {
            try {
                players[currentTrack].stop();
                players[currentTrack].deallocate();
                players[currentTrack].close();
            } catch (Exception e) {
            }
        }
        currentTrack = -1;
    }

    private static final void releaseTrack(int trackIndex) {
        // Unlike stopTrack, this acts on the given slot and removes the listener first, so that
        // player's stop is not reported to playerUpdate.
        playing = false;
        if (audioFailed) {
            return;
        }
        if (currentTrack != -1) {
            try {
                players[trackIndex].removePlayerListener(instance);
                players[trackIndex].stop();
                players[trackIndex].deallocate();
                players[trackIndex].close();
            } catch (Exception e) {
            }
        }
        currentTrack = -1;
    }

    public final synchronized void playerUpdate(Player player, String event, Object eventData) {
        // STARTED sets playing and a stop or end clears it, which is how playTrack knows whether
        // music is running; once audioFailed is set, every event only clears it.
        if (audioFailed) {
            playing = false;
            return;
        } else if (event == PlayerListener.STARTED) {
            playing = true;
        } else if (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA) {
            playing = false;
            // Loop the menu music while one of the menu screens is shown.
            if (currentTrack == 10 && (screenState == 4 || screenState == 5 || screenState == 12 || screenState == 13 || screenState == 7)) {
                playTrack(10);
            }
        }
    }

    static final void initVersion() {
        // Reads MIDlet-Version from the application properties through the MIDlet instance.
        versionText = new String("version " + cMIDlet.instance.getAppProperty("MIDlet-Version"));
    }

    static {
        // Initial values: screenState -1 until run sets 1, sound on, no current track, and all key
        // masks clear.
        missionTick = 0;
        cornerImage = null;
        menuBackground = null;
        alarmIcon = null;
        introImage = null;
        logoImage = null;
        paused = false;
        screenState = -1;
        previousScreen = 0;
        transitionCount = 0;
        currentTrack = -1;
        keysHeld = 0;
        keysPressed = 0;
        keysJustReleased = 0;
        soundOn = true;
        audioFailed = false;
        missionNames = new String[] {"MISSION 1", "MISSION 2", "MISSION 3", "MISSION 4", "MISSION 5", "MISSION 6"};
        missionBriefing1 = new String[] {"USA 2:04AM", "MINISTRY'S SEWERS", "[  ] MEET CONTACT", "[  ] REACH PARKING", "", "CONSIDER THE ", "JOB DONE. ", "OVER !"};
        missionBriefing2 = new String[] {"USA 2:22AM", "MINISTRY'S PARKING", "[  ] STEAL A PASS", "[  ] ENTER THE BUILDING", "", "ALMOST TOO", "EASY !", ""};
        blankLines = new String[] {"", "", "", "", "", "", ""};
        missionBriefing3 = new String[] {"G.REP 6:56PM", "CASPIAN OIL REFINERY", "[  ] MEET  WILKES", "[  ] REACH PLATFORM", "", "SERIOUS TASK,", "THIS TIME !", ""};
        missionBriefing4 = new String[] {"G.REP 7:24PM", "PLATFORM SECTION", "[  ] HACK COMPUTER", "[  ] ESCAPE", "", "I'VE GOT", "A BAD FEELING", "ABOUT THIS ONE..."};
        missionBriefing5 = new String[] {"SIBERIA 5:49AM", "SEVERONICKEL SITE ", "[  ] RECOVER COMPUTER", "[  ] FIND THE LAB", "", "LOCK AND ", "LOADED ! OVER!", ""};
        missionBriefing6 = new String[] {"SIBERIA 6:22AM", "SECRET LAB", "[  ] RECOVER SUITCASE", "[  ] COPY HARD DRIVE", "[  ] ESCAPE", "BULLETS AND ", "SHADOWS ARE MY", "ONLY FRIENDS !"};
        briefingTexts = new String[][] {missionBriefing1, missionBriefing2, missionBriefing3, missionBriefing4, missionBriefing5, missionBriefing6};
        versionText = null;
        creditsLines = new String[] {"Well Played Sam", "You achieved", "all your objectives", "Thank you for playing", "Tom Clancy's", "Splinter Cell", "Splinter Cell", versionText, "(c) NIMBUS 2003", "Info and Support", "WWW.NIMBUS.EXAMPLE", "support@nimbus.example", "Producer", "Alex Morgan", "", "Game Design", "Chris Porter", "", "Programming", "Dana Ellis", "", "Graphics", "Jordan Reed", "Robin Hayes", "Sound", "Casey Brooks", "Taylor Quinn", "Quality Assistance", "Jamie Lane", "", "Splinter Cell TM", "is licensed to", "Orion Entertainment", "all rights reserved", "Enjoy other games on", "www.nimbus.example"};
        keysDownPending = 0;
        keysReleasedPending = 0;
        players = new Player[12];
        midiData = new byte[3113];
        audioFailed = false;
        currentTrack = -1;
        trackOffsets = new int[] {0, 103, 236, 379, 512, 773, 882, 1015, 1828, 1951, 2076, 3026};
        trackLengths = new int[] {103, 133, 143, 133, 261, 109, 133, 813, 123, 125, 950, 87};
    }
}
