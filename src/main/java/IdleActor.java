/**
 * An actor with no state, animation or level behaviour: each updateState call only tries to start
 * an action and returns 0.
 */
public final class IdleActor extends Actor {

    public final void initState() {
    }

    public final void onStateChanged() {
    }

    public final byte[][] getFrames() {
        return null;
    }

    public final byte updateState() {
        tryStartAction(false);
        return 0;
    }

    public final void setLevel(int level, boolean fromZero) {
    }

    public final void playAnim(int id) {
    }
}
