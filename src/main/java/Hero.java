/*
 * Extends Actor with a character that owns inventory, equipment, skills, movement and levelling.
 * The inventory is static, so every instance shares it: equipment sits in uniqueItems under keys
 * handed out by addItem, consumables sit in stackedItems under their item id, and both count
 * toward a 500-unit cap. Equipping adds an item's bonuses and its inlay bonuses and buffs to
 * stats, and unequipping subtracts them. Each tick, updateState chooses a moveCommand from input,
 * or copies the leader's oldest recorded position, then dispatches on the state in attrs[3].
 * Moving pushes (x, y, facing) triples into positionHistory for followers to replay. initState
 * must run first, because it builds stats, skills and party.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Within this class, attrs[3] is the state passed to setState, attrs[15] the facing (0-3),
 * attrs[8] and attrs[9] the position, and attrs[14] the class index into the GameDataLoader
 * tables. stats[16] holds the level.
 */
public class Hero extends Actor {
    // 已装备物品ID (5个槽位, -1 表示空)
    public int[] equippedItems = new int[5];

    // 动画表 (按状态取行, 按变体与方向取列)
    public static final short[][] actionTable = {
            {0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2}, {0, 0, 1, 2},
            {3, 3, 4, 5}, {0, 0, 0, 0}, {0, 0, 0, 0, 3, 3, 3, 3}, {0, 0, 0, 0},
            {3, 3, 4, 5}, {1, 1, 1, 1, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10,
                    10, 11, 11, 11, 11}, {2, 2, 2, 2}, {0, 0, 0, 0}, {4, 4, 4, 4}, {11, 11, 11, 11}, {14, 14, 15, 16},
            {17, 17, 18, 19}
    };

    public int[] cooldowns = new int[14];

    public short moveCommand; // 当前移动指令 0-3:方向 10:切换到状态9 100:无指令

    public Hero leader; // 跟随目标
    /**
     * Holds up to six triples of x, y and facing. A follower always reads the triple at indices
     * 0-2, which is the oldest one stored.
     */
    public short[] positionHistory = new short[18]; // 历史轨迹缓冲区
    public int historyCount = 0; // 当前缓冲区已用长度

    /**
     * Handed to assignKey by addItem and then incremented, so each unique item gets the next key
     * in the order items were added. Nothing here resets it.
     */
    public static short nextKey; // 下一个可用的唯一物品ID

    // 物品容器 (<key: Integer (as String), value: Item>)
    public static Hashtable uniqueItems = new Hashtable(); // 唯一物品 (装备类)
    /**
     * Keyed by String.valueOf(getId()), unlike uniqueItems, whose keys come from nextKey.
     */
    public static Hashtable stackedItems = new Hashtable(); // 堆叠物品

    /**
     * Sets the length of the party array that initState creates.
     */
    public static byte partySize = 3;

    public Boss[] party;
    public Item[] skills;

    /**
     * Ids are stored as decimal strings, so contains compares them with equals and a repeated id
     * is skipped.
     */
    public static Vector recordedIds = new Vector(); // 已记录的数字ID列表 (不重复)

    /**
     * Raised by one at the start of every updateState call.
     */
    public int turnCounter = 0; // 更新计数

    /**
     * These five fields are filled by saveState and read back by restoreState.
     */
    private short savedMode;
    private short savedFacing;
    private short savedX;
    private short savedY;
    private short savedAnim;

    public static Item[] quickItems;

    /**
     * Guards initQuickItems, so the shared quickItems array is built only by the first initState
     * call.
     */
    public static boolean quickItemsReady = false;

    /**
     * initQuickItems builds quick items 0-2 from firstQuickItem with a stride of 4, giving ids 95,
     * 99 and 103. Quick item 3 uses fourthQuickItem.
     */
    public static short firstQuickItem = 95;
    public static short secondQuickItem = 99;
    public static short thirdQuickItem = 103;
    public static short fourthQuickItem = 110;

    // 记录数字ID (不重复)
    public static final void recordNumber(int id) {
        // When settings[0] is on and the quota is spent, Game.onQuotaExhausted is called and
        // nothing is recorded.
        if (GameState.settings[0] && GameState.quota <= 0) {
            Game.onQuotaExhausted();
            return;
        }
        if (!recordedIds.contains(String.valueOf(id))) {
            recordedIds.addElement(String.valueOf(id));
        }
    }

    // 查找物品 (先查唯一物品容器, 再查堆叠容器)
    public static final Item findItem(String key) {
        Item found;
        // Unique items are looked up first, so when a key exists in both tables the unique item
        // wins.
        if ((found = (Item) uniqueItems.get(key)) == null) {
            found = (Item) stackedItems.get(key);
        }
        return found;
    }

