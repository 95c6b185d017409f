/*
 * Drives the hero on the map with simulated key presses after a new game. The tests check wall
 * collision, the map edge and bounds, the follower's trail, the mount, a wandering actor and the
 * map music. place sets the position and clears historyCount, so movement is measured from a known
 * spot.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class WalkTest
{
	Hero hero;

	@Before
	public void setUp() throws Exception
	{
		GameFixture.newGame();
		hero = Game.player;
		GameFixture.ticks(2);
	}

	void place(int x, int y)
	{
		hero.setPosition((short)x, (short)y);
		hero.historyCount = 0;
	}

	@Test
	public void aWallStopsTheHeroWhoSlidesAlongItAndPastItsCorner()
	{
		// the wall stands at x 160..175 from y 48 to 159
		place(150, 120);
		// After two presses toward the wall x stays at 150 while y grows, so a blocked move turns
		// into a slide along the wall; twelve more presses carry the hero past the wall's lower
		// end at y 159.
		GameFixture.press(-4, 2);
		assertEquals("stopped before the wall", 150, hero.attrs[8]);
		assertTrue("slid along it", hero.attrs[9] > 120);
		GameFixture.press(-4, 12);
		assertTrue("past the corner and on", hero.attrs[8] > 176 && hero.attrs[9] >= 160);
	}

	@Test
	public void theMapEdgeAndTheBoundsHoldTheHeroIn()
	{
		place(40, 200);
		GameFixture.press(-3, 10);
		assertTrue(hero.attrs[8] >= 16);
		// With bounds {30, 30, 300, 300}, pressing -3 from x 40 stops at exactly 30, inside the
		// map edge that held the hero at 16 or more.
		Game.bounds = new short[] { 30, 30, 300, 300 };
		place(40, 200);
		GameFixture.press(-3, 10);
		assertEquals(30, hero.attrs[8]);
	}

	@Test
	public void theFollowerWalksOnTheLeadersTrail()
	{
		Hero follower = Game.party[1];
		place(40, 200);
		GameFixture.press(-2, 8);
		assertTrue(hero.attrs[9] > 260);
		assertEquals(40, follower.attrs[8]);
		assertTrue("behind the leader", follower.attrs[9] < hero.attrs[9] && follower.attrs[9] > 200);
		// The follower takes its y from entry 1 of the leader's positionHistory.
		assertEquals(hero.positionHistory[1], follower.attrs[9]);
	}

	@Test
	public void theMountNeedsProgressAndDismountsOnlyWhereTheGroundAllows()
	{
		GameFixture.press(Canvas.KEY_POUND, 1);
		assertEquals(" 你还没有坐骑 ", ((String[])hero.messages.lastElement())[0]);
		assertFalse(hero.useSecondaryAnim);

		// progress[30] at 100 allows the mount; the ride also raises prompt 0, which is reset so
		// the later presses are not read against it.
		Game.progress[30] = 100;
		GameFixture.press(Canvas.KEY_POUND, 1);
		assertTrue(hero.useSecondaryAnim);
		assertTrue(hero.attrs[3] == 14 || hero.attrs[3] == 15);
		assertEquals("the spent trial quota shows the purchase", 0, GameState.promptId);
		GameState.promptId = -1;

		place(400, 300); // ground that only a mount may cross
		GameFixture.press(Canvas.KEY_POUND, 1);
		// Dismounting on that ground is refused, so the hero stays mounted.
		assertTrue(hero.useSecondaryAnim);
		GameState.promptId = -1;
		place(100, 100);
		GameFixture.press(Canvas.KEY_POUND, 1);
		assertFalse(hero.useSecondaryAnim);
		// On plain ground the hero dismounts and attrs[3] returns to 0.
		assertEquals(0, hero.attrs[3]);
	}

	@Test
	public void theWandererStaysInItsBoxAndAnActionStartsOnce()
	{
		CombatActor wanderer = (CombatActor)Game.getActor(3);
		int moved = 0;
		for (int i = 0; i < 600; i++)
		{
			int x = wanderer.attrs[8], y = wanderer.attrs[9];
			GameFixture.ticks(1);
			moved += Math.abs(wanderer.attrs[8] - x) + Math.abs(wanderer.attrs[9] - y);
			// Every tick the wanderer stays within 32 by 24 of its posX and posY, with 2 pixels of
			// slack.
			assertTrue(Math.abs(wanderer.attrs[8] - wanderer.posX) <= 32 + 2 && Math.abs(wanderer.attrs[9] - wanderer.posY) <= 24 + 2);
		}
		assertTrue("it wandered", moved > 20);

		Actor standing = Game.getActor(4);
		assertTrue(standing.animDone);
		assertEquals("its action ran", 1, Game.flags[10]);
		// Clearing flag 10 and running five more ticks checks that the action does not run a
		// second time.
		Game.flags[10] = 0;
		GameFixture.ticks(5);
		assertEquals("and only once", 0, Game.flags[10]);
	}

	@Test
	public void theMapsMusicLoops() throws Exception
	{
		assertNotNull(Game.soundPlayer);
		assertEquals(javax.microedition.media.Player.STARTED, Game.soundPlayer.getState());
	}
}
