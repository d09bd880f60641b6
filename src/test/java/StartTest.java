import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest
{
	/** The splash's logo and legal pages, then the loading bar, then the main menu. */
	@Test
	public void theMidletShowsTheSplashLoadsAndOpensTheMenu()
	{
		GameDriver.start();
		Object canvas = GameDriver.get("cMIDlet", "canvas");
		GameDriver.waitFor(() -> org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == canvas, 5000);
		GameDriver.waitFor(() -> (Integer) GameDriver.get("sceneFrame") >= 5, 10000);
		assertEquals(GameDriver.SPLASHSCREEN, GameDriver.scene());
		assertFalse("a splash frame threw", (Boolean) GameDriver.get("painting"));
		// the logo (image 5) stands at (3, 29) on the white splash page
		assertEquals(0xFF007800, GameDriver.screen().getRGB(10, 35));
		// the legal pages: the font is loaded, the legal logo (image 6) on pages 2 and 3
		GameDriver.waitFor(() -> (Integer) GameDriver.get("sceneFrame") >= 32, 10000);
		assertEquals(0xFF007800, GameDriver.screen().getRGB(50, 15));
		GameDriver.waitFor(() -> GameDriver.scene() == GameDriver.LOADING, 10000);
		GameDriver.waitFor(() -> (Integer) GameDriver.get("loadCompletion") == 100, 10000);
		GameDriver.waitFor(() -> GameDriver.scene() == GameDriver.MENU, 10000);
		// New Game is chosen on the first play
		assertEquals("New Game", ((String[]) GameDriver.get("mainOptions"))[(Integer) GameDriver.get("curSelIdx")]);
	}
}
