/*
 * Represents an equipment, goods or skill entry through a type code in attrs[0] (0, 1 or 2) and a
 * data row in attrs[1]. Names, text, stats, bonuses and elements come from switching on that type
 * into the matching GameDataLoader tables. create builds an item with its packed word, and
 * buildAll assembles a shop list from three id arrays. inlayGem fills the first free slot of an
 * equipment and adds the gem's bonuses directly onto each party member wearing it, while
 * describeInlays and describeBonuses turn these into display text.
 */
import java.util.Enumeration;

public final class Item {
   /**
    * attrs layout: [0] type, [1] data row, [2] stack count, [3] packed word with flags, [4] key
    * that getId returns for equipment.
    */
   public int[] attrs = new int[5];
   /**
    * One entry per inlay slot: a positive value is a gem's goods row, and zero or less means
    * empty. create allocates it only for type 0, sized from equipmentStats[id][8].
    */
   public short[] inlaySlots;
   /**
    * Labels indexed by position in a bonus array; describeBonuses prints attrNames[i] for
    * bonuses[i], so bonus arrays must not be longer than this one.
    */
   public static String[] attrNames = new String[]{"\u6218\u6597\u901f\u5ea6", "\u751f\u547d", "\u751f\u547d\u4e0a\u9650", "\u7cbe\u529b", "\u7cbe\u529b\u4e0a\u9650", "\u653b\u51fb\u529b", "\u9632\u5fa1\u529b", "\u9b54\u653b", "\u9b54\u9632", "\u66b4\u51fb\u7387", "\u95ea\u907f\u7387", "\u5347\u7ea7\u7ecf\u9a8c\u3002"};
   public static int[][] slotTable = new int[][]{{0, 32, 5}, {1, 34, 5}, {2, 36, 5}, {9, 38, 5}, {3, 40, 5}, {4, 42, 5}, {5, 44, 5}, {10, 46, 5}};
   public static int[][] propertyTable = new int[][]{{0, 59, 4, 69, 4}, {1, 60, 8, 70, 7}, {2, 61, 5, 71, 5}, {3, 62, 4, 72, 5}, {4, 63, 5, 73, 3}, {5, 77, 10}, {6, 77, 8, 78, 4}, {7, 78, 10, 79, 4}, {8, 80, 4, 81, 3}, {9, 77, 5, 59, 5, 78, 3}, {10, 78, 5, 60, 7, 79, 2}, {11, 71, 5, 61, 2, 80, 2}, {12, 80, 3, 62, 2, 97, 1}, {13, 69, 9, 84, 2}, {14, 70, 5, 85, 2}, {15, 71, 6, 86, 2}, {16, 72, 4, 87, 2}, {19, 77, 1, 84, 1}, {20, 78, 3, 85, 1}, {21, 79, 4, 86, 1}, {22, 80, 4, 87, 2}, {28, 59, 3, 69, 2, 78, 1}, {29, 60, 4, 70, 3, 85, 1}, {30, 62, 4, 72, 3, 87, 2}, {31, 63, 1, 4, 2, 87, 3}, {32, 77, 6, 78, 2}, {33, 78, 1, 79, 1, 85, 1}, {34, 79, 1, 80, 1, 86, 1}, {35, 80, 2, 81, 2, 87, 1}, {36, 77, 8, 59, 4, 78, 2}, {37, 78, 6, 60, 4, 79, 4}, {38, 79, 6, 61, 4, 80, 2}, {39, 80, 4, 62, 2, 98, 2}, {40, 77, 5, 85, 1}, {41, 78, 4, 84, 3}, {42, 79, 2, 87, 2}, {43, 80, 3, 86, 2}, {49, 69, 7, 85, 2}, {50, 70, 8, 84, 2}, {51, 71, 6, 87, 1}, {52, 72, 7, 86, 2}, {53, 61, 5, 71, 3, 86, 1}};
   public static int[][] groups = new int[][]{{0, 1, 2, 3, 4, 28, 29, 31, 30, 53}, {9, 10, 11, 12, 36, 37, 38, 39}, {19, 20, 21, 22, 40, 41, 42, 43}, {5, 6, 7, 8, 13, 14, 15, 16, 32, 33, 34, 35, 50, 51, 52}};

   public final int getPacked() {
      return this.attrs[3];
   }

   public final int getType() {
      return this.attrs[0];
   }

