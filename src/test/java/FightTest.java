import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hero's shots and grab, and the guards, turret and mines. */
public class FightTest
{
	static int[] stats() { return (int[]) GameDriver.get("stats"); }

	static Object actor(int type)
	{
		for (Object e : (Object[]) GameDriver.get("entities"))
			if (e != null && (Integer) GameDriver.get(e, "type") == type) return e;
		return null;
	}

	static int intOf(Object actor, String field) { return (Integer) GameDriver.get(actor, field); }

	/** A guard patrols; two shots of the hero kill him. The next guard sees the hero and shoots. */
	@Test
	public void guardsPatrolFallToTwoShotsAndShoot()
	{
		GameDriver.startMission(3, 0);
		Object[] guards = { null, null };
		for (Object e : (Object[]) GameDriver.get("entities"))
			if (e != null && (Integer) GameDriver.get(e, "type") == 458754) guards[guards[0] == null ? 0 : 1] = e;
		// guards move when near the screen
		GameDriver.holdUntil(GameDriver.RIGHT, () -> intOf(guards[0], "posX") >> 8 != 200, 10000);
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.heroX() >= (intOf(guards[0], "posX") >> 8) - 56, 10000);
		GameDriver.settle();
		assertTrue(intOf(guards[0], "posX") >> 8 > 200);
		for (int i = 0; i < 12 && intOf(guards[0], "timer") > 0; i++)
			GameDriver.press('5');
		assertTrue(stats()[0] >= 2);
		assertEquals(0, intOf(guards[0], "timer"));
		assertEquals(1, stats()[1]);
		// on to the next guard: he sees the hero, then shoots or raises the alarm
		GameDriver.holdUntil(GameDriver.RIGHT, () -> intOf(guards[1], "state") != 18, 20000);
		GameDriver.settle();
		GameDriver.waitFor(() -> GameDriver.heroTimer() < 3 || (Integer) GameDriver.get("Actor", "alertLevel") > 0, 10000);
	}

	/** Shots stop at a wall. */
	@Test
	public void aShotStopsAtAWall()
	{
		GameDriver.startMission(1, 0);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.settle();
		GameDriver.press('5');
		Object[] impact = { null };
		Object impactSet = java.lang.reflect.Array.get(GameDriver.get("FrameSet", "instances"), 7);
		GameDriver.waitFor(() -> {
			for (Object e : (Object[]) GameDriver.get("entities"))
				if (e != null && GameDriver.get(e, "sprite") == impactSet) impact[0] = e;
			return impact[0] != null;
		}, 5000);
		assertEquals(1, stats()[0]);
		// the wall is the map's first column: the shot ends at its edge, 16 px
		assertEquals(16, intOf(impact[0], "posX") >> 8);
	}

	/** No weapon in mission 6; dropping onto a sleeping guard knocks him out, unhurt. */
	@Test
	public void noShotInMissionSixAndADropStunsAGuard()
	{
		GameDriver.startMission(6, 0);
		GameDriver.press('5');
		GameDriver.waitFrames(10);
		assertEquals(0, stats()[0]);
		assertTrue(actor(15) == null);
		Object guard = actor(458754);
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.heroY() > 79, 10000);
		GameDriver.settle();
		assertEquals(21, intOf(guard, "state"));
		assertEquals(1, stats()[2]);
		assertEquals(3, GameDriver.heroTimer());
	}

	/** A turret fires a burst at the hero; a mine kills him. */
	@Test
	public void aTurretFiresABurstAndAMineKills()
	{
		GameDriver.startMission(4, 0);
		Object turret = actor(196612);
		GameDriver.holdUntil(GameDriver.RIGHT, () -> intOf(turret, "state") == 33 || GameDriver.heroX() > 200, 20000);
		GameDriver.waitFor(() -> intOf(turret, "state") == 33, 10000);
		GameDriver.waitFor(() -> GameDriver.heroTimer() < 3, 5000);

		GameDriver.startMission(9, 0);
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.heroState() == 17, 10000);
		assertTrue(GameDriver.heroTimer() <= 0);
		assertTrue(Math.abs(GameDriver.heroX() - 150) < 24);
	}
}
