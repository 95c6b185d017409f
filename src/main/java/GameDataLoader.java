/*
 * Loads the game's data tables from the resource gameData.bin in a single pass. loadGameData reads
 * a header of ints, then calls the section readers in a fixed order that must match the stream,
 * because each reader continues where the previous one stopped. Results land in public static
 * arrays shared with the rest of the game and indexed by entry id. The name tables come first
 * because readClassData sizes its growth curves from statCount. Skill loading also builds upgrade
 * chains from each skill's next-skill link, and any read failure is caught and printed.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameDataLoader {

    /**
     * Counts set by readNameTables; statCount also sizes the middle dimension of growthCurves.
     */
    public static int titleCount, statCount, buffCount;
    public static String statNames[], elementNames[], titleNames[], buffNames[];
    public static short[][] buffStats;
    public static String skillInfo[][];
    /**
     * upgradeChains has one row per root skill, listing the root and then each skill reached by
     * following skillStats[i][2] until -1.
     */
    public static short[][] skillStats, skillElements, skillBuffs, skillBonuses, upgradeChains;
    public static String equipmentInfo[][];
    public static short[][] equipmentStats, equipmentElements, equipmentBonuses;
    public static String goodsInfo[][];
    public static short[][] goodsStats, goodsBonuses, goodsBuffs;
    public static String petInfo[][];
    public static short[][] petStats, classSkills;
    public static String classInfo[][];
    public static short[][] classStats;
    public static short[][][] growthCurves;
    public static short[][] startEquipment, startGoods, classElements;
    public static String shopInfo[][];
    public static short[][] shopStats, shopSkills, shopEquipment, shopGoods;
    public static String monsterInfo[][];
    public static short[][] monsterStats, monsterKinds, monsterSkills;
    public static String storyText = "在世界形成之初,&一只浑身通红的恶龙带着他的烈焰席卷大陆,&在世界即将绝望之时,&一个名为卡尔的部落勇士用生命封印了恶龙,&远古人类从此迎来了祥和的时光.&500年后,&恶龙的威胁再次爆发,&刚刚成型的人类文明再次受到毁灭的威胁,&人们急需一位新的勇士来拯救世界,&封印恶龙.&";
    /**
     * Hint strings held in code, not read from gameData.bin.
     */
    public static String tipTexts[] = {
        "可以捕捉宠物来帮助自己进行战斗",
        "生活技能，提高素材的采集，用来合成药水和装备",
        "捕捉宠物需要捕兽网，可以在商店买到",
        "人物和装备都有属性，属性之间有克、被克、相生的关系",
        "武器可以用风、水、火、土的精华进行镶嵌",
        "首领级的怪物不可捕捉",
        "锻造技能越高，锻造高级物品成功的几率才高",
        "宠物有多种技能可以辅助英雄",
        "游戏中有很多彩蛋可以砸出好的装备",
        "宠物的忠诚度小于0时会离主人而去",
        "锻造出来的物品的价值越高，锻造技能经验增加的越多"
    };

    /**
     * Must run before any table is used; if a read throws, sections from the failing one on keep
     * their previous values, null on a first load, and only the stack trace is printed.
     */
    public static final void loadGameData() {

        // Free memory is sampled before and after loading; the printed difference in kilobytes is
        // approximate, since garbage collection between the two samples also changes free memory.
        long freeMem = Runtime.getRuntime().freeMemory();
        DataInputStream is = null;

        try {

            int[] index;
            is = Game.openResource("gameData.bin");
            // The header is a signed count byte followed by count + 1 ints, so a byte of 7 reads 8
            // ints; reading them moves the stream to where the sections begin.
            index = new int[is.readByte() + 1];
            for (int i = 0; i < index.length; i++) {
                index[i] = is.readInt();
            }

            readNameTables(is);
            readSkillData(is);
            readEquipmentData(is);
            readGoodsData(is);
            readPetData(is);
            readClassData(is);
            readShopData(is);
            readMonsterData(is);

            is.close();
        } catch (Exception e) {

            e.printStackTrace();
        }

        System.out.println(new StringBuffer().append("GameData Mem :").append((freeMem - Runtime.getRuntime().freeMemory()) / 1024).append("k").toString());
    }

    /**
     * Reads a signed length byte and then that many shorts, so lengths run from 0 to 127; a
     * negative byte makes the allocation throw NegativeArraySizeException.
     */
    private static short[] readShortArray(DataInputStream is) throws IOException {
        int n = is.readByte();
        short[] arr = new short[n];
        for (int i = 0; i < n; i++) {
            arr[i] = is.readShort();
        }
        return arr;
    }

    /**
     * The count byte gives pairs, not shorts: a byte of 3 reads 6 shorts.
     */
    private static short[] readShortPairs(DataInputStream is) throws IOException {
        int n = is.readByte();
        short[] arr = new short[n * 2];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = is.readShort();
        }
        return arr;
    }

    /**
     * Same layout as readShortArray: a signed length byte, then that many shorts.
     */
    private static short[] readCountedShorts(DataInputStream is) throws IOException {
        int n = is.readByte();
        short[] arr = new short[n];
        for (int i = 0; i < n; i++) {
            arr[i] = is.readShort();
        }
        return arr;
    }

    private static void readNameTables(DataInputStream is) throws IOException {
        int i;

        // leading byte is skipped
        is.readByte();
        // statCount is kept in a field because readClassData later sizes growthCurves from it.
        statCount = is.readByte();
        statNames = new String[statCount];
        for (i = 0; i < statNames.length; i++) {
            statNames[i] = is.readUTF();
        }

        elementNames = new String[is.readByte()];
        for (i = 0; i < elementNames.length; i++) {
            elementNames[i] = is.readUTF();
        }

        titleCount = is.readByte();
        titleNames = new String[titleCount];
        for (i = 0; i < titleNames.length; i++) {
            titleNames[i] = is.readUTF();
        }

        buffCount = is.readByte();
        buffNames = new String[buffCount];
        // Each buff record is its name followed by exactly four shorts.
        buffStats = new short[buffCount][4];
        for (i = 0; i < buffNames.length; i++) {
            buffNames[i] = is.readUTF();
            buffStats[i][0] = is.readShort();
            buffStats[i][1] = is.readShort();
            buffStats[i][2] = is.readShort();
            buffStats[i][3] = is.readShort();
        }
    }

    private static void readSkillData(DataInputStream is) throws IOException {
        // Masking with 0xFF reads the count as 0 to 255, where the signed count bytes of other
        // sections stop at 127.
        int count = is.readByte() & 0xFF;

        skillInfo = new String[count][3];
        // Each skill record is three strings, twelve fixed shorts, then elements, bonuses and buff
        // pairs; skillStats[i][2] holds the index of the skill this one upgrades into, or -1 for
        // none.
        skillStats = new short[count][12];
        skillElements = new short[count][];
        skillBuffs = new short[count][];
        skillBonuses = new short[count][];

        Vector chain = new Vector();
        for (int i = 0; i < count; i++) {
            chain.addElement(String.valueOf(i));
            skillInfo[i][0] = is.readUTF();
            skillInfo[i][1] = is.readUTF();
            skillInfo[i][2] = is.readUTF();

            skillStats[i][0] = is.readShort();
            skillStats[i][1] = is.readShort();
            skillStats[i][2] = is.readShort();
            skillStats[i][3] = is.readShort();
            skillStats[i][4] = is.readShort();
            skillStats[i][5] = is.readShort();
            skillStats[i][6] = is.readShort();
            skillStats[i][7] = is.readShort();
            skillStats[i][8] = is.readShort();
            skillStats[i][9] = is.readShort();
            skillStats[i][10] = is.readShort();
            skillStats[i][11] = is.readShort();

            skillElements[i] = readCountedShorts(is);
            skillBonuses[i] = readShortArray(is);
            skillBuffs[i] = readShortPairs(is);
        }

        // a skill is a chain root unless another skill upgrades into it
        int[] list = new int[count];
        for (int i = 0; i < count; i++) {
            list[i] = 1;
        }

        // With links 0→2, 1→-1 and 2→-1, list ends as [1, 1, 0]; a next index outside 0..count-1
        // throws here.
        for (int i = 0; i < count; i++) {
            short next = skillStats[i][2];
            if (next != -1) {
                list[next] = 0;
            }
        }

        // Counting roots first lets upgradeChains be allocated at its final size; in the example n
        // is 2.
        int n = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i] == 1) {
                n++;
            }
        }
        upgradeChains = new short[n][];
        int ci = 0;
        for (int i = 0; i < count; i++) {
            if (list[i] != 1) {
                continue;
            }
            chain = new Vector();
            chain.addElement(String.valueOf(i));
            // The contains check stops the walk at a skill already in this chain, so a link
            // looping back prints the error and keeps the chain built so far instead of looping
            // forever. The example yields chains {0, 2} and {1}.
            for (short next = skillStats[i][2]; next != -1; next = skillStats[next][2]) {
                if (chain.contains(String.valueOf(next))) {
                    System.out.println(">>Error! 技能数据编辑错误，升级数据间非单一关联!请修正");
                    break;
                }
                chain.addElement(String.valueOf(next));
            }

            // Indices were stored in the Vector as strings, so each is parsed back to a short
            // here.
            upgradeChains[ci] = new short[chain.size()];
            for (int k = 0; k < chain.size(); k++) {
                upgradeChains[ci][k] = Short.parseShort((String) chain.elementAt(k));
            }
            ci++;
        }

        // upgraded skills share the name and description of their chain root
        for (int i = 0; i < upgradeChains.length; i++) {
            // Starting k at 1 skips the root; only columns 0 and 1 are copied, so an upgraded
            // skill keeps its own third string. In the example skill 2 takes skill 0's two
            // strings.
            for (int k = 1; k < upgradeChains[i].length; k++) {
                skillInfo[upgradeChains[i][k]][0] = skillInfo[upgradeChains[i][0]][0];
                skillInfo[upgradeChains[i][k]][1] = skillInfo[upgradeChains[i][0]][1];
            }
        }
    }

    /*
     * 根据技能编号寻找该技能在技能升级链中的索引
     */
    public static final int findChainIndex(int skillId) {
        // Linear scan over every chain; the result is the chain's row in upgradeChains, not the
        // position inside it, and -1 when no chain holds the id. upgradeChains must already be
        // built.
        for (int i = 0; i < upgradeChains.length; i++) {
            for (int k = 0; k < upgradeChains[i].length; k++) {
                if (upgradeChains[i][k] == skillId) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static void readEquipmentData(DataInputStream is) throws IOException {
        // Signed count byte; each record is three strings, nine fixed shorts, then element and
        // bonus arrays.
        int n = is.readByte();
        equipmentInfo = new String[n][3];
        equipmentStats = new short[n][9];
        equipmentElements = new short[n][];
        equipmentBonuses = new short[n][];

        for (int i = 0; i < n; i++) {
            equipmentInfo[i][0] = is.readUTF();
            equipmentInfo[i][1] = is.readUTF();
            equipmentInfo[i][2] = is.readUTF();

            equipmentStats[i][0] = is.readShort();
            equipmentStats[i][1] = is.readShort();
            equipmentStats[i][2] = is.readShort();
            equipmentStats[i][3] = is.readShort();
            equipmentStats[i][4] = is.readShort();
            equipmentStats[i][5] = is.readShort();
            equipmentStats[i][6] = is.readShort();
            equipmentStats[i][7] = is.readShort();
            equipmentStats[i][8] = is.readShort();

            equipmentElements[i] = readCountedShorts(is);
            equipmentBonuses[i] = readShortArray(is);
        }
    }

    private static void readGoodsData(DataInputStream is) throws IOException {
        // Masked like the skill count, giving 0 to 255 goods; each record is three strings, eight
        // shorts, then bonuses and buff pairs.
        int count = is.readByte() & 0xFF;

        goodsInfo = new String[count][3];
        goodsStats = new short[count][8];
        goodsBonuses = new short[count][];
        goodsBuffs = new short[count][];

        for (int i = 0; i < count; i++) {
            goodsInfo[i][0] = is.readUTF();
            goodsInfo[i][1] = is.readUTF();
            goodsInfo[i][2] = is.readUTF();

            goodsStats[i][0] = is.readShort();
            goodsStats[i][1] = is.readShort();
            goodsStats[i][2] = is.readShort();
            goodsStats[i][3] = is.readShort();
            goodsStats[i][4] = is.readShort();
            goodsStats[i][5] = is.readShort();
            goodsStats[i][6] = is.readShort();
            goodsStats[i][7] = is.readShort();

            goodsBonuses[i] = readShortArray(is);
            goodsBuffs[i] = readShortPairs(is);
        }
    }

    private static void readPetData(DataInputStream is) throws IOException {
        // Each pet record is one string, a short-counted stats array and a short-counted list of
        // skill pairs; the second column of petInfo is never set and stays null.
        int i, n = is.readByte();
        petInfo = new String[n][2];
        petStats = new short[n][8];
        classSkills = new short[n][];

        for (i = 0; i < n; i++) {
            petInfo[i][0] = is.readUTF();
            short len = is.readShort();
            // Replaces the preallocated eight-slot row, so each pet's stats array takes whatever
            // length the stream gives.
            petStats[i] = new short[len];
            for (int k = 0; k < len; k++) {
                petStats[i][k] = is.readShort();
            }
            len = is.readShort();
            // The count is in pairs: a count of 3 reads 6 shorts.
            classSkills[i] = new short[len << 1];
            for (int k = 0; k < classSkills[i].length; k++) {
                classSkills[i][k] = is.readShort();
            }
        }
    }

    private static void readClassData(DataInputStream is) throws IOException {
        int count = is.readByte();

        classInfo = new String[count][2];
        classStats = new short[count][15];
        // Each class gets statCount curve rows of four shorts; a curveCount above statCount throws
        // ArrayIndexOutOfBoundsException, and a smaller one leaves the remaining rows zero.
        growthCurves = new short[count][statCount][4];
        startEquipment = new short[count][5];
        startGoods = new short[count][];
        classElements = new short[count][];

        for (int i = 0; i < count; i++) {
            classInfo[i][0] = is.readUTF();
            classInfo[i][1] = is.readUTF();

            classStats[i][0] = is.readShort();
            classStats[i][1] = is.readShort();
            classStats[i][2] = is.readShort();
            classStats[i][3] = is.readShort();
            classStats[i][4] = is.readShort();
            classStats[i][5] = is.readShort();
            classStats[i][6] = is.readShort();
            classStats[i][7] = is.readShort();
            classStats[i][8] = is.readShort();
            classStats[i][9] = is.readShort();
            classStats[i][10] = is.readShort();
            classStats[i][11] = is.readShort();
            classStats[i][12] = is.readShort();
            classStats[i][13] = is.readShort();
            classStats[i][14] = is.readShort();

            // Unlike the fixed fields, the curve count is stored as a short rather than a byte.
            short curveCount = is.readShort();
            for (int k = 0; k < curveCount; k++) {
                growthCurves[i][k][0] = is.readShort();
                growthCurves[i][k][1] = is.readShort();
                growthCurves[i][k][2] = is.readShort();
                growthCurves[i][k][3] = is.readShort();
            }

            // Exactly five starting equipment shorts per class.
            startEquipment[i][0] = is.readShort();
            startEquipment[i][1] = is.readShort();
            startEquipment[i][2] = is.readShort();
            startEquipment[i][3] = is.readShort();
            startEquipment[i][4] = is.readShort();

            short len = is.readShort();
            // startGoods stores pairs, so a count of 2 reads 4 shorts.
            startGoods[i] = new short[len << 1];
            for (int k = 0; k < startGoods[i].length; k++) {
                startGoods[i][k] = is.readShort();
            }

            classElements[i] = readCountedShorts(is);
        }
    }

    /**
     * Each shop is two strings, two shorts, then three short-counted lists read as skills,
     * equipment and goods; these counts are items, not pairs.
     */
    private static void readShopData(DataInputStream is) throws IOException {
        int count = is.readByte();

        shopInfo = new String[count][2];
        shopStats = new short[count][2];
        shopSkills = new short[count][];
        shopEquipment = new short[count][];
        shopGoods = new short[count][];

        for (int i = 0; i < count; i++) {
            shopInfo[i][0] = is.readUTF();
            shopInfo[i][1] = is.readUTF();
            shopStats[i][0] = is.readShort();
            shopStats[i][1] = is.readShort();

            short len = is.readShort();
            shopSkills[i] = new short[len];
            for (int k = 0; k < len; k++) {
                shopSkills[i][k] = is.readShort();
            }

            len = is.readShort();
            shopEquipment[i] = new short[len];
            for (int k = 0; k < len; k++) {
                shopEquipment[i][k] = is.readShort();
            }

            len = is.readShort();
            shopGoods[i] = new short[len];
            for (int k = 0; k < len; k++) {
                shopGoods[i][k] = is.readShort();
            }
        }
    }

    /**
     * Last section in the stream: two strings, sixteen shorts, then the kinds and skills arrays
     * for each monster.
     */
    private static void readMonsterData(DataInputStream is) throws IOException {
        int count = is.readByte();
        monsterInfo = new String[count][2];
        monsterStats = new short[count][16];
        monsterKinds = new short[count][];
        monsterSkills = new short[count][];

        for (int i = 0; i < count; i++) {
            monsterInfo[i][0] = is.readUTF();
            monsterInfo[i][1] = is.readUTF();

            monsterStats[i][0] = is.readShort();
            monsterStats[i][1] = is.readShort();
            monsterStats[i][2] = is.readShort();
            monsterStats[i][3] = is.readShort();
            monsterStats[i][4] = is.readShort();
            monsterStats[i][5] = is.readShort();
            monsterStats[i][6] = is.readShort();
            monsterStats[i][7] = is.readShort();
            monsterStats[i][8] = is.readShort();
            monsterStats[i][9] = is.readShort();
            monsterStats[i][10] = is.readShort();
            monsterStats[i][11] = is.readShort();
            monsterStats[i][12] = is.readShort();
            monsterStats[i][13] = is.readShort();
            monsterStats[i][14] = is.readShort();
            monsterStats[i][15] = is.readShort();

            monsterKinds[i] = readCountedShorts(is);
            monsterSkills[i] = readShortArray(is);
        }
    }
}
