import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the real cMIDlet in MicroEmulator without a window, on the phone's device profile and
 * the shipped data, and drives it by key codes. The MIDlet's classes live in the emulator's
 * MIDlet class loader, so the game's static state is read and written by reflection.
 */
final class GameDriver
{
	// Key codes of the phone, as keyToDirection reads them
	static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SOFT_LEFT = -1, SOFT_RIGHT = -4, SEND = -11;
	static final int INGAME = 0, LOADING = 1, BRIEFING = 3, MENU = 4, PAUSE = 5, CREDITS = 6, SPLASHSCREEN = 8,
			DEBRIEFING = 10, HELPTEXT = 13, MISSIONEND = 16, DEBRIEFINGREWARD = 17;

	static Common common;
	static ClassLoader loader;
	// The record store of this JVM's runs, under the user.home that pom.xml gives the tests
	static final String rmsId = "test" + System.nanoTime();

	/** Starts the emulator and the MIDlet once per JVM. */
	static synchronized void start()
	{
		if (common != null) return;
		EmulatorContext context = new EmulatorContext()
		{
			final DisplayComponent displayComponent = new NoUiDisplayComponent();
			final InputMethod inputMethod = new J2SEInputMethod();
			final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			final FontManager fontManager = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		common = new Common(context);
		common.initParams(new ArrayList<>(Arrays.asList("--propertiesjad", "app.jad", "-d", "phone/device.xml", "--rms", "file", "--id", rmsId, "cMIDlet")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		common.initMIDlet(true);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/** Starts the program again, as a player does after it has exited; the record store stays. */
	static synchronized void restart()
	{
		common = null;
		start();
	}

	/** Starts the game if needed and waits for the main menu after the splash and loading. */
	static void toMenu()
	{
		start();
		waitFor(() -> scene() == MENU || scene() == INGAME || scene() == PAUSE || scene() == BRIEFING || (int) get("frameCount") > 200, 30000);
		// the game stands still (as the MIDlet paused does) while its state is set
		set("paused", true);
		waitFrames(2);
		set("sceneFrame", 0);
		set("menuState", 0);
		set("curSelIdx", 1);
		set("scene", MENU);
		// first play: one difficulty, mission 1 reached
		set("maxDifficulty", 0);
		set("difficulty", 0);
		set("unlocked", new int[] { 1, 1, 1 });
		set("paused", false);
		waitFrames(2);
	}

	/** From the menu straight to a mission's briefing, then into play. */
	static void startMission(int mission, int difficulty)
	{
		toMenu();
		set("missionIdx", mission);
		set("difficulty", difficulty);
		// a new mission starts at its script's start, not at another mission's checkpoint
		call("MissionCanvas", "resetSpriteInfoTable");
		set("paused", true);
		waitFrames(2);
		set("sceneFrame", 0);
		set("scene", BRIEFING);
		set("paused", false);
		waitFor(() -> scene() == INGAME, 10000);
	}

	/** Waits until the hero stands still. */
	static void settle()
	{
		long end = System.currentTimeMillis() + 5000;
		for (int x = -1, y = -1; ; )
		{
			if (heroState() == 0 && heroX() == x && heroY() == y) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("the hero doesn't stand still");
			x = heroX();
			y = heroY();
			waitFrames(2);
		}
	}

	static int heroState() { return (Integer) get(hero(), "state"); }

	static int heroTimer() { return (Integer) get(hero(), "timer"); }

	static boolean heroFacesLeft() { return ((Integer) get(hero(), "bits") & 0x1000000) != 0; }

	static int scene() { return (Integer) get("scene"); }

	static Object get(String field) { return get(gameClass("MissionCanvas"), null, field); }

	static void set(String field, Object value) { set(gameClass("MissionCanvas"), null, field, value); }

	static Object get(String className, String field) { return get(gameClass(className), null, field); }

	static Object get(Object target, String field) { return get(target.getClass(), target, field); }

	static void set(Object target, String field, Object value) { set(target.getClass(), target, field, value); }

	static Class<?> gameClass(String name)
	{
		try { return Class.forName(name, true, loader); }
		catch (ClassNotFoundException e) { throw new AssertionError(e); }
	}

	private static Field field(Class<?> c, String name)
	{
		for (; c != null; c = c.getSuperclass())
			try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; }
			catch (NoSuchFieldException e) { }
		throw new AssertionError("no field " + name);
	}

	private static Object get(Class<?> c, Object target, String name)
	{
		try { return field(c, name).get(target); }
		catch (IllegalAccessException e) { throw new AssertionError(e); }
	}

	private static void set(Class<?> c, Object target, String name, Object value)
	{
		try { field(c, name).set(target, value); }
		catch (IllegalAccessException e) { throw new AssertionError(e); }
	}

	interface Condition { boolean holds(); }

	static void waitFor(Condition condition, long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out; scene " + scene() + ", frame " + get("sceneFrame"));
			sleep(10);
		}
	}

	static void waitFrames(int frames)
	{
		int target = (Integer) get("frameCount") + frames;
		waitFor(() -> (Integer) get("frameCount") >= target || scene() == -1, 10000);
	}

	/**
	 * Presses and releases a key once the keypad lock is over, and waits until the game has seen
	 * the release (a key pressed again before that frame counts as still held).
	 */
	static void press(int keyCode)
	{
		int bit = (Integer) call("MissionCanvas", "keyToDirection", keyCode);
		waitFor(() -> (Integer) get("kbdStatus") == 0, 5000);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		waitFrames(2);
		release(keyCode);
		waitFrames(1);
		waitFor(() -> ((Integer) get("keysPrev") & bit) == 0 || scene() == -1, 5000);
	}

	/** Releases a key, unless the MIDlet is gone by then. */
	static void release(int keyCode)
	{
		org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		if (display != null) display.keyReleased(keyCode);
	}

	/** Holds a key for the given number of frames. */
	static void hold(int keyCode, int frames)
	{
		waitFor(() -> (Integer) get("kbdStatus") == 0, 5000);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		waitFrames(frames);
		release(keyCode);
		waitFrames(1);
	}

	/** Holds a key until the condition holds. */
	static void holdUntil(int keyCode, Condition condition, long timeoutMillis)
	{
		waitFor(() -> (Integer) get("kbdStatus") == 0, 5000);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		try { waitFor(condition, timeoutMillis); }
		finally { release(keyCode); }
		waitFrames(1);
	}

	/** Calls one of the game's own static methods. */
	static Object call(String className, String method, Object... args)
	{
		for (java.lang.reflect.Method m : gameClass(className).getDeclaredMethods())
			if (m.getName().equals(method) && m.getParameterCount() == args.length)
				try
				{
					m.setAccessible(true);
					return m.invoke(null, args);
				}
				catch (ReflectiveOperationException e) { throw new AssertionError(e); }
		throw new AssertionError("no method " + method);
	}

	static Object hero() { return get("hero"); }

	static int heroX() { return (Integer) get(hero(), "posX") >> 8; }

	static int heroY() { return (Integer) get(hero(), "posY") >> 8; }

	/** The phone's screen as the game last drew it. */
	static BufferedImage screen()
	{
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
	}

	static void sleep(long millis)
	{
		try { Thread.sleep(millis); }
		catch (InterruptedException e) { throw new AssertionError(e); }
	}
}