    // 统计物品总数 (唯一物品数量 + 堆叠物品总数量)
    public static final int countAllItems() {
        // Each unique item counts as one entry whatever its count, while stacked items add their
        // full quantities.
        return uniqueItemCount() + totalStackCount();
    }

    // 添加唯一物品 (上限500格)
    public static final boolean addItem(Item item) {
        // For example, 480 unique items plus stacks totalling 20 reach the cap, and the item is
        // refused.
        if (countAllItems() >= 500) {
            return false;
        }
        item.addCount(1);
        // The key is whatever assignKey returns for the current nextKey. nextKey advances only
        // after a successful insert.
        uniqueItems.put(String.valueOf(item.assignKey(nextKey)), item);
        nextKey++;
        return true;
    }

    // 通过ID移除物品 (先查唯一容器, 再查堆叠容器)
    public static final boolean removeItemById(int id, int count) {
        if (id < 0) {
            return false;
        }
        int table = 0;
        Item unique;
        // A count of -1 means "remove the whole entry". The unique table is checked before the
        // stacked one.
        if ((unique = (Item) uniqueItems.get(String.valueOf(id))) != null && count == -1) {
            uniqueItems.remove(String.valueOf(id));
            return true;
        }
        Item current;
        if ((current = (Item) stackedItems.get(String.valueOf(id))) != null && count == -1) {
            stackedItems.remove(String.valueOf(id));
            return true;
        }
        // For a partial removal, the count in attrs[2] is reduced and table records which
        // container was hit: 1 for unique, 2 for stacked. The stacked branch runs only when the
        // unique one did not.
        if (count > 0 && unique != null) {
            (current = (Item) uniqueItems.get(String.valueOf(id))).attrs[2] -= count;
            table = 1;
        }
        if (count > 0 && table == 0 && current != null) {
            (current = (Item) stackedItems.get(String.valueOf(id))).attrs[2] -= count;
            table = 2;
        }
        // The entry is dropped, and true returned, only when its count falls to zero or below. For
        // example, removing 2 from a stack of 5 leaves 3 and returns false, as does a count of 0.
        if (table > 0 && current.attrs[2] <= 0) {
            if (table == 1) {
                uniqueItems.remove(String.valueOf(id));
                return true;
            }
            if (table == 2) {
                stackedItems.remove(String.valueOf(id));
                return true;
            }
        }
        return false;
    }

    // 通过对象移除物品
    public static final boolean removeItemOf(Item item, int count) {
        if (item == null) {
            return false;
        }
        return removeItemById(item.getId(), count);
    }

    // 穿戴装备逻辑
    public final String equipItem(int id) {
        // The id must be a key in uniqueItems. Equipping requires the level in stats[16] to reach
        // the item's stat 2, and the class value in stats[32] to pass isUsableBy.
        Item item = (Item) uniqueItems.get(String.valueOf(id));
        if (stats[16] < item.getStat(2)) {
            return "当前等级不够";
        }
        if (!item.isUsableBy(stats[32])) {
            return new StringBuffer().append("这个装备不适合").append(getClassName()).append("使用").toString();
        }
        if (GameScreens.isEquippedBy(this, item)) {
            return "此装备已经穿上了！";
        }
        // Item stat 4 (0-4) selects the slot directly. Any other value leaves the slot at -1.
        int slot = -1;
        switch (item.getStat(4)) {
            case 0: slot = 0; break;
            case 1: slot = 1; break;
            case 2: slot = 2; break;
            case 3: slot = 3; break;
            case 4: slot = 4; break;
        }
        // The old item is unequipped first, so its bonuses are subtracted before the new item's
        // are added.
        if (equippedItems[slot] != -1) {
            unequipItem(equippedItems[slot]);
        }
        equippedItems[slot] = id;
        // 应用装备属性加成
        short[] values = item.getBonuses();
        // Bonus index j maps straight onto stats[j].
        for (int j = 0; j < values.length; j++) {
            if (values[j] != 0) {
                stats[j] += values[j];
            }
        }
        for (int j = 0; j < item.inlaySlots.length; j++) {
            short partId;
            // Inlay entries greater than zero are part ids that index goodsBonuses and goodsBuffs.
            // Zero or negative entries mean the socket is empty.
            if ((partId = item.inlaySlots[j]) > 0) {
                // 应用数值加成
                short[] bonusA = GameDataLoader.goodsBonuses[partId];
                for (int k = 0; k < bonusA.length; k++) {
                    if (bonusA[k] != 0) {
                        stats[k] += bonusA[k];
                    }
                }
                // 应用增益
                short[] bonusB = GameDataLoader.goodsBuffs[partId];
                // goodsBuffs holds (buff id, flag) pairs. Only pairs flagged 1 are applied on
                // equip, and floating text appears only when applyBuff reports success.
                for (int k = 0; k < bonusB.length; k += 2) {
                    if (bonusB[k + 1] == 1 && applyBuff(bonusB[k])) {
                        addFloatingText(0, GameDataLoader.buffNames[bonusB[k]]);
                    }
                }
            }
        }
        // Stats are clamped once, after every bonus from the item and its inlays has been added.
        clampStats();
        return "装备成功";
    }

