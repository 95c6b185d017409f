/*
 * Checks map events through the game loop: stepping onto triggers, a scripted actor walking its
 * path, and the key sequence challenge. walkTo places the hero and runs one frame so the trigger
 * check sees the new spot, and further frames let events start and run. The challenge tests press
 * keys with GameFixture.press and call GameFixture.pixel to paint a frame, which also moves the
 * hint on. They then check CodeChallenge's state and that the active event is cleared.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class EventTest
{
	Hero hero;

	@Before
	public void setUp() throws Exception
	{
		GameFixture.newGame();
		hero = Game.player;
		GameFixture.ticks(2);
	}

	void walkTo(int x, int y)
	{
		hero.setPosition((short)x, (short)y);
		GameFixture.ticks(1);
	}

	@Test
	public void aTriggerFiresItsEventOnceAndTheNextReleasesIt()
	{
		// Starts outside the trigger so that stepping in later is a new entry, and the frames here
		// fire nothing.
		walkTo(300, 250);
		GameFixture.ticks(3);
		assertEquals(0, Game.progress[30]);
		walkTo(300, 300); // the mount's trigger
		GameFixture.ticks(1);
		assertEquals(100, Game.progress[30]);
		Actor first = Game.activeActor;
		assertEquals(15, first.attrs[1]);
		// Clearing the progress shows that the trigger does not fire again while the hero stays on
		// it.
		Game.progress[30] = 0;
		GameFixture.ticks(5);
		assertEquals("not again while the hero stays inside", 0, Game.progress[30]);

		walkTo(60, 140); // fires another trigger, which starts a battle
		// The earlier actor is marked done with flag 256 and loses flag 8 once the next trigger
		// takes over.
		assertTrue(first.hasFlags(256));
		assertFalse(first.hasFlags(8));
		GameFixture.ticks(2);
		assertEquals(17, Game.activeActor.attrs[1]);
		assertEquals(Game.STATE_BATTLE, Game.gameState);
	}

	@Test
	public void aScriptMovesItsActorAlongThePathAndEnds()
	{
		Actor walker = Game.getActor(5);
		walkTo(120, 300);
		GameFixture.ticks(2);
		assertEquals(0, Game.scriptIndex);
		// After 30 frames the walker is between x 220 and 280, on its way to the next record at y
		// 300.
		GameFixture.ticks(30); // half way to the second record
		assertTrue(walker.attrs[8] > 220 && walker.attrs[8] < 280);
		assertEquals(300, walker.attrs[9]);
		assertEquals("the record names the hero's health bar", 1, Game.hpBarTarget);
		// Gives enough frames to finish the path, after which everything the script set is cleared
		// again.
		GameFixture.ticks(100);
		assertEquals(-1, walker.pathId);
		assertEquals(-1, Game.scriptIndex);
		assertNull(Game.activeEvent);
		assertEquals(300, walker.attrs[8]);
		assertEquals(340, walker.attrs[9]);
		assertEquals(-1, Game.hpBarTarget);
	}

	@Test
	public void theCodeChallengeTakesItsKeysRefusesAWrongOneAndFinishes()
	{
		walkTo(60, 300);
		GameFixture.ticks(2);
		assertTrue(CodeChallenge.active);
		CodeChallenge c = CodeChallenge.instance;
		int x = hero.attrs[8];
		GameFixture.press(Canvas.KEY_NUM2, 1);
		GameFixture.press(-4, 1); // right: no, '4' is next
		assertTrue(GameScreens.messageShowing);
		assertEquals(1, c.sequencePos);
		GameFixture.press(Canvas.KEY_NUM5, 1); // closes the message only
		assertFalse(GameScreens.messageShowing);
		GameFixture.press(-3, 1); // left stands for '4'
		GameFixture.press(Canvas.KEY_NUM6, 1);
		GameFixture.press(Canvas.KEY_NUM8, 1);
		assertEquals(1, c.currentStep);
		assertEquals("the hero stood still", x, hero.attrs[8]);
		GameFixture.press(-6, 1); // 'a': the left soft key
		GameFixture.press(-7, 1); // 'b': the right soft key
		assertTrue(c.solved);
		// Twelve paints let the hint run through its end text.
		for (int i = 0; i < 12; i++)
			GameFixture.pixel(0, 0); // the hint shows the end text, then finishes
		GameFixture.ticks(1);
		assertFalse(CodeChallenge.active);
		assertTrue(c.hasFlags(256));
		assertNull(Game.activeEvent);
	}

	@Test
	public void theAnimatedHintShowsTheStepInItsBoxAndIgnoresWrongKeysWhenNotStrict()
	{
		walkTo(60, 220);
		GameFixture.ticks(2);
		assertTrue(CodeChallenge.active);
		// The sampled row is 320-52+20 = 288, inside the step's box near the bottom of the screen.
		assertEquals(0xF1B272, GameFixture.pixel(2, 320 - 52 + 20)); // the step's box
		GameFixture.press(Canvas.KEY_NUM1, 1);
		assertFalse(GameScreens.messageShowing);
		GameFixture.press(Canvas.KEY_NUM5, 1);
		assertTrue(CodeChallenge.instance.solved);
		GameFixture.pixel(0, 0);
		GameFixture.ticks(1);
		assertFalse(CodeChallenge.active);
		assertNull(Game.activeEvent);
	}

	@Test
	public void eachStepWithAnAnimationGetsOneAndASolvedChallengeWithThemFinishes()
	{
		CodeChallenge two = (CodeChallenge)Game.getActor(30);
		two.attrs[24] = 1; // only the second step has an animation
		// initState builds the step views again from the changed attrs, so the count reflects the
		// one animated step.
		two.initState();
		assertEquals(1, two.viewCount);
		assertNotNull(two.stepViews[0]);

		CodeChallenge one = (CodeChallenge)Game.getActor(31);
		one.attrs[21] = 1; // its only step has an animation
		one.initState();
		walkTo(60, 220);
		GameFixture.ticks(2);
		GameFixture.pixel(0, 0);
		GameFixture.press(Canvas.KEY_NUM5, 1);
		assertTrue(one.solved);
		GameFixture.pixel(0, 0);
		GameFixture.ticks(1);
		assertFalse(CodeChallenge.active);
		assertNull(Game.activeEvent);
	}
}
