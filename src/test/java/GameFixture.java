import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Starts CMIDlet once in MicroEmulator (headless, in this JVM); tests then tick the game by hand. */
public final class GameFixture
{
	static DisplayAccess display;
	static long ticksWhileRunning;

	/**
	 * Only one emulator runs per JVM. Later calls return at once, and synchronized keeps two
	 * callers from both starting it.
	 */
	static synchronized void start() throws Exception
	{
		if (display != null)
			return;
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "CMIDlet" });
		display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
		// Waits up to 300 * 20 ms = 6 s for 5 ticks, so the game is known to be running.
		for (int i = 0; i < 300 && Game.tickCounter < 5; i++)
			Thread.sleep(20);
		ticksWhileRunning = Game.tickCounter;
		// stop the game's own loop: from here the tests drive every frame
		Game.running = false;
		// The pause lets a frame already in the game's loop finish before tests tick by hand.
		Thread.sleep(200);
	}

	/** a new game: the bag, the flags and the scene as at the start */
	static void newGame() throws Exception
	{
		start();
		// Waits up to 100 * 10 ms = 1 s.
		for (int i = 0; i < 100 && BattleScene.current != null && Game.loadProgress < 100; i++)
			Thread.sleep(10); // a battle still loading
		Hero.uniqueItems.clear();
		Hero.stackedItems.clear();
		Hero.nextKey = 0;
		Game.flags = new short[64];
		Game.progress = new short[64];
		Game.activeEvent = null;
		Game.activeActor = null;
		GameScreens.messageShowing = false;
		GameState.promptId = -1;
		GameState.unlocked = new boolean[3];
		GameState.featureOpen = new boolean[8];
		GameState.freeTrialBypass = false;
		CodeChallenge.active = false;
		BattleScene.current = null;
		BattleScene.captureMode = false;
		Input.reset();
		// Game.load runs after the shared state is cleared, so it starts from the reset values.
		Game.load();
	}

	static void ticks(int n)
	{
		for (int i = 0; i < n; i++)
			Game.tick();
	}

	/** holds a key for some frames, as the phone delivers it */
	static void press(int keyCode, int frames)
	{
		Game.instance.keyPressed(keyCode);
		ticks(frames);
		Game.instance.keyReleased(keyCode);
		// One more tick lets the game see the release.
		ticks(1);
	}

	static int pixel(int x, int y)
	{
		Image img = Image.createImage(240, 320);
		display.paint(img.getGraphics());
		int[] px = new int[1];
		img.getRGB(px, 0, 1, x, y, 1, 1);
		// The mask drops alpha so results compare with plain 0xRRGGBB colors.
		return px[0] & 0xFFFFFF;
	}
}
