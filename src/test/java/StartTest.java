import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest
{
	@Test
	public void theMidletStartsTheCanvasAndItsSplash()
	{
		GameDriver.start();
		Object canvas = GameDriver.get("cMIDlet", "canvas");
		GameDriver.waitFor(() -> org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == canvas, 5000);
		GameDriver.waitFor(() -> (Integer) GameDriver.get("sceneFrame") >= 5 || GameDriver.scene() != GameDriver.SPLASHSCREEN, 10000);
		GameDriver.waitFrames(2);
		assertFalse("a splash frame threw", (Boolean) GameDriver.get("painting"));
		// the logo (image 5) stands at (3, 29) on the white splash page
		if (GameDriver.scene() == GameDriver.SPLASHSCREEN && (Integer) GameDriver.get("sceneFrame") < 10)
			assertEquals(0xFF007800, GameDriver.screen().getRGB(10, 35));
	}
}
