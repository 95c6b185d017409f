import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/**
 * Makes the game's data files (gameData.bin, animation.bin, scene.bin, the
 * placeholder images and the music) in their plainest working form.
 * Run by the build: java data/MakeData.java OUT_DIR
 */
public class MakeData
{
	/**
	 * Output directory. main sets it before any write or image call, and those calls resolve their
	 * file names against it.
	 */
	static File out;

	public static void main(String[] args) throws Exception
	{
		// The output directory is the first argument and is required. mkdirs leaves an existing
		// directory as it is.
		out = new File(args[0]);
		out.mkdirs();
		write("gameData.bin", gameData());
		write("animation.bin", animations());
		write("scene.bin", scene());
		image("cursor", 12, 12, 0xFFFFE020);
		image("putong", 12 * 8, 12, 0xFFFF4040); // 12 glyphs
		image("baojishuzi", 12 * 10, 14, 0xFFFFA000);
		image("hp", 50, 5, 0xFFE03030);
		image("mp", 50, 5, 0xFF3050E0);
		// Six backgrounds, BFBack_0 to BFBack_5, because BattleScene picks one with randomBelow(6)
		// when a battle asks for background -2. Each is 0x10 lighter per channel than the last: i
		// = 5 gives 0xFF708070.
		for (int i = 0; i < 6; i++)
			image("BFBack_" + i, 240, 320, 0xFF203020 + i * 0x101010);
		// The only tune. scene.bin sets music first and last to 0, so Audio.playLoop always builds
		// the name music0.mid.
		write("music0.mid", tune());
	}

	static void write(String name, byte[] data) throws Exception
	{
		FileOutputStream f = new FileOutputStream(new File(out, name));
		f.write(data);
		f.close();
	}

