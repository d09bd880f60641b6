import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J17 and J19: the end of the campaign and its reward; the music. */
public class CampaignTest
{
	/** Uses mission 9's terminal, next to the start. */
	static void finishMissionNine()
	{
		GameDriver.startMission(9, 0);
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.heroX() >= 84, 5000);
		GameDriver.settle();
		GameDriver.press('5');
		GameDriver.waitFor(() -> GameDriver.scene() == GameDriver.DEBRIEFING, 10000);
	}

	/** After mission 9 the new difficulty is announced and unlocked, and chosen in the menu. */
	@Test
	public void theLastMissionUnlocksVeteran()
	{
		finishMissionNine();
		assertEquals(10, GameDriver.get("missionIdx"));
		assertEquals(1, GameDriver.get("maxDifficulty"));
		GameDriver.press(GameDriver.SEND);
		assertEquals(GameDriver.DEBRIEFINGREWARD, GameDriver.scene());
		GameDriver.press(GameDriver.SEND);
		GameDriver.waitFor(() -> GameDriver.scene() == GameDriver.MENU, 10000);
		assertEquals(2, GameDriver.get("menuState"));
		assertEquals(1, GameDriver.get("difficulty"));
		assertEquals(1, GameDriver.get("missionIdx"));
	}

	static Object playerOf(int track)
	{
		return GameDriver.get(((Object[]) GameDriver.get("mzMidiPlayers"))[track], "player");
	}

	/** Each track the game starts plays through the media API while the sound is on; none while off. */
	@Test
	public void musicPlaysOnlyWithTheSoundOn()
	{
		GameDriver.toMenu();
		// the title track runs in the menu
		assertEquals(7, GameDriver.get("nCurrPlayer"));
		assertEquals(javax.microedition.media.Player.STARTED, ((javax.microedition.media.Player) playerOf(7)).getState());
		// sound off in the options
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.SEND);
		GameDriver.press(GameDriver.SEND);
		assertEquals(false, GameDriver.get("bSound"));
		finishMissionNine();
		assertNull(playerOf(9));
		// sound on again
		GameDriver.toMenu();
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.SEND);
		GameDriver.press(GameDriver.SEND);
		assertEquals(true, GameDriver.get("bSound"));
		finishMissionNine();
		assertEquals(9, GameDriver.get("nCurrPlayer"));
		assertNotNull(playerOf(9));
		assertTrue(((javax.microedition.media.Player) playerOf(9)).getState() >= javax.microedition.media.Player.PREFETCHED);
	}
}
