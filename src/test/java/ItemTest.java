/*
 * Checks the bag and equipment rules on a new game: equipping and unequipping with their stat
 * changes, using goods, inlaying gems, the 500-item cap, removal by id or object, quick items,
 * recorded numbers, and the ElementUtil arithmetic and array IO. Equipment lives in
 * Hero.uniqueItems and stacked goods in Hero.stackedItems, each keyed by its id as a string.
 * equippedItems holds the id worn in each slot, which the equipped helper looks up. A test that
 * changes a shared setting restores it in finally.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

public class ItemTest
{
	Hero hero;

	@Before
	public void setUp() throws Exception
	{
		GameFixture.newGame();
		hero = Game.player;
	}

	Item equipped(int slot)
	{
		return (Item)Hero.uniqueItems.get(String.valueOf(hero.equippedItems[slot]));
	}

	@Test
	public void theStartingEquipmentFillsFiveSlotsAndEquipRulesHold()
	{
		// Each starting piece's stat 4 matches the slot it is worn in.
		for (int slot = 0; slot < 5; slot++)
			assertEquals(slot, equipped(slot).getStat(4));
		assertEquals("木剑", equipped(0).getName());
		assertEquals(10, Hero.uniqueItems.size()); // both heroes' pieces, each under its own key

		Item iron = Item.create(0, 5);
		Hero.addItem(iron);
		assertEquals("当前等级不够", hero.equipItemObject(iron));
		Item staff = Item.create(0, 6);
		Hero.addItem(staff);
		assertEquals("这个装备不适合战士使用", hero.equipItemObject(staff));
		assertEquals("此装备已经穿上了！", hero.equipItemObject(equipped(0)));
		assertEquals("装备成功", Game.party[1].equipItemObject(staff));
	}

	@Test
	public void unequippingAndEquippingAgainRestoresTheStats()
	{
		short[] before = (short[])hero.stats.clone();
		Item sword = equipped(0);
		hero.unequipItem(sword.getId());
		assertEquals(-1, hero.equippedItems[0]);
		// The wooden sword gave 5 attack.
		assertEquals(before[5] - 5, hero.stats[5]);
		assertEquals("装备成功", hero.equipItemObject(sword));
		assertArrayEquals(before, hero.stats);
	}

	@Test
	public void goodsHealCureWhereAllowedAndAnEmptyStackLeavesTheBag()
	{
		hero.stats[1] = 10;
		assertTrue(Hero.useItem(hero, 0, 1));
		// 10 + 50 = 60, so a potion heals 50 here.
		assertEquals(60, hero.stats[1]);
		assertEquals(2, Item.findCountById(0));
		hero.stats[1] = hero.stats[2];
		// Potions used at full health are still spent, and once the last one is used the stack
		// leaves the bag.
		Hero.useItem(hero, 0, 1);
		Hero.useItem(hero, 0, 1);
		assertEquals(hero.stats[2], hero.stats[1]);
		assertNull(Hero.stackedItems.get("0"));

		assertTrue(hero.applyBuff(0));
		// Scene 7 refuses the cure and the item stays in the bag.
		Game.scene = 7;
		assertFalse(Hero.useItem(hero, 49, 1));
		assertEquals("用在这里无效", GameScreens.message);
		assertEquals(1, Item.findCountById(49));
		Game.scene = 1;
		assertTrue(Hero.useItem(hero, 49, 1));
		assertFalse("the poison is cured", hero.removeBuff(0));

		int attack = hero.stats[5];
		assertTrue(Hero.useItem(hero, 2, 1)); // 力量药水: attack +10 for 3 rounds
		assertEquals(attack + 10, hero.stats[5]);
		Hero.useItem(hero, 55, 1);
		assertEquals("主角不可使用", GameScreens.message);
	}

	@Test
	public void aGemInlaysIntoAFreeHoleAndIsRefusedWhenNoneIsLeft()
	{
		Item sword = equipped(0);
		Item gem = Item.create(1, 10);
		int attack = hero.stats[5];
		assertTrue(Item.inlayGem(sword, gem));
		assertEquals(attack + 3, hero.stats[5]);
		assertTrue(Item.inlayGem(sword, gem));
		assertFalse(Item.inlayGem(sword, gem));
		assertEquals(" 没有嵌孔可以镶嵌", GameScreens.message);
		assertFalse(Item.inlayGem(Item.create(1, 0), gem));
		assertTrue(Item.describeInlays(sword).startsWith("镶嵌孔：2/2  镶嵌：风之精华 攻击力+3"));
		assertEquals("五行属性：(火)", Item.describeElements(sword));
		assertEquals("攻击力+5 ", Item.describeBonuses(sword));
		int withGems = hero.stats[5];
		hero.unequipItem(sword.getId());
		// The total lost is two gems at +3 each plus the sword's own +5.
		assertEquals("the gems' bonuses leave with the sword", withGems - 5 - 6, hero.stats[5]);

		Hero mage = Game.party[1];
		int mageAttack = mage.stats[5];
		attack = hero.stats[5];
		assertTrue(Item.inlayGem((Item)Hero.uniqueItems.get(String.valueOf(mage.equippedItems[0])), gem));
		assertEquals("the wearer takes the bonus", mageAttack + 3, mage.stats[5]);
		assertEquals(attack, hero.stats[5]);
	}

	@Test
	public void theBagHoldsAtMost500ItemsCountingEveryGoodsInAStack()
	{
		Item potions = (Item)Hero.stackedItems.get("0");
		// Tops up the potion stack so the bag holds exactly 500.
		potions.addCount(500 - Hero.countAllItems());
		assertEquals(500, Hero.countAllItems());
		assertFalse(Hero.addItem(Item.create(0, 5)));
		assertFalse(Hero.stackItem(Item.create(1, 1)));
		assertEquals(500, Hero.countAllItems());
	}

	@Test
	public void removingAndReducingItemsByIdOrObject()
	{
		Item boots = equipped(3);
		assertTrue(Hero.removeItemOf(boots, -1));
		assertNull(Hero.findItem(String.valueOf(boots.getId())));
		assertFalse("a goods id that is no equipment's key", Hero.removeItemById(50, 1));
		assertEquals(1, Item.findCountById(50));
		assertTrue(Hero.removeItemById(50, 1));
		assertEquals(0, Item.findCountById(50));
		assertTrue(Hero.reduceStack(1, 1));
		assertEquals(1, Item.findCountById(1));
		assertTrue(Hero.reduceStackOf((Item)Hero.stackedItems.get("1"), 5));
		assertNull(Hero.stackedItems.get("1"));
		Item fire = hero.skills[0];
		assertTrue(hero.canUseItem(fire));
		hero.stats[3] = 0;
		assertFalse(hero.canUseItem(fire));
		assertEquals("the shop: equipment, goods, skills", 6, Item.buildAll(0).length);
	}

	@Test
	public void quickItemsLevelUpAndNumbersAreRecordedOnlyOutsideTheTrial()
	{
		assertFalse(Hero.useQuickItem(0, 1));
		assertTrue(Hero.useQuickItem(0, 9));
		assertEquals(96, Hero.quickItems[0].attrs[1]);
		assertEquals(2, Hero.quickItems[0].getCount());

		Hero.recordedIds.removeAllElements();
		Hero.recordNumber(7);
		assertEquals("the spent trial quota asks to buy", 0, GameState.promptId);
		assertEquals(0, Hero.recordedIds.size());
		GameState.settings[0] = false; // as if bought: this test's own call
		try
		{
			Hero.recordNumber(7);
			Hero.recordNumber(7);
			assertEquals(1, Hero.recordedIds.size());
		}
		finally
		{
			GameState.settings[0] = true;
		}
	}

	@Test
	public void theArithmeticOnKnownAnglesAndRootsAndArrayIo() throws Exception
	{
		// Angles run 0 to 255 per full turn: 64 is a quarter turn, and (7, 7) gives 32, an eighth.
		assertEquals(0, ElementUtil.atan2Angle(10, 0));
		assertEquals(64, ElementUtil.atan2Angle(0, 10));
		assertEquals(128, ElementUtil.atan2Angle(-10, 0));
		assertEquals(192, ElementUtil.atan2Angle(0, -10));
		assertEquals(32, ElementUtil.atan2Angle(7, 7));
		assertEquals(100, ElementUtil.sinScaled(100, 0));
		assertEquals(-100, ElementUtil.sinScaled(100, 128));
		assertEquals(100, ElementUtil.cosScaled(100, 64));
		assertEquals(-100, ElementUtil.cosScaled(100, 192));
		assertEquals(4, ElementUtil.sqrtInt(16));
		assertEquals(5, ElementUtil.sqrtInt(25));
		// Roots round down, so 15 gives 3, and a negative input gives 0.
		assertEquals(3, ElementUtil.sqrtInt(15));
		assertEquals(1, ElementUtil.sqrtInt(2));
		assertEquals(0, ElementUtil.sqrtInt(-4));
		assertEquals(100, ElementUtil.approxLength(100, 0));
		// approxLength is an estimate, so (30, -40) must land within 5 of 50.
		assertTrue(Math.abs(ElementUtil.approxLength(30, -40) - 50) <= 5);
		assertEquals("001000090008", XorEncoder.xorEncode("abc", "k"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Written arrays read back equal, including negative shorts and an int beyond the short
		// range.
		ElementUtil.writeShortArray(new short[] { 3, -4 }, out);
		ElementUtil.writeIntArray(new int[] { 70000 }, out);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertArrayEquals(new short[] { 3, -4 }, ElementUtil.readShortArray(in));
		assertArrayEquals(new int[] { 70000 }, ElementUtil.readIntArray(in));
	}
}
