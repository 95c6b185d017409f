/*
 * Runs the game on its own thread: loads gameData.bin and scene.bin, then every 80 ms runs one
 * tick and repaints until running is cleared. A tick serves an open prompt first, then a battle,
 * then a shown message; otherwise it updates map actors, advances a running script and steps the
 * active event. Events run one at a time through activeEvent, with eventStep counting how far the
 * current one has got.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * 游戏画布：载入数据、场景与动画，运行主循环（按键、角色、事件、脚本、战斗）并绘制。
 */
public final class Game extends Canvas implements Runnable
{
	public static final byte STATE_LOADING = 0, STATE_MAP = 1, STATE_BATTLE = 2, STATE_ERROR = 3;
	// 事件类型：{id, 类型, 参数...}
	public static final int EVENT_BATTLE = 0, EVENT_CHALLENGE = 1, EVENT_SCRIPT = 2, EVENT_VALUE = 3, EVENT_TRIGGER = 4;
	// 角色的类：0 主角 1 巡逻 2 站立 3 触发区 4 战斗 5 密码挑战 6 怪物
	public static final int KIND_HERO = 0, KIND_COMBAT = 1, KIND_IDLE = 2, KIND_TRIGGER = 3, KIND_BATTLE = 4, KIND_CHALLENGE = 5, KIND_MONSTER = 6;

	public static Game instance;
	public static Animation[] animations;
	public static String[] strings;
	public static short[] classTypes, classFlags, classKinds, recruitIds;
	public static short[][] classTemplates;
	public static short[] hitCounts = new short[16];
	public static short[] flags = new short[64];
	public static short[] progress = new short[64];
	public static short[] bounds = new short[4];
	public static short[] screenOffset = new short[2];
	public static Hero[] party;
	public static int partyCount;
	public static Hero player;
	public static Actor activeActor;
	public static short[] activeEvent;
	public static int eventStep;
	public static short[][] events;
	public static Vector actors = new Vector();
	public static short[] unitIds;
	public static byte[][][] scriptData;
	public static int scriptIndex = -1, scriptTime = -1, frameTick;
	public static long tickCounter;
	public static int cameraX, cameraY;
	public static int scene;
	public static byte gameState = STATE_LOADING;
	public static int nextMode = -1, fadeTicks;
	public static int loadProgress;
	public static int musicFirst = -1, musicLast = -1;
	public static short effectId = -1, effectSetId = -1;
	public static int hpBarTarget = -1;
	public static Player soundPlayer;
	public static boolean soundEnabled = true;
	public static String debugLog = "";
	public static String error;
	public static boolean running, paused;
	private static int held, lastKey;
	private static short[] startedEvent;

	/**
	 * Loading starts as soon as the canvas is made; until load finishes, paint shows the loading
	 * text.
	 */
	public Game()
	{
		instance = this;
		setFullScreenMode(true);
		running = true;
		new Thread(this).start();
	}