   // 装备以唯一键（attrs[4]）存放，其它物品以数据行
   public final int getId() {
      return this.attrs[0] == 0 ? this.attrs[4] : this.attrs[1];
   }

   /**
    * Unlike getId, this is the data row for every type, equipment included.
    */
   public final int getIndex() {
      return this.attrs[1];
   }

   /**
    * Sets and returns the key that getId reports for equipment.
    */
   public final int assignKey(int key) {
      return this.attrs[4] = key;
   }

   public final int getCount() {
      return this.attrs[2];
   }

   /**
    * Linear scan of Hero.stackedItems that matches on the data row alone, not the type. Returns
    * the count of the first match in enumeration order, or 0 when nothing matches.
    */
   public static final int findCountById(int id) {
      Enumeration keys = Hero.stackedItems.keys();

      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         Item item;
         if((item = (Item)Hero.stackedItems.get(key)).attrs[1] == id) {
            return item.getCount();
         }
      }

      return 0;
   }

   public final String getName() {
      // Unknown types get a fixed placeholder string, never null.
      switch(this.attrs[0]) {
      case 0:
         return GameDataLoader.equipmentInfo[this.attrs[1]][0];
      case 1:
         return GameDataLoader.goodsInfo[this.attrs[1]][0];
      case 2:
         return GameDataLoader.skillInfo[this.attrs[1]][0];
      default:
         return "\u672a\u547d\u540d";
      }
   }

   public final String getSubtitle() {
      // Equipment has no subtitle and yields an empty string.
      switch(this.attrs[0]) {
      case 0:
         return "";
      case 1:
         return GameDataLoader.goodsInfo[this.attrs[1]][2];
      case 2:
         return GameDataLoader.skillInfo[this.attrs[1]][2];
      default:
         return "\u672a\u547d\u540d";
      }
   }

   public final String getDesc() {
      switch(this.attrs[0]) {
      case 0:
         return GameDataLoader.equipmentInfo[this.attrs[1]][1];
      case 1:
         return GameDataLoader.goodsInfo[this.attrs[1]][1];
      case 2:
         return GameDataLoader.skillInfo[this.attrs[1]][1];
      default:
         return "\u65e0\u63cf\u8ff0";
      }
   }

   public final short getBonus() {
      // Column depends on type: 1 for equipment and goods, 6 for skills; unknown types give -1.
      switch(this.attrs[0]) {
      case 0:
         return GameDataLoader.equipmentStats[this.attrs[1]][1];
      case 1:
         return GameDataLoader.goodsStats[this.attrs[1]][1];
      case 2:
         return GameDataLoader.skillStats[this.attrs[1]][6];
      default:
         return -1;
      }
   }

   public final short getGrowth() {
      // Column 3 for equipment and goods, 1 for skills.
      switch(this.attrs[0]) {
      case 0:
         return GameDataLoader.equipmentStats[this.attrs[1]][3];
      case 1:
         return GameDataLoader.goodsStats[this.attrs[1]][3];
      case 2:
         return GameDataLoader.skillStats[this.attrs[1]][1];
      default:
         return -1;
      }
   }

   public final short getBase() {
      switch(this.attrs[0]) {
      case 0:
         return GameDataLoader.equipmentStats[this.attrs[1]][0];
      case 1:
         return GameDataLoader.goodsStats[this.attrs[1]][0];
      case 2:
         return GameDataLoader.skillStats[this.attrs[1]][0];
      default:
         return -1;
      }
   }

   public final void addCount(int amount) {
      // No bounds: a negative amount subtracts, and the count can drop below zero.
      this.attrs[2] += amount;
   }

   /**
    * An equipment whose inlaySlots is null is refused with a message. One created with a
    * zero-length slot array reaches the no-slot message instead, since the search ends at slot 0
    * == length.
    */
   public static final boolean inlayGem(Item equipment, Item gem) {
      if(equipment.inlaySlots == null) {
         GameScreens.showMessage(" \u4e0d\u80fd\u8fdb\u884c\u9576\u5d4c,\u786e\u8ba4\u88c5\u5907\u4e0a\u6709\u5d4c\u5b54\u6216\u6709\u6ca1\u7528\u7684\u5d4c\u5b54", -1);
         return false;
      } else {
         // find the first free slot
         int slot;
         // A slot is taken while it holds a positive id. With slots {12, 0, 0} the search stops at
         // 1; with {12, 7} it reaches 2 == length and is refused.
         for(slot = 0; slot < equipment.inlaySlots.length && equipment.inlaySlots[slot] > 0; ++slot) {
            ;
         }

         if(slot == equipment.inlaySlots.length) {
            GameScreens.showMessage(" \u6ca1\u6709\u5d4c\u5b54\u53ef\u4ee5\u9576\u5d4c", -1);
            return false;
         } else {
            // The gem should be a goods item, because getId then yields its data row, which
            // describeInlays later looks up in goodsInfo.
            equipment.inlaySlots[slot] = (short)gem.getId();

            // Each current wearer's stats change in place, index for index with the gem's bonus
            // array, and are then clamped. Members not wearing the equipment are untouched.
            for(int memberIndex = 0; memberIndex < Game.partyCount; ++memberIndex) {
               Hero member;
               if((member = Game.party[memberIndex]) != null && GameScreens.isEquippedBy(member, equipment)) {
                  short[] bonuses = gem.getBonuses();

                  for(int stat = 0; stat < bonuses.length; ++stat) {
                     if(bonuses[stat] != 0) {
                        member.stats[stat] += bonuses[stat];
                     }
                  }

                  member.clampStats();
               }
            }

            GameScreens.showMessage(" \u9576\u5d4c\u5b8c\u6210", -1);
            return true;
         }
      }
   }

   /**
    * Needs non-null inlaySlots. Output is the used/total count, then the name and nonzero bonuses
    * of each filled slot, read through a temporary goods Item. Slots {12, 0, 0} give a count of
    * 1/3.
    */
   public static final String describeInlays(Item item) {
      StringBuffer text = new StringBuffer();
      int used = 0;
      int length = item.inlaySlots.length;

      for(int slot = 0; slot < length; ++slot) {
         if(item.inlaySlots[slot] > 0) {
            ++used;
         }
      }

      text.append("\u9576\u5d4c\u5b54\uff1a").append(used).append("/").append(length).append("  ");

      for(int slot = 0; slot < item.inlaySlots.length; ++slot) {
         short gemId;
         if((gemId = item.inlaySlots[slot]) > 0) {
            text.append("\u9576\u5d4c\uff1a");
            text.append(GameDataLoader.goodsInfo[gemId][0] + " ");
            text.append(describeBonuses(create(1, gemId)));
         }
      }

      return text.toString();
   }

   public final int addFlags(int flags) {
      // Flags are ORed in, so this can set bits but never clear them.
      this.attrs[3] = this.attrs[3] | flags;
      return this.attrs[3];
   }

   public final boolean isUsableBy(int index) {
      // Only equipment qualifies, and only when its data row appears in petStats[index]. An index
      // past the end of petStats returns false.
      if(this.getType() == 0 && index < GameDataLoader.petStats.length) {
         for(int j = 0; j < GameDataLoader.petStats[index].length; ++j) {
            if(GameDataLoader.petStats[index][j] == this.getIndex()) {
               return true;
            }
         }
      }

      return false;
   }

   public final boolean equals(Object other) {
      // Equality depends only on names, so distinct items of different type or count are equal
      // when their names match.
      return !(other instanceof Item)?false:(this == other || this.getName().equals(((Item)other).getName()));
   }

   public final String toString() {
      String typeName;
      switch(this.getType()) {
      case 0:
         typeName = "\u88c5\u5907";
         break;
      case 1:
         typeName = "\u7269\u54c1";
         break;
      case 2:
         typeName = "\u6280\u80fd";
         break;
      default:
         typeName = "\u672a\u77e5\u7684\u7c7b\u578b";
      }

      // Debug text built from the type label, getId, name and description.
      return "Type=\"" + typeName + "\", dataID=\"" + this.getId() + "\", name=\"" + this.getName() + "\", desc=\"" + this.getDesc() + "\"";
   }

   /**
    * Raw column read from the type's stats table, with -1 for unknown types.
    */
   public final short getStat(int index) {
      switch(this.attrs[0]) {
      case 0:
         return GameDataLoader.equipmentStats[this.attrs[1]][index];
      case 1:
         return GameDataLoader.goodsStats[this.attrs[1]][index];
      case 2:
         return GameDataLoader.skillStats[this.attrs[1]][index];
      default:
         return -1;
      }
   }

   /**
    * Goods and unknown types have no element array and return null.
    */
   public final short[] getElements() {
      switch(this.attrs[0]) {
      case 0:
         return GameDataLoader.equipmentElements[this.attrs[1]];
      case 1:
         return null;
      case 2:
         return GameDataLoader.skillElements[this.attrs[1]];
      default:
         return null;
      }
   }

   public static final String describeElements(Item item) {
      short[] elements;
      // Only the first element is named. Because goods return null from getElements, this is meant
      // for equipment and skills.
      if((elements = item.getElements()).length > 0) {
         return "\u4e94\u884c\u5c5e\u6027\uff1a" + ElementUtil.elementName(elements[0]);
      } else {
         return "\u4e94\u884c\u5c5e\u6027\uff1a\uff08\u65e0\uff09";
      }
   }

   /**
    * Only nonzero entries are listed. Bonuses {0, 5, 0} produce the single piece attrNames[1] +
    * "+5 ", and a null array produces a fixed empty marker.
    */
   public static final String describeBonuses(Item item) {
      StringBuffer text = new StringBuffer();
      short[] bonuses;
      switch(item.attrs[0]) {
      case 0:
         bonuses = GameDataLoader.equipmentBonuses[item.attrs[1]];
         break;
      case 1:
         bonuses = GameDataLoader.goodsBonuses[item.attrs[1]];
         break;
      case 2:
         bonuses = GameDataLoader.skillBonuses[item.attrs[1]];
         break;
      default:
         bonuses = null;
      }

      if(bonuses == null) {
         text.append("\u7a7a");
      } else {
         for(int i = 0; i < bonuses.length; ++i) {
            if(bonuses[i] != 0) {
               text.append(attrNames[i] + "+" + bonuses[i] + " ");
            }
         }
      }

      return text.toString();
   }

   public final short[] getBonuses() {
      switch(this.attrs[0]) {
      case 0:
         return GameDataLoader.equipmentBonuses[this.attrs[1]];
      case 1:
         return GameDataLoader.goodsBonuses[this.attrs[1]];
      case 2:
         return GameDataLoader.skillBonuses[this.attrs[1]];
      default:
         return null;
      }
   }

   /**
    * Goods read goodsBuffs, skills reuse skillBonuses, and equipment gets null.
    */
   public final short[] getExtras() {
      switch(this.attrs[0]) {
      case 0:
         return null;
      case 1:
         return GameDataLoader.goodsBuffs[this.attrs[1]];
      case 2:
         return GameDataLoader.skillBonuses[this.attrs[1]];
      default:
         return null;
      }
   }

   /**
    * An id of -1 yields null. Equipment also gets its inlay slot array here, so only type 0 items
    * can take gems.
    */
   public static final Item create(int type, int id) {
      if(id == -1) {
         return null;
      } else {
         Item item;
         (item = new Item()).attrs[0] = type;
         item.attrs[1] = id;
         item.attrs[3] = pack(type, id, 0);
         if(type == 0) {
            item.inlaySlots = new short[GameDataLoader.equipmentStats[id][8]];
         }

         return item;
      }
   }

   // type in the top bits, id from bit 16, extra in the low bits
   public static final int pack(int type, int id, int extra) {
      // Fields are ORed, not masked, so id must stay below 4096 and extra below 65536 to keep the
      // fields apart. For example, pack(1, 5, 0) = 0x10000000 | 0x50000 = 0x10050000.
      return type << 28 | id << 16 | extra;
   }

   public static final boolean sameName(Item first, Item second) {
      // Same name test as equals, but without the type check.
      return first.getName().equals(second.getName());
   }

   /**
    * Equipment comes first, then goods, then skills. With 2, 3 and 1 ids, goods start at position
    * 2 and the skill sits at 5. An id of -1 leaves a null entry at its position.
    */
   public static final Item[] buildAll(int index) {
      int firstCount = GameDataLoader.shopEquipment[index].length;
      int secondCount = GameDataLoader.shopGoods[index].length;
      int thirdCount = GameDataLoader.shopSkills[index].length;
      int pos = 0;
      Item[] items = new Item[firstCount + secondCount + thirdCount];

      int i;
      for(i = 0; i < firstCount; ++i) {
         items[pos++] = create(0, GameDataLoader.shopEquipment[index][i]);
      }

      for(i = 0; i < secondCount; ++i) {
         items[pos++] = create(1, GameDataLoader.shopGoods[index][i]);
      }

      for(i = 0; i < thirdCount; ++i) {
         items[pos++] = create(2, GameDataLoader.shopSkills[index][i]);
      }

      return items;
   }
}
