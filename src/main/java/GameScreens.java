/*
 * Runs the battle command UI from static state that all its methods share: a message box, a
 * command menu (the full MENU, or on screen 150 only the PET_MENU entries), a skill or goods list
 * opened from that menu, and the party status strip. Each frame refreshCurrent reads the keys and
 * moves menuCursor[0] on the menu or menuCursor[1] in an open list. On confirm it either opens a
 * list or leaves the chosen action in pendingAction, and drawCurrent paints the same state. A
 * shown message blocks all menu input until a key dismisses it, and changeScreen resets the list,
 * the pending action and the list cursor for a new menu.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 界面：消息框、战斗菜单（120 主角，150 宠物）与队伍状态栏。
 */
public final class GameScreens
{
	/**
	 * messageShowing is set by showMessage and cleared by the next key in refreshCurrent.
	 * useAltLayout moves the message box from y 140 up to y 40. captureChosen is set only by the
	 * capture entry.
	 */
	public static boolean messageShowing, useAltLayout, captureChosen;
	public static String message = "";
	/**
	 * Stays null until a choice is confirmed. It then holds either a shared BattleScene action
	 * array or a new array {kind, index, ...}, where kind 1 is a skill and kind 2 is goods.
	 */
	public static int[] pendingAction;
	public static Image hpBarImage, mpBarImage;
	// [0] 菜单光标, [1] 列表光标
	public static int[] menuCursor = new int[2];
	public static short[] bannerCounters = new short[2];
	public static int screen;
	/**
	 * When the skill entry is chosen this must be a Boss or a Hero, because chooseEntry casts it
	 * to one of them. Its stats[3] is also checked against a skill's cost.
	 */
	public static Actor owner;
	// 打开的技能或物品列表，没有时为 null
	public static Item[] list;

	/**
	 * An entry's index here is the number chooseEntry switches on, and PET_MENU holds such
	 * indices.
	 */
	public static final String[] MENU = { "攻击", "技能", "物品", "防御", "逃跑", "捕捉", "秒杀" };
	// 宠物菜单（150）所用的项
	public static final int[] PET_MENU = { 0, 1, 3 };

	public static final void showMessage(String text, int n)
	{
		// The text stays up until refreshCurrent sees a key press.
		message = text;
		messageShowing = true;
	}

	public static final void drawMessage(Graphics g)
	{
		drawMessage(g, message);
	}