	public final void run()
	{
		load();
		while (running)
		{
			if (!paused && gameState != STATE_ERROR)
				tick();
			repaint();
			serviceRepaints();
			try
			{
				Thread.sleep(80);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public static final void load()
	{
		try
		{
			GameDataLoader.loadGameData();
			// A missing monster table counts as a failed read, so the game stops in STATE_ERROR
			// with a message.
			if (GameDataLoader.monsterStats == null)
				throw new IOException("gameData.bin");
			loadScene("scene.bin");
			Audio.playLoop(musicFirst, musicLast, true);
			gameState = STATE_MAP;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			error = "数据读取失败: " + e.getMessage();
			gameState = STATE_ERROR;
		}
	}

	public static final DataInputStream openResource(String name) throws IOException
	{
		// Resources are looked up under /bin/ on the class path; a missing one becomes an
		// IOException naming the file.
		InputStream in = Game.class.getResourceAsStream("/bin/" + name);
		if (in == null)
			throw new IOException(name);
		return new DataInputStream(in);
	}

	public static final DataInputStream openStream(String name) throws IOException
	{
		return openResource(name);
	}

	public static final short readShort(byte hi, byte lo)
	{
		// Masking with 0xff stops sign extension: hi 0x01 and lo 0xFF give 511, not -1.
		return (short)(((hi & 0xff) << 8) | (lo & 0xff));
	}

	/** 场景：音乐、边界、字符串、角色的类、地图、角色、事件、脚本、队伍。 */
	public static final void loadScene(String name) throws Exception
	{
		// The stream has no tags, so this order must match the writer field for field: head,
		// bounds, strings, class tables, map, actors, events, scripts, party.
		DataInputStream is = openResource(name);
		short[] head = ElementUtil.readShortArray(is);
		scene = head[0];
		musicFirst = head[1];
		musicLast = head[2];
		effectId = head[3];
		effectSetId = head[4];
		bounds = ElementUtil.readShortArray(is);
		strings = new String[is.readShort()];
		for (int i = 0; i < strings.length; i++)
			strings[i] = is.readUTF();
		classKinds = ElementUtil.readShortArray(is);
		classTypes = ElementUtil.readShortArray(is);
		classFlags = ElementUtil.readShortArray(is);
		classTemplates = new short[classKinds.length][];
		for (int i = 0; i < classTemplates.length; i++)
			classTemplates[i] = ElementUtil.readShortArray(is);
		recruitIds = ElementUtil.readShortArray(is);
		Audio.readMap(is);
		short[][] attrs = new short[is.readShort()][];
		for (int i = 0; i < attrs.length; i++)
			attrs[i] = ElementUtil.readShortArray(is);
		events = new short[is.readShort()][];
		for (int i = 0; i < events.length; i++)
			events[i] = ElementUtil.readShortArray(is);
		scriptData = new byte[is.readShort()][][];
		for (int i = 0; i < scriptData.length; i++)
		{
			// Each script is a count of paths, each path a short byte length followed by that many
			// bytes.
			scriptData[i] = new byte[is.readShort()][];
			for (int k = 0; k < scriptData[i].length; k++)
				is.readFully(scriptData[i][k] = new byte[is.readShort()]);
		}
		unitIds = ElementUtil.readShortArray(is);
		is.close();

		// 动画要在角色之前就位：角色初始化时会设置动作。场景与界面的动画常驻，战斗的动画由战斗载入和释放
		Vector ids = new Vector();
		ids.addElement(new Integer(83));
		ids.addElement(new Integer(effectId));
		ids.addElement(new Integer(effectSetId));
		// attrs[6] is an actor's animation id; negative ids are skipped and duplicates dropped,
		// since Integer.equals compares values.
		for (int i = 0; i < attrs.length; i++)
			if (attrs[i][6] >= 0 && !ids.contains(new Integer(attrs[i][6])))
				ids.addElement(new Integer(attrs[i][6]));
		loadAnimations(ids);

		actors.removeAllElements();
		for (int i = 0; i < attrs.length; i++)
			actors.addElement(newActor(attrs[i]));
		partyCount = unitIds.length;
		party = new Hero[partyCount];
		for (int i = 0; i < partyCount; i++)
		{
			// Each party member after the first follows the one before it through leader; unitIds
			// must name hero actors for the cast to hold.
			party[i] = (Hero)getActor(unitIds[i]);
			if (i > 0)
				party[i].leader = party[i - 1];
		}
		player = party[0];
	}

	public static final void loadAnimations(Vector ids) throws Exception
	{
		DataInputStream is = openStream("animation.bin");
		// Only the animation and picture counts are read here, to size both tables; the stream is
		// closed at once.
		animations = new Animation[is.readShort()];
		Animation.pictures = new Picture[is.readShort()];
		is.close();
		int[] list = new int[ids.size()];
		for (int i = 0; i < list.length; i++)
			list[i] = ((Integer)ids.elementAt(i)).intValue();
		Boss.loadAnimations(list);
		Boss.loadedIds[0].removeAllElements();
		Boss.loadedIds[1].removeAllElements();
	}

	private static final Actor newActor(short[] attrs)
	{
		Actor a;
		// attrs[0] is the class index; any kind not listed, such as the monster kind 6, makes a
		// Hero2.
		switch (classKinds[attrs[0]])
		{
		case KIND_HERO:
			a = new Hero();
			break;
		case KIND_COMBAT:
			a = new CombatActor();
			break;
		case KIND_IDLE:
			a = new IdleActor();
			break;
		case KIND_TRIGGER:
			a = new TriggerArea();
			break;
		case KIND_BATTLE:
			a = new BattleScene();
			break;
		case KIND_CHALLENGE:
			a = new CodeChallenge();
			break;
		default:
			a = new Hero2();
			break;
		}
		a.loadAttributes(attrs);
		return a;
	}

	public static final void initActor(Actor a)
	{
		a.pathId = -1;
		a.animDone = false;
	}

	public static final Actor getActor(int id)
	{
		for (int i = 0; i < actors.size(); i++)
		{
			Actor a = (Actor)actors.elementAt(i);
			if (a.attrs[1] == id)
				return a;
		}
		return null;
	}

	/** 按类的模板造一个角色；inScene 为真时放进场景。 */
	public static final Actor createActor(int classId, boolean inScene)
	{
		// The template is copied, so the new actor can change its attributes without touching the
		// class template; attrs[0] is then set to the class.
		short[] attrs = new short[classTemplates[classId].length];
		System.arraycopy(classTemplates[classId], 0, attrs, 0, attrs.length);
		attrs[0] = (short)classId;
		Actor a = newActor(attrs);
		if (inScene)
			actors.addElement(a);
		return a;
	}

	public static final short[] getEvent(int id)
	{
		for (int i = 0; i < events.length; i++)
			if (events[i][0] == id)
				return events[i];
		return null;
	}

	public static final void startAction(Actor a, boolean queue)
	{
		// Only one event runs at a time, so a call while another is active does nothing. attrs[5]
		// is the event id; when no event has it, activeEvent stays null.
		if (activeEvent != null)
			return;
		a.animDone = true;
		activeEvent = getEvent(a.attrs[5]);
		activeActor = a;
	}

	public static final void setMode(int mode, int frames)
	{
		nextMode = mode;
		fadeTicks = frames;
	}

	/** 战斗结束后：4 胜利或逃离，5 失败，8 恢复队伍后回到地图。 */
	public static final void setGameState(byte outcome)
	{
		BattleScene.dispose();
		activeEvent = null;
		gameState = STATE_MAP;
		if (outcome == 5)
			GameScreens.showMessage("胜败乃兵家常事，重新再来", -1);
	}

	public static final void resetParty()
	{
		for (int i = 0; i < partyCount; i++)
		{
			// Clears flags 256 and 512 and restores hp and mana to their maxima, stats 2 and 4.
			party[i].removeFlags(256 | 512);
			party[i].stats[1] = party[i].stats[2];
			party[i].stats[3] = party[i].stats[4];
		}
	}

	public static final void onQuotaExhausted()
	{
		GameState.showPrompt((byte)0, GameState.promptArgs[0]);
	}

	public static final void dispose()
	{
		running = false;
		Audio.stopSounds();
	}

	public final void hideNotify()
	{
		paused = true;
		held = 0;
		Input.reset();
	}

	protected final void showNotify()
	{
		paused = false;
	}

	protected final void keyPressed(int keyCode)
	{
		held |= Input.keyToMask(keyCode);
		Input.emptyValue = held;
		Input.enqueue(held);
		lastKey = keyCode;
	}

	protected final void keyReleased(int keyCode)
	{
		held &= ~Input.keyToMask(keyCode);
		Input.emptyValue = held;
		Input.enqueue(held);
	}

	/** 一帧。 */
	public static final void tick()
	{
		Input.update();
		tickCounter++;
		// An open prompt takes the rest of the tick, so battle, map actors and events wait until
		// it closes.
		if (GameState.promptId != -1)
		{
			GameState.handlePrompt();
			return;
		}
		if (gameState == STATE_BATTLE)
		{
			if (nextMode == 5)
			{
				nextMode = -1;
				BattleScene.setState((byte)7);
			}
			BattleScene.tick();
			runEvent();
			return;
		}
		// The key is read and cleared here, so only the latest press since the previous map tick
		// reaches the code challenge.
		int key = lastKey;
		lastKey = 0;
		if (GameScreens.messageShowing)
		{
			if (Input.hasPressed())
				GameScreens.messageShowing = false;
			return;
		}
		if (CodeChallenge.active && key != 0 && !CodeChallenge.instance.handleKey(Math.abs(key)))
			GameScreens.showMessage("输入错误", -1);
		// frameTick starts at -1, so the first tick gives script time 0, and the time then rises
		// by one every three ticks.
		if (scriptIndex >= 0)
			scriptTime = ++frameTick / 3;
		boolean scripted = false;
		for (int i = 0; i < actors.size(); i++)
		{
			Actor a = (Actor)actors.elementAt(i);
			// Only actors with flag 8 are updated, and the player is skipped while a code
			// challenge takes the keys.
			if (!a.hasFlags(8) || (CodeChallenge.active && a == player))
				continue;
			a.applyAnimFrame();
			a.updateState();
			if (scriptIndex >= 0 && a.pathId >= 0)
			{
				a.followPath();
				scripted |= a.pathId >= 0;
			}
		}
		// The script ends on the first tick on which no actor still has a path, and its event is
		// released with it.
		if (scriptIndex >= 0 && !scripted)
		{
			scriptIndex = scriptTime = -1;
			activeEvent = null;
		}
		runEvent();
		// The camera centres the player on the 240 by 320 screen but stays inside the map: on a
		// 480 pixel wide map, player x 64 gives 0 and x 400 gives 240.
		cameraX = Math.max(0, Math.min(player.attrs[8] - 120, Audio.mapWidth() - 240));
		cameraY = Math.max(0, Math.min(player.attrs[9] - 160, Audio.mapHeight() - 320));
	}

	/** 运行当前事件，直到它结束。 */
	public static final void runEvent()
	{
		short[] e = activeEvent;
		// Compared by reference, so eventStep restarts at 0 whenever a different event array
		// becomes active.
		if (e != startedEvent)
			eventStep = 0;
		if ((startedEvent = e) == null)
			return;
		switch (e[1])
		{
		case EVENT_BATTLE:
			if (eventStep == 0)
			{
				((BattleScene)getActor(e[2])).enter();
				BattleScene.startLoad();
				gameState = STATE_BATTLE;
				eventStep = 1;
			}
			else if (eventStep == 1 && BattleScene.state != 9)
			{
				// Reached once the battle has left state 9, the loading state that paint shows
				// with a percentage; step 2 then does nothing more.
				BattleScene.setFlagIndex(e[3]);
				eventStep = 2;
			}
			break;
		case EVENT_CHALLENGE:
			// The first step attaches the challenge; the event ends on a later tick once the
			// challenge is no longer active.
			if (eventStep++ == 0)
			{
				CodeChallenge c = (CodeChallenge)getActor(e[2]);
				c.attach(c);
			}
			else if (!CodeChallenge.active)
				activeEvent = null;
			break;
		case EVENT_SCRIPT:
			if (eventStep++ == 0)
			{
				scriptIndex = e[2];
				scriptTime = 0;
				frameTick = -1;
				// Actors named from e[3] on get path numbers from 0 in order: event {14, 2, 0, 5}
				// runs script 0 with actor 5 on path 0.
				for (int k = 3; k < e.length; k++)
				{
					Actor a = getActor(e[k]);
					a.pathId = k - 3;
					a.frameStep = 0;
				}
			}
			break;
		// e[2] picks the table, 0 for flags and anything else for progress; event {40, 3, 0, 10,
		// 1} sets flags[10] to 1. Value and trigger events finish in the tick they start.
		case EVENT_VALUE:
			(e[2] == 0 ? flags : progress)[e[3]] = e[4];
			activeEvent = null;
			break;
		case EVENT_TRIGGER:
			((TriggerArea)getActor(e[2])).activate();
			activeEvent = null;
			break;
		}
	}

	protected final void paint(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		g.setFont(Fonts.smallFont);
		switch (gameState)
		{
		case STATE_LOADING:
			fillScreen(g, 0);
			TextRenderer.drawText(g, "载入中...", 120, 160, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
			return;
		case STATE_ERROR:
			fillScreen(g, 0);
			TextRenderer.drawText(g, error, 120, 160, Graphics.TOP | Graphics.HCENTER, 0xFF4040);
			return;
		case STATE_BATTLE:
			if (BattleScene.state == 9)
			{
				fillScreen(g, 0);
				TextRenderer.drawText(g, "载入中..." + loadProgress + "%", 120, 160, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
			}
			else
				BattleScene.draw(g);
			break;
		default:
			drawMap(g);
			if (CodeChallenge.active)
				CodeChallenge.instance.paintHint(g);
			drawHud(g);
			if (GameScreens.messageShowing)
				GameScreens.drawMessage(g);
			drawOverlay(g);
		}
		if (GameState.promptId != -1)
			GameState.drawPrompt(g);
	}

	private static final void drawMap(Graphics g)
	{
		int ts = Audio.tileSize;
		// Only rows and columns under the screen are drawn, with one more at each far edge for
		// partly shown tiles.
		for (int r = cameraY / ts; r <= (cameraY + 320) / ts && r < Audio.rows; r++)
			for (int c = cameraX / ts; c <= (cameraX + 240) / ts && c < Audio.cols; c++)
			{
				int i = r * Audio.cols + c;
				// Walls take precedence over ground, and mount-only ground (2) gets its own
				// colour.
				g.setColor(Audio.layers[1][i] != 0 ? 0x6B4A2B : Audio.layers[0][i] == 2 ? 0x3A78C8 : 0x4F9A3A);
				g.fillRect(c * ts - cameraX, r * ts - cameraY, ts, ts);
			}
		for (int i = 0; i < actors.size(); i++)
		{
			Actor a = (Actor)actors.elementAt(i);
			if (a.hasFlags(16) && !a.hasFlags(256))
				a.render(g, a.attrs[8] - cameraX, a.attrs[9] - cameraY);
		}
	}

	public static final void fillScreen(Graphics g, int color)
	{
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}

	public static final void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int transform, int anchor)
	{
		g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
	}

	/** 图标：组 0 为标记（-1 提醒），组 3 为状态。画完即结束，返回 true。 */
	public static final boolean drawIcon(Graphics g, byte set, int id, int x, int y)
	{
		g.setColor(set == 0 ? 0xFFE020 : 0x40C0FF);
		g.fillTriangle(x - 4, y - 6, x + 4, y - 6, x, y);
		return true;
	}

	/** 剧情中指定角色的血条 */
	public static final void drawHud(Graphics g)
	{
		Actor a = hpBarTarget < 0 ? null : getActor(hpBarTarget);
		if (a != null && a.stats != null)
			a.drawHealthBars(g, 120, 4);
	}

	public static final void drawEffectLayer(Graphics g)
	{
		ElementUtil.fillQuad(g, 0, 0, 240, 320, 0x60000000);
	}

	/** 场景切换的淡出 */
	public static final void drawOverlay(Graphics g)
	{
		if (fadeTicks > 0)
			ElementUtil.fillQuad(g, 0, 0, 240, 320, (fadeTicks-- * 20) << 24);
	}
}
