/*
 * Drives the menus with key presses and checks the game's fields after each one: curSelIdx for the
 * highlighted entry, menuState for the open menu (0 main, 1 options, 2 difficulty, 4 mission), and
 * scene for whole screens. Each test starts from toMenu, with New Game selected. Help pages and
 * scrolling credits are checked by comparing copies of the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** The main menu, options, help, about and the new-game choices, driven by the phone's keys. */
public class MenuTest
{
	static int selected() { return (Integer) GameDriver.get("curSelIdx"); }

	static int menuState() { return (Integer) GameDriver.get("menuState"); }

	/** Five entries, turning both ways; Options, About and Continue open their screens. */
	@Test
	public void theMainMenuChoosesEachEntry()
	{
		GameDriver.toMenu();
		// toMenu selects entry 1. LEFT goes to 0, and a second LEFT wraps to 4, so there are five
		// entries.
		GameDriver.press(GameDriver.LEFT);
		assertEquals(0, selected());
		GameDriver.press(GameDriver.LEFT);
		assertEquals(4, selected());
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(0, selected());
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.press('3');
		assertEquals(2, selected());
		GameDriver.press('5');
		assertEquals(1, menuState());

		GameDriver.toMenu();
		// Two RIGHTs from entry 1 reach About, entry 3, and UP opens it.
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.UP);
		assertEquals(GameDriver.CREDITS, GameDriver.scene());

