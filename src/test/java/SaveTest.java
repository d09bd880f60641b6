/*
 * Drives one play through exit and restart: it unlocks missions, starts mission 3 from New Game,
 * turns sound off in the pause menu's Options, then chooses Exit and waits until the MIDlet is
 * gone. After a restart, the new MIDlet's menu must preselect Continue, keep sound off and the
 * unlocked array, and Continue must reopen mission 3.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Progress is saved, Exit ends the MIDlet, and Continue goes on after a restart. */
public class SaveTest
{
	@Test
	public void exitSavesAndContinueGoesOnAfterARestart()
	{
		GameDriver.toMenu();
		// This array is checked again after the restart, so it must be saved on Exit.
		GameDriver.set("unlocked", new int[] { 3, 1, 1 });
		// New Game, mission 3
		GameDriver.press(GameDriver.SEND);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.SEND);
		GameDriver.waitFor(() -> GameDriver.scene() == GameDriver.INGAME, 10000);
		// pause menu, Options: sound off, Back to the pause menu
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press('5');
		GameDriver.press(GameDriver.SEND);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.SEND);
		assertEquals(GameDriver.PAUSE, GameDriver.scene());
		// Exit
		GameDriver.press(GameDriver.UP);
		// Taken before Exit so the old MIDlet can be compared with the new one.
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		GameDriver.press('5');
		// A null context marks the exited MIDlet.
		GameDriver.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, 5000);
		assertEquals(-1, GameDriver.scene());

		GameDriver.restart();
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		GameDriver.waitFor(() -> GameDriver.scene() == GameDriver.MENU, 30000);
		assertEquals("Continue", ((String[]) GameDriver.get("mainOptions"))[(Integer) GameDriver.get("curSelIdx")]);
		assertFalse((Boolean) GameDriver.get("bSound"));
		assertArrayEquals(new int[] { 3, 1, 1 }, (int[]) GameDriver.get("unlocked"));
		GameDriver.press(GameDriver.SEND);
		GameDriver.waitFor(() -> GameDriver.scene() == GameDriver.INGAME, 10000);
		assertEquals(3, GameDriver.get("missionIdx"));
	}
}
