/*
 * Runs a turn-based battle as a static state machine: setState runs a one-time entry step for the
 * new state number, tick runs that state's per-frame step, and draw renders it. The BattleScene
 * instance only carries the battle's configuration in stats[30..41], and enter must make it
 * current before startLoad, because the loader thread and buildUnits read it. Loading (state 9)
 * fills ALLIES, ENEMIES and ALL_UNITS. States 0 and 1 settle the units, and state 2 grows action
 * gauges until one unit acts. A hero then picks in state 5 and acts in state 6, while an enemy
 * chooses in 3 and acts in 4. Each action returns to 2, and results (7) lead to leaving (8). The
 * static fields and FLAGS counters are shared by every state and cleared again by dispose.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The instance form only serves as the current battle's data holder; its Actor hooks below are
 * empty, so it is never animated or drawn as a unit.
 */
public final class BattleScene extends Actor {
    // Screen slots per side (allies, enemies), indexed by unit count - 1, as x/y pairs.
    public static final short[][][] SLOT_POSITIONS = { { { 190, 165 }, { 190, 125, 190, 205 }, { 190, 125, 190, 170, 190, 225 }, { 190, 115, 190, 153, 190, 191, 190, 230 } }, { { 35, 165 }, { 35, 125, 35, 205 }, { 35, 125, 35, 170, 33, 225 }, { 35, 115, 35, 153, 35, 191, 35, 230 } } };
    /**
     * Allies first, then enemies, in slot order. hitBoxes is indexed in parallel with this array.
     */
    public static Actor[] ALL_UNITS;
    /**
     * Built from buildEnemies in the order the enemies were picked; element i stands in slot i of
     * SLOT_POSITIONS[1].
     */
    public static Actor[] ENEMIES;
    /**
     * Party heroes carrying flag 8, followed by at most one pet per party member; activeIndex and
     * lastActiveIndex index into it on ally turns.
     */
    public static Actor[] ALLIES;
    /**
     * The pets that also sit in ALLIES, kept apart so prepareTurn can give them state 0 instead of
     * the heroes' state 5.
     */
    public static Vector PETS;
    /**
     * Counts turns granted by fillGauges; reset to 0 by dispose.
     */
    public static int ACTIONS_DONE = 0;
    public static int ROUND_COUNT = 0;
    // 100 ongoing, 101 party defeated, 102 enemies defeated, 103 fled.
    public static int BATTLE_RESULT;
    /**
     * Shared per-battle counters. [0] counts ticks since the last setState, [1] is the post-action
     * pause before gauges grow again (set to 5), [2] is the frames left for the failed-flee
     * message (set to 7), and [3]/[4] drive the cursor bob. The loader zeroes every slot.
     */
    private static int[] FLAGS = new int[14];
    /**
     * Set by setState to the state being left, before the entry handler for the new state runs.
     */
    public static byte oldState;
    public static byte state;
    /**
     * Holds the requested state while its entry handler runs; state itself is only overwritten
     * afterwards, so entry handlers still see the old value in state.
     */
    public static byte newState;
    /**
     * Scene whose stats configure this fight; set by enter, read by the loader, setState handlers
     * and endBattle, and cleared by dispose.
     */
    public static BattleScene current;
    /**
     * Index into Game.flags that endBattle sets to 1 on victory and -1 otherwise; -1 means none.
     * The loader resets it to -1 at progress 10, so a value set before that point is lost.
     */
    public static int flagIndex;
    /**
     * Loaded by the loader thread only when the scene's stats[30] is not -1, which is the same
     * test drawBackdrop uses before drawing it.
     */
    public static Image backgroundImage;
    public static Image cursorImage;
    public static Image hitImage;
    public static Image critImage;
    /**
     * Index of the unit taking its turn, into ALLIES on ally turns and into ENEMIES on enemy
     * turns; the same field serves both sides.
     */
    public static int activeIndex;
    /**
     * Array index of the chosen single target, parsed back from targetLabels; -1 when no single
     * target is chosen.
     */
    public static int targetIndex;
    /**
     * Position inside targetList and targetLabels, not an array index.
     */
    private static int selectedIndex;
    public static Actor targetUnit;
    /**
     * Parallel to targetLabels: entry k of both vectors describes the same unit, and the label is
     * that unit's index in its side's array, as a String.
     */
    public static Vector targetList = new Vector();
    private static Vector targetLabels = new Vector();
    /**
     * Set only when an ally's gauge fills, so openMenu can tell a pet's turn from a hero's.
     */
    public static int lastActiveIndex;
    /**
     * Action layout, as read below: [0] kind (0 attack, 1 skill, 2 item, 3 as in ACTION_GUARD, 4
     * as in ACTION_FLEE), [1] skill or item index, [2] target mode, [3] effect frame on the actor,
     * [4] effect frame on the target, [5] attack animation variant; -1 means none. Here mode 2
     * means one live opponent.
     */
    public static final int[] ACTION_ATTACK = { 0, -1, 2, -1, -1, 0 };
    /**
     * A kind 0 attack on every live opponent (mode 3) with variant 5. runAllyAction and
     * drawAllyAction compare GameScreens.pendingAction to this array by reference, so only this
     * exact object triggers the special handling.
     */
    public static final int[] ACTION_COUNTER = { 0, -1, 3, -1, -1, 5 };
    public static final int[] ACTION_GUARD = { 3, -1, -1, -1, -1, 0 };
    public static final int[] ACTION_FLEE = { 4, -1, -1, -1, -1, 0 };
    /**
     * Effect started on the acting unit when its action begins; its completion is one of the two
     * triggers for applying the hit.
     */
    private static Effect pendingEffect;
    /**
     * Latest effect started on a target. Its end, or the actor's finished animation, closes the
     * action.
     */
    private static Effect pendingEffect2;
    /**
     * Target mode copied from action[2]. Modes 0, 2, 4 and 5 act on the single targetUnit, and
     * modes 1, 3 and 6 act on every unit in targetList; -1 means no action.
     */
    public static int actionMode;
    public static int[] currentAction;
    /**
     * Set by checkBattleEnd once either side has no standing unit, which stops all gauge growth;
     * the loader clears it.
     */
    public static boolean skipAttacks;
    /**
     * Units whose settling animation has finished in state 1; state 2 starts once it holds every
     * unit.
     */
    private static Vector readyUnits;
    /**
     * 0 while GameScreens shows the action menu, 1 while the player moves the target marker.
     */
    public static int menuMode;
    /**
     * When true, capture needs the net item, level checks and a failure roll. tryCapture turns it
     * on when Game.flags[45] is 10 and off when an item with attrs[1] 33 is carried.
     */
    public static boolean captureMode = false;
    /**
     * Set by a successful tryCapture. fillGauges then calls onCaptured on capturedUnit and shows
     * the success message on its next frame.
     */
    public static boolean captureDone = false;
    public static Boss capturedUnit;
    /**
     * While set, confirming a target goes through canKill; it is cleared by resetTurn, by
     * cancelling, and when a message is dismissed.
     */
    public static boolean captureFlag = false;
    /**
     * Vertical offset for the current result page; drawResults lowers it by 3 each frame while the
     * page is taller than its region.
     */
    private static int scrollOffset;
    /**
     * Page of resultLines being shown; waitResults advances it on each key press.
     */
    private static int resultIndex;
    private static Vector resultLines = new Vector();
    private static Vector rewardLines = new Vector();
    private static Vector levelLines = new Vector();
    private static Vector learnedLines = new Vector();
    /**
     * Doubles the experience added and displayed in showResults.
     */
    public static boolean doubleExp;
    /**
     * Per-unit {x, y, width, height} boxes, 40 by 45 pixels above each unit's position. They are
     * built lazily on the first drawUnits and kept until dispose nulls them.
     */
    public static short[][] hitBoxes = null;

    /**
     * Copies the twelve configuration values attrs[16..27] into stats[30..41]. The code reads them
     * as: 30 background (-1 none, -2 random), 31 battle kind, 32 (0 means random enemy count and
     * order), 33..40 four (enemy id, level) pairs with id -1 for empty, and 41 (1 means create
     * recruit actors).
     */
    public final void initState() {
        this.stats = new short[42];
        this.stats[30] = this.attrs[16];
        this.stats[31] = this.attrs[17];
        this.stats[32] = this.attrs[18];
        this.stats[33] = this.attrs[19];
        this.stats[34] = this.attrs[20];
        this.stats[35] = this.attrs[21];
        this.stats[36] = this.attrs[22];
        this.stats[37] = this.attrs[23];
        this.stats[38] = this.attrs[24];
        this.stats[39] = this.attrs[25];
        this.stats[40] = this.attrs[26];
        this.stats[41] = this.attrs[27];
    }

    /**
     * The scene is never animated or rendered as an actor, so these overrides do nothing and
     * return null or 0.
     */
    public final void playAnim(int anim) {}

    public final byte[][] getFrames() {
        return null;
    }

    public final void onStateChanged() {}

    public final void setLevel(int level, boolean fromZero) {}

    public final byte updateState() {
        return 0;
    }

    public final void render(Graphics g, int sx, int sy) {}

    /**
     * Must run before startLoad, because the loader thread returns early when no scene is current
     * and so never brings loadProgress to 100.
     */
    public final void enter() {
        setCurrent(this);
    }