		GameDriver.toMenu();
		// Continue plays the mission set here rather than mission 1.
		GameDriver.set("missionIdx", 2);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.press(GameDriver.SEND);
		GameDriver.waitFor(() -> GameDriver.scene() == GameDriver.INGAME, 10000);
		assertEquals(2, GameDriver.get("missionIdx"));
	}

	/** Sound On/Off, Help, Back to the menu, and the setting is saved. */
	@Test
	public void optionsSwitchTheSoundAndSaveIt()
	{
		GameDriver.toMenu();
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.SEND);
		assertEquals(1, menuState());
		// Sound On/Off is the first options entry, and each SEND flips bSound.
		assertEquals(0, selected());
		assertTrue((Boolean) GameDriver.get("bSound"));
		GameDriver.press(GameDriver.SEND);
		assertFalse((Boolean) GameDriver.get("bSound"));
		// with the sound off no track is started
		GameDriver.set("nCurrPlayer", -1);
		GameDriver.call("MissionCanvas", "playTrack", 8);
		assertEquals(-1, GameDriver.get("nCurrPlayer"));
		// Help is options entry 1; UP leaves it for the options menu.
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.SEND);
		assertEquals(GameDriver.HELPTEXT, GameDriver.scene());
		GameDriver.press(GameDriver.UP);
		assertEquals(GameDriver.MENU, GameDriver.scene());
		assertEquals(1, menuState());
		// Entry 2, Back, returns to the main menu.
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.SEND);
		assertEquals(0, menuState());
		// the store holds the setting: loading it back turns the sound off again
		GameDriver.set("bSound", true);
		// Called with false, it reads the stored setting back over the true set just above.
		GameDriver.call("MissionCanvas", "syncRecordStore", false);
		assertFalse((Boolean) GameDriver.get("bSound"));
		// sound on again
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.SEND);
		assertEquals(1, menuState());
		GameDriver.press(GameDriver.SEND);
		assertTrue((Boolean) GameDriver.get("bSound"));
		GameDriver.call("MissionCanvas", "playTrack", 7);
		assertEquals(7, GameDriver.get("nCurrPlayer"));
		GameDriver.press(GameDriver.DOWN);
		assertEquals(0, menuState());
	}

	/** The four help pages turn round, and the way back leads to the options. */
	@Test
	public void helpTurnsItsFourPages()
	{
		GameDriver.toMenu();
		// Opens the options straight away with Help selected.
		GameDriver.set("menuState", 1);
		GameDriver.set("curSelIdx", 1);
		GameDriver.press(GameDriver.SEND);
		assertEquals(GameDriver.HELPTEXT, GameDriver.scene());
		// Copied because the screen image is redrawn each frame.
		BufferedImage first = copy(GameDriver.screen());
		for (int page = 1; page <= 4; page++)
		{
			GameDriver.press(GameDriver.RIGHT);
			// Four pages wrap: after pages 1, 2 and 3, the fourth press comes back to 0.
			assertEquals(page % 4, GameDriver.get("helpTextScreen"));
		}
		// The screen follows the page, so page 1 no longer matches the copy taken on opening.
		GameDriver.press('4');
		assertEquals(1, GameDriver.get("helpTextScreen"));
		assertFalse(same(first, GameDriver.screen()));
		GameDriver.press('5');
		assertEquals(GameDriver.MENU, GameDriver.scene());
		assertEquals(1, menuState());
	}

	/** The credits scroll, with the version of the MIDlet-Version attribute. */
	@Test
	public void aboutScrollsTheCreditsWithTheVersion()
	{
		GameDriver.toMenu();
		GameDriver.set("curSelIdx", 3);
		GameDriver.press(GameDriver.SEND);
		assertEquals(GameDriver.CREDITS, GameDriver.scene());
		assertEquals("1.0.0", GameDriver.get("szVersion"));
		// Two copies taken five frames apart must differ for the text to be moving.
		GameDriver.waitFrames(40);
		BufferedImage before = copy(GameDriver.screen());
		GameDriver.waitFrames(5);
		assertFalse("the credits scroll", same(before, GameDriver.screen()));
		GameDriver.press(GameDriver.SEND);
		assertEquals(GameDriver.MENU, GameDriver.scene());
		assertEquals(0, menuState());
	}

	/** New Game with the difficulties and missions unlocked: choose, go back, choose again. */
	@Test
	public void newGameChoosesDifficultyAndMission()
	{
		GameDriver.toMenu();
		// Difficulty 1 may be chosen, and missions 1 to 3 are reached on difficulty 0.
		GameDriver.set("maxDifficulty", 1);
		GameDriver.set("unlocked", new int[] { 3, 1, 1 });
		GameDriver.press(GameDriver.SEND);
		assertEquals(2, menuState());
		assertEquals(1, GameDriver.get("missionIdx"));
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, GameDriver.get("difficulty"));
		// DOWN backs out of the difficulty choice to the main menu.
		GameDriver.press(GameDriver.DOWN);
		assertEquals(0, menuState());
		GameDriver.set("curSelIdx", 1);
		GameDriver.press(GameDriver.SEND);
		GameDriver.press(GameDriver.LEFT);
		assertEquals(0, GameDriver.get("difficulty"));
		// SEND confirms difficulty 0 and opens the mission choice.
		GameDriver.press(GameDriver.SEND);
		assertEquals(4, menuState());
		// missions 1..3 are reached; turning wraps within them
		GameDriver.press(GameDriver.LEFT);
		// LEFT wrapped from mission 1 to 3, the last one reached; RIGHT from 3 wraps back to 1.
		assertEquals(3, GameDriver.get("missionIdx"));
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, GameDriver.get("missionIdx"));
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(2, GameDriver.get("missionIdx"));
		GameDriver.press(GameDriver.DOWN);
		assertEquals(2, menuState());
		// One SEND confirms the difficulty, the next confirms the mission.
		GameDriver.press(GameDriver.SEND);
		GameDriver.press(GameDriver.SEND);
		GameDriver.waitFor(() -> GameDriver.scene() == GameDriver.INGAME, 10000);
		assertEquals(2, GameDriver.get("missionIdx"));
		assertEquals(0, GameDriver.get("difficulty"));
	}

	static BufferedImage copy(BufferedImage image)
	{
		// Drawn into a new ARGB image so later frames leave the copy as it was.
		BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		copy.getGraphics().drawImage(image, 0, 0, null);
		return copy;
	}

	static boolean same(BufferedImage a, BufferedImage b)
	{
		// Only the top-left 101 by 80 pixels are compared, and the first difference returns false.
		for (int y = 0; y < 80; y++)
			for (int x = 0; x < 101; x++)
				if (a.getRGB(x, y) != b.getRGB(x, y)) return false;
		return true;
	}
}
