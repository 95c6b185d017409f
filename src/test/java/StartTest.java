/*
 * Starts the game through GameFixture and checks the loaded data, the map state, the two-member
 * party, two drawn pixels, pause handling and the error raised for a missing scene file.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void cmidletLoadsTheDataAndShowsTheHeroOnTheMap() throws Exception
	{
		GameFixture.newGame();
		assertTrue("the loop ticked", GameFixture.ticksWhileRunning >= 5);
		assertEquals(Game.STATE_MAP, Game.gameState);
		assertNotNull(GameDataLoader.monsterStats);
		assertNotNull(Game.animations[1]);
		assertEquals("机关打开了！", Game.strings[2]);
		assertEquals(2, Game.partyCount);
		assertSame(Game.party[0], Game.party[1].leader);
		Hero hero = Game.player;
		assertEquals(64, hero.attrs[8]);
		// the hero's picture stands above its feet, on the screen at its place less the camera
		assertEquals(0xD03030, GameFixture.pixel(hero.attrs[8] - Game.cameraX, hero.attrs[9] - Game.cameraY - 10));
		assertEquals(0x4F9A3A, GameFixture.pixel(100, 250)); // grass
	}

	@Test
	public void pauseStopsTheFramesAndAMissingFileIsReported() throws Exception
	{
		GameFixture.newGame();
		// hideNotify sets Game.paused and showNotify clears it.
		Game.instance.hideNotify();
		assertTrue(Game.paused);
		Game.instance.showNotify();
		assertFalse(Game.paused);
		try
		{
			// A missing scene file raises IOException with the file name as its message.
			Game.loadScene("nothing.bin");
			fail();
		}
		catch (java.io.IOException e)
		{
			assertEquals("nothing.bin", e.getMessage());
		}
	}
}
