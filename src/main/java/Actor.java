/*
 * Holds the shared state and behaviour of a map or battle character: a short attribute array
 * (attrs) and a stats array that every method reads by fixed index, plus two timed systems (status
 * buffs counted against BattleScene's round counters, and stat or attribute modifiers counted in
 * turns). loadAttributes must run first, because nearly every other method dereferences attrs;
 * stats is not assigned in this class. Each frame the game drives updateState, which dispatches on
 * attrs[3] to the subclass hooks; those hooks move the actor through moveStep, moveToWaypoint or
 * followPath and tick buffs and modifiers. render then draws the animation plus any floating
 * texts, bars, buff icons, effects and markers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Subclasses supply the frame data, the state hooks, animation selection and levelling; everything
 * else here works only through attrs, stats and the static Game and BattleScene state.
 */
public abstract class Actor
{
	public Actor()
	{
	}

	/**
	 * The array is stored as given, not copied, so later writes to attrs reach the caller's array
	 * too. posX and posY are read only after Game.initActor has run, and initState comes last so
	 * the subclass sees fully loaded attributes.
	 */
	public final void loadAttributes(short[] attr)
	{
		attrs = attr;
		Game.initActor(this);
		posX = attrs[8];
		posY = attrs[9];
		initState();
	}

	/**
	 * Drops the alert state and every queued hit index, so drawStatusIcon falls back to the select
	 * marker.
	 */
	public final void clearAlerts()
	{
		alerted = false;
		pendingHits.removeAllElements();
	}

	public abstract byte[][] getFrames();

	/**
	 * Chooses the alternate sliding animations (14 to 16 instead of 3 to 5) in moveStep.
	 */
	public boolean useSecondaryAnim = false;
	/**
	 * Both are written by setState (new and previous value of attrs[3]) and reset to -1 by
	 * resetStates.
	 */
	public int lastState;
	public int prevState;

	/**
	 * Indexed layout used throughout: [0] class id, [2] low 16 flag bits, [3] state, [4] effect
	 * group, [6] animation id, [7] sequence id, [8] and [9] position, [10] to [13] hit box, [15]
	 * facing.
	 */
	public short[] attrs;
	public short[] stats;
	public short[] animOffsets;
	public short posX;
	public short posY;
	/**
	 * Fixed five slots; addEffect fills the first null slot and returns null when all are taken.
	 */
	public Effect effects[] = new Effect[5];
	public byte slot;
	/**
	 * Candidate position computed by moveStep; moveToWaypoint reads it afterwards to detect
	 * overshooting the target.
	 */
	public short candX;
	public short candY;
	public short stateTime;
	/**
	 * [0] is the frame index and [1] the tick within that frame; both zero is what isAnimFinished
	 * treats as finished.
	 */
	public short[] animCounters = new short[2];
	public short targetX;
	public short targetY;
	/**
	 * Despite the name, moveToWaypoint passes this to setDirection on arrival, so it holds the
	 * final facing.
	 */
	public short nextState;
	public int stuckCount;
	/**
	 * Static count of actors currently walking to a waypoint with flag 64; incremented in
	 * setWaypoint and decremented on arrival.
	 */
	public static byte activeCount;
	public byte attackVariant;
	public byte tier;
	public short[] hitBox = new short[4];
	/**
	 * Each element is a String[2] of {text, vertical offset}; drawFloatingTexts ages and removes
	 * them.
	 */
	public Vector messages = new Vector();
	/**
	 * -1 means no target icon; drawTargetMarker resets it to -1 once the icon call reports true.
	 */
	public int targetId = -1;
	public boolean showMarker;
	public boolean attackPending;
	public byte[][] ruleTable;
	public byte[][] altRuleTable;
	public short reach;
	public short cooldown = 0;
	public byte[] extraData;
	public boolean animDone;
	
	public boolean alerted;
	/**
	 * Holds indices into Game.hitCounts as decimal strings, parsed back by drawStatusIcon.
	 */
	public Vector pendingHits = new Vector();
	public static final byte[] ATTACK_TYPES = new byte[]
	{
		2, 3, 4, 7, 8, 9, 15
	};
	/**
	 * Allocated on first applyBuff, one row per buff id with seven shorts: [0] active flag, [1]
	 * saved stats[6], [2] id, [3] remaining ticks, [4] a level that scales trigger chances, [5]
	 * round threshold for isReady, [6] icon id.
	 */
	private short buffs[][];
	/**
	 * Each element is a short[4] {target (0 = stats, 1 = attrs), index, delta actually applied,
	 * turns left}; there is at most one entry per target and index.
	 */
	private Vector buffList;
	public int pathId;
	public int frameStep = 0;
	/**
	 * Static, so the preferred sliding side is shared by every actor: 0 tries the positive
	 * direction first, 1 the negative.
	 */
	public static int dirXPref;
	public static int dirYPref;
	public boolean blockedX;
	public boolean blockedY;
	public int blockDir;
	public boolean wasBlockedX = false;
	public boolean wasBlockedY = false;
	public int lastTarget = -1;