    // 穿戴装备 (传入物品对象)
    public final String equipItemObject(Item item) {
        return equipItem(item.getId());
    }

    // 卸下装备逻辑
    public final boolean unequipItem(int id) {
        Item item = (Item) uniqueItems.get(String.valueOf(id));
        int slot = -1;
        switch (item.getStat(4)) {
            case 0: slot = 0; break;
            case 1: slot = 1; break;
            case 2: slot = 2; break;
            case 3: slot = 3; break;
            case 4: slot = 4; break;
        }
        // Unequipping mirrors equipItem: it clears the slot, then subtracts the same item and
        // inlay bonuses.
        equippedItems[slot] = -1;
        // 移除装备属性加成
        short[] values = item.getBonuses();
        for (int j = 0; j < values.length; j++) {
            if (values[j] != 0) {
                stats[j] -= values[j];
            }
        }
        for (int j = 0; j < item.inlaySlots.length; j++) {
            short partId;
            if ((partId = item.inlaySlots[j]) > 0) {
                short[] bonusA = GameDataLoader.goodsBonuses[partId];
                for (int k = 0; k < bonusA.length; k++) {
                    if (bonusA[k] != 0) {
                        stats[k] -= bonusA[k];
                    }
                }
                short[] bonusB = GameDataLoader.goodsBuffs[partId];
                // Unlike equipping, unequipping removes every buff in the pairs whatever its flag,
                // and shows "清除" plus the buff name when the removal succeeds.
                for (int k = 0; k < bonusB.length; k += 2) {
                    if (removeBuff(bonusB[k])) {
                        addFloatingText(0, new StringBuffer().append("清除").append(GameDataLoader.buffNames[bonusB[k]]).toString());
                    }
                }
            }
        }
        clampStats();
        return true;
    }

    // 统计唯一物品数量
    public static final int uniqueItemCount() {
        return uniqueItems.size();
    }

