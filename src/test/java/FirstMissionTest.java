import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From the splash through New Game into mission 1, played to its debriefing and on to mission 2. */
public class FirstMissionTest
{
	@Test
	public void newGamePlaysTheFirstMissionToItsDebriefing()
	{
		GameDriver.start();
		GameDriver.waitFor(() -> GameDriver.scene() == GameDriver.LOADING, 20000);
		GameDriver.waitFor(() -> GameDriver.scene() == GameDriver.MENU, 20000);
		// New Game is chosen on the first play
		GameDriver.press(GameDriver.SEND);
		GameDriver.waitFor(() -> GameDriver.scene() == GameDriver.INGAME, 10000);
		assertEquals(1, GameDriver.get("missionIdx"));
		// walk to the block, climb it, walk on to the exit
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.heroX() >= 120, 10000);
		GameDriver.press(GameDriver.UP);
		GameDriver.waitFor(() -> GameDriver.heroY() == 111, 5000);
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.scene() != GameDriver.INGAME, 20000);
		GameDriver.waitFor(() -> GameDriver.scene() == GameDriver.DEBRIEFING, 10000);
		assertEquals(2, GameDriver.get("missionIdx"));
		assertEquals(2, ((int[]) GameDriver.get("unlocked"))[0]);
		// the debriefing shows the mission's stats, the time running; a key opens the next briefing
		assertTrue(((int[]) GameDriver.get("stats"))[5] > 0);
		int lit = 0;
		for (int y = 18; y < 66; y++)
			for (int x = 0; x < 101; x++)
				if ((GameDriver.screen().getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) lit++;
		assertTrue("the stat lines are drawn", lit > 100);
		GameDriver.press(GameDriver.SEND);
		GameDriver.waitFor(() -> GameDriver.scene() == GameDriver.INGAME, 10000);
		assertEquals(2, GameDriver.get("missionIdx"));
	}
}
