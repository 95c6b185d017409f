import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameDataLoader {

    public static int fNameCount, dNameCount, gRectCount;
    public static String dNames[], eNames[], fNames[], gNames[];
    public static short[][] gRects;
    public static String skillInfo[][];
    public static short[][] skillStats, skillIds, skillPairs, skillList, upgradeChains;
    public static String itemInfo[][];
    public static short[][] itemStats, itemIdsA, itemIdsB;
    public static String equipInfo[][];
    public static short[][] equipStats, equipIdsA, equipIdsB;
    public static String petInfo[][];
    public static short[][] petStats, petLists;
    public static String mapInfo[][];
    public static short[][] mapStats;
    public static short[][][] mapWaves;
    public static short[][] mapCounts, mapLists, mapExtras;
    public static String questInfo[][];
    public static short[][] questStats, questListA, questListB, questListC;
    public static String recipeInfo[][];
    public static short[][] recipeStats, recipeListA, recipeListB;
    public static String storyText = "在世界形成之初,&一只浑身通红的恶龙带着他的烈焰席卷大陆,&在世界即将绝望之时,&一个名为卡尔的部落勇士用生命封印了恶龙,&远古人类从此迎来了祥和的时光.&500年后,&恶龙的威胁再次爆发,&刚刚成型的人类文明再次受到毁灭的威胁,&人们急需一位新的勇士来拯救世界,&封印恶龙.&";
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

    public static final void loadGameData() {

        long freeMem = Runtime.getRuntime().freeMemory();
        DataInputStream is = null;

        try {

            int[] index;
            is = Game.openResource("gameData.bin");
            index = new int[is.readByte() + 1];
            for (int i = 0; i < index.length; i++) {
                index[i] = is.readInt();
            }

            readNameTables(is);
            readSkillData(is);
            readItemData(is);
            readEquipData(is);
            readPetData(is);
            readMapData(is);
            readQuestData(is);
            readRecipeData(is);

            is.close();
        } catch (Exception e) {

            e.printStackTrace();
        }

        System.out.println(new StringBuffer().append("GameData Mem :").append((freeMem - Runtime.getRuntime().freeMemory()) / 1024).append("k").toString());
    }

    private static short[] readShortArray(DataInputStream is) throws IOException {
        int n = is.readByte();
        short[] arr = new short[n];
        for (int i = 0; i < n; i++) {
            arr[i] = is.readShort();
        }
        return arr;
    }

    private static short[] readShortPairs(DataInputStream is) throws IOException {
        int n = is.readByte();
        short[] arr = new short[n * 2];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = is.readShort();
        }
        return arr;
    }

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
        dNameCount = is.readByte();
        dNames = new String[dNameCount];
        for (i = 0; i < dNames.length; i++) {
            dNames[i] = is.readUTF();
        }

        eNames = new String[is.readByte()];
        for (i = 0; i < eNames.length; i++) {
            eNames[i] = is.readUTF();
        }

        fNameCount = is.readByte();
        fNames = new String[fNameCount];
        for (i = 0; i < fNames.length; i++) {
            fNames[i] = is.readUTF();
        }

        gRectCount = is.readByte();
        gNames = new String[gRectCount];
        gRects = new short[gRectCount][4];
        for (i = 0; i < gNames.length; i++) {
            gNames[i] = is.readUTF();
            gRects[i][0] = is.readShort();
            gRects[i][1] = is.readShort();
            gRects[i][2] = is.readShort();
            gRects[i][3] = is.readShort();
        }
    }

    private static void readSkillData(DataInputStream is) throws IOException {
        int count = is.readByte() & 0xFF;

        skillInfo = new String[count][3];
        skillStats = new short[count][12];
        skillIds = new short[count][];
        skillPairs = new short[count][];
        skillList = new short[count][];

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

            skillIds[i] = readCountedShorts(is);
            skillList[i] = readShortArray(is);
            skillPairs[i] = readShortPairs(is);
        }

        // a skill is a chain root unless another skill upgrades into it
        int[] list = new int[count];
        for (int i = 0; i < count; i++) {
            list[i] = 1;
        }

        for (int i = 0; i < count; i++) {
            short next = skillStats[i][2];
            if (next != -1) {
                list[next] = 0;
            }
        }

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
            for (short next = skillStats[i][2]; next != -1; next = skillStats[next][2]) {
                if (chain.contains(String.valueOf(next))) {
                    System.out.println(">>Error! 技能数据编辑错误，升级数据间非单一关联!请修正");
                    break;
                }
                chain.addElement(String.valueOf(next));
            }

            upgradeChains[ci] = new short[chain.size()];
            for (int k = 0; k < chain.size(); k++) {
                upgradeChains[ci][k] = Short.parseShort((String) chain.elementAt(k));
            }
            ci++;
        }

        // upgraded skills share the name and description of their chain root
        for (int i = 0; i < upgradeChains.length; i++) {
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
        for (int i = 0; i < upgradeChains.length; i++) {
            for (int k = 0; k < upgradeChains[i].length; k++) {
                if (upgradeChains[i][k] == skillId) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static void readItemData(DataInputStream is) throws IOException {
        int n = is.readByte();
        itemInfo = new String[n][3];
        itemStats = new short[n][9];
        itemIdsA = new short[n][];
        itemIdsB = new short[n][];

        for (int i = 0; i < n; i++) {
            itemInfo[i][0] = is.readUTF();
            itemInfo[i][1] = is.readUTF();
            itemInfo[i][2] = is.readUTF();

            itemStats[i][0] = is.readShort();
            itemStats[i][1] = is.readShort();
            itemStats[i][2] = is.readShort();
            itemStats[i][3] = is.readShort();
            itemStats[i][4] = is.readShort();
            itemStats[i][5] = is.readShort();
            itemStats[i][6] = is.readShort();
            itemStats[i][7] = is.readShort();
            itemStats[i][8] = is.readShort();

            itemIdsA[i] = readCountedShorts(is);
            itemIdsB[i] = readShortArray(is);
        }
    }

    private static void readEquipData(DataInputStream is) throws IOException {
        int count = is.readByte() & 0xFF;

        equipInfo = new String[count][3];
        equipStats = new short[count][8];
        equipIdsA = new short[count][];
        equipIdsB = new short[count][];

        for (int i = 0; i < count; i++) {
            equipInfo[i][0] = is.readUTF();
            equipInfo[i][1] = is.readUTF();
            equipInfo[i][2] = is.readUTF();

            equipStats[i][0] = is.readShort();
            equipStats[i][1] = is.readShort();
            equipStats[i][2] = is.readShort();
            equipStats[i][3] = is.readShort();
            equipStats[i][4] = is.readShort();
            equipStats[i][5] = is.readShort();
            equipStats[i][6] = is.readShort();
            equipStats[i][7] = is.readShort();

            equipIdsA[i] = readShortArray(is);
            equipIdsB[i] = readShortPairs(is);
        }
    }

    private static void readPetData(DataInputStream is) throws IOException {
        int i, n = is.readByte();
        petInfo = new String[n][2];
        petStats = new short[n][8];
        petLists = new short[n][];

        for (i = 0; i < n; i++) {
            petInfo[i][0] = is.readUTF();
            short len = is.readShort();
            petStats[i] = new short[len];
            for (int k = 0; k < len; k++) {
                petStats[i][k] = is.readShort();
            }
            len = is.readShort();
            petLists[i] = new short[len << 1];
            for (int k = 0; k < petLists[i].length; k++) {
                petLists[i][k] = is.readShort();
            }
        }
    }

    private static void readMapData(DataInputStream is) throws IOException {
        int count = is.readByte();

        mapInfo = new String[count][2];
        mapStats = new short[count][15];
        mapWaves = new short[count][dNameCount][4];
        mapCounts = new short[count][5];
        mapLists = new short[count][];
        mapExtras = new short[count][];

        for (int i = 0; i < count; i++) {
            mapInfo[i][0] = is.readUTF();
            mapInfo[i][1] = is.readUTF();

            mapStats[i][0] = is.readShort();
            mapStats[i][1] = is.readShort();
            mapStats[i][2] = is.readShort();
            mapStats[i][3] = is.readShort();
            mapStats[i][4] = is.readShort();
            mapStats[i][5] = is.readShort();
            mapStats[i][6] = is.readShort();
            mapStats[i][7] = is.readShort();
            mapStats[i][8] = is.readShort();
            mapStats[i][9] = is.readShort();
            mapStats[i][10] = is.readShort();
            mapStats[i][11] = is.readShort();
            mapStats[i][12] = is.readShort();
            mapStats[i][13] = is.readShort();
            mapStats[i][14] = is.readShort();

            short waveCount = is.readShort();
            for (int k = 0; k < waveCount; k++) {
                mapWaves[i][k][0] = is.readShort();
                mapWaves[i][k][1] = is.readShort();
                mapWaves[i][k][2] = is.readShort();
                mapWaves[i][k][3] = is.readShort();
            }

            mapCounts[i][0] = is.readShort();
            mapCounts[i][1] = is.readShort();
            mapCounts[i][2] = is.readShort();
            mapCounts[i][3] = is.readShort();
            mapCounts[i][4] = is.readShort();

            short len = is.readShort();
            mapLists[i] = new short[len << 1];
            for (int k = 0; k < mapLists[i].length; k++) {
                mapLists[i][k] = is.readShort();
            }

            mapExtras[i] = readCountedShorts(is);
        }
    }

    private static void readQuestData(DataInputStream is) throws IOException {
        int count = is.readByte();

        questInfo = new String[count][2];
        questStats = new short[count][2];
        questListA = new short[count][];
        questListB = new short[count][];
        questListC = new short[count][];

        for (int i = 0; i < count; i++) {
            questInfo[i][0] = is.readUTF();
            questInfo[i][1] = is.readUTF();
            questStats[i][0] = is.readShort();
            questStats[i][1] = is.readShort();

            short len = is.readShort();
            questListA[i] = new short[len];
            for (int k = 0; k < len; k++) {
                questListA[i][k] = is.readShort();
            }

            len = is.readShort();
            questListB[i] = new short[len];
            for (int k = 0; k < len; k++) {
                questListB[i][k] = is.readShort();
            }

            len = is.readShort();
            questListC[i] = new short[len];
            for (int k = 0; k < len; k++) {
                questListC[i][k] = is.readShort();
            }
        }
    }

    private static void readRecipeData(DataInputStream is) throws IOException {
        int count = is.readByte();
        recipeInfo = new String[count][2];
        recipeStats = new short[count][16];
        recipeListA = new short[count][];
        recipeListB = new short[count][];

        for (int i = 0; i < count; i++) {
            recipeInfo[i][0] = is.readUTF();
            recipeInfo[i][1] = is.readUTF();

            recipeStats[i][0] = is.readShort();
            recipeStats[i][1] = is.readShort();
            recipeStats[i][2] = is.readShort();
            recipeStats[i][3] = is.readShort();
            recipeStats[i][4] = is.readShort();
            recipeStats[i][5] = is.readShort();
            recipeStats[i][6] = is.readShort();
            recipeStats[i][7] = is.readShort();
            recipeStats[i][8] = is.readShort();
            recipeStats[i][9] = is.readShort();
            recipeStats[i][10] = is.readShort();
            recipeStats[i][11] = is.readShort();
            recipeStats[i][12] = is.readShort();
            recipeStats[i][13] = is.readShort();
            recipeStats[i][14] = is.readShort();
            recipeStats[i][15] = is.readShort();

            recipeListA[i] = readCountedShorts(is);
            recipeListB[i] = readShortArray(is);
        }
    }
}
