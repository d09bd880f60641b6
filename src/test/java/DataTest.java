/*
 * Checks the loaded game data through the game's own static state, read by reflection once toMenu
 * has finished loading. It walks the thirteen frame sets, the tile images and the tile table. Then
 * it loads each of missions 1 to 9 with the game's own map and script loaders, checking that every
 * map byte is a valid tile index and that the hero, entity 0, starts on solid ground.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** The shipped data, loaded by the game's own loaders as MissionCanvas calls them. */
public class DataTest
{
	@Test
	public void everyFrameSetTileMapAndScriptLoads()
	{
		GameDriver.toMenu();
		// the animations the code asks of each frame set (hero 40, guard 15, ...)
		int[] anims = { 40, 15, 1, 1, 3, 3, 6, 1, 4, 1 };
		for (int set = 0; set < 13; set++)
		{
			Object frameSet = Array.get(GameDriver.get("FrameSet", "instances"), set);
			Object[] images = (Object[]) GameDriver.get(frameSet, "images");
			// Sets 11 and 12 need at least two images; every other set needs one.
			assertTrue("frame set " + set, images.length >= (set >= 10 && set != 10 ? 2 : 1));
			for (Object image : images) assertNotNull("frame set " + set, image);
			if (set < anims.length)
				assertTrue("frame set " + set, ((short[]) GameDriver.get(frameSet, "frameTable")).length / 2 >= anims[set]);
		}
		int nTiles = (Integer) GameDriver.get("nTiles");
		Object[] tiles = (Object[]) GameDriver.get("mapTiles");
		for (int t = 0; t < nTiles; t++) assertNotNull("tile " + t, tiles[t]);
		assertEquals(60, ((byte[]) GameDriver.get("mapTileTbl")).length);
		assertNotNull(GameDriver.get("f2Img"));

		for (int mission = 1; mission <= 9; mission++)
		{
			GameDriver.set("missionIdx", mission);
			GameDriver.call("MissionCanvas", "loadMap");
			for (byte tile : (byte[]) GameDriver.get("mapData")) assertTrue("mission " + mission, tile >= 0 && tile < nTiles);
			// Cleared first so each script puts the hero at its own start, not at a checkpoint.
			GameDriver.call("MissionCanvas", "resetSpriteInfoTable");
			GameDriver.call("MissionCanvas", "loadLevelScript");
			Object[] entities = (Object[]) GameDriver.get("entities");
			assertTrue("mission " + mission, entities[0] == GameDriver.hero());
			// the hero stands on solid ground: the tile under its feet is solid
			int under = (Integer) GameDriver.call("MissionCanvas", "tileAtPixel", GameDriver.heroX(), GameDriver.heroY() + 1);
			assertTrue("mission " + mission + " ground " + under, under == 8 || under == 10 || under == 12 || under == 15);
		}
		// Put back so later tests find mission 1.
		GameDriver.set("missionIdx", 1);
	}
}
