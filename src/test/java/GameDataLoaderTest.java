/*
 * Loads the real data tables through GameFixture and checks their counts and a few known entries.
 * It then checks findChainIndex, which maps any skill of an upgrade chain to that chain's index
 * and an unknown skill to -1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameDataLoaderTest
{
	@Test
	public void readsEveryTableInItsOrder() throws Exception
	{
		GameFixture.start();
		GameDataLoader.loadGameData();
		assertEquals(12, GameDataLoader.statCount);
		assertEquals(33, GameDataLoader.buffCount);
		assertEquals(114, GameDataLoader.skillStats.length);
		assertEquals(7, GameDataLoader.equipmentStats.length);
		assertEquals(57, GameDataLoader.goodsStats.length);
		assertEquals(4, GameDataLoader.classStats.length);
		assertEquals(3, GameDataLoader.monsterStats.length);
		assertEquals("火龙王", GameDataLoader.monsterInfo[2][0]);
		// the fire ball's chain: 0 -> 1 -> 2; upgraded skills take the root's name
		short[] chain = GameDataLoader.upgradeChains[GameDataLoader.findChainIndex(0)];
		assertArrayEquals(new short[] { 0, 1, 2 }, chain);
		assertEquals("火球", GameDataLoader.skillInfo[2][0]);
	}

	@Test
	public void findChainIndexFindsRootsAndLaterLinksButNotUnknownSkills() throws Exception
	{
		GameFixture.start();
		int root = GameDataLoader.findChainIndex(95);
		assertTrue(root >= 0);
		// 97 is a later link of the chain rooted at 95, so it finds the same index.
		assertEquals(root, GameDataLoader.findChainIndex(97));
		assertEquals(-1, GameDataLoader.findChainIndex(500));
	}
}
