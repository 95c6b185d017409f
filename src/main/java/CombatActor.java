/**
 * Runs a wandering actor through a small state machine. setState records the old and new state,
 * resets stateTime and picks an animation; onStateChanged picks it from directionTable by state
 * row and the facing in attrs[15]. When idle, onIdle counts down idleTicks and then, on a 3% roll,
 * turns and enters state 1. onWalk steps forward and turns back when it leaves the home rectangle
 * or fails to move. It may also drop back to state 0 with a 30-tick rest. initState allocates
 * stats, so it must run before the methods that read it.
 */
public final class CombatActor extends Actor {
    // 当前状态帧序列编号映射表.状态→方向
    private static final short[][] directionTable = {
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        {0, 0, 1, 2},
        {0, 0, 1, 2},
        {3, 3, 4, 5},
    };
    private int idleTicks;

    public final void initState() {
        stats = new short[32];
        // Copies attrs[16..19] into stats slots 13, 30, 31 and 19; slots 30 and 31 are the width
        // and height of the rectangle that isInHomeArea tests.
        stats[13] = attrs[16];
        stats[30] = attrs[17];
        stats[31] = attrs[18];
        stats[19] = attrs[19];
        if (stats[13] < 0) {
            stats[13] = 4;
        }
        setState((short) 0);
    }

    public final void setState(short state) {
        // The old state is saved into prevState before attrs[3] is overwritten, so this order must
        // stay.
        lastState = state;
        prevState = attrs[3];
        attrs[3] = state;
        stateTime = 0;
        if (attrs[3] == 4) {
            playAnim(1);
        } else {
            onStateChanged();
        }
        if (attrs[3] == 12) {
            addFlags(512);
            removeActiveBuffs();
            removeModifiers();
        }
    }

    public final void onStateChanged() {
        if (attrs[3] == 4 && lastTarget >= 0) {
            super.setAnimId((short) lastTarget);
        } else {
            super.setAnimId(directionTable[attrs[3]][attrs[15]]);
        }
    }

    public final void playAnim(int id) {
        super.setAnimId((short) id);
    }

    public final byte updateState() {
        if (tryStartAction(false)) {
            return 0;
        }
        if (stats[13] == 0) {
            return 0;
        }
        super.updateState();
        return slot;
    }

    public final void onIdle() {
        if (idleTicks > 0) {
            idleTicks--;
            return;
        }
        if (ElementUtil.rollPercent(3)) {
            int dir = 0;
            // A zero-width area with some height only turns to directions 3 or 2, and a
            // zero-height area only to 0 or 1.
            if (stats[30] == 0 && stats[31] != 0) {
                dir = ElementUtil.rollPercent(50) ? 3 : 2;
            } else if (stats[31] == 0 && stats[30] != 0) {
                dir = ElementUtil.rollPercent(50) ? 0 : 1;
            } else {
                dir = ElementUtil.randomBelow(4);
            }
            setDirection((short) dir);
            setState((short) 1);
        }
    }

    public final void onMove() {
    }

    public final void onWalk() {
        boolean moved = moveStep(attrs[15], 0, 0);
        if (isInHomeArea() && moved) {
            if (isAnimFinished() && ElementUtil.rollPercent(20)) {
                idleTicks = 30;
                setState((short) 0);
            }
        } else {
            setDirection(getOppositeDir());
        }
    }

    public final void onFollowWaypoint() {
        moveToWaypoint();
    }

    public final boolean isInHomeArea() {
        // Tests attrs[8], attrs[9] against a rectangle centred on posX, posY; with posX 100 and
        // stats[30] 41, halving truncates to 20, giving x from 80 to 120.
        return ElementUtil.isInRect(attrs[8], attrs[9], posX - stats[30] / 2, posY - stats[31] / 2, posX + stats[30] / 2, posY + stats[31] / 2);
    }

    public final byte[][] getFrames() {
        return new byte[][]{Actor.ATTACK_TYPES, new byte[0]};
    }

    public final void setLevel(int level, boolean fromZero) {
    }
}
