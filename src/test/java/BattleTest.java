/*
 * Plays battles through the real game loop that GameFixture holds. A test walks the player onto a
 * map trigger, waits while BattleScene.state is 9, then feeds menu choices by setting
 * menuCursor[0] and pressing key -5. fightUntil records the lowest player mana and the fewest
 * potions each frame, so a test can check what skills and goods spent. Other tests call the damage
 * and monster choice code directly, with fixed stats and a seeded random. Each test starts from
 * GameFixture.newGame, and shared table rows that a test changes are restored in finally.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class BattleTest
{
	@Before
	public void setUp() throws Exception
	{
		GameFixture.newGame();
		GameFixture.ticks(2);
	}

	/** walks into the battle's trigger and waits for the battle to load */
	static void enterBattle(int x, int y) throws Exception
	{
		Game.player.setPosition((short)x, (short)y);
		GameFixture.ticks(2);
		assertEquals(Game.STATE_BATTLE, Game.gameState);
		// Allows up to 500 frames with a short sleep each, because the battle is still loading
		// while state is 9.
		for (int i = 0; i < 500 && BattleScene.state == 9; i++)
		{
			Thread.sleep(2);
			GameFixture.ticks(1);
		}
		assertNotNull(BattleScene.ENEMIES);
	}

	/** fights with the menu entries of the plan, one a turn, the last one over again, until the map is back */
	static void fight(int... plan) throws Exception
	{
		fightUntil((byte)-1, plan);
		assertEquals(Game.STATE_MAP, Game.gameState);
	}

	static int lowestMp, fewestPotions;

	static void fightUntil(byte state, int... plan) throws Exception
	{
		int turn = 0;
		lowestMp = Game.player.stats[3];
		fewestPotions = Item.findCountById(0);
		// Stops after 3000 frames, when the battle ends, or when the given state is reached. fight
		// passes -1 so that it runs until the map is back.
		for (int i = 0; i < 3000 && Game.gameState == Game.STATE_BATTLE && BattleScene.state != state; i++)
		{
			lowestMp = Math.min(lowestMp, Game.player.stats[3]);
			fewestPotions = Math.min(fewestPotions, Item.findCountById(0));
			// A new choice is set only on the top menu with no message and no list open. The plan
			// index then moves on and stays on its last entry.
			if (BattleScene.state == 5 && BattleScene.menuMode == 0 && !GameScreens.messageShowing && GameScreens.list == null)
				GameScreens.menuCursor[0] = plan[Math.min(turn++, plan.length - 1)];
			// States 5 and 7, and any shown message, wait for a confirm press, while other frames
			// just tick.
			if (BattleScene.state == 5 || BattleScene.state == 7 || GameScreens.messageShowing)
				GameFixture.press(-5, 1);
			else
				GameFixture.ticks(1);
		}
	}

	@Test
	public void aBattleIsWonWithResultsAndTheMapAndItsMusicComeBack() throws Exception
	{
		Hero hero = Game.player;
		assertNotNull(Game.soundPlayer);
		enterBattle(120, 200);
		assertEquals(2, BattleScene.ALLIES.length);
		assertEquals(2, BattleScene.ENEMIES.length);
		assertNull("the map's music stops", Game.soundPlayer);
		assertEquals(hero.stats[30], hero.attrs[6]); // the battle animation
		int gold = hero.getGold();
		int mp = hero.stats[3];
		assertEquals(3, Item.findCountById(0));
		Item potion = (Item)Hero.stackedItems.get("0");
		Hero.stackedItems.clear();
		Hero.stackedItems.put("0", potion); // the only goods: 3 healing potions
		// Low health gives the potion chosen in the plan something to heal.
		hero.stats[1] = 10;
		BattleScene.ENEMIES[0].attrs[17] = 100; // its first drop, a potion, surely falls
		fightUntil((byte)7, 1, 2, 3, 0); // a skill (the fire ball), goods, guard, then attacks
		assertEquals("the fire ball took its mana", mp - 6, lowestMp);
		assertEquals("a potion was used", 2, fewestPotions);
		assertTrue("the drop is in the bag", Item.findCountById(0) >= 3);
		fight(0);
		assertEquals(102, BattleScene.BATTLE_RESULT);
		assertEquals(1, Game.flags[1]);
		assertEquals(gold + 2 * 500, hero.getGold());
		assertTrue("levelled up", hero.stats[16] > 1);
		assertEquals(120, hero.attrs[8]); // back where it stood
		assertEquals(1, hero.attrs[6]);
		assertNotNull("the music is back", Game.soundPlayer);
		assertNull(BattleScene.current);
	}

	@Test
	public void aBoughtDoubleExperienceDoublesTheWholeWinOnceAndADownedHeroKeepsItsMana() throws Exception
	{
		GameState.unlocked[2] = true; // this test's own call: as if bought
		enterBattle(120, 200);
		Hero hero = Game.player, mage = Game.party[1];
		hero.stats[31] = 0;
		hero.stats[11] = mage.stats[11] = 30000; // no level-up spends it or refills
		int exp = 0;
		for (int i = 0; i < BattleScene.ENEMIES.length; i++)
			exp += BattleScene.ENEMIES[i].stats[11] * 9 / 5;
		mage.stats[1] = 0;
		mage.stats[3] = (short)(mage.stats[4] - 1);
		mage.addFlags(256); // down
		fight(0);
		assertEquals(102, BattleScene.BATTLE_RESULT);
		assertEquals(2 * exp * 10, hero.stats[31]);
		assertEquals("up again", 1, mage.stats[1]);
		assertEquals(mage.stats[4] - 1, mage.stats[3]);
	}

	@Test
	public void aHeroAtTheHighestLevelGainsNoLevelAndNoStats()
	{
		Hero hero = Game.player;
		// At the top level (stats[34]) gainExperience returns -1, and afterwards only stats[31]
		// may differ.
		hero.stats[16] = hero.stats[34];
		hero.stats[31] = (short)(hero.stats[11] * 2);
		short[] before = (short[])hero.stats.clone();
		assertEquals(-1, hero.gainExperience());
		before[31] = hero.stats[31];
		assertArrayEquals(before, hero.stats);
	}

	@Test
	public void aLostBattleTakesTheLosersPath() throws Exception
	{
		enterBattle(400, 60); // a boss far above the party
		fight(3);
		assertEquals(101, BattleScene.BATTLE_RESULT);
		assertEquals(-1, Game.flags[3]);
		assertEquals("the party is restored", Game.player.stats[2], Game.player.stats[1]);
		assertFalse(Game.player.hasFlags(256));
		assertTrue(GameScreens.messageShowing);
	}

	@Test
	public void fleeingIsRefusedInABossBattleAndWorksInAPlainOne() throws Exception
	{
		enterBattle(400, 60);
		// Waits for the menu, state 5, before choosing flee directly.
		for (int i = 0; i < 500 && BattleScene.state != 5; i++)
			GameFixture.ticks(1);
		GameScreens.menuCursor[0] = 4;
		GameFixture.press(-5, 1);
		assertEquals(2, BattleScene.state);
		assertEquals("逃跑失败 shows", 7, BattleScene.getFlags()[2]);
		assertEquals(100, BattleScene.BATTLE_RESULT);

		// Starts a new game before the plain battle so the boss fight leaves nothing behind.
		GameFixture.newGame();
		enterBattle(200, 200);
		fight(4);
		assertEquals(103, BattleScene.BATTLE_RESULT);
		assertEquals(-1, Game.flags[2]);
	}

	@Test
	public void damageFollowsElementsCritsAndDodges() throws Exception
	{
		enterBattle(120, 200);
		Hero2 dragon = (Hero2)BattleScene.ENEMIES[0];
		Hero target = (Hero)BattleScene.ALLIES[0];
		// Zero crit and dodge chances and a zero target stats[6] leave the element as the only
		// difference between the two hits.
		dragon.stats[9] = 0;
		target.stats[10] = 0;
		target.stats[6] = 0;
		target.stats[17] = 1; // water
		dragon.stats[17] = 3; // earth is weak against water
		assertEquals(1, ElementUtil.relationIndex(3, 1));
		// The same seed before each hit makes both hits roll the same numbers.
		ElementUtil.random.setSeed(7);
		int hp = target.stats[1];
		BattleScene.resolveTarget(dragon, target, BattleScene.ACTION_ATTACK);
		int plain = hp - target.stats[1];
		dragon.stats[17] = 2; // fire beats water
		assertEquals(0, ElementUtil.relationIndex(2, 1));
		ElementUtil.random.setSeed(7);
		target.stats[1] = (short)hp;
		BattleScene.resolveTarget(dragon, target, BattleScene.ACTION_ATTACK);
		assertTrue(hp - target.stats[1] > plain);

		// A dodge chance of 100 makes resolveTarget return false and leaves health untouched.
		target.stats[10] = 100;
		target.stats[1] = (short)hp;
		assertFalse(BattleScene.resolveTarget(dragon, target, BattleScene.ACTION_ATTACK));
		assertEquals(hp, target.stats[1]);
		target.stats[10] = 0;
		dragon.stats[9] = 100;
		target.messages.removeAllElements();
		BattleScene.resolveTarget(dragon, target, BattleScene.ACTION_ATTACK);
		assertEquals("暴击", ((String[])target.messages.elementAt(0))[0]);
	}

	@Test
	public void aMonsterGuardsUsesASkillWithManaOrAttacks() throws Exception
	{
		enterBattle(120, 200);
		Hero2 dragon = (Hero2)BattleScene.ENEMIES[0];
		short[] row = GameDataLoader.monsterStats[dragon.attrs[14]];
		short guard = row[12], skill = row[13];
		// Monster table rows are shared static data, so the finally block puts the chances back
		// for the other tests.
		try
		{
			row[12] = 100;
			assertSame(BattleScene.ACTION_GUARD, dragon.pickAction());
			row[12] = 0;
			row[13] = 100;
			int[] action = dragon.pickAction();
			assertEquals(1, action[0]);
			assertEquals(7, action[1]);
			dragon.stats[3] = 0;
			assertSame("no mana, no skill", BattleScene.ACTION_ATTACK, dragon.pickAction());
		}
		finally
		{
			row[12] = guard;
			row[13] = skill;
		}
	}
}
