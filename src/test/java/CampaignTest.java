import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The end of the campaign and its reward. */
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
}
