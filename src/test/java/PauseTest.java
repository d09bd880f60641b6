import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pausing the MIDlet, hiding the canvas, the briefing and the pause menu. */
public class PauseTest
{
	/** A paused MIDlet stops the game; resumed, it goes on where it was. */
	@Test
	public void pausingAndResumingTheMidletContinuesThePlay() throws Exception
	{
		GameDriver.startMission(1, 0);
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.heroX() > 60, 5000);
		MIDletBridge.getMIDletAccess().pauseApp();
		GameDriver.waitFrames(3);
		int x = GameDriver.heroX();
		GameDriver.hold(GameDriver.RIGHT, 10);
		assertEquals(x, GameDriver.heroX());
		MIDletBridge.getMIDletAccess().startApp();
		// the pause menu opened while the game was hidden; Resume goes on from the same place
		GameDriver.waitFor(() -> GameDriver.scene() == GameDriver.PAUSE, 5000);
		assertEquals(false, GameDriver.get("paused"));
		GameDriver.press('5');
		assertEquals(GameDriver.INGAME, GameDriver.scene());
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.heroX() > x + 20, 5000);
		GameDriver.waitFrames(1);
		// hiding the canvas opens the pause menu; showing it again keeps it
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		Object canvas = GameDriver.get("cMIDlet", "canvas");
		display.setCurrent(new Form("other"));
		GameDriver.waitFor(() -> GameDriver.scene() == GameDriver.PAUSE, 5000);
		display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
		GameDriver.waitFrames(3);
		assertEquals(GameDriver.PAUSE, GameDriver.scene());
	}

	/** The briefing shows the Veteran note and the no-weapon note, then play starts. */
	@Test
	public void theBriefingShowsTheMissionNotes()
	{
		assertEquals(0, briefingNotePixels(2, 0));
		assertTrue(briefingNotePixels(2, 1) > 20);
		assertTrue(briefingNotePixels(6, 0) > 20);
		assertTrue(briefingNotePixels(9, 1) > 20);
		GameDriver.waitFor(() -> GameDriver.scene() == GameDriver.INGAME, 10000);
		assertEquals(9, GameDriver.get("missionIdx"));
		assertTrue(((Object[]) GameDriver.get("entities"))[0] == GameDriver.hero());
	}

	/** Green pixels of the note lines (y 40 to 60) on the briefing of a mission. */
	static int briefingNotePixels(int mission, int difficulty)
	{
		GameDriver.toMenu();
		GameDriver.set("missionIdx", mission);
		GameDriver.set("difficulty", difficulty);
		GameDriver.set("sceneFrame", 0);
		GameDriver.set("scene", GameDriver.BRIEFING);
		GameDriver.waitFor(() -> (Integer) GameDriver.get("sceneFrame") >= 2, 5000);
		int count = 0;
		for (int y = 40; y < 62; y++)
			for (int x = 0; x < 101; x++)
				if ((GameDriver.screen().getRGB(x, y) & 0xFFFFFF) == 0x00FF00) count++;
		return count;
	}

	/** The soft keys open the pause menu: Resume, Options (and back), Menu. */
	@Test
	public void thePauseMenuResumesOpensOptionsAndLeadsToTheMenu()
	{
		GameDriver.startMission(1, 0);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(GameDriver.PAUSE, GameDriver.scene());
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.UP);
		assertEquals(1, GameDriver.get("curSelIdx"));
		GameDriver.press('5');
		assertEquals(GameDriver.MENU, GameDriver.scene());
		assertEquals(1, GameDriver.get("menuState"));
		GameDriver.set("curSelIdx", 2);
		GameDriver.press(GameDriver.SEND);
		assertEquals(GameDriver.PAUSE, GameDriver.scene());
		assertEquals(0, GameDriver.get("curSelIdx"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(GameDriver.INGAME, GameDriver.scene());
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.heroX() > 60, 5000);

		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(GameDriver.PAUSE, GameDriver.scene());
		GameDriver.press('8');
		GameDriver.press('8');
		GameDriver.press('5');
		assertEquals(GameDriver.MENU, GameDriver.scene());
		assertEquals(0, GameDriver.get("menuState"));
	}
}