    // 添加堆叠物品 (上限500格)
    public static final boolean stackItem(Item item) {
        if (countAllItems() >= 500) {
            return false;
        }
        // Searches for an existing stack with the same name. If one is found, its attrs[2] rises
        // by one and the passed object is not stored.
        Enumeration enumeration = stackedItems.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            Item existing;
            if (Item.sameName(existing = (Item) stackedItems.get(key), item)) {
                existing.attrs[2]++;
                return true;
            }
        }
        // Otherwise the passed item becomes a new stack with its count raised by one, keyed by its
        // id. Each call adds exactly one unit.
        item.attrs[2]++;
        stackedItems.put(String.valueOf(item.getId()), item);
        return true;
    }

    // 使用物品逻辑
    public static final boolean useItem(Hero hero, int id, int count) {
        Item item;
        // The item must be a stacked item with at least count units. Otherwise nothing happens and
        // the method returns false.
        if ((item = (Item) stackedItems.get(String.valueOf(id))).getCount() >= count) {
            short[] values = item.getBonuses();
            int kind = item.getId();
            // In scene 7, items 49-54 and 56 show a message and return false without being
            // consumed.
            int restricted = Game.scene == 7 ? 1 : 0;
            switch (kind) {
                // Item 48 skips straight to the shared extras, applyChange and consumption steps.
                case 48:
                    break;
                case 49: {
                    if (restricted != 0) {
                        GameScreens.showMessage("用在这里无效", -1);
                        return false;
                    }
                    // Items 49, 51, 52 and 53 each remove a fixed set of three buff ids.
                    hero.removeBuff(0);
                    hero.removeBuff(13);
                    hero.removeBuff(25);
                    break;
                }
                case 51: {
                    if (restricted != 0) {
                        GameScreens.showMessage("用在这里无效", -1);
                        return false;
                    }
                    hero.removeBuff(1);
                    hero.removeBuff(14);
                    hero.removeBuff(26);
                    break;
                }
                case 52: {
                    if (restricted != 0) {
                        GameScreens.showMessage("用在这里无效", -1);
                        return false;
                    }
                    hero.removeBuff(3);
                    hero.removeBuff(16);
                    hero.removeBuff(28);
                    break;
                }
                case 53: {
                    if (restricted != 0) {
                        GameScreens.showMessage("用在这里无效", -1);
                        return false;
                    }
                    hero.removeBuff(2);
                    hero.removeBuff(15);
                    hero.removeBuff(27);
                    break;
                }
                case 54: {
                    if (restricted != 0) {
                        GameScreens.showMessage("用在这里无效", -1);
                        return false;
                    }
                    hero.removeActiveBuffs();
                    break;
                }
                case 55:
                    // 属性[35]增加5, 上限100
                    if (hero instanceof Boss) {
                        // For a Boss, stats[35] rises by 5 and is capped at 100 (97 becomes 102,
                        // then 100). The item is consumed and the method returns early, skipping
                        // extras and applyChange. For any other hero, only a message is shown and
                        // true is returned with nothing consumed.
                        hero.stats[35] += 5;
                        hero.stats[35] = hero.stats[35] <= 100 ? hero.stats[35] : 100;
                        consumeItem(item, count);
                    } else {
                        GameScreens.showMessage("主角不可使用", -1);
                    }
                    return true;
                case 56:
                    if (restricted != 0) {
                        GameScreens.showMessage("用在这里无效", -1);
                        return false;
                    }
                    // Item 56 maps to switchStates[8] through setSwitch's offset of 48.
                    hero.setSwitch(kind, true);
                    break;
                default: {
                    hero.applyEffects(item.getStat(6), values);
                    break;
                }
            }
            // 应用物品带来的特殊增益
            short[] effects = item.getExtras();
            // Extras are (buff id, flag) pairs: flag 1 applies the buff, and any other flag
            // removes it. For an applied buff, the floating text also needs a 30% roll to succeed.
            for (int effectIndex = 0; effectIndex < effects.length; effectIndex += 2) {
                if (effects[effectIndex + 1] == 1) {
                    if (hero.applyBuff(effects[effectIndex]) && ElementUtil.rollPercent(30)) {
                        hero.addFloatingText(0, new StringBuffer().append("").append(GameDataLoader.buffNames[effects[effectIndex]]).toString());
                    }
                } else if (hero.removeBuff(effects[effectIndex])) {
                    hero.addFloatingText(0, new StringBuffer().append("减").append(GameDataLoader.buffNames[effects[effectIndex]]).toString());
                }
            }
            // Items whose stat 2 is 5 or 6 skip applyChange. The second argument is true for stat
            // 2 values 0, 1 and 4.
            if (item.getStat(2) != 5 && item.getStat(2) != 6) {
                hero.applyChange(values, item.getStat(2) == 0 || item.getStat(2) == 1 || item.getStat(2) == 4, false);
            }
            // Consumption happens last, after every effect has been applied.
            consumeItem(item, count);
            return true;
        }
        return false;
    }

    // 消耗物品数量
    public static final void consumeItem(Item item, int count) {
        // Type 0 items are removed from uniqueItems by their id, and type 1 items from
        // stackedItems after Input.reset() is called.
        item.addCount(-count);
        if (item.getCount() <= 0) {
            if (item.getType() == 0) {
                uniqueItems.remove(String.valueOf(item.getId()));
                return;
            }
            if (item.getType() == 1) {
                Input.reset();
                stackedItems.remove(String.valueOf(item.getId()));
            }
        }
    }

    // 使用指定物品对象
    public final boolean useItemObject(Item item, int count) {
        return useItem(this, item.getId(), count);
    }

    // 减少堆叠物品数量 (按数字ID)
    public static final boolean reduceStack(int id, int count) {
        Item item;
        int remaining;
        // A remainder above zero is stored back. Zero or less removes the stack. The method
        // returns true in every case.
        if ((remaining = (item = (Item) stackedItems.get(String.valueOf(id))).attrs[2] - count) > 0) {
            item.attrs[2] = (short) remaining;
        } else {
            stackedItems.remove(String.valueOf(id));
        }
        return true;
    }

    // 减少堆叠物品数量 (按物品对象)
    public static final boolean reduceStackOf(Item item, int count) {
        return reduceStack(item.getId(), count);
    }

    // 统计堆叠物品总数量
    public static final short totalStackCount() {
        // Only type 1 items with a non-negative count add to the total, which is kept as a short.
        short total = 0;
        Enumeration enumeration = stackedItems.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            Item item;
            int count;
            if ((item = (Item) stackedItems.get(key)).getType() == 1 && (count = item.attrs[2]) >= 0) {
                total += count;
            }
        }
        return total;
    }

    public void refreshSkills() {
        // classSkills holds (skill id, required level) pairs. Once the level reaches a pair's
        // requirement, a skill id that starts an upgrade chain advances skill slot i/2 while that
        // slot's count is still 0. skills is null during the setLevel call inside initState, and
        // the null check skips it then.
        short[] entries = GameDataLoader.classSkills[attrs[14]];
        for (int i = 0; i < entries.length; i += 2) {
            if (stats[16] >= entries[i + 1]) {
                for (int chainIndex = 0; chainIndex < GameDataLoader.upgradeChains.length; chainIndex++) {
                    if (GameDataLoader.upgradeChains[chainIndex][0] == entries[i] && skills != null && skills[i / 2].attrs[2] == 0) {
                        advanceSkill(i / 2);
                    }
                }
            }
        }
    }

    public void spendSkillPoints(Vector vector) {
        // Points in attrs[4] are spent in steps of the item's stat 11 while the count is below the
        // chain length. The loop ends when points run short or advanceSkill returns -1.
        for (int i = 0; i < skills.length; i++) {
            Item item;
            if ((item = skills[i]) != null && item.getCount() >= 1) {
                do {
                    if (item.attrs[4] < item.getStat(11) || item.getCount() >= GameDataLoader.upgradeChains[GameDataLoader.findChainIndex(item.attrs[1])].length) {
                        break;
                    }
                    item.attrs[4] -= item.getStat(11);
                } while (advanceSkill(i) != -1);
            }
        }
    }

    public int advanceSkill(int i) {
        Item item;
        if ((item = skills[i]) == null) {
            return -1;
        }
        // The chain is found from the current id in attrs[1]. attrs[2] then rises by one and
        // attrs[1] becomes chain[attrs[2] - 1]: for example, a count of 0 becomes 1 with chain[0],
        // and 1 becomes 2 with chain[1].
        int chain = GameDataLoader.findChainIndex(item.attrs[1]);
        if (item.getCount() < GameDataLoader.upgradeChains[chain].length) {
            item.attrs[2]++;
            item.attrs[1] = GameDataLoader.upgradeChains[chain][item.attrs[2] - 1];
            return item.getCount();
        }
        return -1;
    }

    // 判断是否可以使用物品 (数量充足且属性[3]不低于所需值)
    public final boolean canUseItem(Item item) {
        if (item != null && item.getCount() > 0 && stats[3] >= item.getStat(9)) {
            return true;
        }
        return false;
    }

    public final void initState() {
        short heroId = attrs[14];
        // stats is rebuilt from zero before setLevel(stats[33], true) adds the full growth values.
        // stats[35] starts at a fifth of stats[33], so 12 gives 2.
        stats = new short[36];
        stats[13] = 10;
        setGold(0);
        stats[17] = GameDataLoader.classElements[heroId].length > 0 ? GameDataLoader.classElements[heroId][0] : -1;
        stats[30] = attrs[16];
        stats[31] = 0;
        stats[32] = GameDataLoader.classStats[heroId][0];
        stats[33] = GameDataLoader.classStats[heroId][1];
        stats[34] = GameDataLoader.classStats[heroId][2];
        stats[19] = attrs[17];
        setLevel(stats[33], true);
        stats[35] = (short) (stats[33] / 5);
        // The slots must be -1 before the starters are equipped, because equipItem treats -1 as an
        // empty slot.
        equippedItems[0] = -1;
        equippedItems[1] = -1;
        equippedItems[2] = -1;
        equippedItems[3] = -1;
        equippedItems[4] = -1;
        Item starter1 = Item.create(0, GameDataLoader.startEquipment[heroId][0]);
        Item starter2 = Item.create(0, GameDataLoader.startEquipment[heroId][1]);
        Item starter3 = Item.create(0, GameDataLoader.startEquipment[heroId][2]);
        Item starter4 = Item.create(0, GameDataLoader.startEquipment[heroId][3]);
        Item starter5 = Item.create(0, GameDataLoader.startEquipment[heroId][4]);
        // Item.create may return null, in which case that starter slot is skipped. Each starter is
        // added to the inventory before it is equipped, because equipItem looks it up by id.
        if (starter1 != null) {
            addItem(starter1);
            equipItemObject(starter1);
        }
        if (starter2 != null) {
            addItem(starter2);
            equipItemObject(starter2);
        }
        if (starter3 != null) {
            addItem(starter3);
            equipItemObject(starter3);
        }
        if (starter4 != null) {
            addItem(starter4);
            equipItemObject(starter4);
        }
        if (starter5 != null) {
            addItem(starter5);
            equipItemObject(starter5);
        }
        // startGoods holds (id, copies) pairs. The same object is passed to stackItem once per
        // copy, so it is stored the first time and its count rises on later calls.
        for (int i = 0; i < GameDataLoader.startGoods[heroId].length; i += 2) {
            Item stackedItem = Item.create(1, GameDataLoader.startGoods[heroId][i]);
            for (int copy = 0; copy < GameDataLoader.startGoods[heroId][i + 1]; copy++) {
                stackItem(stackedItem);
            }
        }
        short[] skillIds = GameDataLoader.classSkills[attrs[14]];
        // Skill items are created after setLevel, so the refreshSkills call that follows is the
        // one that takes effect here.
        skills = new Item[skillIds.length / 2];
        for (int i = 0; i < skills.length; i++) {
            skills[i] = Item.create(2, skillIds[i * 2]);
        }
        refreshSkills();
        if (!quickItemsReady) {
            initQuickItems();
        }
        party = new Boss[partySize];
        setState((short) 0);
    }

    public String getClassName() {
        short heroId = attrs[14];
        return GameDataLoader.classInfo[heroId][0];
    }

    public void onStateChanged() {
        byte variant = 0;
        // Outside the secondary-animation case, the column is (variant << 2) + facing. For
        // example, state 9 with attackVariant 2 and facing 1 gives column 9, and actionTable[9][9]
        // is 6. With useSecondaryAnim on and a state of 4 or below, states 0, 2 and 3 use row 15,
        // while states 1 and 4 use row 14.
        if (!(this instanceof Hero) || !useSecondaryAnim || attrs[3] > 4) {
            switch (attrs[3]) {
                case 6:
                    if (isLowHealth()) {
                        variant = 1;
                    }
                    break;
                case 9:
                    variant = attackVariant;
                    break;
                case 10:
                    variant = tier;
                    break;
                case 13:
                    variant = 0;
                    break;
            }
            super.setAnimId(actionTable[attrs[3]][(variant << 2) + attrs[15]]);
            return;
        }
        if (attrs[3] != 0 && attrs[3] != 2 && attrs[3] != 3) {
            if (attrs[3] == 1 || attrs[3] == 4) {
                setAnimId(actionTable[14][0 + attrs[15]]);
            }
            return;
        }
        setAnimId(actionTable[15][0 + attrs[15]]);
        return;
    }

    public byte updateState() {
        turnCounter++;
        // Flag 1024, set by saveState, suspends command selection. Flag 8192 reads input, and flag
        // 16384 makes this hero follow its leader.
        if (!hasFlags(1024)) {
            if (hasFlags(8192)) {
                handleInput();
            } else if (hasFlags(16384)) {
                moveCommand = 100;
                if (leader != null) {
                    short oldX = attrs[8];
                    short oldY = attrs[9];
                    // The follower jumps to the leader's oldest recorded triple, or to the leader
                    // itself when the leader has no history. It picks the walking frame from row 1
                    // if it moved and the standing frame from row 0 if not.
                    if (leader.historyCount > 0) {
                        attrs[8] = leader.positionHistory[0];
                        attrs[9] = leader.positionHistory[1];
                        setDirection(leader.positionHistory[2]);
                    } else {
                        attrs[8] = leader.attrs[8];
                        attrs[9] = leader.attrs[9];
                        setDirection(leader.attrs[15]);
                    }
                    if (pushHistory(oldX, oldY)) {
                        short frame = actionTable[1][attrs[15]];
                        if (attrs[7] != frame) {
                            setAnimId(frame);
                        }
                    } else {
                        short frame = actionTable[0][attrs[15]];
                        if (attrs[7] != frame) {
                            setAnimId(frame);
                        }
                    }
                }
            } else {
                moveCommand = 100;
            }
        }
        resetStates();
        // Only states 0, 14 and 15 are handled here. All other states go to Actor. The returned
        // slot is the inherited field.
        switch (attrs[3]) {
            case 0:
                onIdle();
                break;
            case 14:
                onMountedWalk();
                break;
            case 15:
                onMountedIdle();
                break;
            default:
                super.updateState();
                break;
        }
        return slot;
    }

    // 待机状态
    public final void onIdle() {
        // Commands 0-3 turn the hero and enter state 1, and command 10 enters state 9. Command 100
        // leaves the hero idle.
        switch (moveCommand) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (attrs[15] != moveCommand) {
                    setDirection(moveCommand);
                }
                setState((short) 1);
                return;
            case 10:
                setState((short) 9);
                break;
        }
    }

    public final void onMove() {
        onIdle();
    }

    public void onWalk() {
        switch (moveCommand) {
            case 0:
            case 1:
            case 2:
            case 3: {
                if (attrs[15] != moveCommand) {
                    setDirection(moveCommand);
                }
                short oldX = attrs[8];
                short oldY = attrs[9];
                moveStep(moveCommand, 0, 0);
                pushHistory(oldX, oldY);
                return;
            }
            case 10:
                setState((short) 9);
                return;
            case 100:
                setState((short) 0);
                return;
            default:
                return;
        }
    }

    /**
     * Returns false and records nothing if the position did not change. When all 18 entries are
     * used, the oldest triple is dropped: for example, a count of 18 shifts entries 3-17 down to
     * 0-14, leaving 15, and the new triple fills 15-17.
     */
    private boolean pushHistory(int x, int y) {
        if (x == attrs[8] && y == attrs[9]) {
            return false;
        }
        if (historyCount >= positionHistory.length) {
            System.arraycopy(positionHistory, 3, positionHistory, 0, positionHistory.length - 3);
            historyCount -= 3;
        }
        positionHistory[historyCount++] = attrs[8];
        positionHistory[historyCount++] = attrs[9];
        positionHistory[historyCount++] = attrs[15];
        return true;
    }

    public final void onFollowWaypoint() {
        short oldX = attrs[8];
        short oldY = attrs[9];
        moveToWaypoint();
        pushHistory(oldX, oldY);
    }

    public final void onMountedIdle() {
        switch (moveCommand) {
            case 0:
            case 1:
            case 2:
            case 3: {
                // State 14 is entered and the first step is taken in the same tick.
                setState((short) 14);
                if (attrs[15] != moveCommand) {
                    setDirection(moveCommand);
                }
                short oldX = attrs[8];
                short oldY = attrs[9];
                moveStep(moveCommand, 0, 0);
                pushHistory(oldX, oldY);
                break;
            }
        }
    }

    public final void onMountedWalk() {
        switch (moveCommand) {
            case 0:
            case 1:
            case 2:
            case 3: {
                if (attrs[15] != moveCommand) {
                    setDirection(moveCommand);
                }
                short oldX = attrs[8];
                short oldY = attrs[9];
                moveStep(moveCommand, 0, 0);
                pushHistory(oldX, oldY);
                break;
            }
            // With no command, the hero stays in state 14 until the current animation finishes,
            // then switches to state 15.
            case 100:
                if (isAnimFinished()) {
                    setState((short) 15);
                    return;
                }
                break;
        }
    }

    public final void onGetReady() {
        if (isAnimFinished()) {
            setState((short) 6);
        }
    }

    public void onSkill() {
        if (isAnimFinished()) {
            setState((short) 6);
        }
    }

    public void onHit() {
        if (isAnimFinished()) {
            setState((short) 6);
        }
    }

    public void onKnockedOut() {
        // Once the animation ends, flags 8 and 512 are cleared and flag 256 is set.
        if (isAnimFinished()) {
            removeFlags(8);
            removeFlags(512);
            addFlags(256);
            advanceFrame(false);
        }
    }

    public final void setLevel(int level, boolean fromZero) {
        stats[16] = (short) level;
        // Only stats 0-11 with a non-zero curve change. Levelling from zero adds
        // computeStat(level); otherwise only the difference from level - 1 is added. stats[1] and
        // stats[3] are then refilled from stats[2] and stats[4].
        for (int statIdx = 0; statIdx <= 11; statIdx++) {
            short[] curve;
            if (hasStats(curve = GameDataLoader.growthCurves[attrs[14]][statIdx])) {
                stats[statIdx] += computeStat(level, curve) - (fromZero ? 0 : computeStat(level - 1, curve));
            }
        }
        stats[1] = stats[2];
        stats[3] = stats[4];
        refreshSkills();
    }

    private static final boolean hasStats(short[] coeffs) {
        if (coeffs[0] == 0 && coeffs[1] == 0 && coeffs[2] == 0 && coeffs[3] == 0) {
            return false;
        }
        return true;
    }

    private static final short computeStat(int level, short[] coeffs) {
        // The cubic is evaluated in int and truncated by the division by 100. For example,
        // coefficients {1, 2, 3, 4} give (1000 + 200 + 30 + 4) / 100 = 12 at level 10 and 922 /
        // 100 = 9 at level 9, so moving from level 9 to 10 adds 3.
        return (short) ((coeffs[0] * level * level * level + coeffs[1] * level * level + coeffs[2] * level + coeffs[3]) / 100);
    }

    public final void handleInput() {
        // Keys are checked in the order 1, 2, 4, 8, 2048, and only the first held key counts. Keys
        // 1 and 2 map to commands 2 and 3, and keys 4 and 8 map to 0 and 1. A locked key keeps the
        // current facing instead.
        moveCommand = 100;
        if (Input.isHeld(1)) {
            // While directionLocked is set, key 1 moves only when lockedDirection is 3, and key 2
            // only when it is 2.
            if (directionLocked && lockedDirection != 3) {
                moveCommand = attrs[15];
                return;
            }
            moveCommand = 2;
            return;
        }
        if (Input.isHeld(2)) {
            if (directionLocked && lockedDirection != 2) {
                moveCommand = attrs[15];
                return;
            }
            moveCommand = 3;
            return;
        }
        if (Input.isHeld(4)) {
            moveCommand = 0;
            // While sidewaysLocked is set, the command is kept only if it is the opposite of
            // lockedDirection. alerted is cleared only when the move is allowed.
            if (sidewaysLocked && moveCommand != Actor.opposite(lockedDirection)) {
                moveCommand = attrs[15];
                return;
            }
            alerted = false;
            return;
        }
        if (Input.isHeld(8)) {
            moveCommand = 1;
            if (sidewaysLocked && moveCommand != Actor.opposite(lockedDirection)) {
                moveCommand = attrs[15];
                return;
            }
            alerted = false;
            return;
        }
        // Toggling the mount needs the player to lack flag 64, progress[30] to be at least 100,
        // and a scene other than 8. When the quota is spent, the handler is still called, and
        // toggling carries on.
        if (Input.isJustPressed(2048)) {
            boolean blocked;
            if (blocked = Game.player.hasFlags(64)) {
                return;
            }
            if (Game.progress[30] < 100) {
                addFloatingText(0, " 你还没有坐骑 ");
                return;
            }
            if (Game.scene != 8) {
                if (GameState.quota <= 0) {
                    Game.onQuotaExhausted();
                }
                if (attrs[3] != 14 && attrs[3] != 15) {
                    useSecondaryAnim = true;
                    setState((short) 14);
                    return;
                }
                // Dismounting happens only when Audio.isMountOnly is false at the current
                // position.
                if (!Audio.isMountOnly(attrs[8], attrs[9])) {
                    useSecondaryAnim = false;
                    setState((short) 0);
                }
            }
        }
    }

    public final byte[][] getFrames() {
        return null;
    }

    // 保存/恢复状态
    public final void saveState() {
        // Setting flag 1024 makes updateState skip command selection until restoreState clears it.
        savedMode = attrs[3];
        savedAnim = attrs[6];
        savedX = attrs[8];
        savedY = attrs[9];
        savedFacing = attrs[15];
        addFlags(1024);
    }

    public final void restoreState() {
        // attrs[6] is restored before setState, then the position and facing are restored.
        attrs[6] = savedAnim;
        setState(savedMode);
        setPosition(savedX, savedY);
        setDirection(savedFacing);
        removeFlags(1024);
    }

    public final int gainExperience() {
        short newLevel = -1;
        // Experience in stats[31] is paid out in units of stats[11], which is re-read on each pass
        // because setLevel may change it. The level rises only while it is below the cap in
        // stats[34]. The result is the last new level, or -1 if none.
        while (stats[31] >= stats[11]) {
            stats[31] -= stats[11];
            if (stats[16] < stats[34]) {
                setLevel(newLevel = (short) (stats[16] + 1), false);
            }
            refreshSkills();
        }
        return newLevel;
    }

    public final boolean isFrozen() {
        return false;
    }

    public final void playAnim(int animId) {
        super.setAnimId((short) animId);
    }

    public static final void initQuickItems() {
        // Each quick item is a type 2 item starting at level 1 in attrs[2].
        quickItems = new Item[4];
        for (int i = 0; i < 3; i++) {
            quickItems[i] = Item.create(2, firstQuickItem + i * 4);
            quickItems[i].attrs[2] = 1;
        }
        quickItems[3] = Item.create(2, fourthQuickItem);
        quickItems[3].attrs[2] = 1;
        quickItemsReady = true;
    }

    public static final boolean useQuickItem(int index, int amount) {
        Item item = quickItems[index];
        short required = GameDataLoader.skillStats[item.attrs[1]][11];
        // amount is added to attrs[4]. Once it reaches stats[11] of skillStats for the current id
        // and the level is below 4, the level and the id both rise by one and the progress resets
        // to zero, discarding any excess. With the stride of 4, quick item 0 can therefore go from
        // 95 up to 98.
        item.attrs[4] += amount;
        int level;
        if (item.attrs[4] >= required && (level = item.attrs[2]) < 4) {
            item.attrs[2]++;
            item.attrs[1]++;
            item.attrs[4] = 0;
            return true;
        }
        return false;
    }

    // 设置开关状态 (索引从48起)
    public final void setSwitch(int index, boolean value) {
        // Switch indices start at 48, so id 56 maps to index 8. Indices past the end of the array
        // are ignored.
        index -= 48;
        if (index >= switchStates.length) return;
        switchStates[index] = value;
    }

    public final boolean getSwitch(int index) {
        // Uses the same offset of 48 as setSwitch.
        index -= 48;
        return switchStates[index];
    }

    /**
     * Nine entries cover switch ids 48-56.
     */
    public boolean[] switchStates = new boolean[9]; // 开关状态

    // 朝向锁定（锁定时只能朝 lockedDirection 或其反方向移动）
    public boolean directionLocked;
    /**
     * sidewaysLocked limits keys 4 and 8, while directionLocked limits keys 1 and 2.
     */
    public boolean sidewaysLocked;
    public short lockedDirection;
}
