/**
 * 战斗中的怪物。attrs[14] 为怪物表（monster*）的行，attrs[16] 起为掉落（物品, 几率）对。
 * monsterStats 列：0 等级，1 速度，2 生命，3 精力，4 攻击，5 防御，6 魔攻，7 掉钱几率，
 * 8 暴击，9 闪避，10 经验，11 金钱，12 防御几率，13 技能几率，14 魔防。
 */
public final class Hero2 extends Actor
{
	// 怪物表列 -> 属性（stats 下标）；按等级缩放的列
	private static final byte[][] STAT_COLUMNS = { { 1, 0 }, { 2, 2 }, { 3, 4 }, { 4, 5 }, { 5, 6 }, { 6, 7 }, { 14, 8 }, { 8, 9 }, { 9, 10 }, { 10, 11 } };
	// 状态 -> 动作序列（待机、施放、受击、倒下）
	private static final short[] STATE_ANIMS = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 3, 0 };

	public final void initState()
	{
		// Creates thirty-six new stats. The first entry of the monster's kind row becomes its
		// element in stats[17], or -1 when that row is empty. The level comes from column 0 of the
		// monster's table row.
		stats = new short[36];
		stats[13] = 4;
		short[] element = GameDataLoader.monsterKinds[attrs[14]];
		stats[17] = element.length > 0 ? element[0] : -1;
		setLevel(GameDataLoader.monsterStats[attrs[14]][0], true);
		setState((short)0);
	}

	public final void setLevel(int level, boolean fromZero)
	{
		short[] r = GameDataLoader.monsterStats[attrs[14]];
		stats[16] = (short)level;
		for (int i = 0; i < STAT_COLUMNS.length; i++)
		{
			int v = r[STAT_COLUMNS[i][0]];
			// Entries 0, 7 and 8 of STAT_COLUMNS are copied as they stand, and the rest scale by
			// level over the row's base level. For example, base level 5, hp 200 and level 10 give
			// 400, with integer division truncating.
			stats[STAT_COLUMNS[i][1]] = (short)(i == 0 || i == 7 || i == 8 ? v : v * level / r[0]);
		}
		setGold(r[11] * level / r[0]);
		// Health and mana start full at their new maxima.
		stats[1] = stats[2];
		stats[3] = stats[4];
	}

	/** 怪物的行动：按几率防御、用技能（精力够时）或攻击。 */
	public final int[] pickAction()
	{
		short[] r = GameDataLoader.monsterStats[attrs[14]];
		short[] skills = GameDataLoader.monsterSkills[attrs[14]];
		// Guard is rolled first, so a guard chance of 100 hides every skill.
		if (ElementUtil.rollPercent(r[12]))
			return BattleScene.ACTION_GUARD;
		if (skills.length > 0 && ElementUtil.rollPercent(r[13]))
		{
			short id = skills[ElementUtil.randomBelow(skills.length)];
			short[] s = GameDataLoader.skillStats[id];
			// A skill picked without enough mana is not rerolled, and the monster falls back to a
			// plain attack.
			if (stats[3] >= s[9])
				return new int[] { 1, id, s[3], s[4], s[5], s[8] };
		}
		return BattleScene.ACTION_ATTACK;
	}

	public final void onStateChanged()
	{
		setAnimId(STATE_ANIMS[attrs[3]]);
	}

	public final void onSkill()
	{
		if (isAnimFinished())
			setState((short)6);
	}

	public final void onHit()
	{
		if (isAnimFinished())
			setState((short)6);
	}

	public final void onKnockedOut()
	{
		if (isAnimFinished())
		{
			// Once the fall animation ends the monster trades flag 8 for flag 256, which the tests
			// read as downed.
			removeFlags(8);
			addFlags(256);
			advanceFrame(false);
		}
	}

	public final void playAnim(int id)
	{
		setAnimId((short)id);
	}

	public final byte[][] getFrames()
	{
		return new byte[][] { ATTACK_TYPES, new byte[0] };
	}
}