	/**
	 * Buff ids come in families offset by 13 and 25 (for example 1, 14 and 26 all take the same
	 * branch). Returns false when the buff is already active or its row holds any value other than
	 * 0 in slot [0].
	 */
	public final boolean applyBuff(int idx)
	{
		if (buffs == null)
			buffs = new short[GameDataLoader.buffCount][7];
		if (1 == buffs[idx][0])
			return false;
		short b[];
		if ((b = buffs[idx])[0] == 0)
		{
			short data[] = GameDataLoader.buffStats[idx];
			b[2] = (short)idx;
			b[3] = data[3];
			b[4] = data[2];
			b[5] = data[1];
			b[6] = data[0];
			b[0] = 1;
			switch(idx)
			{
			case 1: // '\001'
			case 2: // '\002'
			case 14: // '\016'
			case 15: // '\017'
			case 26: // '\032'
			case 27: // '\033'
				// Restarts the elapsed-round count that isReady measures. ROUND_COUNT is a single
				// static, so this resets the timing seen by every actor's buffs.
				BattleScene.ROUND_COUNT = BattleScene.ACTIONS_DONE;
				break;

			case 7: // '\007'
			case 20: // '\024'
			case 32: // ' '
				BattleScene.ROUND_COUNT = BattleScene.ACTIONS_DONE;
				break;

			case 3: // '\003'
			case 16: // '\020'
			case 28: // '\034'
				BattleScene.ROUND_COUNT = BattleScene.ACTIONS_DONE;
				if (BattleScene.currentAction != null)
					BattleScene.currentAction[2] = 1;
				break;

			case 5: // '\005'
			case 18: // '\022'
			case 30: // '\036'
				BattleScene.ROUND_COUNT = BattleScene.ACTIONS_DONE;
				// Saves the current stats[6] so removeBuff can restore it after the repeated
				// reductions made in updateBuffs.
				b[1] = stats[6];
				break;
			}
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Returns true whenever the buff table exists, even if no buff was active.
	 */
	public final boolean removeActiveBuffs()
	{
		if (buffs == null)
			return false;
		for (int i = 0; i < buffs.length; i++)
		{
			short b[];
			if ((b = buffs[i])[0] == 1)
				removeBuff(i);
		}

		return true;
	}

	/**
	 * Only the active flag is cleared; the other slots keep their values until applyBuff
	 * overwrites them.
	 */
	public final boolean removeBuff(int idx)
	{
		if (buffs == null)
			return false;
		short b[];
		if ((b = buffs[idx])[0] == 1)
		{
			b[0] = 0;
			switch(idx)
			{
			case 5: // '\005'
			case 18: // '\022'
			case 30: // '\036'
				stats[6] = b[1];
				break;
			}
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Runs once per call for each active buff. A buff is removed only when its tick count has run
	 * out and its branch set flag that call, so an expired buff can linger until its release
	 * condition holds.
	 */
	public final void updateBuffs()
	{
		if (buffs == null)
			return;
		for (int i = 0; i < buffs.length; i++)
		{
			boolean flag = false;
			short b[];
			if ((b = buffs[i])[0] == 1)
			{
				switch(b[2])
				{
				case 0: // '\0'
				case 13: // '\r'
				case 25: // '\031'
					// The check happens before the decrement, so with [3] starting at 20 damage
					// lands when it reads 20 and 10, and only those calls allow removal.
					if (b[3] % 10 == 0)
					{
						addHp(-b[5]);
						addFloatingText(b[5], null);
						flag = true;
					}
					break;

				case 1: // '\001'
				case 14: // '\016'
				case 26: // '\032'
					// While the round threshold has not passed, a pending attack is cancelled: the
					// scene returns to state 2, stats[20] is zeroed and the marker hidden.
					if (!isReady(b[5]) && attackPending)
					{
						BattleScene.setState((byte)2);
						addFloatingText(0, (new StringBuffer()).append(GameDataLoader.buffNames[b[2]]).append("\u4E2D\uFF0C\u653B\u51FB\u53D6\u6D88").toString());
						stats[20] = 0;
						attackPending = false;
						showMarker = false;
					}
					// Java precedence groups this as ready, or else (this actor is the selected
					// enemy or action mode is 3) while the scene is in state 6.
					if (isReady(b[5]) || (BattleScene.targetUnit != null && BattleScene.targetIndex < BattleScene.ENEMIES.length && this == BattleScene.ENEMIES[BattleScene.targetIndex] || BattleScene.actionMode == 3) && 6 == BattleScene.state)
						flag = true;
					break;

				case 2: // '\002'
				case 15: // '\017'
				case 27: // '\033'
					if (!isReady(b[5]) && attackPending)
					{
						BattleScene.setState((byte)2);
						addFloatingText(0, (new StringBuffer()).append(GameDataLoader.buffNames[b[2]]).append("\u4E2D\uFF0C\u653B\u51FB\u53D6\u6D88").toString());
						stats[20] = 0;
						attackPending = false;
						showMarker = false;
					}
					if (isReady(b[5]))
						flag = true;
					break;

				case 3: // '\003'
				case 16: // '\020'
				case 28: // '\034'
					if (!isReady(b[5]) && attackPending)
					{
						attackPending = false;
						showMarker = false;
						// The trigger threshold rises by 20 per level: 30 at [4] = 0, 50 at [4] =
						// 1.
						if (BattleScene.currentAction != null && ElementUtil.rollChance(30 + 20 * b[4], 100))
						{
							BattleScene.currentAction[2] = 1;
							addFloatingText(0, (new StringBuffer()).append("\u89E6\u53D1").append(GameDataLoader.buffNames[b[2]]).toString());
						}
					}
					if (isReady(b[5]))
						flag = true;
					break;

				case 4: // '\004'
				case 17: // '\021'
				case 29: // '\035'
					// Damages every call with no timing check, and always allows removal once the
					// ticks run out.
					addHp(-b[5]);
					addFloatingText(0, GameDataLoader.buffNames[b[2]]);
					flag = true;
					break;

				case 5: // '\005'
				case 18: // '\022'
				case 30: // '\036'
					if (!isReady(b[5]))
					{
						if (ElementUtil.rollChance(40 + 20 * b[4], 100))
						{
							// Compounds every successful roll; with [4] = 1 and stats[6] = 100 it
							// becomes 60, then 36. The text shows the total loss against the value
							// saved in [1].
							stats[6] = (short)((stats[6] * (80 - 20 * b[4])) / 100);
							if (Game.tickCounter % 10L == 0L)
							{
								addFloatingText(0, GameDataLoader.buffNames[b[2]]);
								addFloatingText(0, (new StringBuffer()).append("\u9632\u5FA1-").append(b[1] - stats[6]).toString());
							}
						}
					} else
					{
						// Once the threshold passes the buff may be removed, and removeBuff puts
						// the saved stats[6] back.
						flag = true;
					}
					break;

				case 6: // '\006'
				case 19: // '\023'
				case 31: // '\037'
					// Heals [5] percent of stats[5]; for example [5] = 10 and stats[5] = 500 adds
					// 50.
					int delta = (b[5] * stats[5]) / 100;
					addHp(delta);
					addFloatingText(0, (new StringBuffer()).append(delta).append("").toString());
					flag = true;
					break;

				case 7: // '\007'
				case 20: // '\024'
				case 32: // ' '
					// Turns a pending action of kind 1 into kind 3 when the roll passes, with
					// threshold 50 + 20 * [4], unless a capture is flagged.
					if (!isReady(b[5]) && attackPending && BattleScene.currentAction != null && BattleScene.currentAction[0] == 1 && ElementUtil.rollChance(50 + 20 * b[4], 100) && !BattleScene.captureFlag)
					{
						BattleScene.currentAction[0] = 3;
						addFloatingText(0, (new StringBuffer()).append("\u89E6\u53D1").append(GameDataLoader.buffNames[b[2]]).append(", \u6280\u80FD\u53D6\u6D88").toString());
					}
					if (isReady(b[5]))
						flag = true;
					break;
				}
				// The decrement follows the switch, so a buff starting at 1 tick can be removed on
				// its first call if its branch set flag.
				b[3]--;
				if (b[3] <= 0 && flag)
					removeBuff(i);
			}
		}

	}

	/**
	 * True once more than round actions have finished since ROUND_COUNT was set; for example
	 * ACTIONS_DONE 7, ROUND_COUNT 4 and round 2 gives 3 > 2.
	 */
	public static final boolean isReady(int round)
	{
		return BattleScene.ACTIONS_DONE - BattleScene.ROUND_COUNT > round;
	}

	/**
	 * Every active icon is drawn at the same x and y.
	 */
	public final void drawBuffIcons(Graphics g, int x, int y)
	{
		if (buffs == null)
			return;
		for (int i = 0; i < buffs.length; i++)
		{
			short b[];
			if ((b = buffs[i])[0] == 1)
				Game.drawIcon(g, (byte)3, b[6], x, y);
		}

	}

	/**
	 * Reads buff[0] to buff[11], so the array needs at least 12 entries; indices 1 and 3 are
	 * always rejected by addModifier.
	 */
	public final boolean applyEffects(int turns, short buff[])
	{
		if (turns <= 0)
			return false;
		for (short i = 0; i <= 11; i++)
			addModifier((short)0, i, buff[i], (short)turns, false);
		return true;
	}

	/**
	 * Zero deltas, non-positive turns and stats indices 1 and 3 are refused. Index 0 is also
	 * refused while any active buff has level 2. At most one entry exists per target and index: a
	 * same-sign delta returns false without stacking.
	 */
	public final boolean addModifier(short type, short index, short total, short turns, boolean override)
	{
		if (turns <= 0 || total == 0)
			return false;
		if (0 == type && (1 == index || 3 == index))
			return false;
		if (0 == type && 0 == index && buffs != null)
		{
			for (int i = 0; i < buffs.length; i++)
			{
				short b[];
				if ((b = buffs[i])[0] == 1 && b[4] == 2)
					return false;
			}

		}
		if (buffList == null)
			buffList = new Vector();
		for (int idx = 0; idx < buffList.size(); idx++)
		{
			short m[] = (short[])buffList.elementAt(idx);
			if (type != m[0] || index != m[1])
				continue;
			if (override)
			{
				// Override only rewrites the record and the turns; the stat or attribute is left
				// unchanged.
				m[2] = total;
				m[3] = turns;
				return true;
			}
			// Opposite signs merge. The old delta is undone, the two are combined and reapplied
			// with a floor of zero; for example, a +10 on stats 50 followed by -15 gives 40, then
			// total -5 and stats 35.
			if (m[2] * total < 0)
			{
				switch(m[0])
				{
				case 0: // '\0'
					stats[index] -= m[2];
					total += m[2];
					if (stats[index] + total < 0)
					{
						total = (short)(-stats[index]);
						stats[index] = 0;
					} else
					{
						stats[index] += total;
					}
					// Indices 2 and 4 are the maxima, so current HP or MP is pulled back under a
					// lowered maximum.
					if (index == 2 || index == 4)
						clampStats();
					break;

				case 1: // '\001'
					attrs[((short[])buffList.elementAt(idx))[1]] += total;
					break;
				}
				m[2] = total;
				m[3] = turns;
				return true;
			}
			return false;
		}

		switch(type)
		{
		case 0: // '\0'
			// The stored delta is the amount actually applied; stats 5 with total -8 stores -5, so
			// removal restores exactly 5.
			if (stats[index] + total < 0)
			{
				total = (short)(-stats[index]);
				stats[index] = 0;
			} else
			{
				stats[index] += total;
			}
			if (index == 2 || index == 4)
				clampStats();
			break;

		case 1: // '\001'
			attrs[index] += total;
			break;
		}
		short m[] = new short[4];
		m[0] = type;
		m[1] = index;
		m[2] = total;
		m[3] = turns;
		buffList.addElement(m);
		return true;
	}

	/**
	 * Walks backwards because each removeModifier call deletes an element from buffList.
	 */
	public final boolean removeModifiers()
	{
		if (buffList != null)
		{
			for (int idx = buffList.size() - 1; idx >= 0; idx--)
			{
				short m[] = (short[])buffList.elementAt(idx);
				removeModifier(m[0], m[1]);
			}

			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Subtracts the recorded delta and floors at zero, then drops the entry; returns false when no
	 * entry matches.
	 */
	public final boolean removeModifier(short type, short index)
	{
		if (buffList != null)
		{
			for (int idx = buffList.size() - 1; idx >= 0; idx--)
			{
				short m[];
				if ((m = (short[])buffList.elementAt(idx))[0] != type || m[1] != index)
					continue;
				switch(m[0])
				{
				case 0: // '\0'
					stats[m[1]] -= m[2];
					if (stats[m[1]] < 0)
						stats[m[1]] = 0;
					if (m[1] == 2 || m[1] == 4)
						clampStats();
					break;

				case 1: // '\001'
					attrs[m[1]] -= m[2];
					break;
				}
				buffList.removeElementAt(idx);
				return true;
			}

		}
		return false;
	}

	/**
	 * Decrements every entry each call; walking backwards keeps removals from skipping the next
	 * element.
	 */
	public final void tickModifiers()
	{
		if (buffList != null)
		{
			for (int idx = buffList.size() - 1; idx >= 0; idx--)
			{
				short m[] = (short[])buffList.elementAt(idx);
				m[3]--;
				if (m[3] <= 0)
					removeModifier(m[0], m[1]);
			}

		}
	}

	public final void addGold(int add)
	{
		setGold(getGold() + add);
	}

	// the gold is stored as two shorts: high half in stats[15], low half in stats[14]
	public final int getGold()
	{
		// The low half is read back as unsigned; for example 70000 is stored as hi 1 and lo 4464
		// and rebuilt as 65536 + 4464.
		int lo = stats[14];
		int hi = stats[15];
		int val = (hi << 16) | (lo >= 0 ? lo : (65536 + lo));
		return val;
	}

	public final void setGold(int val)
	{
		// Negative totals are stored as zero.
		if (val < 0)
			val = 0;
		stats[15] = (short)((val >> 16) & 0xFFFF);
		stats[14] = (short)(val & 0xFFFF);
	}

	/**
	 * Low 16 bits live in attrs[2] and high 16 bits in stats[12]; for example 0x10000 sets bit 0
	 * of stats[12]. The high half is skipped when stats is missing or too short.
	 */
	public final void addFlags(int val)
	{
		attrs[2] |= val & 0xFFFF;
		if (stats != null && 12 < stats.length)
			stats[12] |= (val >> 16) & 0xFFFF;
	}

	public final void removeFlags(int val)
	{
		attrs[2] &= ~(val & 0xFFFF);
		if (stats != null && 12 < stats.length)
			stats[12] &= ~((val >> 16) & 0xFFFF);
	}

	/**
	 * True when any bit of val is set, not all of them.
	 */
	public final boolean hasFlags(int val)
	{
		int flags = 0;
		flags |= attrs[2] & 0xFFFF;
		if (stats != null && 12 < stats.length)
			flags |= (stats[12] << 16) & 0xFFFF0000;
		if ((flags & val) != 0)
			return true;
		else
			return false;
	}

	public final boolean hasTypeFlag(int val)
	{
		// Tests the class-wide flags of Game.classTypes for this actor's class id in attrs[0].
		return hasBit(Game.classTypes[attrs[0]], val);
	}

	public static final boolean hasBit(int val, int bit)
	{
		if ((val & bit) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Returns null for a negative animation id, for an unloaded slot (after printing the actor and
	 * class ids), or when the lookup throws.
	 */
	public final Animation getAnimation()
	{
		Animation animation = null;
		try
		{
			short id;
			if ((id = attrs[6]) < 0)
				return null;
			if ((animation = Game.animations[id]) != null)
			{
				return animation;
			} else
			{
				System.out.println((new StringBuffer()).append(">>Debug: getAnimation(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=").append(attrs[1]).append("\n\tclassID=").append(attrs[0]).toString());
				return null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return animation;
	}

	/**
	 * Refills and returns the same array each time, so callers must copy it if they keep it across
	 * calls.
	 */
	public final short[] getHitBox()
	{
		hitBox[0] = attrs[10];
		hitBox[1] = attrs[11];
		hitBox[2] = attrs[12];
		hitBox[3] = attrs[13];
		return hitBox;
	}

	/**
	 * Refuses while a script is playing, when attrs[5] is -1 or lower, or when animDone is already
	 * set. Returns true only if animDone is true after Game.startAction, and the recorded states
	 * are reset in either case.
	 */
	public final boolean tryStartAction(boolean queue)
	{
		boolean lock;
		if ((lock = Game.scriptIndex >= 0 && Game.scriptTime >= 0) != false)
			return false;
		if (attrs[5] > -1 && !animDone)
		{
			Game.startAction(this, queue);
			resetStates();
			if (animDone)
				return true;
		}
		return false;
	}

	public final void resetStates()
	{
		lastState = -1;
		prevState = -1;
	}

	public final void setSubState(short value)
	{
		attrs[4] = value;
	}

	/**
	 * States 3, 6, 7, 8 and 11 have no handler here; the result is always 0.
	 */
	public byte updateState()
	{
		switch(attrs[3])
		{
		case 0: // '\0'
			onIdle();
			break;

		case 2: // '\002'
			onMove();
			break;

		case 1: // '\001'
			onWalk();
			break;

		case 4: // '\004'
			onFollowWaypoint();
			break;

		case 5: // '\005'
			onGetReady();
			break;

		case 9: // '\t'
			onSkill();
			break;

		case 10: // '\n'
			onHit();
			break;

		case 12: // '\f'
			onKnockedOut();
			break;
		}
		return 0;
	}

	public void onIdle() {}

	public void onMove() {}

	public void onWalk() {}

	public void onFollowWaypoint() {}

	public void onGetReady() {}

	public void onSkill() {}

	public void onHit() {}

	public void onKnockedOut() {}

	// path records are 9 bytes: time(2), anim(1), hp bar target(1), x(2), y(2), flags(1)
	public final void followPath()
	{
		// Searches frameStep forwards or backwards until its record's time equals scriptTime or
		// brackets it; the loop ends on a match, between two records, or after the last record.
		byte p[] = Game.scriptData[Game.scriptIndex][pathId];
		int length = p.length / 9;
		int start;
		do
		{
			start = frameStep * 9;
			byte frame = p[start + 8];
			if (Game.scriptTime == Game.readShort(p[start + 0], p[start + 0 + 1]))
			{
				// A matching record is applied only on every third frameTick, so each key frame
				// takes effect once per script time unit.
				if (Game.frameTick % 3 == 0)
				{
					// Bits 2 and 4 clear flags 0x10 and 0x8; otherwise 0x10 is set. Bit 1 picks
					// facing 1, otherwise 3, and bit 8 ends the path by setting pathId to -1.
					if ((frame & 2) == 2 || (frame & 4) == 4)
					{
						removeFlags(0x10);
						removeFlags(0x8);
					} else
					{
						addFlags(0x10);
					}
					if ((frame & 1) == 1)
						setDirection((short)1);
					else
						setDirection((short)3);
					if ((frame & 8) == 8)
					{
						pathId = -1;
						return;
					}
					int outFrame = p[start + 2] & 0xff;
					attrs[8] = Game.readShort(p[start + 4], p[start + 4 + 1]);
					attrs[9] = Game.readShort(p[start + 6], p[start + 6 + 1]);
					boolean b3 = (p[start + 3] >= 0 ? true : false) != false;
					// For actors whose class flag is 101, a non-negative byte selects the HP bar
					// target and a negative one clears it.
					if (101 == Game.classFlags[attrs[0]] && b3)
						Game.hpBarTarget = p[start + 3];
					else if (101 == Game.classFlags[attrs[0]])
						Game.hpBarTarget = -1;
					setAnimId((short)outFrame);
				}
				break;
			}
			if (Game.scriptTime > Game.readShort(p[p.length - 9 + 0], p[p.length - 9 + 0 + 1]) || Game.scriptTime > Game.readShort(p[start + 0], p[start + 0 + 1]) && Game.scriptTime < Game.readShort(p[start + 9 + 0], p[start + 9 + 0 + 1]))
				break;
			if (Game.scriptTime < Game.readShort(p[start + 0], p[start + 0 + 1]))
			{
				frameStep--;
				// Before the first record the path has not started yet: flag 0x10 is cleared and
				// frameStep held at 0.
				if (frameStep < 0)
				{
					removeFlags(0x10);
					frameStep = 0;
					return;
				}
			} else
			if (Game.scriptTime >= Game.readShort(p[start + 9 + 0], p[start + 9 + 0 + 1]))
				frameStep++;
		} while (true);
		// Between two records the position is interpolated with three frame ticks per time unit.
		// Records at time 10 (x 0) and time 12 (x 60) give dt 6, and frameTick 33 gives t 3, so x
		// becomes 30.
		if (frameStep < length - 1)
		{
			short fromX = Game.readShort(p[start + 4], p[start + 4 + 1]);
			short fromY = Game.readShort(p[start + 6], p[start + 6 + 1]);
			short toX = Game.readShort(p[start + 4 + 9], p[start + 4 + 9 + 1]);
			short toY = Game.readShort(p[start + 6 + 9], p[start + 6 + 9 + 1]);
			int dt = (Game.readShort(p[start + 9 + 0], p[start + 9 + 0 + 1]) - Game.readShort(p[start + 0], p[start + 0 + 1])) * 3;
			int t = Game.frameTick - (Game.readShort(p[start + 0], p[start + 0 + 1]) * 3);
			attrs[8] = (short)(fromX + ((toX - fromX) * t) / dt);
			attrs[9] = (short)(fromY + ((toY - fromY) * t) / dt);
		}
	}

	public void render(Graphics g, int cx, int cy)
	{
		Animation animation;
		if ((animation = getAnimation()) == null)
			return;
		// Class type flag 0x20 selects the drawing path that also applies animOffsets; facing 1 is
		// passed as the mirror flag.
		if (hasTypeFlag(0x20))
			animation.drawFrame(g, attrs[7], animCounters[0], cx, cy, attrs[15] == 1, animOffsets);
		else
			animation.drawFrameSimple(g, attrs[7], animCounters[0], cx, cy, attrs[15] == 1);
		// Flags 512 and 256 hide the floating texts, bars, buff icons and effects; setState sets
		// 512 on entering state 12.
		if (!hasFlags(512) && !hasFlags(256))
		{
			drawFloatingTexts(g, cx, cy);
			// Bars appear for actors flagged 0x400 or that are Hero2 instances, but not in state 9
			// and not for Hero or Boss instances.
			if ((hasFlags(0x400) || (this instanceof Hero2)) && attrs[3] != 9 && !(this instanceof Hero) && !(this instanceof Boss))
				drawHealthBars(g, cx, cy);
			drawBuffIcons(g, cx, cy);
			drawEffects(g, cx, cy, attrs[4]);
		}
		drawTargetMarker(g, cx, cy - 50);
		drawStatusIcon(g, cx, cy - 55);
		if (showMarker)
			BattleScene.drawCursor(g, cx, cy, false);
	}

	public final void drawHealthBars(Graphics g, int cx, int cy)
	{
		int left = cx - 10;
		int top = cy;
		// Fill width is current * 20 / max + 1; for example 50 of 100 gives 11 pixels, and an
		// empty bar still shows 1 pixel.
		int n = (stats[1] * 20) / stats[2] + 1;
		g.setColor(0x757575);
		g.drawRect(left, top, 20, 2);
		g.setColor(0xff0000);
		g.fillRect(left, top, n, 2);
		g.setColor(0);
		g.drawRect(left, top, 20, 2);
		// The second bar, for stats[3] against stats[4], is drawn only for Hero or Boss instances.
		if (this instanceof Hero || this instanceof Boss)
		{
			top += 2;
			int n2 = (stats[3] * 20) / stats[4] + 1;
			g.setColor(0x757575);
			g.drawRect(left, top, 20, 2);
			g.setColor(255);
			g.fillRect(left, top, n2, 2);
			g.setColor(0);
			g.drawRect(left, top, 20, 2);
		}
		top += 2;
		// The third bar measures stats[20] against a fixed 500.
		int n5 = (stats[20] * 20) / 500 + 1;
		g.setColor(0x757575);
		g.drawRect(left, top, 20, 2);
		g.setColor(0x6efc5f);
		g.fillRect(left, top, n5, 2);
		g.setColor(0);
		g.drawRect(left, top, 20, 2);
	}

	public final void setTargetId(int id)
	{
		if (targetId != id)
			targetId = id;
	}

	public final void drawTargetMarker(Graphics g, int x, int y)
	{
		// The icon stays visible until Game.drawIcon returns true, which clears the target.
		if (targetId != -1 && Game.drawIcon(g, (byte)0, targetId, x, y + 20))
			setTargetId(-1);
	}

	public final void drawSelectMarker(Graphics g, int x, int y)
	{
		// Shown only while alerted and within a Manhattan distance under 104 of the player.
		if (alerted && Math.abs(Game.player.attrs[8] - attrs[8]) + Math.abs(Game.player.attrs[9] - attrs[9]) < 96 + 8)
			Game.drawIcon(g, (byte)0, -1, x, y);
	}

	public final void drawStatusIcon(Graphics g, int x, int y)
	{
		boolean hasStatus = false;
		if (pendingHits.size() > 0)
		{
			short icon = -1;
			// Walks backwards so removals are safe. Entries whose hit count has reached 100 are
			// dropped, and the highest remaining count is kept.
			for (int i = pendingHits.size(); --i >= 0;)
			{
				int pid = Integer.parseInt((String)pendingHits.elementAt(i));
				short hp;
				if (100 == (hp = Game.hitCounts[pid]))
				{
					pendingHits.removeElementAt(i);
					continue;
				}
				if (hp > icon)
					icon = hp;
			}

			if (icon != -1)
			{
				hasStatus = true;
				if (icon == 0)
					Game.drawIcon(g, (byte)0, -1, x, y);
				else
				if (icon >= 1 && icon < 99)
					Game.drawIcon(g, (byte)0, -1, x, y);
				else
				if (icon == 99)
					Game.drawIcon(g, (byte)0, -1, x, y);
			}
		}
		// The select marker, 5 pixels lower, is drawn only when no status icon was.
		if (!hasStatus)
			drawSelectMarker(g, x, y + 5);
	}

	public final void drawFloatingTexts(Graphics g, int x, int y)
	{
		int letterWidth = 0;
		int letterHeight = 0;
		if (BattleScene.current != null)
		{
			letterWidth = BattleScene.hitImage.getWidth();
			letterHeight = BattleScene.hitImage.getHeight();
		}
		for (int i = 0; i < messages.size(); i++)
		{
			String text[];
			int offset = Integer.parseInt((text = (String[])messages.elementAt(i))[1]);
			// Each call raises the text by 3 pixels; an entry is dropped once its offset reaches
			// 50.
			offset += 3;
			// A leading "-" is drawn as image digits from hitImage and a leading "+" from
			// critImage without its sign; these are drawn at any offset.
			if (text[0].startsWith("-"))
			{
				int digits = String.valueOf(text[0]).length() / letterWidth;
				ElementUtil.drawImageNumber(g, BattleScene.hitImage, String.valueOf(text[0]), new int[] {
					0, x + 10, (y - 35) - offset - letterHeight, digits << 1, letterHeight
				});
			} else
			if (text[0].startsWith("+"))
			{
				int digits = String.valueOf(text[0]).length() / letterWidth;
				ElementUtil.drawImageNumber(g, BattleScene.critImage, String.valueOf(text[0]).substring(1, text[0].length()), new int[] {
					0, x - digits - 15, (y - 35) - offset - letterHeight, digits << 1, letterHeight
				});
			} else
			if (offset > 0)
				if (text[0].startsWith("z"))
					TextRenderer.drawText(g, String.valueOf(text[0]).substring(1, text[0].length()), x, (y - 60) - offset, 33, 65535, 0x3139cd);
				else
				if (text[0].startsWith("w"))
					TextRenderer.drawText(g, String.valueOf(text[0]).substring(1, text[0].length()), x, (y - 45) - offset, 33, 0xb6d5ed, 0x3139cd);
				else
					TextRenderer.drawText(g, text[0], x, (y - 45) - offset, 33, 0xf0ba09, 0);
			// The entry is reinserted at the same index with its new offset; when it expires, i is
			// stepped back so the element that moved into its place is not skipped.
			messages.removeElementAt(i);
			if (offset < 50)
			{
				text[1] = String.valueOf(offset);
				messages.insertElementAt(text, i);
			}
			else
				i--;
		}

	}

	/**
	 * True below 20 percent of max HP using integer division; max 250 gives a threshold of 50, so
	 * 49 counts as low.
	 */
	public final boolean isLowHealth()
	{
		if (stats != null)
			if (stats[1] < (stats[2] * 20) / 100)
				return true;
			else
				return false;
		return false;
	}

	public abstract void initState();

	/**
	 * Damage is applied to this actor as the defender, and flag 2048 makes it immune. Scaled
	 * attack is attack * (90 + randomBelow(20)) / 100; 80 percent of its excess over defense plus
	 * 20 percent of it unconditionally. Attack 100, factor 100 and defense 30 give 56 + 20 = 76.
	 */
	public final int calcDamage(int attack, int defense)
	{
		if (hasFlags(2048))
			return 0;
		if (attack <= 0)
			return 0;
		int buff = 90 + ElementUtil.randomBelow(20);
		int damage = ((attack * buff) / 100 - defense) * 80 / 100;
		int bonus = (attack * buff / 100) * 20 / 100;
		if (damage < 0)
			damage = 0;
		if (bonus < 0)
			bonus = 0;
		int total = damage + bonus;
		addHp(-total);
		return total;
	}

	public final boolean moveStep(int dir, int dx, int dy)
	{
		boolean deferX = false;
		boolean deferY = false;
		short startX = candX = attrs[8];
		short startY = candY = attrs[9];
		// While a script is running, the frozen player's own tile in layer 2 is left in place;
		// every other case clears it during the move so the actor does not collide with itself,
		// and restores it afterwards.
		boolean lock = Game.scriptIndex >= 0 && Game.scriptTime >= 0;
		int savedLock = -1;
		if (!(this == Game.player && Game.player.isFrozen() && lock))
		{
			savedLock = Audio.getTile((byte)2, startX, startY);
			Audio.setTile((byte)2, startX, startY, (byte)0);
		}
		int walkStep = stats[13];
		// Direction -1 applies the raw offset and keeps the result 8 pixels inside the map.
		// Directions 0 to 3 step stats[13] left, right, up or down, and skip the step if it would
		// leave the map.
		if (dir == -1)
		{
			candX += dx;
			candY += dy;
			if (candX <= 0)
				candX = 8;
			else
			if (candX >= Audio.mapWidth())
				candX = (short)(Audio.mapWidth() - 8);
			if (candY <= 0)
				candY = 8;
			else
			if (candY >= Audio.mapHeight())
				candY = (short)(Audio.mapHeight() - 8);
		} else
		{
			switch(dir)
			{
			case 0: // '\0'
				if (candX > walkStep)
					candX -= walkStep;
				break;

			case 1: // '\001'
				if (candX < Audio.mapWidth() - walkStep)
					candX += walkStep;
				break;

			case 2: // '\002'
				if (candY > walkStep)
					candY -= walkStep;
				break;

			case 3: // '\003'
				if (candY < Audio.mapHeight() - walkStep)
					candY += walkStep;
				break;
			}
		}
		boolean blockedX = false;
		boolean blockedY = false;
		updateBlockedFlags();
		// When the horizontal step is blocked the actor tries to slide vertically by one step. The
		// vertical move then happens through candY in the next block, while deferX keeps x
		// unchanged.
		if (attrs[8] != candX)
		{
			blockedX = Audio.isBlocked(candX, attrs[9]);
			this.blockedX = blockedX;
			if (blockedX)
			{
				if (!wasBlockedX)
				{
					blockDir = dir;
					wasBlockedX = true;
					wasBlockedY = false;
					this.blockedY = false;
				}
				int ax = 0;
				// try sliding along the wall, preferring the side that worked last time
				if (dirXPref == 0)
				{
					if (Audio.isBlocked(attrs[8], candY + walkStep))
						ax = Audio.isBlocked(attrs[8], candY - walkStep) ? 0 : 2;
					else
						ax = 1;
				} else
				{
					if (Audio.isBlocked(attrs[8], candY - walkStep))
						ax = Audio.isBlocked(attrs[8], candY + walkStep) ? 0 : 1;
					else
						ax = 2;
				}
				switch(ax)
				{
				case 1: // '\001'
					attrs[15] = 3;
					// Sliding writes Game.player.moveCommand whichever actor is moving.
					Game.player.moveCommand = 3;
					candY += walkStep;
					if (useSecondaryAnim)
						playAnim(16);
					else
						playAnim(5);
					deferX = true;
					dirXPref = 0;
					break;

				case 2: // '\002'
					attrs[15] = 2;
					Game.player.moveCommand = 2;
					candY -= walkStep;
					if (useSecondaryAnim)
						playAnim(15);
					else
						playAnim(4);
					deferX = true;
					dirXPref = 1;
					break;

				case 0: // '\0'
					break;
				}
			}
		}
		// The same handling for a blocked vertical step, sliding horizontally and deferring the y
		// move.
		if (attrs[9] != candY)
		{
			blockedY = Audio.isBlocked(attrs[8], candY);
			this.blockedY = blockedY;
			if (blockedY)
			{
				if (!wasBlockedY)
				{
					blockDir = dir;
					wasBlockedY = true;
					wasBlockedX = false;
					this.blockedX = false;
				}
				int ay = 0;
				if (dirYPref == 0)
				{
					if (Audio.isBlocked(candX + walkStep, attrs[9]))
						ay = Audio.isBlocked(candX - walkStep, attrs[9]) ? 0 : 2;
					else
						ay = 1;
				} else
				{
					if (Audio.isBlocked(candX - walkStep, attrs[9]))
						ay = Audio.isBlocked(candX + walkStep, attrs[9]) ? 0 : 1;
					else
						ay = 2;
				}
				switch(ay)
				{
				case 1: // '\001'
					attrs[15] = 1;
					Game.player.moveCommand = 1;
					candX += walkStep;
					if (useSecondaryAnim)
						playAnim(14);
					else
						playAnim(3);
					deferY = true;
					dirYPref = 0;
					break;

				case 2: // '\002'
					attrs[15] = 0;
					Game.player.moveCommand = 0;
					candX -= walkStep;
					if (useSecondaryAnim)
						playAnim(14);
					else
						playAnim(3);
					deferY = true;
					dirYPref = 1;
					break;

				case 0: // '\0'
					break;
				}
			}
		}
		// Heroes other than the active actor are kept inside Game.bounds by treating both axes as
		// blocked.
		if (this instanceof Hero)
			if (Game.activeActor != this && !ElementUtil.isInRect(candX, candY, Game.bounds[0], Game.bounds[1], Game.bounds[2], Game.bounds[3]))
			{
				blockedX = true;
				blockedY = true;
			}
		if (!blockedX && !deferX)
			setPosition(candX, attrs[9]);
		if (!blockedY && !deferY)
			setPosition(attrs[8], candY);
		if (!(this == Game.player && Game.player.isFrozen() && lock))
			Audio.setTile((byte)2, startX, startY, (byte)savedLock);
		// Returns false whenever either axis hit an obstacle, even when a slide step was taken.
		return !blockedX && !blockedY;
	}

	/**
	 * Clears a remembered block once the tile one step away in blockDir is free, so a later
	 * blocked step starts a new slide.
	 */
	public final void updateBlockedFlags()
	{
		int px = attrs[8];
		int py = attrs[9];
		int walkStep = stats[13];
		if (blockedX)
		{
			if (blockDir == 0)
				blockedX = Audio.isBlocked(px - walkStep, py);
			else
				blockedX = Audio.isBlocked(px + walkStep, py);
		}
		if (blockedY)
		{
			if (blockDir == 2)
				blockedY = Audio.isBlocked(px, py - walkStep);
			else
				blockedY = Audio.isBlocked(px, py + walkStep);
		}
	}

	/**
	 * A null text becomes the negated damage, so 25 gives "-25". Each new entry starts 20 pixels
	 * below the last one, so stacked texts rise in turn.
	 */
	public final void addFloatingText(int damage, String text)
	{
		if (text == null)
			text = (new StringBuffer()).append("-").append(String.valueOf(damage)).toString();
		int offsetY = 0;
		if (messages.size() > 0)
		{
			offsetY = Integer.parseInt(((String[])messages.elementAt(messages.size() - 1))[1]);
			offsetY -= 20;
		}
		messages.addElement(new String[] {
			text, String.valueOf(offsetY)
		});
	}

	public final void addHp(int value)
	{
		stats[1] += value;
		clampStats();
	}

	public final void addMp(int value)
	{
		stats[3] += value;
		clampStats();
	}

	/**
	 * Keeps HP in 0 to stats[2] and MP in 0 to stats[4].
	 */
	public final void clampStats()
	{
		if (stats[1] < 0)
			stats[1] = 0;
		else
		if (stats[1] > stats[2])
			stats[1] = stats[2];
		if (stats[3] < 0)
			stats[3] = 0;
		else
		if (stats[3] > stats[4])
			stats[3] = stats[4];
	}

	/**
	 * The +1 to HP and MP bypasses clampStats. Buffs, modifiers and texts are cleared before the
	 * switch to state 6.
	 */
	public final void wakeUp()
	{
		addFlags(8);
		addFlags(16);
		removeFlags(512);
		removeFlags(0x100);
		removeFlags(128);
		stats[1]++;
		stats[3]++;
		removeActiveBuffs();
		removeModifiers();
		messages.removeAllElements();
		setState((short)6);
	}

	/**
	 * Like wakeUp but with no state change; HP and MP are raised to at least 1 only when empty.
	 */
	public final void resetAfterBattle()
	{
		addFlags(8);
		addFlags(16);
		removeFlags(512);
		removeFlags(256);
		removeFlags(128);
		if (stats[1] <= 0)
			stats[1] = 1;
		if (stats[3] <= 0)
			stats[3] = 1;
		removeActiveBuffs();
		removeModifiers();
		messages.removeAllElements();
	}

	/**
	 * param[1] drives HP and param[3] drives MP. A negative value is a percent of the maximum (-25
	 * of 400 gives 100), Short.MAX_VALUE means the full maximum, and a positive value is absolute;
	 * add false negates it.
	 */
	public final void applyChange(short param[], boolean add, boolean showText)
	{
		boolean maxedHp = false;
		boolean maxedMp = false;
		int deltaHp = 0;
		int deltaMp = 0;
		if (param[1] < 0)
			deltaHp = (-stats[2] * param[1]) / 100;
		else
		if (param[1] == Short.MAX_VALUE)
		{
			deltaHp = stats[2];
			maxedHp = true;
		} else
		if (param[1] > 0)
			deltaHp = param[1];
		deltaHp = add ? deltaHp : -deltaHp;
		addHp(deltaHp);
		if (param[3] < 0)
			deltaMp = (-stats[4] * param[3]) / 100;
		else
		if (param[3] == Short.MAX_VALUE)
		{
			deltaMp = stats[4];
			maxedMp = true;
		} else
		if (param[3] > 0)
			deltaMp = param[3];
		deltaMp = add ? deltaMp : -deltaMp;
		addMp(deltaMp);
		if (showText)
		{
			String text = null;
			// Both values at full produce one combined text; otherwise an HP part and an MP part
			// are joined, showing the signed delta or the full marker.
			if (maxedMp && maxedHp)
			{
				text = (new StringBuffer()).append("\u8840\u6C14").append(add ? "\u8865\u6EE1" : "\u6E05\u7A7A").toString();
			} else
			{
				String action = "\u52A0";
				if (!add)
					action = "\u51CF";
				String cur;
				if (maxedHp)
					cur = (new StringBuffer()).append("\u8840").append(action).append("\u6EE1").toString();
				else
					cur = (new StringBuffer()).append("\u8840").append(action).append(deltaHp).toString();
				if (maxedMp)
					cur = (new StringBuffer()).append(cur).append("\u6C14").append(action).append("\u6EE1").toString();
				else
					cur = (new StringBuffer()).append(cur).append("\u6C14").append(action).append(deltaMp).toString();
				text = cur;
			}
			addFloatingText(0, text);
		}
	}

	public final boolean isInactive()
	{
		if (stats[1] <= 0 || hasFlags(512) || hasFlags(256))
			return true;
		else
			return false;
	}

	/**
	 * onStateChanged runs before the state 12 handling, which sets flag 512 and strips buffs and
	 * modifiers, so isInactive then reports true.
	 */
	public void setState(short nextState)
	{
		lastState = nextState;
		prevState = attrs[3];
		attrs[3] = nextState;
		stateTime = 0;
		onStateChanged();
		if (attrs[3] == 12)
		{
			addFlags(512);
			removeActiveBuffs();
			removeModifiers();
		}
	}

	/**
	 * The hook runs only when the facing actually changes.
	 */
	public final void setDirection(short dir)
	{
		if (attrs[15] != dir)
		{
			attrs[15] = dir;
			onStateChanged();
		}
	}

	public abstract void onStateChanged();

	public abstract void playAnim(int i);

	public abstract void setLevel(int level, boolean fromZero);

	/**
	 * Clears flag 128, so a frame held by advanceFrame starts playing again, and restarts the
	 * sequence at frame 0.
	 */
	public final void setAnimId(short id)
	{
		if (hasFlags(128))
			removeFlags(128);
		attrs[7] = id;
		animCounters[1] = 0;
		animCounters[0] = 0;
	}

	public final boolean isAnimFinished()
	{
		if (animCounters[0] == 0 && animCounters[1] == 0)
			return true;
		else
			return false;
	}

	public final void setPosition(short pos0, short pos1)
	{
		attrs[8] = pos0;
		attrs[9] = pos1;
	}

	/**
	 * Jumps to the last tick of the last frame; with flag true, flag 128 then stops applyAnimFrame
	 * from advancing, holding that frame.
	 */
	public final void advanceFrame(boolean flag)
	{
		Animation animation;
		int fc = (animation = getAnimation()).frameCount(attrs[7]);
		setAnimCounters((short)(fc - 1), (short)(animation.frameLength(attrs[7], fc - 1) - 1));
		if (flag)
			addFlags(128);
	}

	public final void setAnimCounters(short pos0, short pos1)
	{
		animCounters[0] = pos0;
		animCounters[1] = pos1;
	}

	/**
	 * Animation.advance updates animCounters in place; nothing happens for class type flag 16,
	 * flag 128, negative ids or an unloaded animation.
	 */
	public final void applyAnimFrame()
	{
		if (hasTypeFlag(16))
			return;
		if (hasFlags(128))
			return;
		short anim;
		if ((anim = attrs[6]) < 0)
			return;
		short frm;
		if ((frm = attrs[7]) < 0)
			return;
		Animation animation;
		if ((animation = Game.animations[anim]) == null)
			return;
		animation.advance(frm, animCounters);
	}

	public final short getDirectionTo(Actor actor)
	{
		return getDirection(actor.attrs[8] - attrs[8], actor.attrs[9] - attrs[9]);
	}

	public final byte getOppositeDir()
	{
		return opposite(attrs[15]);
	}

	public static final short getDirection(int x, int y)
	{
		int a = ElementUtil.atan2Angle(x, y);
		return angleToDir(a);
	}

	/**
	 * Angles 32 to 96 give 3, above 96 to 160 give 0, above 160 and below 224 give 2, and the rest
	 * give 1; for example 0 gives 1 and 192 gives 2.
	 */
	private static final byte angleToDir(int angle)
	{
		if (32 <= angle && angle <= 96)
			return 3;
		if (96 < angle && angle <= 160)
			return 0;
		return 160 >= angle || angle >= 224 ? (byte)1 : (byte)2;
	}

	/**
	 * Swaps 0 with 1 and 2 with 3; any other value gives -1.
	 */
	public static final byte opposite(int direction)
	{
		switch(direction)
		{
		case 0: // '\0'
			return 1;

		case 1: // '\001'
			return 0;

		case 2: // '\002'
			return 3;

		case 3: // '\003'
			return 2;

		default:
			return -1;
		}
	}

	/**
	 * Fires only on the first tick of a frame carrying an event, so it reports once per frame
	 * visit.
	 */
	public final boolean isFrameEvent()
	{
		boolean b1 = Game.animations[attrs[6]].hasEvent(attrs[7], animCounters[0]);
		if (animCounters[1] == 0 && b1)
			return true;
		else
			return false;
	}

	public final boolean isFrameDamage()
	{
		int val = Game.animations[attrs[6]].eventValue(attrs[7], animCounters[0]);
		if (animCounters[1] == 0 && val != 0)
			return true;
		else
			return false;
	}

	/**
	 * action -1 refreshes the animation through onStateChanged; otherwise animation action - 1 is
	 * played, floored at 0. With move true the actor is counted in activeCount until it arrives.
	 */
	public final void setWaypoint(int x, int y, int moveCommand, boolean move, int action)
	{
		targetX = (short)x;
		targetY = (short)y;
		nextState = (short)moveCommand;
		stuckCount = 0;
		setState((short)4);
		if (action == -1)
			onStateChanged();
		else
			playAnim((action - 1) >= 0 ? (action - 1) : 0);
		if (move)
		{
			addFlags(64);
			activeCount++;
		}
	}

	public final void moveToWaypoint()
	{
		// The x axis is closed first, then y; from (10,10) toward (30,40) the actor moves right
		// until x is 30, then down.
		byte dir = 1;
		if (attrs[8] < targetX)
			dir = 1;
		else
		if (attrs[8] > targetX)
			dir = 0;
		else
		if (attrs[9] < targetY)
			dir = 3;
		else
		if (attrs[9] > targetY)
			dir = 2;
		if (dir != attrs[15])
			setDirection(dir);
		if (!moveStep(attrs[15], 0, 0))
			stuckCount++;
		// If the step passed the target on the current axis, the position snaps to the target
		// coordinate.
		switch(attrs[15])
		{
		case 0: // '\0'
			if (candX < targetX)
				attrs[8] = targetX;
			break;

		case 1: // '\001'
			if (candX > targetX)
				attrs[8] = targetX;
			break;

		case 2: // '\002'
			if (candY < targetY)
				attrs[9] = targetY;
			break;

		case 3: // '\003'
			if (candY > targetY)
				attrs[9] = targetY;
			break;
		}
		// Gives up after four failed steps; either way it returns to idle, faces nextState, and
		// gives back its activeCount slot.
		if (stuckCount >= 4 || attrs[8] == targetX && attrs[9] == targetY)
		{
			setState((short)0);
			setDirection(nextState);

			if (hasFlags(64))
			{
				removeFlags(64);
				activeCount--;
			}
		}
	}

	/**
	 * Returns the new effect, or null when all five slots are full.
	 */
	public Effect addEffect(short spriteId, short seq, int x, int y, int offsetX, int offsetY, boolean onMap, byte loops, int groupId)
	{
		for (int i = 0; i < effects.length; i++)
			if (effects[i] == null)
			{
				effects[i] = new Effect(spriteId, seq, x, y, offsetX, offsetY, onMap, loops, groupId, this);
				return effects[i];
			}

		return null;
	}

	public void clearEffects()
	{
		for (int i = effects.length - 1; i >= 0; i--)
			removeEffect(i);

	}

	public void removeEffect(int idx)
	{
		effects[idx] = null;
	}

	/**
	 * An effect whose draw returns true is removed; the group passed in by render is attrs[4].
	 */
	public final void drawEffects(Graphics g, int x, int y, int group)
	{
		for (int i = 0; i < effects.length; i++)
			if (effects[i] != null && effects[i].draw(g, x, y, group))
				removeEffect(i);

	}

	/**
	 * Takes the frame rectangle returned by getFrameRect and shifts it by x and y.
	 */
	public static final short[] getAnimRect(short id, short frame, short type, int x, int y)
	{
		short rect[];
		ElementUtil.shiftRect(rect = Game.animations[id].getFrameRect((byte)2, frame, type), x, y);
		return rect;
	}
}
