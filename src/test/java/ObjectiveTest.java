import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Alarms, terminals, the scanner, a lift, and the exit. */
public class ObjectiveTest
{
	static int[] stats() { return (int[]) GameDriver.get("stats"); }

	static int alertLevel() { return (Integer) GameDriver.get("Actor", "alertLevel"); }

	static Object actor(int type) { return FightTest.actor(type); }

	/** A trigger raises the alarm: counted, with its icon and the flashing frame. */
	@Test
	public void aTriggerRaisesTheAlarm()
	{
		GameDriver.startMission(7, 0);
		GameDriver.holdUntil(GameDriver.RIGHT, () -> alertLevel() > 0, 10000);
		assertEquals(1, stats()[3]);
		GameDriver.waitFrames(2);
		int frame = GameDriver.screen().getRGB(0, 40) & 0xFFFFFF, icon = GameDriver.screen().getRGB(74, 5) & 0xFFFFFF;
		assertTrue(Integer.toHexString(frame), frame == 0xFF0000 || frame == 0xFFFF00);
		assertTrue(Integer.toHexString(icon), icon == 0xFF0000 || icon == 0xFFFF00);
	}

	/** On Veteran the alarm shows "DETECTED!" and restarts the mission, counting an agent lost. */
	@Test
	public void onVeteranDetectionRestartsTheMission()
	{
		GameDriver.startMission(7, 1);
		GameDriver.holdUntil(GameDriver.RIGHT, () -> alertLevel() > 0, 10000);
		GameDriver.waitFor(() -> stats()[4] == 1, 10000);
		GameDriver.waitFrames(2);
		assertTrue(GameDriver.heroX() < 40);
		assertEquals(0, alertLevel());
	}

	/** A terminal with event 400 raises the alarm. */
	@Test
	public void aTerminalRaisesTheAlarm()
	{
		GameDriver.startMission(4, 0);
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.heroX() >= 84, 5000);
		GameDriver.settle();
		GameDriver.press('5');
		GameDriver.waitFor(() -> alertLevel() > 0, 3000);
		assertEquals(1, stats()[3]);
	}

	/** A terminal (301) calls the lift down; the hero rides it up and walks to the exit (500). */
	@Test
	public void aTerminalCallsTheLiftAndTheExitEndsTheMission()
	{
		GameDriver.startMission(5, 0);
		Object lift = actor(10);
		assertEquals(79, (Integer) GameDriver.get(lift, "posY") >> 8);
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.heroX() >= 224, 5000);
		GameDriver.settle();
		GameDriver.press('5');
		GameDriver.waitFor(() -> ((Integer) GameDriver.get(lift, "posY") >> 8) == 191, 5000);
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.heroX() >= 282, 5000);
		GameDriver.waitFor(() -> GameDriver.heroY() < 150, 5000);
		GameDriver.waitFor(() -> GameDriver.heroY() == 79 && GameDriver.heroState() == 0, 5000);
		// a fall whose start was used up (by a drop onto a guard) ends on the lift unhurt
		GameDriver.set("paused", true);
		GameDriver.waitFrames(2);
		Object hero = GameDriver.hero();
		GameDriver.set(hero, "posY", (Integer) GameDriver.get(hero, "posY") - 512);
		GameDriver.set(hero, "stateFlags", 0x10);
		GameDriver.set(hero, "fallStartY", -1);
		GameDriver.set("paused", false);
		GameDriver.waitFrames(10);
		assertEquals(3, GameDriver.heroTimer());
		GameDriver.settle();
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.scene() != GameDriver.INGAME, 10000);
		assertEquals(GameDriver.MISSIONEND, GameDriver.scene());
	}

	/** The scanner: its icon shows; alone it raises the alarm, with a grabbed guard it fires 500. */
	@Test
	public void theScannerNeedsAGrabbedGuard()
	{
		GameDriver.startMission(6, 0);
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.heroX() >= 402, 10000);
		GameDriver.settle();
		GameDriver.waitFrames(2);
		int icon = GameDriver.screen().getRGB(5, 66) & 0xFFFFFF;
		assertTrue(Integer.toHexString(icon), icon == 0xFFFF00 || icon == 0xFFFFFF);
		GameDriver.press('5');
		GameDriver.waitFor(() -> alertLevel() > 0, 3000);
		assertEquals(GameDriver.INGAME, GameDriver.scene());

		GameDriver.startMission(6, 0);
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.heroX() >= 386, 10000);
		GameDriver.settle();
		GameDriver.press('5');
		GameDriver.waitFor(() -> GameDriver.scene() != GameDriver.INGAME, 3000);
		// the guard dropped on by the way, and the one grabbed at the scanner
		assertEquals(2, stats()[2]);
		assertEquals(GameDriver.MISSIONEND, GameDriver.scene());
	}
}
