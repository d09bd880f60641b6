import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hero's moves, falls, and death at a checkpoint, played with the keys. */
public class MovementTest
{
	static int flags() { return (Integer) GameDriver.get(GameDriver.hero(), "stateFlags"); }

	/** Walk, turn, crouch and stand, jump (mission 1). */
	@Test
	public void walkTurnCrouchAndJump()
	{
		GameDriver.startMission(1, 0);
		int x = GameDriver.heroX();
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.heroX() >= x + 20, 5000);
		GameDriver.settle();
		GameDriver.press(GameDriver.LEFT);
		assertTrue(GameDriver.heroFacesLeft());
		GameDriver.press('8');
		assertEquals(1, flags() & 1);
		GameDriver.holdUntil('4', () -> GameDriver.heroX() < x + 10, 5000);
		assertEquals(1, flags() & 1);
		GameDriver.press(GameDriver.UP);
		assertEquals(0, flags() & 1);
		GameDriver.settle();
		GameDriver.press(GameDriver.RIGHT);
		assertFalse(GameDriver.heroFacesLeft());
		int start = GameDriver.heroX(), floor = GameDriver.heroY();
		int[] top = { floor };
		GameDriver.press('2');
		GameDriver.waitFor(() -> { top[0] = Math.min(top[0], GameDriver.heroY()); return GameDriver.heroState() == 0; }, 5000);
		assertTrue(top[0] <= floor - 6);
		assertEquals(floor, GameDriver.heroY());
		assertTrue(GameDriver.heroX() >= start + 40);
	}

	/** A fall of more than seven half-tiles hurts (mission 7). */
	@Test
	public void aLongFallHurts()
	{
		GameDriver.startMission(7, 0);
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.heroY() > 127, 10000);
		GameDriver.waitFor(() -> GameDriver.heroY() == 191 && GameDriver.heroState() == 0, 3000);
		assertEquals(2, GameDriver.heroTimer());
	}

	/**
	 * Mission 2's course: climb a block, grab a ledge, hang and climb up, hide in the niche, hang
	 * from the bar and shimmy across the pit, a fall that hurts, ladders up, and a fall that kills
	 * after the checkpoint: the mission restarts there and an agent lost is counted.
	 */
	@Test
	public void climbHangShimmyLaddersAndFalls()
	{
		GameDriver.startMission(2, 0);
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.heroX() >= 76, 5000);
		GameDriver.waitFrames(2);
		GameDriver.press(GameDriver.UP);
		GameDriver.waitFor(() -> GameDriver.heroY() == 175, 3000);
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.heroX() >= 138, 5000);
		GameDriver.waitFor(() -> GameDriver.heroY() == 191 && GameDriver.heroState() == 0, 3000);
		// a ledge two tiles up: grab it and hang, then climb up
		GameDriver.press(GameDriver.UP);
		GameDriver.waitFor(() -> GameDriver.heroState() == 8, 3000);
		GameDriver.press(GameDriver.UP);
		GameDriver.waitFor(() -> GameDriver.heroY() == 159 && GameDriver.heroState() == 0, 3000);
		// down the far side to the niche: hidden, the hero can't be seen
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.heroX() >= 226, 8000);
		GameDriver.settle();
		GameDriver.press(GameDriver.UP);
		assertEquals(13, GameDriver.heroState());
		GameDriver.press(GameDriver.RIGHT);
		assertTrue(GameDriver.heroState() != 13);
		// under the bar: grab it and shimmy across the pit, let go on the far side
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.heroX() >= 304, 8000);
		GameDriver.settle();
		GameDriver.press(GameDriver.UP);
		GameDriver.waitFor(() -> GameDriver.heroState() == 8, 3000);
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.heroX() >= 330, 8000);
		assertEquals(4, flags() & 4);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.waitFor(() -> GameDriver.heroY() == 191 && GameDriver.heroState() == 0, 3000);
		assertEquals(0, flags() & 4);
		assertEquals(3, GameDriver.heroTimer());
		// down was held to let go: the hero crouches, up stands
		assertEquals(1, flags() & 1);
		GameDriver.press(GameDriver.UP);
		assertEquals(0, flags() & 1);
		// through the checkpoint to the high ladder and up
		GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.heroX() >= 418, 5000);
		GameDriver.settle();
		assertEquals(410 << 8, GameDriver.get("scrollX"));
		GameDriver.press(GameDriver.UP);
		GameDriver.waitFor(() -> GameDriver.heroState() == 14, 3000);
		GameDriver.holdUntil(GameDriver.UP, () -> GameDriver.heroY() == 79 && GameDriver.heroState() == 0, 8000);
		// off the left end: fourteen half-tiles down kill
		GameDriver.holdUntil(GameDriver.LEFT, () -> GameDriver.heroY() > 79, 5000);
		GameDriver.waitFor(() -> GameDriver.heroState() == 17, 5000);
		assertEquals(0, GameDriver.heroTimer());
		GameDriver.waitFor(() -> GameDriver.heroState() == 0 && GameDriver.heroTimer() == 3, 5000);
		assertEquals(1, ((int[]) GameDriver.get("stats"))[4]);
		assertTrue(Math.abs(GameDriver.heroX() - 410) <= 4);
		assertEquals(191, GameDriver.heroY());
	}
}
