/*
 * Tests the capture command in battle. setUp starts a new game, enters a battle, makes the first
 * ally active and aims it at the first enemy. The first test breaks one capture rule at a time and
 * reads back each refusal message. The second test fights through a capture, checks the new pet's
 * class, stats and skill, then follows the pet into the next battle.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class PetTest
{
	Hero hero;
	Hero2 dragon;

	@Before
	public void setUp() throws Exception
	{
		GameFixture.newGame();
		GameFixture.ticks(2);
		BattleTest.enterBattle(120, 200);
		hero = (Hero)BattleScene.ALLIES[0];
		dragon = (Hero2)BattleScene.ENEMIES[0];
		BattleScene.activeIndex = 0;
		BattleScene.targetUnit = dragon;
	}

	/**
	 * Checks that a single call to tryCapture writes this exact message and leaves captureDone
	 * false; messageShowing is cleared first.
	 */
	void refused(String message)
	{
		GameScreens.messageShowing = false;
		BattleScene.tryCapture();
		assertEquals(message, GameScreens.message);
		assertFalse(BattleScene.captureDone);
	}

	@Test
	public void eachCaptureRuleRefusesWithItsMessage()
	{
		// Removes the stack under key "50" so the no-net rule fires, then puts the same object
		// back so the later rules find nets.
		Item nets = (Item)Hero.stackedItems.remove("50");
		refused("捕捉宠物需要捕兽网，可以在商店中购买");
		Hero.stackedItems.put("50", nets);

		Game.flags[45] = 10; // the free first capture is spent
		// One above the hero's stats[16] trips the first rule; setting both to 25 next clears it
		// and reaches the rule that refuses that value.
		dragon.stats[16] = (short)(hero.stats[16] + 1);
		refused("不能捕捉比自身等级高的怪物");
		hero.stats[16] = dragon.stats[16] = 25;
		refused("你不能捕捉高级怪");
		dragon.stats[16] = 1;
		dragon.attrs[0] = 8; // a boss's class
		refused("首领级怪物无法捕捉");
		dragon.attrs[0] = 6;
		// Filling all three party slots reaches the limit of three pets.
		hero.party[0] = hero.party[1] = hero.party[2] = new Boss();
		refused("你最多只能有3个宠物");
		// Each refusal left both nets unspent.
		assertEquals(2, Item.findCountById(50));
	}

	@Test
	public void aCaptureMakesAPetOfItsClassThatFightsInTheNextBattle() throws Exception
	{
		BattleTest.fightUntil((byte)-1, 5, 0); // capture, then attack
		assertEquals(Game.STATE_MAP, Game.gameState);
		Boss pet = hero.party[0];
		assertNotNull(pet);
		assertTrue("the free first capture keeps the net", Item.findCountById(50) >= 2);
		assertEquals(10, Game.flags[45]);
		assertEquals("飞龙", pet.getClassName());
		assertEquals(2, pet.attrs[14]); // the dragon pet's class row
		assertEquals(75, pet.stats[2]); // its growth curve at the monster's level
		assertEquals(2, pet.stats[17]);
		assertEquals("龙息", pet.petSkills[0].getName());
		assertEquals(1, pet.petSkills[0].getCount());
		assertEquals(0, pet.attrs[3]);

		BattleTest.enterBattle(200, 200);
		assertSame(pet, BattleScene.ALLIES[2]);
		assertNotNull("its animation was loaded", pet.getAnimation());
		// Guards with each hero until the battle is in state 5 with the pet as the active unit.
		// The loop stops after 3000 steps, so a pet that never acts fails the assertion below
		// instead of hanging the test.
		for (int i = 0; i < 3000 && !(BattleScene.state == 5 && BattleScene.ALLIES[BattleScene.activeIndex] == pet); i++)
			if (BattleScene.state == 5 || GameScreens.messageShowing)
			{
				GameScreens.menuCursor[0] = 3; // the heroes guard
				GameFixture.press(-5, 1);
			}
			else
				GameFixture.ticks(1);
		assertEquals("its own menu", 150, GameScreens.screen);
		GameFixture.press(-5, 1);
		assertSame("the pet attacks after the hero guarded", BattleScene.ACTION_ATTACK, BattleScene.currentAction);

		// With stats[1] at 0 and state 12, updateState runs until attrs[3] becomes -1, at most 20
		// times; the pet then shows 70 in stats[35], a message of a drop of 10, and flag 256.
		pet.stats[1] = 0;
		pet.setState((short)12);
		for (int i = 0; i < 20 && pet.attrs[3] != -1; i++)
			pet.updateState();
		assertEquals(70, pet.stats[35]);
		assertEquals("忠诚度-10", ((String[])pet.messages.lastElement())[0]);
		assertTrue(pet.hasFlags(256));
	}
}
