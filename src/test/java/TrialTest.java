/*
 * Tests the instant-kill gate in BattleScene.canKill. Each GameState flag that a test sets moves
 * the refusal on to the next message, then to purchase prompt 6, then to a pass that is used once.
 * Confirming the purchase goes through XConnection and ends unpaid, and a paid kill wins the
 * battle.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class TrialTest
{
	@Before
	public void setUp() throws Exception
	{
		GameFixture.newGame();
		GameFixture.ticks(2);
		BattleTest.enterBattle(120, 200);
	}

	@Test
	public void theInstantKillIsRefusedForABossInTheTrialAndWhenClosedElseItAsksToBuy()
	{
		// Class 8 is refused as a boss before any trial check.
		Hero2 boss = (Hero2)Game.createActor(8, false);
		BattleScene.targetUnit = boss;
		assertFalse(BattleScene.canKill());
		assertEquals("不能够秒杀首领级怪物", GameScreens.message);
		BattleScene.targetUnit = BattleScene.ENEMIES[0];
		assertFalse(BattleScene.canKill());
		assertEquals("试玩阶段，此功能暂不开放", GameScreens.message);
		GameState.unlocked[0] = true; // this test's own call: the full game
		assertFalse(BattleScene.canKill());
		assertEquals("此功能暂不开放", GameScreens.message);
		// With the feature open but no bypass, canKill raises prompt 6 instead of a message.
		GameState.featureOpen[6] = true;
		assertFalse(BattleScene.canKill());
		assertEquals(6, GameState.promptId);
		// The bypass lets one kill through, and canKill clears it.
		GameState.freeTrialBypass = true;
		assertTrue(BattleScene.canKill());
		assertFalse("one use", GameState.freeTrialBypass);
	}

	@Test
	public void aPurchaseGoesOutByXConnectionAndAnswersUnpaid()
	{
		GameState.unlocked[0] = GameState.featureOpen[6] = true;
		BattleScene.targetUnit = BattleScene.ENEMIES[0];
		BattleScene.canKill();
		assertEquals(6, GameState.promptId);
		GameFixture.press(-6, 1); // confirm the purchase
		assertEquals(-1, GameState.promptId);
		assertEquals("购买未成功，功能没有开通", GameScreens.message);
		assertFalse(GameState.freeTrialBypass);
		assertFalse(GameState.unlocked[2]);
		// XConnection.newMessage returns null here.
		assertNull("the connection gives no message", new XConnection().newMessage("text", GameState.SMS_ADDRESS));
	}

	@Test
	public void aPaidInstantKillFlagsEveryEnemyAndWins() throws Exception
	{
		GameState.unlocked[0] = GameState.featureOpen[6] = GameState.freeTrialBypass = true;
		// Command 7 is the instant kill; result 102 and flag 256 on both enemies show it took
		// every enemy.
		BattleTest.fightUntil((byte)7, 6, 0);
		assertEquals(102, BattleScene.BATTLE_RESULT);
		assertTrue(BattleScene.ENEMIES[0].hasFlags(256) && BattleScene.ENEMIES[1].hasFlags(256));
		assertSame(BattleScene.ACTION_COUNTER, GameScreens.pendingAction);
	}
}