    /**
     * Collects the filled (id, level) pairs from stats[33..40]. It then takes them either all in
     * stored order or, when stats[32] is 0, a random count in random order. Each chosen enemy is
     * prepared at full strength. Returns null when every id slot is -1.
     */
    private Vector buildEnemies() {
        Vector ids = new Vector();
        Vector levels = new Vector();
        // i runs 33, 35, 37, 39, reading id at i and level at i+1, so at most four enemies.
        for (int i = 33; i <= 39; i += 2) {
            if (this.stats[i] != -1) {
                ids.addElement(String.valueOf(this.stats[i]));
                levels.addElement(String.valueOf(this.stats[i + 1]));
            }
        }
        int count = ids.size();
        if (count == 0) {
            return null;
        }
        if (this.stats[32] == 0) {
            // Random mode replaces the count with randomBelow(count) + 1, so at least one enemy is
            // kept.
            count = ElementUtil.randomBelow(count) + 1;
        }
        Vector result = new Vector();
        // Picks without replacement: the chosen entry is removed from both vectors so ids and
        // levels stay aligned. In fixed mode idx stays 0, which yields stored order.
        while (count-- > 0) {
            int idx = 0;
            if (this.stats[32] == 0) {
                idx = ElementUtil.randomBelow(ids.size());
            }
            int id = Integer.parseInt((String) ids.elementAt(idx));
            int level = Integer.parseInt((String) levels.elementAt(idx));
            ids.removeElementAt(idx);
            levels.removeElementAt(idx);
            Actor actor;
            // With stats[41] set to 1 a fresh actor is created from Game.recruitIds[id]; otherwise
            // the existing actor with that id is reused. A null actor is skipped, so the result
            // can be shorter than count.
            if (this.stats[41] == 1) {
                actor = Game.createActor(Game.recruitIds[id], false);
            } else {
                actor = Game.getActor(id);
            }
            if (actor != null) {
                result.addElement(actor);
                actor.setDirection((short) 0);
                actor.setState((short) 5);
                actor.setLevel(level, false);
                // stats[20] is the action gauge that fillGauges fills toward 500; it starts empty.
                actor.stats[20] = 0;
                actor.wakeUp();
                // Current values are copied from their maximums (stats[2] is the HP base
                // tryCapture divides by), so every enemy starts full.
                actor.stats[1] = actor.stats[2];
                actor.stats[3] = actor.stats[4];
                // Battle kind 3 makes enemies carry flag 2048, which resolveTarget treats as
                // immunity to attacks and damaging skills; kind 2 gives the same flag to heroes in
                // buildUnits.
                switch (current.stats[31]) {
                case 3:
                    actor.addFlags(2048);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Counts standing units (neither flag 512 nor 256) and present units (no flag 256) per side.
     * No standing unit on a side only stops gauges. BATTLE_RESULT changes only when a side has no
     * present unit, and allies are tested first, so if both sides are gone the result is 101.
     * Example: one ally with flag 512 only gives aliveAllies 0 and allAllies 1, so skipAttacks is
     * set and the result stays 100. Returns true for any result other than 100.
     */
    private static boolean checkBattleEnd() {
        int aliveAllies = 0;
        int aliveEnemies = 0;
        int allAllies = 0;
        int allEnemies = 0;
        // ALLIES is read without null checks, while ENEMIES entries are skipped when null.
        for (int i = 0; i < ALLIES.length; i++) {
            Actor a = ALLIES[i];
            if (!a.hasFlags(512) && !a.hasFlags(256)) {
                aliveAllies++;
            }
            if (!a.hasFlags(256)) {
                allAllies++;
            }
        }
        for (int i = 0; i < ENEMIES.length; i++) {
            Actor e = ENEMIES[i];
            if (e == null) {
                continue;
            }
            if (!e.hasFlags(512) && !e.hasFlags(256)) {
                aliveEnemies++;
            }
            if (!e.hasFlags(256)) {
                allEnemies++;
            }
        }
        if (aliveAllies == 0 || aliveEnemies == 0) {
            skipAttacks = true;
        }
        if (allAllies == 0) {
            BATTLE_RESULT = 101;
        } else if (allEnemies == 0) {
            BATTLE_RESULT = 102;
        } else {
            BATTLE_RESULT = 100;
        }
        if (BATTLE_RESULT != 100) {
            return true;
        }
        return false;
    }

    /**
     * Applies one attack (kind 0) or skill (kind 1) from attacker to target and shows the floating
     * numbers. Returns false when the target is immune (flag 2048) or dodges, so callers start no
     * hit effect on it; other outcomes return true.
     */
    public static final boolean resolveTarget(Actor attacker, Actor target, int[] action) {
        boolean success = true;
        int type = action[0];
        int idx = action[1];
        switch (type) {
        case 0:
            if (target.hasFlags(2048)) {
                return false;
            }
            // Dodge chance is the target's stats[10] percent, and it is never rolled while
            // captureFlag is set.
            if (ElementUtil.rollPercent(target.stats[10]) && !captureFlag) {
                target.addFloatingText(0, "\u95ea\u907f");
                return false;
            }
            short critRate = attacker.stats[9];
            int attack = Math.abs(attacker.stats[5]);
            int def = target.stats[6];
            // Attackers that are Hero2 use the element relation of both units' stats[17]: 0 makes
            // attack x1.1 and defence x0.9, 1 makes attack x0.9, and 2 makes defence x1.1.
            // Example: attack 57 under relation 0 becomes 57*11/10 = 62 in integer math.
            if (attacker instanceof Hero2) {
                int relation = ElementUtil.relationIndex(attacker.stats[17], target.stats[17]);
                switch (relation) {
                case 0:
                    attack = attack * 11 / 10;
                    def = def * 9 / 10;
                    break;
                case 1:
                    attack = attack * 9 / 10;
                    break;
                case 2:
                    def = def * 11 / 10;
                }
            } else {
                // Other attackers are cast to Hero and get tenths added. Example: attack 57 with
                // bonus[0] 2 gains 57/10*2 = 10 and becomes 67; because the division comes first,
                // an attack below 10 gets no bonus.
                int[] bonus = ElementUtil.elementBonus((Hero) attacker, target);
                attack += attack / 10 * bonus[0];
                def += def / 10 * bonus[1];
            }
            boolean critical = false;
            // A critical doubles attack before calcDamage applies defence, so the final damage is
            // not simply doubled.
            if (ElementUtil.rollPercent(critRate)) {
                critical = true;
                attack *= 2;
            }
            int dmg = target.calcDamage(attack, def);
            // Every attack that lands deals at least 1, even when calcDamage returns 0 or less.
            if (dmg < 1) {
                dmg = 1;
            }
            if (dmg != 0) {
                if (critical) {
                    target.addFloatingText(0, "\u66b4\u51fb");
                    target.addFloatingText(0, "+" + dmg);
                } else {
                    target.addFloatingText(dmg, null);
                }
            }
            // The target enters state 12 when isInactive reports it, otherwise state 10; the same
            // pair is used after skill damage.
            if (target.isInactive()) {
                target.setState((short) 12);
            } else {
                target.setState((short) 10);
            }
            break;
        case 1:
            short[] stats = GameDataLoader.skillStats[idx];
            short[] list = GameDataLoader.skillBonuses[idx];
            // For skills action[2] doubles as the execution type, so the target mode also decides
            // whether the skill heals, revives or damages.
            int execType = action[2];
            target.applyEffects(stats[7], list);
            short[] pairs = GameDataLoader.skillBuffs[idx];
            // Buff pairs are (buff id, mode): mode 1 tries applyBuff and anything else tries
            // removeBuff; the buff name floats only when the call returns true.
            for (int p = 0; p < pairs.length; p += 2) {
                if (pairs[p + 1] == 1) {
                    if (ElementUtil.rollPercent(100)) {
                        if (target.applyBuff(pairs[p])) {
                            target.addFloatingText(0, GameDataLoader.buffNames[pairs[p]]);
                        }
                    } else {
                        target.addFloatingText(0, "\u6280\u80fd\u91ca\u653e\u5931\u8d25");
                    }
                } else if (target.removeBuff(pairs[p])) {
                    target.addFloatingText(0, "\u51cf" + GameDataLoader.buffNames[pairs[p]]);
                }
            }
            switch (execType) {
            // Types 0, 1 and 4 only apply the bonus list; types 5 and 6 wake the target first and
            // then apply it, marking it with a floating label.
            case 0:
            case 1:
            case 4:
                target.applyChange(list, true, false);
                break;
            case 5:
            case 6:
                target.wakeUp();
                target.applyChange(list, true, false);
                target.addFloatingText(0, "\u590d\u6d3b");
                break;
            case 2:
            case 3:
                if (target.hasFlags(2048)) {
                    return false;
                }
                int delta;
                boolean crit = false;
                // A negative list[1] takes that percent of the target's stats[2] straight off with
                // addHp. Example: stats[2] 250 and list[1] -20 give -50; with stats[2] 4 the
                // result 0 is forced to -1, so this branch always removes at least 1. The value is
                // then negated to display 50.
                if (list[1] < 0) {
                    delta = target.stats[2] * list[1] / 100;
                    if (delta == 0) {
                        delta = -1;
                    }
                    target.addHp(delta);
                    delta = -delta;
                } else {
                    int atk = 0;
                    short magicDefense = 0;
                    // Otherwise a positive list[1] adds the caster's |stats[5]| against the
                    // target's stats[8], and failing that a positive list[3] is used alone. When
                    // both are 0 or less, calcDamage gets attack 0 and defence 0.
                    if (list[1] > 0) {
                        atk = list[1] + Math.abs(attacker.stats[5]);
                        magicDefense = target.stats[8];
                    } else if (list[3] > 0) {
                        atk = list[3];
                        magicDefense = target.stats[8];
                    }
                    short rate = attacker.stats[9];
                    if (ElementUtil.rollPercent(rate)) {
                        atk *= 2;
                        crit = true;
                    }
                    delta = target.calcDamage(atk, magicDefense);
                }
                // Only non-zero amounts float; a critical adds its label above the number.
                if (delta != 0) {
                    if (crit) {
                        target.addFloatingText(0, "\u66b4\u51fb");
                        target.addFloatingText(delta, null);
                    } else {
                        target.addFloatingText(delta, null);
                    }
                }
                if (target.isInactive()) {
                    target.setState((short) 12);
                } else {
                    target.setState((short) 10);
                }
            }
            break;
        }
        return success;
    }

    /**
     * Hands the item effect to Hero.useItem, so target must be a Hero. runAllyAction passes count
     * 1 for a single target and for the last unit of a group, and 0 for the others. The target
     * then enters state 12 if inactive, otherwise state 6.
     */
    public static final boolean useItemOn(Actor target, int[] action, int count) {
        int idx = action[1];
        boolean success = Hero.useItem((Hero) target, idx, count);
        if (target.isInactive()) {
            target.setState((short) 12);
        } else {
            target.setState((short) 6);
        }
        return success;
    }

    /**
     * Starts the action's effect graphic. With no target it plays frame action[3] on src,
     * otherwise frame action[4] on target, at that unit's attrs[8]/attrs[9] position. Returns null
     * when Game.effectId is -1 or the chosen frame is -1, which leaves callers waiting only on the
     * actor's animation.
     */
    private static Effect makeEffect(Actor src, int[] action, Actor target) {
        short gfx = Game.effectId;
        if (gfx == -1) {
            return null;
        }
        int beginFrame;
        Actor effectTarget;
        if (target == null) {
            beginFrame = action[3];
            effectTarget = src;
        } else {
            beginFrame = action[4];
            effectTarget = target;
        }
        if (beginFrame != -1) {
            return effectTarget.addEffect(gfx, (short) beginFrame, effectTarget.attrs[8], effectTarget.attrs[9], 0, 0, false, (byte) 1, effectTarget.attrs[4]);
        }
        return null;
    }

    /**
     * FLAGS[0] is zeroed so each state counts its own ticks. tick increments it before dispatch,
     * so the first tick in a new state sees 1. States 2 and 9 have no entry step.
     */
    public static final void setState(byte s) {
        FLAGS[0] = 0;
        oldState = state;
        switch (oldState) {
        // Leaving state 6 clears the finished ally action through resetTurn, whatever state comes
        // next.
        case 6:
            resetTurn();
            break;
        }
        newState = s;
        switch (newState) {
        case 0:
            leaveMap();
            break;
        case 4:
            beginEnemyAction();
            break;
        case 1:
            prepareTurn();
            break;
        case 5:
            openMenu();
            break;
        case 7:
            showResults();
            break;
        case 6:
            beginAllyAction();
            break;
        case 8:
            leaveBattle();
            break;
        case 3:
            beginEnemyTurn();
            break;
        }
        state = newState;
    }

    private static final void setCurrent(BattleScene scene) {
        current = scene;
    }

    public static final void setFlagIndex(int idx) {
        flagIndex = idx;
    }

    /**
     * Builds the battle rosters and returns the distinct animation ids they need. Heroes are
     * copied with saveState before any change, so endBattle can restore them. Each party member
     * then contributes its first pet whose attrs[3] is not -1, which excludes pets made by
     * tryCapture in this battle.
     */
    private static int[] buildUnits() {
        Vector animIds = new Vector();
        PETS = new Vector();
        int allyIdx = 0;
        Vector tmp = new Vector();
        for (int i = 0; i < Game.partyCount; i++) {
            Hero h = (Hero) Game.getActor(Game.unitIds[i]);
            if (h != null && h.hasFlags(8)) {
                tmp.addElement(h);
                h.saveState();
                h.setDirection((short) 0);
                h.setState((short) 5);
                h.stats[20] = 0;
                h.attrs[6] = h.stats[30];
                // Battle kind 2 marks heroes with flag 2048, which endBattle removes again.
                switch (current.stats[31]) {
                case 2:
                    h.addFlags(2048);
                    break;
                }
            }
        }
        for (int i = 0; i < Game.partyCount; i++) {
            Hero h = (Hero) Game.getActor(Game.unitIds[i]);
            for (int j = 0; j < h.party.length; j++) {
                Boss boss = h.party[j];
                if (boss != null && boss.attrs[3] != -1) {
                    boss.setState((short) 0);
                    boss.stats[20] = 0;
                    tmp.addElement(boss);
                    PETS.addElement(boss);
                    break;
                }
            }
        }
        ALLIES = null;
        ALLIES = new Actor[tmp.size()];
        int slotX = 0;
        for (int i = 0; i < tmp.size(); i++) {
            Actor a = (Actor) tmp.elementAt(i);
            // slotX advances by two per unit, reading the x/y pairs of the row for this party
            // size. Example: three allies take (190,125), (190,170) and (190,225). Rows exist for
            // one to four units per side.
            a.setPosition(SLOT_POSITIONS[0][tmp.size() - 1][slotX++], SLOT_POSITIONS[0][tmp.size() - 1][slotX++]);
            ALLIES[allyIdx++] = a;
        }
        // Heroes contribute attrs[16] and pets attrs[6] as animation ids. These are deduplicated
        // as strings before they become ints for Boss.loadAnimations.
        for (int i = 0; i < ALLIES.length + PETS.size(); i++) {
            Actor a = null;
            String id;
            if (i >= ALLIES.length) {
                a = (Boss) PETS.elementAt(i - ALLIES.length);
                id = a.attrs[6] + "";
            } else {
                a = ALLIES[i];
                id = ((Hero) a).attrs[16] + "";
            }
            if (!animIds.contains(id)) {
                animIds.addElement(id);
            }
        }
        int enemyIdx = 0;
        // buildEnemies reads the scene through current rather than this, so current must already
        // be set.
        Vector vector = current.buildEnemies();
        ENEMIES = null;
        ENEMIES = new Actor[vector.size()];
        int enemySlot = 0;
        for (int i = 0; i < vector.size(); i++) {
            Actor a = (Actor) vector.elementAt(i);
            a.setPosition(SLOT_POSITIONS[1][vector.size() - 1][enemySlot++], SLOT_POSITIONS[1][vector.size() - 1][enemySlot++]);
            ENEMIES[enemyIdx++] = a;
        }
        for (int i = 0; i < ENEMIES.length; i++) {
            String id = ENEMIES[i].attrs[6] + "";
            if (!animIds.contains(id)) {
                animIds.addElement(id);
            }
        }
        int idx = 0;
        // Allies come first, so ALL_UNITS index i equals ALLIES index i for i below ALLIES.length.
        ALL_UNITS = new Actor[ALLIES.length + ENEMIES.length];
        for (int i = 0; i < ALLIES.length; i++) {
            ALL_UNITS[idx++] = ALLIES[i];
        }
        for (int i = 0; i < ENEMIES.length; i++) {
            ALL_UNITS[idx++] = ENEMIES[i];
        }
        int[] ids = new int[animIds.size()];
        for (int i = 0; i < animIds.size(); i++) {
            ids[i] = Integer.parseInt((String) animIds.elementAt(i));
        }
        return ids;
    }

    /**
     * Advances animation frame and state for every unit with flag 8; unflagged units stay frozen.
     */
    private static void refreshUnits() {
        for (int i = 0; i < ALL_UNITS.length; i++) {
            Actor a = ALL_UNITS[i];
            if (a.hasFlags(8)) {
                a.applyAnimFrame();
                a.updateState();
            }
        }
    }

    /**
     * Ticks buffs for every unit with flag 8; action states call it each frame, fillGauges once
     * per granted turn.
     */
    public static final void updateAll() {
        for (int i = 0; i < ALL_UNITS.length; i++) {
            Actor a = ALL_UNITS[i];
            if (a.hasFlags(8)) {
                a.updateBuffs();
            }
        }
    }

    /**
     * Draws backdrop, units and HUD at the camera offset in Game.screenOffset.
     */
    private static void drawField(Graphics g, int scroll) {
        short cx = Game.screenOffset[0];
        short cy = Game.screenOffset[1];
        drawBackdrop(g, cx, cy);
        drawUnits(g, cx, cy);
        Game.drawHud(g);
    }

    /**
     * Clears the screen to a solid colour, then draws the background with anchor 20 (TOP | LEFT)
     * unless the scene has no background (stats[30] is -1).
     */
    private static void drawBackdrop(Graphics g, int cx, int cy) {
        Game.fillScreen(g, 6895363);
        if (current.stats[30] == -1) {
            return;
        }
        g.drawImage(backgroundImage, cx, cy, 20);
    }

    /**
     * Only units with flag 16 are drawn, but every unit gets a hit box. The hit box x includes the
     * camera offset while its y does not.
     */
    private static void drawUnits(Graphics g, int cx, int cy) {
        if (hitBoxes == null) {
            hitBoxes = new short[ALL_UNITS.length][];
        }
        for (int i = 0; i < ALL_UNITS.length; i++) {
            if (ALL_UNITS[i].hasFlags(16)) {
                ALL_UNITS[i].render(g, ALL_UNITS[i].attrs[8] + cx, ALL_UNITS[i].attrs[9] + cy);
            }
            if (hitBoxes[i] == null) {
                hitBoxes[i] = new short[] { (short) (ALL_UNITS[i].attrs[8] + cx - 20), (short) (ALL_UNITS[i].attrs[9] - 45), 40, 45 };
            }
        }
    }

    /**
     * Bobs the cursor with FLAGS[3] as offset and FLAGS[4] as direction. Starting from 0/0 the
     * offset runs -1, -2, -3, then the direction rises to 1 and the offset climbs to 3, and the
     * direction drops back to 0, so the offset swings between -3 and 3. Highlighted cursors are
     * drawn whole at (x, y), others offset by -5 and -52.
     */
    public static final void drawCursor(Graphics g, int x, int y, boolean highlight) {
        if (cursorImage == null) {
            return;
        }
        // FLAGS[3] is the bobbing offset, FLAGS[4] its direction.
        int[] arrY = FLAGS;
        arrY[3] += FLAGS[4] > 0 ? 1 : -1;
        if (FLAGS[3] > 2) {
            arrY[4]--;
        } else if (FLAGS[3] < -2) {
            arrY[4]++;
        }
        int curY = y + FLAGS[3];
        if (highlight) {
            Game.drawImageRegion(g, cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), x, curY, 0, 4);
        } else {
            g.drawImage(cursorImage, x - 5, curY - 52, 0);
        }
    }

    /**
     * Steps Game.loadProgress from 0 to 100 on a background thread, doing real work only at 10, 20
     * and 50, while the game thread sits in state 9 and tickLoad polls the counter. Both threads
     * read and write the shared static fields without locking.
     */
    public static final void startLoad() {
        Game.loadProgress = 0;
        new Thread() {
            public final void run() {
                while (Game.loadProgress < 100) {
                    if (Game.loadProgress == 10) {
                        GameScreens.menuCursor[0] = 0;
                        // Returning here leaves loadProgress at 10, so tickLoad never leaves state
                        // 9; enter must come first.
                        if (BattleScene.current == null) {
                            return;
                        }
                        BattleScene.skipAttacks = false;
                        BattleScene.flagIndex = -1;
                    } else if (Game.loadProgress == 20) {
                        for (int i = 0; i < BattleScene.getFlags().length; i++) {
                            BattleScene.getFlags()[i] = 0;
                        }
                        BattleScene.cursorImage = ElementUtil.loadImage("cursor");
                        BattleScene.hitImage = ElementUtil.loadImage("putong");
                        BattleScene.critImage = ElementUtil.loadImage("baojishuzi");
                        if (GameScreens.hpBarImage == null) {
                            GameScreens.hpBarImage = ElementUtil.loadImage("hp");
                        }
                        if (GameScreens.mpBarImage == null) {
                            GameScreens.mpBarImage = ElementUtil.loadImage("mp");
                        }
                        if (BattleScene.current.stats[30] != -1) {
                            int bg = BattleScene.current.stats[30];
                            // -2 picks one of six numbered backgrounds at random; any other value
                            // names its image directly.
                            if (bg == -2) {
                                bg = ElementUtil.randomBelow(6);
                            }
                            BattleScene.backgroundImage = ElementUtil.loadImage("BFBack_" + bg);
                        }
                    } else if (Game.loadProgress == 50) {
                        // Building the units here fills ALLIES, ENEMIES and ALL_UNITS before
                        // loadProgress can reach 100, so every state after 9 can rely on them.
                        Boss.loadAnimations(BattleScene.getUnits());
                    }
                    Game.loadProgress++;
                }
            }
        }.start();
        setState((byte) 9);
    }

    /**
     * Once loading has finished it opens screen 120 and enters state 0.
     */
    public static final void tickLoad() {
        if (Game.loadProgress >= 100) {
            GameScreens.changeScreen(120);
            setState((byte) 0);
        }
    }

    /**
     * Music is stopped only when the scene had a background configured, then the main loop from
     * Game.musicFirst to Game.musicLast starts. Clearing hitBoxes makes the next battle rebuild
     * them. References are cleared inside a try so an exception there is only printed.
     */
    public static final void dispose() {
        if (current != null && current.stats[30] != -1) {
            Audio.stopMusic();
        }
        Audio.playLoop(Game.musicFirst, Game.musicLast, true);
        hitBoxes = null;
        ACTIONS_DONE = 0;
        ROUND_COUNT = 0;
        try {
            Boss.releaseAnimations();
            ALL_UNITS = null;
            ENEMIES = null;
            ALLIES = null;
            current = null;
            backgroundImage = null;
            cursorImage = null;
            hitImage = null;
            critImage = null;
            targetUnit = null;
            targetList.removeAllElements();
            targetLabels.removeAllElements();
            pendingEffect = null;
            pendingEffect2 = null;
            currentAction = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * FLAGS[0] counts this state's ticks before the handler runs. Any exception is printed and
     * swallowed, so a failing handler only loses that frame.
     */
    public static final void tick() {
        try {
            FLAGS[0]++;
            switch (state) {
            case 0:
                startBattle();
                break;
            case 5:
                updateTargeting();
                break;
            case 2:
                fillGauges();
                break;
            case 9:
                tickLoad();
                break;
            case 1:
                waitForReady();
                break;
            case 4:
                runEnemyAction();
                break;
            case 6:
                runAllyAction();
                break;
            case 3:
                chooseAction();
                break;
            case 8:
                endBattle();
                break;
            case 7:
                waitResults();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * States 3 and 9 draw nothing here. The failed-flee message overlays any state while FLAGS[2]
     * is positive and uses up one frame per draw.
     */
    public static final void draw(Graphics g) {
        switch (state) {
        case 4:
            drawEnemyAction(g);
            break;
        case 2:
            drawGauges(g);
            break;
        case 5:
            drawMenu(g);
            break;
        case 0:
            drawStart(g);
            break;
        case 1:
            drawReady(g);
            break;
        case 6:
            drawAllyAction(g);
            break;
        case 7:
            drawResults(g);
            break;
        case 8:
            drawEnd(g);
        }
        if (FLAGS[2] > 0) {
            int[] arrX = FLAGS;
            arrX[2]--;
            GameScreens.drawMessage(g, "\u9003\u8dd1\u5931\u8d25");
        }
    }

    /**
     * Entry step for state 0: silences sounds and asks Game for mode -1.
     */
    private static void leaveMap() {
        Audio.stopSounds();
        Game.setMode(-1, 10);
    }

    /**
     * State 0 lasts one tick before settling starts.
     */
    private static void startBattle() {
        setState((byte) 1);
    }

    private static void drawStart(Graphics g) {
        drawBackdrop(g, 0, 0);
        Game.drawOverlay(g);
    }

    /**
     * Puts every unit in state 5 and then moves pets back to state 0; waitForReady waits for those
     * animations.
     */
    private static void prepareTurn() {
        if (readyUnits == null) {
            readyUnits = new Vector();
        }
        readyUnits.removeAllElements();
        for (int i = 0; i < ALL_UNITS.length; i++) {
            ALL_UNITS[i].setState((short) 5);
        }
        for (int i = 0; i < PETS.size(); i++) {
            Boss b = (Boss) PETS.elementAt(i);
            b.setState((short) 0);
        }
    }

    /**
     * Adds each animated unit once its animation finishes. State 2 starts only when readyUnits
     * holds every unit, so each unit needs flag 8 and a finishing animation.
     */
    private static void waitForReady() {
        for (int i = 0; i < ALL_UNITS.length; i++) {
            Actor a = ALL_UNITS[i];
            if (a.hasFlags(8)) {
                a.applyAnimFrame();
                a.updateState();
                if (a.isAnimFinished() && !readyUnits.contains(a)) {
                    readyUnits.addElement(a);
                }
            }
        }
        if (readyUnits.size() == ALL_UNITS.length) {
            setState((byte) 2);
        }
    }

    private static void drawReady(Graphics g) {
        drawField(g, 0);
    }

    /**
     * In battle kinds 0 and 1 a defeat skips the results screen: Game.nextMode becomes 5 and true
     * tells fillGauges not to enter state 7. Every other kind or outcome returns false.
     */
    private static boolean deferDefeat() {
        if ((current.stats[31] != 0 && current.stats[31] != 1) || BATTLE_RESULT != 101) {
            return false;
        }
        Game.nextMode = 5;
        return true;
    }

    /**
     * Grows gauges until one unit may act. A shown message freezes everything until a key is
     * pressed. Allies are scanned before enemies, and the first gauge to reach 500 ends the frame,
     * so at most one unit gets a turn per tick. Example: stats[0] 25 fills an empty gauge in 20
     * ticks.
     */
    private static void fillGauges() {
        if (GameScreens.messageShowing) {
            if (captureDone) {
                capturedUnit.onCaptured();
                GameScreens.showMessage(" \u6355\u6349\u6210\u529f\uff01", -1);
                captureDone = false;
            }
            if (Input.hasPressed()) {
                if (captureFlag) {
                    captureFlag = false;
                }
                GameScreens.messageShowing = false;
                GameScreens.useAltLayout = false;
            }
            return;
        }
        // When the scene's tryStartAction returns true, nothing else happens this frame.
        if (current.tryStartAction(true)) {
            return;
        }
        // FLAGS[1] counts down the pause set after each action; gauges grow only once it reaches
        // 0.
        if (FLAGS[1] > 0) {
            int[] arrY = FLAGS;
            arrY[1]--;
        }
        if (checkBattleEnd()) {
            if (!deferDefeat()) {
                setState((byte) 7);
            }
            return;
        }
        for (int i = 0; i < ALLIES.length; i++) {
            Actor a = ALLIES[i];
            // Switch 48 forces a flee. state is set directly, bypassing setState, so openMenu does
            // not run and FLAGS[0] is not zeroed. updateTargeting then reads ACTION_FLEE as the
            // chosen action on its next tick.
            if (((Hero) a).getSwitch(48)) {
                menuMode = 0;
                GameScreens.pendingAction = ACTION_FLEE;
                currentAction = ACTION_FLEE;
                state = 5;
                ((Hero) a).setSwitch(48, false);
                return;
            }
            if (a.hasFlags(8)) {
                a.applyAnimFrame();
                a.updateState();
                if (!a.hasFlags(512) && !a.hasFlags(256)) {
                    // Units act once their gauge in stats[20] reaches 500.
                    if (FLAGS[1] == 0 && !skipAttacks) {
                        a.stats[20] += a.stats[0];
                        if (a.stats[20] >= 500) {
                            ACTIONS_DONE++;
                            a.stats[20] = 0;
                            activeIndex = i;
                            lastActiveIndex = i;
                            a.attackPending = true;
                            // A pet enters state 0 and a hero state 6 before the menu opens.
                            if (a instanceof Boss) {
                                a.setState((short) 0);
                            } else {
                                a.setState((short) 6);
                            }
                            setState((byte) 5);
                            updateAll();
                            return;
                        }
                    }
                    // Buffs and modifiers tick only for standing units that did not get a turn
                    // this frame.
                    a.updateBuffs();
                    a.tickModifiers();
                }
            }
        }
        if (checkBattleEnd()) {
            if (!deferDefeat()) {
                setState((byte) 7);
            }
            return;
        }
        for (int i = 0; i < ENEMIES.length; i++) {
            Actor a = ENEMIES[i];
            if (a.hasFlags(8)) {
                a.applyAnimFrame();
                a.updateState();
                if (!a.hasFlags(512) && !a.hasFlags(256)) {
                    if (FLAGS[1] == 0 && !skipAttacks) {
                        a.stats[20] += a.stats[0];
                        if (a.stats[20] >= 500) {
                            ACTIONS_DONE++;
                            a.stats[20] = 0;
                            activeIndex = i;
                            a.attackPending = true;
                            a.setState((short) 6);
                            // An enemy turn goes to state 3, whose entry step and tick pick its
                            // action.
                            setState((byte) 3);
                            updateAll();
                            return;
                        }
                    }
                    a.updateBuffs();
                    a.tickModifiers();
                }
            }
        }
        if (checkBattleEnd() && !deferDefeat()) {
            setState((byte) 7);
        }
    }

    private static void drawGauges(Graphics g) {
        drawField(g, 0);
        if (GameScreens.messageShowing) {
            GameScreens.drawMessage(g);
        }
        GameScreens.drawParty(g);
    }

    /**
     * Entry step for state 3: clears the previous action so chooseAction starts fresh.
     */
    private static void beginEnemyTurn() {
        actionMode = -1;
        currentAction = null;
        ENEMIES[activeIndex].setState((short) 6);
    }

    /**
     * Asks the enemy for an action. A null pick forfeits the turn back to state 2. Kinds 0 and 1
     * build targets from the enemy's side, so opponents are ALLIES and friends are ENEMIES. Kind 3
     * succeeds on a 20 percent roll. Any other kind leaves the state at 3, so the next tick picks
     * again.
     */
    private static void chooseAction() {
        Actor e = ENEMIES[activeIndex];
        currentAction = ((Hero2) e).pickAction();
        if (currentAction == null) {
            setState((byte) 2);
            return;
        }
        switch (currentAction[0]) {
        case 1:
        case 0:
            actionMode = currentAction[2];
            targetList.removeAllElements();
            targetLabels.removeAllElements();
            String label;
            switch (actionMode) {
            // Modes 2 and 3 target allies that are standing and have flag 8.
            case 2:
            case 3:
                for (int i = 0; i < ALLIES.length; i++) {
                    Actor a = ALLIES[i];
                    if (!a.hasFlags(512) && !a.hasFlags(256) && a.hasFlags(8)) {
                        targetList.addElement(a);
                        label = String.valueOf(i);
                        targetLabels.addElement(label);
                    }
                }
                break;
            case 4:
                Actor a2 = ENEMIES[activeIndex];
                targetList.addElement(a2);
                label = String.valueOf(activeIndex);
                targetLabels.addElement(label);
                break;
            // Modes 5 and 6 prefer fellow enemies that are down (flag 512 or 256) and fall back to
            // standing ones when none are down.
            case 5:
            case 6:
                for (int i = 0; i < ENEMIES.length; i++) {
                    Actor b = ENEMIES[i];
                    if (b.hasFlags(512) || b.hasFlags(256)) {
                        targetList.addElement(b);
                        label = String.valueOf(i);
                        targetLabels.addElement(label);
                    }
                }
                if (targetList.size() == 0) {
                    for (int i = 0; i < ENEMIES.length; i++) {
                        Actor b = ENEMIES[i];
                        if (!b.hasFlags(512) && !b.hasFlags(256) && b.hasFlags(8)) {
                            targetList.addElement(b);
                            label = String.valueOf(i);
                            targetLabels.addElement(label);
                        }
                    }
                }
                break;
            case 0:
            case 1:
                for (int i = 0; i < ENEMIES.length; i++) {
                    Actor b = ENEMIES[i];
                    if (!b.hasFlags(512) && !b.hasFlags(256) && b.hasFlags(8)) {
                        targetList.addElement(b);
                        label = String.valueOf(i);
                        targetLabels.addElement(label);
                    }
                }
            }
            selectedIndex = 0;
            targetIndex = -1;
            targetUnit = null;
            // Single-target modes choose one entry at random; group modes keep targetIndex -1 and
            // use the whole list.
            switch (actionMode) {
            case 0:
            case 2:
            case 4:
            case 5:
                selectedIndex = ElementUtil.randomBelow(targetList.size());
                String p = (String) targetLabels.elementAt(selectedIndex);
                targetIndex = Integer.parseInt(p);
                targetUnit = (Actor) targetList.elementAt(selectedIndex);
            }
            setState((byte) 4);
            break;
        case 3:
            if (ElementUtil.rollPercent(20)) {
                e.setState((short) 11);
                e.addFloatingText(0, "\u9632\u5fa1");
            } else {
                e.addFloatingText(0, "\u9632\u5fa1\u5931\u8d25");
            }
            setState((byte) 2);
            break;
        }
    }

    /**
     * Entry step for state 4: starts the self effect and the attack animation (state 9). A skill
     * uses variant action[5] + 1, a plain attack action[5].
     */
    private static void beginEnemyAction() {
        pendingEffect = null;
        pendingEffect2 = null;
        Actor a = ENEMIES[activeIndex];
        pendingEffect = makeEffect(a, currentAction, null);
        switch (currentAction[0]) {
        case 1:
            a.attackVariant = (byte) (currentAction[5] + 1);
            a.setState((short) 9);
            break;
        case 0:
            a.attackVariant = (byte) currentAction[5];
            a.setState((short) 9);
            break;
        }
    }

    /**
     * The hit lands on a tick where the self effect is running and complete, or where the enemy's
     * frame flags a damage event. The action closes once the last target effect has ended or the
     * enemy's animation has finished; the skill cost is then paid and a 5-tick pause is set before
     * gauges resume.
     */
    private static void runEnemyAction() {
        refreshUnits();
        updateAll();
        Actor target = ENEMIES[activeIndex];
        boolean eff = pendingEffect != null && pendingEffect.isRunning() && pendingEffect.isComplete();
        boolean frame = target.isFrameEvent() && target.isFrameDamage();
        if (eff || frame) {
            switch (actionMode) {
            case 0:
            case 2:
            case 4:
            case 5:
                if (resolveTarget(target, targetUnit, currentAction)) {
                    pendingEffect2 = makeEffect(target, currentAction, targetUnit);
                }
                break;
            case 1:
            case 3:
            case 6:
                for (int i = 0; i < targetList.size(); i++) {
                    Actor candidate = (Actor) targetList.elementAt(i);
                    if (resolveTarget(target, candidate, currentAction)) {
                        pendingEffect2 = makeEffect(target, currentAction, candidate);
                    }
                }
            }
        }
        if ((pendingEffect2 != null && pendingEffect2.isEnded()) || target.isAnimFinished()) {
            target.attackPending = false;
            spendCost(target, currentAction);
            FLAGS[1] = 5;
            setState((byte) 2);
        }
    }

    /**
     * Only skills cost anything: the amount in skillStats[index][9] is taken with addMp. Example:
     * a cost of 12 calls addMp(-12).
     */
    private static void spendCost(Actor e, int[] action) {
        if (action[0] == 1) {
            e.addMp(-GameDataLoader.skillStats[action[1]][9]);
        }
    }

    /**
     * Draws the header box from sprite set 17, frame 2, with text chosen by state. While picking a
     * target in state 5, a non-Hero target shows its level from monsterStats[attrs[14]][0] and the
     * first entry of monsterKinds, or a fixed text when that list is empty. y centres a 12-pixel
     * text line inside the box.
     */
    private static void drawLabel(Graphics g) {
        GameScreens.drawFrameSprites(g, 17);
        short[] rect = Sprites.getFrameRect((short) 17, (short) 2);
        g.setColor(61439);
        StringBuffer sb = new StringBuffer();
        if (4 == state) {
            sb.append("\u602a\u7269\u653b\u51fb");
        } else if (6 == state) {
            sb.append("\u4e3b\u89d2\u653b\u51fb");
        } else if (5 == state) {
            if (targetUnit != null && !(targetUnit instanceof Hero)) {
                sb.append("\u602a\u7269\u7b49\u7ea7\uff1a" + GameDataLoader.monsterStats[targetUnit.attrs[14]][0] + "    ");
                if (GameDataLoader.monsterKinds[targetUnit.attrs[14]].length > 0) {
                    sb.append("\u4e94\u884c\u5c5e\u6027" + ElementUtil.elementName(GameDataLoader.monsterKinds[targetUnit.attrs[14]][0]));
                } else {
                    sb.append("\u4e94\u884c\u5c5e\u6027(\u65e0)");
                }
            } else {
                sb.append("\u4e3b\u89d2\u9009\u62e9");
            }
        }
        TextRenderer.drawText(g, sb.toString(), rect[0] + rect[2] / 2, rect[1] + (rect[3] - 12) / 2, 17, 65535);
    }

    /**
     * The acting enemy is not drawn at its slot. A skill draws it 33 pixels right of its x at
     * height 160, and an attack draws it 50 pixels left of the chosen ally (mode 2) or over every
     * standing ally (mode 3).
     */
    private static void drawEnemyAction(Graphics g) {
        drawBackdrop(g, Game.screenOffset[0], Game.screenOffset[1]);
        Game.drawEffectLayer(g);
        for (int i = 0; i < ENEMIES.length; i++) {
            Actor e = ENEMIES[i];
            if (e.hasFlags(16)) {
                if (activeIndex == i) {
                    if (currentAction[0] != 0) {
                        if (currentAction[0] == 1) {
                            e.render(g, e.attrs[8] + 33, 160);
                        }
                    }
                } else {
                    e.render(g, e.attrs[8], e.attrs[9]);
                }
            }
        }
        for (int i = 0; i < ALLIES.length; i++) {
            Actor a = ALLIES[i];
            if (a.hasFlags(16)) {
                a.render(g, a.attrs[8], a.attrs[9]);
                if (currentAction[0] == 0) {
                    switch (actionMode) {
                    case 2:
                        if (targetIndex == i) {
                            ENEMIES[activeIndex].render(g, a.attrs[8] - 50, a.attrs[9]);
                        }
                        break;
                    case 3:
                        if (!a.hasFlags(512) && !a.hasFlags(256) && a.hasFlags(8)) {
                            ENEMIES[activeIndex].render(g, a.attrs[8], a.attrs[9]);
                        }
                        break;
                    }
                }
            }
        }
        Game.drawOverlay(g);
        GameScreens.drawParty(g);
        drawLabel(g);
    }

    /**
     * Menu 0 returns to the action menu: markers are cleared, the actor is marked and the action
     * is dropped. Menu 1 moves the marker from the actor to the first target, or to every target
     * for group modes.
     */
    private static void selectTarget(int menu) {
        switch (menu) {
        case 0:
            clearTargets();
            ALLIES[activeIndex].showMarker = true;
            targetIndex = -1;
            targetUnit = null;
            currentAction = null;
            actionMode = -1;
            break;
        case 1:
            ALLIES[activeIndex].showMarker = false;
            selectedIndex = 0;
            switch (actionMode) {
            case 0:
            case 2:
            case 4:
            case 5:
                String p = (String) targetLabels.elementAt(selectedIndex);
                targetIndex = Integer.parseInt(p);
                targetUnit = (Actor) targetList.elementAt(selectedIndex);
                targetUnit.showMarker = true;
                break;
            case 1:
            case 3:
            case 6:
                for (int i = 0; i < targetList.size(); i++) {
                    Actor candidate = (Actor) targetList.elementAt(i);
                    candidate.showMarker = true;
                }
                break;
            }
        }
        menuMode = menu;
    }

    /**
     * Hides the target markers according to the current actionMode, so it must run before
     * actionMode or targetList change.
     */
    public static final void clearTargets() {
        switch (actionMode) {
        case 0:
        case 2:
        case 4:
        case 5:
            if (targetUnit != null) {
                targetUnit.showMarker = false;
            }
            break;
        case 1:
        case 3:
        case 6:
            for (int i = 0; i < targetList.size(); i++) {
                Actor candidate = (Actor) targetList.elementAt(i);
                candidate.showMarker = false;
            }
        }
    }

    /**
     * Turns targetUnit into a pet of the acting hero. It needs a free party slot and a carried
     * item with attrs[1] 50 or 33, and the target must not be boss-typed (type flag 4). With
     * captureMode on, the target must also be at level 24 or below and no higher than the hero,
     * the net is used and a failure roll applies. Any refusal shows a message and returns without
     * changes.
     */
    public static final void tryCapture() {
        if (Game.flags[45] == 10) {
            captureMode = true;
        }
        Hero hero = (Hero) ALLIES[activeIndex];
        Hero2 target = (Hero2) targetUnit;
        int freeSlot = -1;
        for (int i = 0; i < Hero.partySize; i++) {
            if (hero.party[i] == null) {
                freeSlot = i;
                break;
            }
        }
        if (freeSlot == -1) {
            GameScreens.showMessage("\u4f60\u6700\u591a\u53ea\u80fd\u67093\u4e2a\u5ba0\u7269", -1);
            return;
        }
        boolean hasItem = false;
        Item netItem = null;
        Enumeration keys = Hero.stackedItems.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item it = (Item) Hero.stackedItems.get(key);
            // An item with attrs[1] 33 stops the search and turns captureMode off, which also
            // skips the level checks, the net use and the failure roll.
            if (it.attrs[1] == 33) {
                hasItem = true;
                captureMode = false;
                break;
            }
            if (it.attrs[1] == 50) {
                hasItem = true;
                netItem = it;
            }
        }
        if (netItem == null && !hasItem) {
            GameScreens.showMessage("\u6355\u6349\u5ba0\u7269\u9700\u8981\u6355\u517d\u7f51\uff0c\u53ef\u4ee5\u5728\u5546\u5e97\u4e2d\u8d2d\u4e70", -1);
            return;
        }
        if (hero.stats[16] < target.stats[16] && captureMode) {
            GameScreens.showMessage("\u4e0d\u80fd\u6355\u6349\u6bd4\u81ea\u8eab\u7b49\u7ea7\u9ad8\u7684\u602a\u7269", -1);
            return;
        }
        if (target.stats[16] > 24 && captureMode) {
            GameScreens.showMessage("\u4f60\u4e0d\u80fd\u6355\u6349\u9ad8\u7ea7\u602a", -1);
            return;
        }
        if (target.hasTypeFlag(4)) {
            GameScreens.showMessage("\u9996\u9886\u7ea7\u602a\u7269\u65e0\u6cd5\u6355\u6349", -1);
            return;
        }
        if (captureMode) {
            hero.useItemObject(netItem, 1);
        }
        pendingEffect2 = makeEffect(hero, currentAction, target);
        // Remaining HP in percent picks the failure chance.
        int rate = target.stats[1] * 100 / target.stats[2];
        int failChance;
        if (rate < 10) {
            failChance = 10;
        } else if (rate < 60) {
            failChance = 50;
        } else {
            failChance = 70;
        }
        if (ElementUtil.rollChance(failChance, 100) && captureMode) {
            target.addFloatingText(0, "\u4e22\u5931");
            GameScreens.showMessage("\u6355\u6349\u5931\u8d25\uff01", -1);
            return;
        }
        Boss boss = new Boss();
        boss.loadState(target);
        // attrs[3] set to -1 keeps this new pet out of buildUnits.
        boss.attrs[3] = -1;
        hero.party[freeSlot] = boss;
        GameScreens.showMessage(" \u6355\u6349\u4e2d...\uff01 ", -1);
        capturedUnit = boss;
        captureDone = true;
        // Game.flags[45] set to 10 turns captureMode on for every later capture.
        Game.flags[45] = 10;
        target.setState((short) 12);
        // Flag 256 removes the target from checkBattleEnd's counts, and clearing flag 16 stops it
        // being drawn.
        target.addFlags(256);
        target.removeFlags(16);
    }

    /**
     * Entry step for state 5: a pet's turn opens screen 150 with owner mode -1, a hero's turn
     * screen 120 with mode 1.
     */
    private static void openMenu() {
        selectTarget(0);
        if (ALLIES[lastActiveIndex] instanceof Boss) {
            GameScreens.setOwner(ALLIES[activeIndex], -1);
            GameScreens.changeScreen(150);
        } else {
            GameScreens.setOwner(ALLIES[activeIndex], 1);
            GameScreens.changeScreen(120);
        }
    }

    /**
     * Menu 0 waits for GameScreens to supply pendingAction. Kinds 0 to 2 build targets from the
     * heroes' side, so opponents are ENEMIES and friends are ALLIES. Kind 3 replaces modifier (0,
     * 0) with half of stats[0], for example 15 from 30, and ends the turn. Kind 4 rolls a flee.
     */
    public static final void updateTargeting() {
        refreshUnits();
        updateAll();
        switch (menuMode) {
        case 0:
            GameScreens.refreshCurrent();
            if (GameScreens.pendingAction != null) {
                currentAction = GameScreens.pendingAction;
                switch (currentAction[0]) {
                case 1:
                case 0:
                case 2:
                    actionMode = currentAction[2];
                    targetList.removeAllElements();
                    targetLabels.removeAllElements();
                    String label;
                    switch (actionMode) {
                    case 2:
                    case 3:
                        for (int i = 0; i < ENEMIES.length; i++) {
                            Actor b = ENEMIES[i];
                            if (!b.hasFlags(512) && !b.hasFlags(256) && b.hasFlags(8)) {
                                targetList.addElement(b);
                                label = String.valueOf(i);
                                targetLabels.addElement(label);
                            }
                        }
                        break;
                    case 4:
                        Actor a = ALLIES[activeIndex];
                        targetList.addElement(a);
                        label = String.valueOf(activeIndex);
                        targetLabels.addElement(label);
                        break;
                    case 5:
                    case 6:
                        for (int i = 0; i < ALLIES.length; i++) {
                            Actor b = ALLIES[i];
                            if (b.hasFlags(512) || b.hasFlags(256)) {
                                targetList.addElement(b);
                                label = String.valueOf(i);
                                targetLabels.addElement(label);
                            }
                        }
                        if (targetList.size() == 0) {
                            for (int i = 0; i < ALLIES.length; i++) {
                                Actor b = ALLIES[i];
                                if (!b.hasFlags(512) && !b.hasFlags(256) && b.hasFlags(8)) {
                                    targetList.addElement(b);
                                    label = String.valueOf(i);
                                    targetLabels.addElement(label);
                                }
                            }
                        }
                        break;
                    case 0:
                    case 1:
                        for (int i = 0; i < ALLIES.length; i++) {
                            Actor b = ALLIES[i];
                            if (!b.hasFlags(512) && !b.hasFlags(256) && b.hasFlags(8)) {
                                targetList.addElement(b);
                                label = String.valueOf(i);
                                targetLabels.addElement(label);
                            }
                        }
                    }
                    selectTarget(1);
                    break;
                case 3:
                    Actor a2 = ALLIES[activeIndex];
                    a2.removeModifier((short) 0, (short) 0);
                    a2.addModifier((short) 0, (short) 0, (short) (a2.stats[0] * 50 / 100), (short) 100, false);
                    a2.setState((short) 11);
                    a2.showMarker = false;
                    setState((byte) 2);
                    break;
                case 4:
                    // Fleeing is possible only in battle kinds other than 1, 2 and 3, on a 30
                    // percent roll. A failure shows the message for 7 drawn frames and still
                    // spends the turn.
                    if (current.stats[31] != 2 && current.stats[31] != 3 && current.stats[31] != 1 && ElementUtil.rollPercent(30)) {
                        BATTLE_RESULT = 103;
                        setState((byte) 7);
                    } else {
                        FLAGS[2] = 7;
                        setState((byte) 2);
                    }
                    ALLIES[activeIndex].showMarker = false;
                }
            }
            break;
        case 1:
            switch (actionMode) {
            case 0:
            case 2:
            case 4:
            case 5:
                // The two keys cycle through the targets with wrap-around. Example: with three
                // targets at position 2, the forward key returns to position 0.
                if (Input.isJustPressed(2)) {
                    Actor old = (Actor) targetList.elementAt(selectedIndex);
                    old.showMarker = false;
                    selectedIndex++;
                    if (selectedIndex >= targetLabels.size()) {
                        selectedIndex = 0;
                    }
                    String p = (String) targetLabels.elementAt(selectedIndex);
                    targetIndex = Integer.parseInt(p);
                    targetUnit = (Actor) targetList.elementAt(selectedIndex);
                    targetUnit.showMarker = true;
                } else if (Input.isJustPressed(1)) {
                    Actor old = (Actor) targetList.elementAt(selectedIndex);
                    old.showMarker = false;
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = targetLabels.size() - 1;
                    }
                    String p = (String) targetLabels.elementAt(selectedIndex);
                    targetIndex = Integer.parseInt(p);
                    targetUnit = (Actor) targetList.elementAt(selectedIndex);
                    targetUnit.showMarker = true;
                }
                break;
            case 1:
            case 3:
            case 6:
                for (int i = 0; i < targetList.size(); i++) {
                    Actor candidate = (Actor) targetList.elementAt(i);
                    candidate.showMarker = true;
                }
            }
            // Confirming either tries a capture, goes through canKill while captureFlag is set (a
            // refusal only spends the turn), or clears the markers and starts the action in state
            // 6.
            if (Input.isJustPressed(20480)) {
                if (GameScreens.captureChosen) {
                    tryCapture();
                    GameScreens.captureChosen = false;
                    setState((byte) 2);
                } else if (captureFlag && !canKill()) {
                    setState((byte) 2);
                } else {
                    clearTargets();
                    setState((byte) 6);
                }
            } else if (Input.isJustPressed(8192)) {
                // Cancelling returns to the action menu of the same unit; a pet gets screen 150,
                // as in openMenu.
                selectTarget(0);
                if (ALLIES[activeIndex] != null && ALLIES[activeIndex] instanceof Boss) {
                    GameScreens.changeScreen(150);
                } else {
                    GameScreens.changeScreen(120);
                }
                GameScreens.captureChosen = false;
                captureFlag = false;
            }
        }
    }

    /**
     * Returns true only when targetUnit is not boss-typed, GameState.unlocked[0] and
     * featureOpen[6] are set and freeTrialBypass is set; that flag is consumed on use. Every
     * refusal shows a message or the prompt and returns false.
     */
    public static final boolean canKill() {
        Hero2 h2 = (Hero2) targetUnit;
        if (h2 != null && h2.hasTypeFlag(4)) {
            clearTargets();
            GameScreens.showMessage("\u4e0d\u80fd\u591f\u79d2\u6740\u9996\u9886\u7ea7\u602a\u7269", -1);
            return false;
        }
        if (!GameState.unlocked[0]) {
            GameScreens.showMessage("\u8bd5\u73a9\u9636\u6bb5\uff0c\u6b64\u529f\u80fd\u6682\u4e0d\u5f00\u653e", -1);
            return false;
        }
        if (!GameState.featureOpen[6]) {
            GameScreens.showMessage("\u6b64\u529f\u80fd\u6682\u4e0d\u5f00\u653e", -1);
            return false;
        }
        if (GameState.freeTrialBypass) {
            GameState.freeTrialBypass = false;
            return true;
        }
        GameState.showPrompt((byte) 6, GameState.promptArgs[6]);
        return false;
    }

    /**
     * The action menu itself is drawn only while menuMode is 0.
     */
    private static void drawMenu(Graphics g) {
        drawField(g, 0);
        if (menuMode == 0) {
            GameScreens.drawCurrent(g);
        }
        drawLabel(g);
    }

    /**
     * Entry step for state 6: starts the self effect and the attack animation, with state 1 for
     * pets and 9 for heroes. Items (kind 2) start no animation here.
     */
    private static void beginAllyAction() {
        pendingEffect = null;
        pendingEffect2 = null;
        Actor a = ALLIES[activeIndex];
        pendingEffect = makeEffect(a, currentAction, null);
        switch (currentAction[0]) {
        case 1:
            a.attackVariant = (byte) (currentAction[5] + 1);
            if (a instanceof Boss) {
                a.setState((short) 1);
            } else {
                a.setState((short) 9);
            }
            break;
        case 0:
            a.attackVariant = (byte) currentAction[5];
            if (a instanceof Boss) {
                a.setState((short) 1);
            } else {
                a.setState((short) 9);
            }
        }
    }

    /**
     * Runs when state 6 is left, clearing the action and capture choice for the next turn.
     */
    private static void resetTurn() {
        currentAction = null;
        selectedIndex = 0;
        targetUnit = null;
        targetList.removeAllElements();
        captureFlag = false;
    }

    /**
     * Attacks and skills land as in runEnemyAction. Items are applied once, on the first tick in
     * state 6, when FLAGS[0] is 1. The action closes the same way as an enemy's, with the skill
     * cost paid and a 5-tick pause.
     */
    private static void runAllyAction() {
        refreshUnits();
        updateAll();
        Actor a = ALLIES[activeIndex];
        if (currentAction != null) {
            switch (currentAction[0]) {
            case 1:
            case 0:
                boolean eff = pendingEffect != null && pendingEffect.isRunning() && pendingEffect.isComplete();
                boolean frame = a.isFrameEvent() && a.isFrameDamage();
                if (eff || frame) {
                    switch (actionMode) {
                    case 0:
                    case 2:
                    case 4:
                    case 5:
                        if (resolveTarget(a, targetUnit, currentAction)) {
                            pendingEffect2 = makeEffect(a, currentAction, targetUnit);
                        }
                        break;
                    case 1:
                    case 3:
                    case 6:
                        for (int i = 0; i < targetList.size(); i++) {
                            Actor candidate = (Actor) targetList.elementAt(i);
                            if (resolveTarget(a, candidate, currentAction)) {
                                pendingEffect2 = makeEffect(a, currentAction, candidate);
                            }
                        }
                    }
                }
                break;
            case 2:
                if (FLAGS[0] == 1) {
                    switch (actionMode) {
                    case 0:
                    case 2:
                    case 4:
                    case 5:
                        if (useItemOn(targetUnit, currentAction, 1)) {
                            pendingEffect2 = makeEffect(a, currentAction, targetUnit);
                        }
                        break;
                    case 1:
                    case 3:
                    case 6:
                        for (int i = 0; i < targetList.size(); i++) {
                            Actor candidate = (Actor) targetList.elementAt(i);
                            if (useItemOn(candidate, currentAction, i == targetList.size() - 1 ? 1 : 0)) {
                                pendingEffect2 = makeEffect(a, currentAction, candidate);
                            }
                        }
                    }
                }
            }
        }
        if ((pendingEffect2 != null && pendingEffect2.isEnded()) || a.isAnimFinished()) {
            a.attackPending = false;
            spendCost(a, currentAction);
            FLAGS[1] = 5;
            setState((byte) 2);
        }
        // Checked on every tick of state 6: a counter action outside battle kind 3 flags every
        // enemy 256, so the next checkBattleEnd reports 102.
        if (GameScreens.pendingAction == ACTION_COUNTER && current.stats[31] != 3) {
            for (int i = 0; i < ENEMIES.length; i++) {
                ENEMIES[i].addFlags(256);
            }
        }
    }

    /**
     * The acting ally is drawn at its slot only for items. Attacks draw it 20 pixels right of the
     * target (mode 2) or at (120,160) for the counter, and skills draw it at fixed points or 110
     * pixels right of the target.
     */
    private static void drawAllyAction(Graphics g) {
        drawBackdrop(g, Game.screenOffset[0], Game.screenOffset[1]);
        Game.drawEffectLayer(g);
        for (int i = 0; i < ALLIES.length; i++) {
            Actor a = ALLIES[i];
            if (a.hasFlags(16)) {
                if (activeIndex == i) {
                    if (currentAction[0] == 2) {
                        a.render(g, a.attrs[8], a.attrs[9]);
                    }
                } else if (GameScreens.pendingAction == ACTION_COUNTER && current.stats[31] != 3) {
                    a.render(g, a.attrs[8], a.attrs[9]);
                } else {
                    a.render(g, a.attrs[8], a.attrs[9]);
                }
            }
        }
        for (int i = 0; i < ENEMIES.length; i++) {
            Actor e = ENEMIES[i];
            if (e.hasFlags(16)) {
                e.render(g, e.attrs[8], e.attrs[9]);
                if (currentAction[0] == 0) {
                    switch (actionMode) {
                    case 2:
                        if (targetIndex == i) {
                            ALLIES[activeIndex].render(g, e.attrs[8] + 20, e.attrs[9]);
                        }
                        break;
                    case 3:
                        if (i == 0 && GameScreens.pendingAction == ACTION_COUNTER && current.stats[31] != 3) {
                            ALLIES[activeIndex].render(g, 120, 160);
                        }
                    }
                } else if (currentAction[0] == 1) {
                    switch (actionMode) {
                    case 2:
                        if (targetIndex == i) {
                            if (GameScreens.pendingAction == ACTION_COUNTER && current.stats[31] != 3) {
                                ALLIES[0].render(g, 120, 160);
                            } else {
                                ALLIES[activeIndex].render(g, e.attrs[8] + 110, e.attrs[9]);
                            }
                        }
                        break;
                    case 0:
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                        ALLIES[activeIndex].render(g, 140, 160);
                        break;
                    case 3:
                        ALLIES[activeIndex].render(g, 140, 160);
                        break;
                    }
                }
            }
        }
        Game.drawOverlay(g);
        drawLabel(g);
        GameScreens.drawParty(g);
    }

    /**
     * Entry step for state 7, which only builds pages on victory. Example: an enemy with stats[11]
     * 12 gives 12*9/5 = 21 experience, or 42 when unlocked[2] is set. Gold is added on a percent
     * roll from monsterStats[..][7], as getGold times 500. Each hero's stats[31] gains ten times
     * the shown value, twenty with doubleExp.
     */
    private static void showResults() {
        try {
            if (BATTLE_RESULT == 102) {
                GameScreens.bannerCounters[0] = 1;
                resultLines.removeAllElements();
                rewardLines.removeAllElements();
                levelLines.removeAllElements();
                learnedLines.removeAllElements();
                Vector names = new Vector();
                Vector counts = new Vector();
                int exp = 0;
                int gold = 0;
                for (int i = 0; i < ENEMIES.length; i++) {
                    Actor enemy = ENEMIES[i];
                    exp += enemy.stats[11] * 9 / 5;
                    if (GameState.unlocked[2]) {
                        exp += enemy.stats[11] * 9 / 5;
                    }
                    if (ElementUtil.rollPercent(GameDataLoader.monsterStats[enemy.attrs[14]][7])) {
                        gold += enemy.getGold() * 500;
                    }
                    // Drops are stored from attrs[16] on as (item id, drop chance) pairs.
                    for (int j = 16; j < enemy.attrs.length; j += 2) {
                        // A drop happens when rollChance(100 - chance, 100) fails; an item id of
                        // -1 is an empty slot.
                        if (!ElementUtil.rollChance(100 - enemy.attrs[j + 1], 100)) {
                            short itemId = enemy.attrs[j];
                            if (itemId != -1) {
                                Item item = Item.create(1, itemId);
                                Hero.stackItem(item);
                                // Drops are grouped by name with counts kept as strings, so two of
                                // one item produce a single line ending in X2.
                                if (!names.contains(item.getName())) {
                                    names.addElement(item.getName());
                                    counts.addElement(String.valueOf(1));
                                } else {
                                    int idx = names.indexOf(item.getName());
                                    int cnt = Integer.parseInt((String) counts.elementAt(idx));
                                    counts.removeElementAt(idx);
                                    counts.insertElementAt(String.valueOf(cnt + 1), idx);
                                }
                            }
                        }
                    }
                }
                for (int i = 0; i < names.size(); i++) {
                    rewardLines.addElement(names.elementAt(i) + "" + " X" + counts.elementAt(i));
                }
                Game.player.addGold(gold);
                rewardLines.addElement("\u91d1\u94b1 " + gold);
                for (int i = 0; i < ALLIES.length; i++) {
                    Hero h = (Hero) ALLIES[i];
                    if (doubleExp) {
                        h.stats[31] += exp * 20;
                    } else {
                        h.stats[31] += exp * 10;
                    }
                    if (doubleExp) {
                        levelLines.addElement("[" + h.getClassName() + "]\u5f97\u7ecf\u9a8c" + exp * 2);
                    } else {
                        levelLines.addElement("[" + h.getClassName() + "]\u5f97\u7ecf\u9a8c" + exp);
                    }
                    // gainExperience returns the new level, or -1 when no level was gained.
                    int newLevel = h.gainExperience();
                    if (newLevel != -1) {
                        levelLines.addElement("[" + h.getClassName() + "]\u5347\u81f3" + newLevel + "\u7ea7");
                    }
                    h.spendSkillPoints(learnedLines);
                }
                resultIndex = 0;
                // Each page joins its lines with '&' as the line separator.
                if (rewardLines.size() > 0) {
                    String combined = "";
                    for (int i = 0; i < rewardLines.size(); i++) {
                        combined = combined + rewardLines.elementAt(i) + "&";
                    }
                    resultLines.addElement(combined);
                }
                if (levelLines.size() > 0) {
                    String combined = "";
                    for (int i = 0; i < levelLines.size(); i++) {
                        combined = combined + levelLines.elementAt(i) + "&";
                    }
                    resultLines.addElement(combined);
                }
            }
            // Clears any held key so the first result page is not skipped at once.
            Input.reset();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * After a victory with pages, each key press shows the next page and the last one leads to
     * state 8. Otherwise both tick and this check raise FLAGS[0], so the comparison sees 1, 3, 5
     * and so on, and leaves on the 11th tick.
     */
    private static void waitResults() {
        try {
            if (BATTLE_RESULT == 102 && resultLines.size() > 0) {
                if (Input.hasPressed()) {
                    Input.reset();
                    resultIndex++;
                    scrollOffset = 0;
                    if (resultIndex >= resultLines.size()) {
                        setState((byte) 8);
                    }
                }
            } else if (FLAGS[0]++ > 20) {
                setState((byte) 8);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Shows the current page inside a region starting at y 55, 265 pixels high. When the text is
     * taller, scrollOffset drops by 3 per frame; once it has scrolled past the text's full height
     * it restarts from region[3]. Defeat and flee show fixed messages instead.
     */
    private static void drawResults(Graphics g) {
        try {
            drawField(g, 0);
            ElementUtil.fillQuad(g, 0, 0, 240, 320, Integer.MIN_VALUE);
            switch (BATTLE_RESULT) {
            case 102:
                if (resultLines.size() > 0 && resultIndex < resultLines.size()) {
                    String content = (String) resultLines.elementAt(resultIndex);
                    short[] region = new short[] { 0, 55, 240, 265 };
                    g.setColor(16777215);
                    int totalH = ElementUtil.drawWrappedText(g, content, scrollOffset, region, 17, 16777215);
                    if (totalH > region[3]) {
                        scrollOffset -= 3;
                    }
                    if (-scrollOffset > totalH) {
                        scrollOffset = region[3];
                    }
                }
                // Both banner counters at 0 draw frame 4; otherwise the counters array is passed
                // to drawFrame.
                if (GameScreens.bannerCounters[0] == 0 && GameScreens.bannerCounters[1] == 0) {
                    Game.animations[83].drawFrame(g, 0, 4, 120, 40, false);
                } else {
                    Game.animations[83].drawFrame(g, 0, GameScreens.bannerCounters, 120, 40, false);
                }
                break;
            case 101:
                GameScreens.drawMessage(g, "\u6218\u6597\u5931\u8d25");
                break;
            case 103:
                GameScreens.drawMessage(g, "\u9003\u8dd1\u6210\u529f");
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Entry step for state 8: asks Game for mode 1.
     */
    private static void leaveBattle() {
        Game.setMode(1, 10);
    }

    /**
     * Restores heroes to their pre-battle saved state (pets have none), clears combat-only buffs,
     * modifiers and effects, and records the result in Game.flags[flagIndex]. Downed allies (flag
     * 256) are reset for every result, and defeat or flight also hides the enemies. Battle kind
     * then picks the game state: 0 gives 4; 2 gives 8; 3 resets every ally and gives 8; 1 gives 5
     * after a defeat, otherwise 8.
     */
    private static void endBattle() {
        for (int i = 0; i < ALLIES.length; i++) {
            Hero h = (Hero) ALLIES[i];
            if (!(h instanceof Boss)) {
                h.restoreState();
            }
            h.removeActiveBuffs();
            h.removeModifiers();
            h.clearEffects();
            switch (current.stats[31]) {
            case 2:
                h.removeFlags(2048);
                break;
            }
        }
        if (flagIndex != -1) {
            Game.flags[flagIndex] = (short) (BATTLE_RESULT == 102 ? 1 : -1);
        }
        switch (BATTLE_RESULT) {
        case 102:
            for (int i = 0; i < ALLIES.length; i++) {
                Hero h = (Hero) ALLIES[i];
                if (h.hasFlags(256)) {
                    h.resetAfterBattle();
                }
            }
            break;
        case 101:
            for (int i = 0; i < ALLIES.length; i++) {
                Hero h = (Hero) ALLIES[i];
                if (h.hasFlags(256)) {
                    h.resetAfterBattle();
                }
            }
            for (int i = 0; i < ENEMIES.length; i++) {
                Hero2 e = (Hero2) ENEMIES[i];
                e.removeFlags(8);
                e.removeFlags(16);
            }
            break;
        case 103:
            for (int i = 0; i < ALLIES.length; i++) {
                Hero h = (Hero) ALLIES[i];
                if (h.hasFlags(256)) {
                    h.resetAfterBattle();
                }
            }
            for (int i = 0; i < ENEMIES.length; i++) {
                Hero2 e = (Hero2) ENEMIES[i];
                e.removeFlags(8);
                e.removeFlags(16);
            }
        }
        switch (current.stats[31]) {
        case 0:
            Game.setGameState((byte) 4);
            break;
        case 2:
            Game.resetParty();
            Game.setGameState((byte) 8);
            break;
        case 3:
            for (int i = 0; i < ALLIES.length; i++) {
                Hero h = (Hero) ALLIES[i];
                h.resetAfterBattle();
            }
            Game.resetParty();
            Game.setGameState((byte) 8);
            break;
        case 1:
            Game.resetParty();
            if (BATTLE_RESULT == 101) {
                Game.setGameState((byte) 5);
            } else {
                Game.setGameState((byte) 8);
            }
        }
        // Clears the pages so a later battle starts without them.
        resultLines.removeAllElements();
    }

    private static void drawEnd(Graphics g) {
        drawResults(g);
    }

    /**
     * Gives the loader thread access to the private counters so it can zero them.
     */
    public static final int[] getFlags() {
        return FLAGS;
    }

    /**
     * Rebuilds every roster on each call and returns the animation ids; the loader calls it once,
     * at progress 50.
     */
    public static final int[] getUnits() {
        return buildUnits();
    }
}
