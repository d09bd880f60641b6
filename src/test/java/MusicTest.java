import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The music, in a game of its own (a track plays on for its length). */
public class MusicTest
{
	static Object playerOf(int track)
	{
		return GameDriver.get(((Object[]) GameDriver.get("midiPlayers"))[track], "player");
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
		CampaignTest.finishMissionNine();
		assertNull(playerOf(9));
		// sound on again
		GameDriver.toMenu();
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.SEND);
		GameDriver.press(GameDriver.SEND);
		assertEquals(true, GameDriver.get("bSound"));
		CampaignTest.finishMissionNine();
		assertEquals(9, GameDriver.get("nCurrPlayer"));
		assertNotNull(playerOf(9));
		assertTrue(((javax.microedition.media.Player) playerOf(9)).getState() >= javax.microedition.media.Player.PREFETCHED);
	}
}