	public static final void drawMessage(Graphics g, String text)
	{
		// The box is 220 wide from x 10, so text anchored at x 120 sits at its middle.
		int y = useAltLayout ? 40 : 140;
		ElementUtil.fillQuad(g, 10, y, 220, 40, 0xD0203050);
		g.setColor(0xFFFFFF);
		g.drawRect(10, y, 220, 40);
		TextRenderer.drawText(g, text, 120, y + 12, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
	}

	public static final void changeScreen(int id)
	{
		screen = id;
		list = null;
		pendingAction = null;
		menuCursor[1] = 0;
		// The main cursor survives the change, but the pet menu has only three entries. A cursor
		// on 4 (逃跑) would index past PET_MENU, so it goes back to 0.
		if (id == 150 && menuCursor[0] >= PET_MENU.length)
			menuCursor[0] = 0;
	}

	public static final void setOwner(Actor actor, int n)
	{
		owner = actor;
	}

	private static final int entryCount()
	{
		// Three entries on screen 150, seven on the main menu, or the open list's length when a
		// list is open.
		return list != null ? list.length : screen == 150 ? PET_MENU.length : MENU.length;
	}

	/** 菜单的按键：上下选择，确认选定（pendingAction），返回关闭列表。 */
	public static final void refreshCurrent()
	{
		if (messageShowing)
		{
			// A key only closes the message, and nothing else happens this frame.
			if (Input.hasPressed())
				messageShowing = false;
			return;
		}
		int k = list == null ? 0 : 1;
		int n = entryCount();
		// Wraps both ways: with 7 entries, up from 0 gives (0+6)%7 = 6 and down from 6 gives 0.
		// The n > 0 check keeps % away from a zero count.
		if (Input.isJustPressed(1) && n > 0)
			menuCursor[k] = (menuCursor[k] + n - 1) % n;
		else if (Input.isJustPressed(2) && n > 0)
			menuCursor[k] = (menuCursor[k] + 1) % n;
		else if (Input.isJustPressed(0x2000))
			list = null;
		else if (Input.isJustPressed(0x5000))
		{
			// On screen 150 the cursor maps through PET_MENU, so pet cursor 2 chooses entry 3,
			// guard.
			if (list != null)
				chooseFromList();
			else
				chooseEntry(screen == 150 ? PET_MENU[menuCursor[0]] : menuCursor[0]);
		}
	}

	private static final void chooseEntry(int entry)
	{
		switch (entry)
		{
		case 0:
			pendingAction = BattleScene.ACTION_ATTACK;
			break;
		case 1:
			// A Boss owner offers petSkills, and any other owner is cast to Hero for its skills.
			openList(owner instanceof Boss ? ((Boss)owner).petSkills : ((Hero)owner).skills, "还没有学会技能");
			break;
		case 2:
			Vector goods = new Vector();
			// Copies the bag's stacked goods in enumeration order, and openList then drops empty
			// stacks.
			for (Enumeration e = Hero.stackedItems.elements(); e.hasMoreElements();)
				goods.addElement(e.nextElement());
			Item[] items = new Item[goods.size()];
			goods.copyInto(items);
			openList(items, "没有物品");
			break;
		case 3:
			pendingAction = BattleScene.ACTION_GUARD;
			break;
		case 4:
			pendingAction = BattleScene.ACTION_FLEE;
			break;
		case 5:
			// Capture sends the plain attack action with captureChosen set as well.
			captureChosen = true;
			pendingAction = BattleScene.ACTION_ATTACK;
			break;
		case 6:
			BattleScene.captureFlag = true;
			pendingAction = BattleScene.ACTION_COUNTER;
			break;
		}
	}

	private static final void openList(Item[] items, String empty)
	{
		Vector usable = new Vector();
		// Null entries and entries with a zero count are skipped, so an opened list never holds an
		// unusable entry.
		for (int i = 0; items != null && i < items.length; i++)
			if (items[i] != null && items[i].getCount() > 0)
				usable.addElement(items[i]);
		// With nothing left the list stays closed and only the message shows.
		if (usable.size() == 0)
		{
			showMessage(empty, -1);
			return;
		}
		list = new Item[usable.size()];
		usable.copyInto(list);
		menuCursor[1] = 0;
	}

	private static final void chooseFromList()
	{
		Item it = list[menuCursor[1]];
		if (it.getType() == 2)
		{
			short[] s = GameDataLoader.skillStats[it.getIndex()];
			// Column 9 of the skill row is compared with the owner's stats[3]. When the owner
			// falls short, the message shows and the list stays open for another pick.
			if (owner.stats[3] < s[9])
			{
				showMessage("精力不足", -1);
				return;
			}
			pendingAction = new int[] { 1, it.getIndex(), s[3], s[4], s[5], s[8] };
		}
		else
			pendingAction = new int[] { 2, it.getId(), 0, -1, -1, 0 };
		// The list closes only after a successful choice, which keeps it open when the cost check
		// fails.
		list = null;
	}

	public static final void drawCurrent(Graphics g)
	{
		int n = entryCount();
		int k = list == null ? 0 : 1;
		// Each row is the font height plus 4. With a 12-pixel font and 7 entries the panel is
		// 7*16+8 = 120 tall.
		int h = Fonts.fontHeight + 4;
		ElementUtil.fillQuad(g, 66, 30, 110, n * h + 8, 0xD0203050);
		for (int i = 0; i < n; i++)
		{
			// A skill shows its stat 9 after the name, and goods show their count, as in "x3".
			String label = list != null ? list[i].getName() + (list[i].getType() == 2 ? " " + list[i].getStat(9) : " x" + list[i].getCount())
					: MENU[screen == 150 ? PET_MENU[i] : i];
			TextRenderer.drawText(g, label, 76, 34 + i * h, Graphics.TOP | Graphics.LEFT, i == menuCursor[k] ? 0xFFE020 : 0xFFFFFF);
		}
		if (messageShowing)
			drawMessage(g);
	}

	/** 队伍状态：名字、生命、精力与行动条。 */
	public static final void drawParty(Graphics g)
	{
		Actor[] units = BattleScene.ALLIES;
		if (units == null)
			return;
		// The strip grows upward from the bottom of the 320-high screen, 20 per unit plus 4, so
		// with two allies it starts at y 276.
		int top = 320 - units.length * 20 - 4;
		ElementUtil.fillQuad(g, 0, top, 240, 320 - top, 0xC0000000);
		for (int i = 0; i < units.length; i++)
		{
			Actor a = units[i];
			int y = top + 2 + i * 20;
			// Every ally is cast to Hero for its class name.
			TextRenderer.drawText(g, ((Hero)a).getClassName(), 4, y, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
			drawBar(g, hpBarImage, 70, y + 2, a.stats[1], a.stats[2]);
			drawBar(g, mpBarImage, 130, y + 2, a.stats[3], a.stats[4]);
			g.setColor(0x6efc5f);
			// A stats[20] of 500 fills the 46-pixel action bar, and 250 fills 23.
			g.fillRect(190, y + 4, a.stats[20] * 46 / 500, 4);
		}
	}

	private static final void drawBar(Graphics g, Image img, int x, int y, int value, int max)
	{
		// A max of zero or less is skipped, so the width division below never divides by zero.
		if (img == null || max <= 0)
			return;
		// The clip shows only the filled share of the image: value 30 of max 60 on a 40-wide image
		// shows 20 pixels. The clip is then reset to the whole 240x320 screen before the outline,
		// which spans the full width.
		g.setClip(x, y, img.getWidth() * value / max, img.getHeight());
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 240, 320);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, img.getWidth(), img.getHeight());
	}

	public static final void drawFrameSprites(Graphics g, int id)
	{
		short[][] parts = Sprites.frames[id];
		g.setColor(0x8A402D);
		// Each part is {x, y, width, height}. Part 0 is filled in one colour and part 1 is painted
		// over it in another.
		g.fillRect(parts[0][0], parts[0][1], parts[0][2], parts[0][3]);
		g.setColor(0x203050);
		g.fillRect(parts[1][0], parts[1][1], parts[1][2], parts[1][3]);
	}

	public static final int[] anchorPoint(short[] bounds, int anchor)
	{
		// bounds is {x, y, width, height}, and HCENTER wins over RIGHT as VCENTER wins over
		// BOTTOM. For {10, 20, 100, 40} with HCENTER|BOTTOM the point is {60, 60}.
		int x = bounds[0], y = bounds[1];
		if ((anchor & Graphics.HCENTER) != 0)
			x += bounds[2] / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x += bounds[2];
		if ((anchor & Graphics.VCENTER) != 0)
			y += bounds[3] / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y += bounds[3];
		return new int[] { x, y };
	}

	public static final boolean isEquippedBy(Hero hero, Item item)
	{
		// Matches the item's id against each equipped slot's id.
		for (int i = 0; i < hero.equippedItems.length; i++)
			if (hero.equippedItems[i] == item.getId())
				return true;
		return false;
	}
}