	static void image(String name, int w, int h, int argb) throws Exception
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, argb);
		ImageIO.write(img, "png", new File(out, name + ".png"));
	}

	/** a short tune: a MIDI file (format 0) of four soft notes */
	static byte[] tune() throws Exception
	{
		// Every section writer starts with begin(), which replaces the shared buffer, so each
		// returns only its own bytes.
		begin();
		o.writeBytes("MThd");
		o.writeInt(6);
		// Format 0, one track, 96 ticks per quarter note.
		shorts(0, 1, 96);
		byte[] notes = { 60, 64, 67, 64 };
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		for (byte n : notes)
			t.write(new byte[] { 0, (byte)0x90, n, 40, 96, (byte)0x80, n, 0 });
		// End-of-track meta event; a track is not complete without it.
		t.write(new byte[] { 0, (byte)0xFF, 0x2F, 0 });
		o.writeBytes("MTrk");
		// The chunk length is the byte size of the finished track, so the track is built in t
		// before its header is written.
		o.writeInt(t.size());
		o.write(t.toByteArray());
		// DataOutputStream writes straight through to buf, so buf already holds every byte.
		return buf.toByteArray();
	}

	// ---------------------------------------------------------------- helpers
	static ByteArrayOutputStream buf;
	static DataOutputStream o;

	static void begin()
	{
		buf = new ByteArrayOutputStream();
		o = new DataOutputStream(buf);
	}

	/**
	 * Each value goes out as a big-endian 16-bit short, and only its low 16 bits are kept.
	 */
	static void shorts(int... v) throws Exception
	{
		for (int x : v)
			o.writeShort(x);
	}

	/** a byte count, then the shorts */
	static void byteCounted(int... v) throws Exception
	{
		// Only the low 8 bits of the count are written, so a list must stay under 256 values.
		o.writeByte(v.length);
		shorts(v);
	}

	/** a short count, then the shorts (ElementUtil.readShortArray) */
	static void shortCounted(int... v) throws Exception
	{
		o.writeShort(v.length);
		shorts(v);
	}

	/**
	 * Pads first with zeros up to n values. A first longer than n throws.
	 */
	static int[] fill(int n, int... first)
	{
		int[] v = new int[n];
		System.arraycopy(first, 0, v, 0, first.length);
		return v;
	}

	// ------------------------------------------------------------ gameData.bin
	static final String[] BUFFS = { "中毒", "麻痹", "昏睡", "混乱", "灼烧", "破甲", "回春", "封技", "加速", "铁壁", "狂暴", "专注", "护盾" };

	static byte[] gameData() throws Exception
	{
		begin();
		o.writeByte(0);
		o.writeInt(0);
		// names: leading byte, stat names (statNames, also the growth curves' count), elements, titles, buffs
		o.writeByte(0);
		String[] stats = { "速度", "生命", "生命上限", "精力", "精力上限", "攻击", "防御", "魔攻", "魔防", "暴击", "闪避", "经验" };
		// Counts in this file are single bytes.
		o.writeByte(stats.length);
		for (String s : stats)
			o.writeUTF(s);
		String[] elements = { "风", "水", "火", "土" };
		o.writeByte(elements.length);
		for (String s : elements)
			o.writeUTF(s);
		o.writeByte(1);
		o.writeUTF("勇士");
		// 33 buffs: the 13 names, then the same names with II and then III. i = 14 gives 麻痹II and
		// i = 32 gives 回春III.
		o.writeByte(33);
		for (int i = 0; i < 33; i++)
		{
			o.writeUTF(BUFFS[i % 13] + (i < 13 ? "" : i < 26 ? "II" : "III"));
			shorts(i, 5, 1, 30); // icon, value, level, rounds
		}
		skills();
		equipment();
		goods();
		classesAndPets();
		shops();
		monsters();
		return buf.toByteArray();
	}

	/**
	 * skillStats: 0 base, 1 growth, 2 next level, 3 target mode, 4 own effect, 5 target effect,
	 * 6 bonus, 7 buff rounds, 8 animation, 9 mana, 10 -, 11 experience to level up.
	 * skillBonuses: the 12 stat values; skillBuffs: (buff, 1 apply / 0 remove).
	 */
	static void skills() throws Exception
	{
		// Skill ids run from 0 to 113, and the quick-item chains below must end at 113.
		o.writeByte(114);
		for (int i = 0; i < 114; i++)
		{
			String name = "技能" + i;
			// Defaults: no next level (-1), target mode 2, mana 5, and a bonus list with 20 at
			// index 1.
			int[] st = fill(12, 0, 0, -1, 2, -1, -1, 0, 0, 0, 5, 0, 0);
			int[] list = fill(12, 0, 20);
			int[] pairs = {};
			if (i < 3)
			{ // 火球 1..3 级
				name = "火球";
				// Fireball levels chain 0 to 1 to 2, and 2 ends the chain. Mana is 6, 8 and 10;
				// the bonus is 15, 25 and 35.
				st = fill(12, 0, 0, i < 2 ? i + 1 : -1, 2, 0, 0, 0, 0, 0, 6 + 2 * i, 0, 0);
				list = fill(12, 0, 15 + 10 * i);
			}
			else if (i == 3)
			{
				name = "治疗";
				// Heal uses target mode 0 and a bonus of -30 at index 1.
				st = fill(12, 0, 0, -1, 0, -1, -1, 0, 0, 0, 5, 0, 10);
				list = fill(12, 0, -30);
			}
			else if (i == 4)
			{
				name = "横扫";
				// Target mode 3 takes every opponent in BattleScene's target lists.
				st = fill(12, 0, 0, -1, 3, -1, -1, 0, 0, 0, 8, 0, 10);
			}
			else if (i == 5)
			{
				name = "毒雾";
				// Applies buff 0 (中毒).
				pairs = new int[] { 0, 1 };
			}
			else if (i == 6)
				name = "撕咬";
			else if (i == 7)
				name = "龙息";
			else if (i >= 95)
			{ // quick items: 10 experience a level
				// Chains of four: 95 to 96 to 97 to 98, then 99 to 102, and so on. 113 would point
				// at 114, which does not exist, so the chain ends there.
				st[2] = (i - 95) % 4 == 3 || i == 113 ? -1 : i + 1;
				st[11] = 10;
			}
			o.writeUTF(name);
			o.writeUTF(name + "的说明");
			o.writeUTF("");
			shorts(st);
			byteCounted(i == 7 ? new int[] { 2 } : new int[0]);
			byteCounted(list);
			// The buff list is counted in pairs, not in shorts.
			o.writeByte(pairs.length / 2);
			shorts(pairs);
		}
	}

	/** equipment (Item type 0): equipmentStats 0 price, 1 bonus, 2 level, 3 growth, 4 slot, 8 gem holes; equipmentElements element; equipmentBonuses bonuses */
	static void equipment() throws Exception
	{
		String[] names = { "木剑", "布衣", "皮帽", "草鞋", "护身符", "铁剑", "法杖" };
		// Indexed like the stat names: 木剑 gives 5 攻击, 皮帽 gives 10 生命上限 and 1 防御, 草鞋 gives 2 速度,
		// and 法杖 gives 10 精力上限 and 6 魔攻.
		int[][] bonus = { fill(12, 0, 0, 0, 0, 0, 5), fill(12, 0, 0, 0, 0, 0, 0, 3), fill(12, 0, 0, 10, 0, 0, 0, 1),
				fill(12, 2), fill(12, 0, 0, 0, 0, 0, 0, 0, 0, 2), fill(12, 0, 0, 0, 0, 0, 12), fill(12, 0, 0, 0, 0, 10, 0, 0, 6) };
		int[] slot = { 0, 1, 2, 3, 4, 0, 0 };
		o.writeByte(names.length);
		for (int i = 0; i < names.length; i++)
		{
			o.writeUTF(names[i]);
			o.writeUTF(names[i] + "的说明");
			o.writeUTF("");
			// Nine shorts: price 10, level 10 for 铁剑 and 1 otherwise, the slot, and 2 gem holes
			// for 木剑 or 1 for 布衣.
			shorts(10, 0, i == 5 ? 10 : 1, 0, slot[i], 0, 0, 0, i == 0 ? 2 : i == 1 ? 1 : 0);
			// Only 木剑 gets element 2 (火).
			byteCounted(i == 0 ? new int[] { 2 } : new int[0]);
			byteCounted(bonus[i]);
		}
	}

	/** goods (Item type 1): goodsStats 0 price, 1 bonus, 2 kind (0/1/4 adds, 5/6 no change), 6 rounds; goodsBonuses 12 values; goodsBuffs (buff, apply) */
	static void goods() throws Exception
	{
		// Other data fixes these goods ids. 0 and 50 are monster drops, 33 and 50 are the nets
		// tryCapture looks for, and 49, 50 and 55 are in the warrior's bag.
		o.writeByte(57);
		for (int i = 0; i < 57; i++)
		{
			String name = "物品" + i;
			int kind = 0, rounds = 0;
			int[] values = fill(12);
			int[] pairs = {};
			switch (i)
			{
			case 0: name = "金疮药"; values[1] = 50; break;
			case 1: name = "回气丹"; values[3] = 30; break;
			case 2: name = "力量药水"; kind = 5; rounds = 3; values[5] = 10; break;
			case 3: name = "护心丹"; kind = 5; pairs = new int[] { 9, 1 }; break;
			case 10: name = "风之精华"; values[5] = 3; break;
			case 33: name = "万能网"; kind = 5; break;
			case 49: name = "解毒草"; kind = 5; break;
			case 50: name = "捕兽网"; kind = 5; break;
			case 54: name = "万灵药"; kind = 5; break;
			case 55: name = "宠物口粮"; kind = 5; break;
			case 56: name = "逃跑符"; kind = 5; break;
			}
			o.writeUTF(name);
			o.writeUTF(name + "的说明");
			o.writeUTF("");
			shorts(10, 0, kind, 0, 0, 0, rounds, 0);
			byteCounted(values);
			o.writeByte(pairs.length / 2);
			shorts(pairs);
		}
	}

	/**
	 * Pet data: petStats rows 0, 1 are the equipment usable by an equipment class,
	 * rows 2, 3 are pet kinds naming their class row; classSkills[class] are (skill, level) pairs.
	 * Class rows (classInfo ...): 0 warrior, 1 mage, 2 dragon pet, 3 wolf pet.
	 */
	static void classesAndPets() throws Exception
	{
		// 战士 (equipment class 0) may use items 0 to 5, including 铁剑. 法师 (class 1) may use 0 to 4
		// and 法杖 (6).
		int[][] petStats = { { 0, 1, 2, 3, 4, 5 }, { 0, 1, 2, 3, 4, 6 }, { 2 }, { 3 } };
		int[][] classSkills = { { 0, 1, 3, 1, 4, 2, 5, 1 }, { 3, 1, 0, 1 }, { 7, 1 }, { 6, 1 } };
		o.writeByte(4);
		for (int i = 0; i < 4; i++)
		{
			o.writeUTF("宠物" + i);
			o.writeShort(petStats[i].length);
			shorts(petStats[i]);
			// Skills are counted in pairs.
			o.writeShort(classSkills[i].length / 2);
			shorts(classSkills[i]);
		}
		// classStats 0 equipment class, 1 start level, 2 highest level
		String[] names = { "战士", "法师", "飞龙", "白狼" };
		o.writeByte(4);
		for (int c = 0; c < 4; c++)
		{
			o.writeUTF(names[c]);
			o.writeUTF(names[c] + "的说明");
			// Heroes take equipment class c and pets write 0. Start level is 1 and highest level
			// is 60.
			shorts(fill(15, c < 2 ? c : 0, 1, 60));
			// growth curves (a, b, c, d): stat = (a L^3 + b L^2 + c L + d) / 100.
			// Heroes read stats 0..11 in order; pets (Boss.computeStats) read 1 hp, 3 mana, 4 attack, 5 defence, 11 experience
			int[][] w = new int[12][];
			for (int k = 0; k < 12; k++)
				w[k] = new int[4];
			if (c < 2)
			{
				// Speed is flat at every level: 25 for the warrior and 22 for the mage.
				w[0] = new int[] { 0, 0, 0, c == 0 ? 2500 : 2200 };
				// Max HP for the warrior is (2000 + 10000) / 100 = 120 at level 1 and 300 at level
				// 10.
				w[2] = new int[] { 0, 0, 2000, c == 0 ? 10000 : 7000 };
				w[4] = new int[] { 0, 0, 500, 2500 };
				w[5] = new int[] { 0, 0, 300, c == 0 ? 1500 : 1000 };
				w[6] = new int[] { 0, 0, 100, 400 };
				w[7] = new int[] { 0, 0, 100, 800 };
				w[8] = new int[] { 0, 0, 100, 300 };
				w[9] = new int[] { 0, 0, 0, 1000 };
				w[10] = new int[] { 0, 0, 0, 500 };
				// Experience needed is (100 + 1000 + 3900) / 100 = 50 at level 1 and (10000 +
				// 10000 + 3900) / 100 = 239 at level 10.
				w[11] = new int[] { 0, 100, 1000, 3900 };
			}
			else
			{
				// Pet HP at level 1 is (1500 + 6000) / 100 = 75.
				w[1] = new int[] { 0, 0, 1500, 6000 };
				w[3] = new int[] { 0, 0, 300, 2000 };
				w[4] = new int[] { 0, 0, 300, 1000 };
				w[5] = new int[] { 0, 0, 100, 300 };
				w[11] = new int[] { 0, 100, 1000, 3900 };
			}
			// This count must equal the number of stat names.
			o.writeShort(12);
			for (int k = 0; k < 12; k++)
				shorts(w[k]);
			if (c < 2)
				shorts(0, 1, 2, 3, 4); // starting equipment
			else
				shorts(-1, -1, -1, -1, -1);
			// (goods, count) pairs: three 金疮药, two 回气丹, two 捕兽网 and one of each other. Only the
			// warrior starts with a bag.
			int[] bag = c == 0 ? new int[] { 0, 3, 1, 2, 2, 1, 3, 1, 10, 1, 49, 1, 50, 2, 55, 1 } : new int[0];
			o.writeShort(bag.length / 2);
			shorts(bag);
			byteCounted(new int[] { c == 0 ? 3 : c == 1 ? 1 : c == 2 ? 2 : 0 });
		}
	}

	static void shops() throws Exception
	{
		o.writeByte(1);
		o.writeUTF("杂货店");
		o.writeUTF("");
		shorts(0, 0);
		shortCounted(0);
		shortCounted(0, 1);
		shortCounted(0, 1, 50);
	}

	/**
	 * Monsters: monsterStats 0 level, 1 speed, 2 hp, 3 mana, 4 attack, 5 defence, 6 magic,
	 * 7 gold chance, 8 crit, 9 dodge, 10 experience, 11 gold, 12 guard chance, 13 skill chance, 14 magic defence;
	 * monsterKinds (element, pet kind); monsterSkills skills.
	 */
	static void monsters() throws Exception
	{
		o.writeByte(3);
		o.writeUTF("飞龙");
		o.writeUTF("");
		// Sixteen shorts. The last one, index 15, is 0 for every monster.
		shorts(1, 18, 60, 20, 12, 3, 5, 100, 5, 5, 5, 1, 10, 30, 2, 0);
		// (element, pet kind): 飞龙 is 火 with pet row 2, and 白狼 below is 风 with row 3.
		byteCounted(2, 2);
		// 飞龙 uses skill 7 (龙息) and 白狼 uses skill 6 (撕咬). The boss has none.
		byteCounted(7);
		o.writeUTF("白狼");
		o.writeUTF("");
		shorts(2, 16, 80, 10, 14, 4, 3, 100, 5, 10, 8, 2, 10, 20, 2, 0);
		byteCounted(0, 3);
		byteCounted(6);
		o.writeUTF("火龙王");
		o.writeUTF("");
		shorts(30, 30, 3000, 200, 200, 50, 50, 100, 10, 0, 100, 10, 0, 0, 50, 0);
		byteCounted(2, 2);
		byteCounted();
	}

	// ----------------------------------------------------------- animation.bin
	/** pictures: width, height, colour */
	static final int[][] PICTURES = { { 16, 24, 0xFFD03030 }, { 16, 22, 0xFF902020 }, { 16, 24, 0xFF3050D0 }, { 16, 16, 0xFF8040A0 },
			{ 16, 16, 0x80FFFF00 }, { 16, 24, 0xFFF0F0F0 }, { 24, 36, 0xFFD03030 }, { 24, 36, 0xFF3050D0 }, { 36, 32, 0xFFFF8020 },
			{ 32, 26, 0xFFA0A0A0 }, { 56, 56, 0xFF901010 }, { 24, 24, 0xA0FFFFFF }, { 120, 24, 0xFFE0B030 }, { 24, 28, 0xFFD03030 } };

	/** animation id -> its sequences: {picture, frames, event frame (-1 none)} */
	static int[][] anim(int id)
	{
		switch (id)
		{
		case 1: // the hero on the map: 0-2 stand, 3-5 walk, 14-19 mounted
		case 3:
			int[][] s = new int[20][];
			for (int k = 0; k < 20; k++)
				s[k] = new int[] { k >= 14 ? 13 : id == 1 ? 0 : 2, k >= 3 && k <= 5 || k >= 14 && k <= 16 ? 2 : 1, -1 };
			return s;
		case 2: // heroes in battle: 0 stand, 1 and 5-11 attack, 2 hurt, 3 weak, 4 down
		case 4:
			int[][] b = new int[12][];
			for (int k = 0; k < 12; k++)
				b[k] = new int[] { id == 2 ? 6 : 7, k == 1 || k >= 5 ? 3 : k == 2 ? 2 : 1, k == 1 || k >= 5 ? 1 : -1 };
			return b;
		case 5:
			return new int[][] { { 3, 1, -1 }, { 3, 2, -1 } };
		case 6:
			return new int[][] { { 4, 1, -1 } };
		case 7:
			return new int[][] { { 5, 1, -1 }, { 5, 2, -1 } };
		case 8: // skill effect: the last frame completes it
			return new int[][] { { 11, 3, -1 } };
		case 21: // monsters and pets: 0 stand, 1 attack, 2 hurt, 3 down
		case 51:
		case 71:
			int pic = id == 21 ? 8 : id == 51 ? 9 : 10;
			// The attack sequence fires its event on frame 1 of 3.
			return new int[][] { { pic, 1, -1 }, { pic, 3, 1 }, { pic, 2, -1 }, { pic, 1, -1 } };
		case 83: // the victory banner: plays once, then frame 4 stays
			return new int[][] { { 12, 5, -1 } };
		default:
			// With picture -1, Animation draws nothing and reports a zero-size rect.
			return new int[][] { { -1, 1, -1 } };
		}
	}

	static byte[] animations() throws Exception
	{
		// This count must be higher than every animation id in use; 83, the victory banner, is the
		// highest one BattleScene uses.
		int n = 133;
		byte[][] anims = new byte[n][];
		for (int id = 0; id < n; id++)
		{
			begin();
			int[][] seqs = anim(id);
			// Animation.readFrom reads both counts as signed bytes, so neither may go above 127.
			o.writeByte(seqs.length);
			for (int[] s : seqs)
			{
				o.writeByte(s[1]);
				for (int f = 0; f < s[1]; f++)
				{
					// Frame 1 is nudged by 6 pixels, and Animation mirrors dx along with the
					// image.
					shorts(s[0], f == 1 ? -6 : 0, 0); // picture, dx, dy
					// advance moves on after 3 ticks, so a 3-frame attack lasts 9 ticks.
					o.writeByte(3); // duration
					// Bit 1 marks the event frame and bit 2 marks the last frame.
					o.writeByte((f == s[2] ? 1 : 0) | (f == s[1] - 1 ? 2 : 0));
					o.writeByte(f == s[2] ? 1 : 0);
				}
			}
			anims[id] = buf.toByteArray();
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		DataOutputStream a = new DataOutputStream(all);
		a.writeShort(n);
		a.writeShort(PICTURES.length);
		int off = 0;
		// There are n + 1 offsets and the last is the total length, so entry i spans off[i] to
		// off[i + 1]. Id 0 uses the 11-byte default (1 + 1 + 9), so the offsets start 0, 11.
		for (int i = 0; i <= n; i++)
		{
			a.writeInt(off);
			off += i < n ? anims[i].length : 0;
		}
		for (byte[] x : anims)
			a.write(x);
		// Pictures are fixed 8-byte records, so their offsets step by 8.
		for (int i = 0; i <= PICTURES.length; i++)
			a.writeInt(i * 8);
		for (int[] p : PICTURES)
		{
			a.writeShort(p[0]);
			a.writeShort(p[1]);
			a.writeInt(p[2]);
		}
		return all.toByteArray();
	}

	// --------------------------------------------------------------- scene.bin
	static final int COLS = 30, ROWS = 24, TILE = 16;

	/** the common attributes: class, id, flags, state, group, action, animation, sequence, x, y, box l t r b, row, facing */
	static int[] actor(int cls, int id, int flags, int action, int anim, int x, int y, int[] box, int row, int facing, int... extra)
	{
		int[] v = new int[16 + extra.length];
		// State, group and sequence start at 0.
		int[] head = { cls, id, flags, 0, 0, action, anim, 0, x, y, box[0], box[1], box[2], box[3], row, facing };
		System.arraycopy(head, 0, v, 0, 16);
		// Extra values start at index 16. BattleScene copies battle data from attrs[16..27] and
		// reads monster drops from attrs[16] on.
		System.arraycopy(extra, 0, v, 16, extra.length);
		return v;
	}

	static int[] area(int x, int y)
	{
		// A 24 × 24 box centred on the point.
		return new int[] { x - 12, y - 12, x + 12, y + 12 };
	}

	static byte[] scene() throws Exception
	{
		begin();
		shortCounted(1, 0, 0, 8, 9); // scene, music first/last, effect animation, challenge effects
		// An 8-pixel margin: 8 to 472 across and 8 to 376 down.
		shortCounted(8, 8, COLS * TILE - 8, ROWS * TILE - 8); // bounds
		String[] strings = { "机关：依次按 2 4 6 8", "2468", "机关打开了！", "再按左软键、右软键", "ab", "石门上刻着一行字：按下五号键，石门就会为勇敢的人打开", "5" };
		o.writeShort(strings.length);
		for (String s : strings)
			o.writeUTF(s);
		// classes: 0 hero, 1 wanderer, 2 standing, 3 trigger, 4 battle, 5 code challenge, 6-8 monsters (8 a boss)
		shortCounted(0, 1, 2, 3, 4, 5, 6, 6, 6); // kinds
		// Class 8 carries type flag 4, which BattleScene treats as a boss: it cannot be captured
		// or killed outright.
		shortCounted(0, 0, 0, 0, 0, 0, 0, 0, 4); // type flags
		shortCounted(0, 0, 101, 0, 0, 0, 0, 0, 0); // class flags
		int[] none = { 0, 0, 0, 0 };
		for (int c = 0; c < 9; c++) // templates: monsters drop (goods, chance) pairs from attrs[16]
			shortCounted(c < 6 ? new int[0] : actor(c, 100 + c, 0, -1, c == 6 ? 21 : c == 7 ? 51 : 71, 0, 0, none, c - 6, 0, 0, 50, 50, 30));
		// Monster 0 is recruited as class 6, monster 1 as 7 and monster 2 as 8, when a battle sets
		// recruit.
		shortCounted(6, 7, 8); // recruit: battle monster id -> class
		// map: ground (2 = only mounted), walls
		shorts(TILE, COLS, ROWS);
		byte[] ground = new byte[COLS * ROWS], walls = new byte[COLS * ROWS];
		for (int r = 0; r < ROWS; r++)
			for (int c = 0; c < COLS; c++)
			{
				// Border walls, plus an L made of column 10 (rows 3 to 9) and row 9 (columns 10 to
				// 16).
				if (r == 0 || c == 0 || r == ROWS - 1 || c == COLS - 1 || (c == 10 && r >= 3 && r <= 9) || (r == 9 && c >= 10 && c <= 16))
					walls[r * COLS + c] = 1;
				// Mount-only ground in the lower right. It stops above the bottom wall row.
				if (c >= 24 && r >= 16 && r < ROWS - 1)
					ground[r * COLS + c] = 2;
			}
		// Audio.readMap reads ground and then walls, each COLS * ROWS bytes. The actor layer is
		// not stored.
		o.write(ground);
		o.write(walls);
		int[][] actors = {
				actor(0, 2, 8 | 16 | 16384, -1, 3, 64, 40, none, 1, 3, 4, 0), // the follower, drawn under the hero
				actor(0, 1, 8 | 16 | 8192, -1, 1, 64, 64, none, 0, 3, 2, 0),
				actor(1, 3, 8 | 16, -1, 5, 300, 80, none, 0, 0, 2, 64, 48, 0),
				actor(2, 4, 8, 40, -1, 20, 20, none, 0, 0),
				actor(2, 5, 8 | 16, -1, 7, 200, 300, none, 0, 3),
				actor(3, 10, 8 | 16, -1, 6, 120, 200, area(120, 200), 0, 0),
				actor(3, 11, 8 | 16, -1, 6, 200, 200, area(200, 200), 0, 0),
				actor(3, 12, 8 | 16, -1, 6, 400, 60, area(400, 60), 0, 0),
				actor(3, 13, 8 | 16, -1, 6, 60, 300, area(60, 300), 0, 0),
				actor(3, 14, 8 | 16, -1, 6, 120, 300, area(120, 300), 0, 0),
				actor(3, 15, 8 | 16, -1, 6, 300, 300, area(300, 300), 0, 0),
				actor(3, 16, 8 | 16, -1, 6, 60, 140, area(60, 140), 0, 0),
				actor(3, 17, 8, -1, -1, 0, 0, none, 0, 0),
				actor(3, 18, 8 | 16, -1, 6, 60, 220, area(60, 220), 0, 0),
				// battles: background, kind, all (1) or some, 4 (monster, level) pairs, recruit
				actor(4, 20, 0, -1, -1, 0, 0, none, 0, 0, 0, 0, 1, 0, 1, 1, 1, -1, -1, -1, -1, 1),
				actor(4, 21, 0, -1, -1, 0, 0, none, 0, 0, 1, 0, 1, 1, 2, -1, -1, -1, -1, -1, -1, 1),
				actor(4, 22, 0, -1, -1, 0, 0, none, 0, 0, 2, 1, 1, 2, 30, -1, -1, -1, -1, -1, -1, 1),
				actor(4, 23, 0, -1, -1, 0, 0, none, 0, 0, 3, 0, 1, 1, 1, -1, -1, -1, -1, -1, -1, 1),
				// code challenge: text hint, strict, 2 steps, end hint; steps (text, code, effect)
				actor(5, 30, 0, -1, -1, 0, 0, none, 0, 1, 1, 2, 2, 0, 1, 0, 3, 4, 0),
				// the animated hint (no step animations), not strict, one step
				actor(5, 31, 0, -1, -1, 0, 0, none, 0, 0, 0, 1, 2, 5, 6, 0) };
		o.writeShort(actors.length);
		for (int[] a : actors)
			shortCounted(a);
		// events {id, type, ...}: 0 battle (actor, flag), 1 challenge (actor), 2 script (script, actors), 3 value (0 flags / 1 progress, index, value), 4 trigger (actor)
		int[][] events = { { 10, 0, 20, 1 }, { 11, 0, 21, 2 }, { 12, 0, 22, 3 }, { 13, 1, 30 }, { 14, 2, 0, 5 }, { 15, 3, 1, 30, 100 },
				{ 16, 4, 17 }, { 17, 0, 23, 4 }, { 18, 1, 31 }, { 40, 3, 0, 10, 1 } };
		o.writeShort(events.length);
		for (int[] e : events)
			shortCounted(e);
		// scripts: paths of 9-byte records: time, animation, hp bar target, x, y, flags (1 right, 2/4 hide, 8 end)
		int[][] path = { { 0, 3, 1, 200, 300, 1 }, { 20, 3, 1, 300, 300, 1 }, { 40, 3, -1, 300, 340, 0 }, { 41, 0, -1, 300, 340, 8 } };
		o.writeShort(1);
		o.writeShort(1);
		// The length is in bytes, so 4 records give 36.
		o.writeShort(path.length * 9);
		for (int[] p : path)
		{
			shorts(p[0]);
			o.writeByte(p[1]);
			o.writeByte(p[2]);
			shorts(p[3], p[4]);
			o.writeByte(p[5]);
		}
		// Actor ids 1 and 2: the hero and the follower.
		shortCounted(1, 2); // the party
		return buf.toByteArray();
	}
}
