/*
 * Static helpers shared across the game: length-prefixed array I/O over data streams, an element
 * relation lookup that feeds a two-value bonus, random rolls, text and image drawing, fixed-point
 * trigonometry on a 256-step circle, and sound players. Several methods share static state. All
 * scrolling-text calls use one scrollOffset, and drawScrollingText resets it when lastText
 * changes. saveClip and restoreClip share one saved clip, so they must be called in pairs and
 * cannot nest. loadSound replaces Game.soundPlayer, and drawTiledBackground advances its static
 * offsets on every call.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Shared helpers: element relations, array I/O, drawing, fixed-point math and
 * sound.
 */
public final class ElementUtil
{
	public static final String[] ELEMENT_NAMES = { "(\u98CE)", "(\u6C34)",
			"(\u706B)", "(\u571F)", };

	/**
	 * Each row lists three element indices for the element given by the row number (0..3);
	 * relationIndex reports the column in which the second element appears.
	 */
	private static final byte[][] counterTable = { { 1, 3, 2 }, { 2, 0, 3 },
			{ 1, 3, 0 }, { 2, 1, 0 } };

	public static final Random random = new Random();

	private ElementUtil()
	{
	}

	/**
	 * A null array writes no bytes, not even a length prefix, while readShortArray always reads a
	 * prefix, so callers must keep writes and reads paired.
	 */
	public static final void writeShortArray(short[] shortarray,
			DataOutputStream dataoutputstream) throws Exception
	{
		if (shortarray == null)
			return;
		int arraylen = shortarray.length;
		// The count is written as a 16-bit short and read back signed, so lengths up to 32767
		// round-trip.
		dataoutputstream.writeShort(arraylen);
		for (int i = 0; i < arraylen; i++)
			dataoutputstream.writeShort(shortarray[i]);

	}

	public static final void writeIntArray(int[] intarray,
			DataOutputStream dataoutputstream) throws Exception
	{
		if (intarray == null) 
			return;
		
		int arraylen = intarray.length;
		// Same layout as writeShortArray (a short count), but each element takes four bytes.
		dataoutputstream.writeShort(arraylen);
		for (int i = 0; i < arraylen; i++)
			dataoutputstream.writeInt(intarray[i]);
	}

	public static final short[] readShortArray(
			DataInputStream dataInputStream)
			throws Exception
	{
		// The prefix sizes the array, then exactly that many values are read; a stream that ends
		// early throws, and the exception propagates to the caller.
		final short[] shortarray = new short[dataInputStream.readShort()];
		for (int i = 0; i < shortarray.length; i++)
			shortarray[i] = dataInputStream.readShort();

		return shortarray;
	}

	public static final int[] readIntArray(DataInputStream dataInputStream)
			throws Exception
	{
		final int[] intarray = new int[dataInputStream.readShort()];
		for (int i = 0; i < intarray.length; i++)
			intarray[i] = dataInputStream.readInt();

		return intarray;
	}

	/**
	 * Returns column 0..2, or -1 when element1 is outside 0..3 or element2 is not in its row; for
	 * example, relationIndex(0, 3) finds 3 in {1, 3, 2} and returns 1.
	 */
	public static final int relationIndex(int element1, int element2)
	{
		if (element1 < 0 || element1 >= counterTable.length)
			return -1;

		for (int i = 0; i < 3; i++)
			if (counterTable[element1][i] == element2)
				return i;
		return -1;
	}

	public static final String elementName(int element)
	{
		return ELEMENT_NAMES[element];
	}

	/*
	 * Generates the element char bonus array.
	 */
	public static final int[] elementBonus(Hero hero,
			Actor actor)
	{
		// Slot 0 gains one for relation 0 and loses one for relation 1, and slot 1 gains one for
		// relation 2, per item; the hero's own element counts double. Example: two items at
		// relation 0 plus a hero at relation 1 gives slot 0 = 1 + 1 - 2 = 0.
		final int[] elementVals = new int[2];
		// element char of actor
		final short actorElement = actor.stats[17];
		// add in char bonuses of equipped items
		for (int i = 0; i < hero.equippedItems.length; i++)
		{
			// Negative entries are skipped; other ids are looked up by their decimal string, and
			// ids missing from uniqueItems add nothing.
			if (hero.equippedItems[i] < 0)
				continue;
			String k = String.valueOf(hero.equippedItems[i]) ;
			
			if (Hero.uniqueItems.get(k) != null) 
			{			
				final int itemIndex = ((Item)Hero.uniqueItems.get(k)).getIndex();
	
				// Only the first entry of the item's element list is used; an empty list
				// contributes nothing.
				if (GameDataLoader.equipmentElements[itemIndex].length > 0)
					switch (relationIndex(
							GameDataLoader.equipmentElements[itemIndex][0], actorElement))
					{
						case 0:
							elementVals[0]++;
							break;
						case 1:
							elementVals[0]--;
							break;
						case 2:
							elementVals[1]++;
							break;
					}
			}
			
		}
		switch (relationIndex(hero.stats[17], actorElement))
		{
			case 0:
				elementVals[0] += 2;
				break;
			case 1:
				elementVals[0] -= 2;
				break;
			case 2:
				elementVals[1] += 2;
				break;
		}
		return elementVals;
	}

	/**
	 * Reads a big-endian value: the last byte gets shift 0 and each earlier byte gets eight more
	 * bits.
	 */
	public static final int readBytesValue(byte[] bytes, int offset, int length)
	{
		int total = 0;
		int shiftlen = 0;
		for (int i = length - 1; i >= 0; i--)
		{
			shiftlen = (length - i - 1) * 8;
			// The mask keeps byte sign extension from spilling into higher bits; the switch below
			// then restores the sign for lengths 1 and 2. Example: {0xFF, 0xFE} with length 2
			// builds 0xFFFE, and the short cast gives -2.
			total |= (bytes[offset + i] << shiftlen) & (0xff << shiftlen);
		}

		switch (length)
		{
			case 1:
				total = (byte) total;
				break;
			case 2:
				total = (short) total;
				break;
			case 4:
				break;
		}
		return total;
	}

	/**
	 * Returns true if the given percent value is a hit
	 */
	public static final boolean rollPercent(int chance)
	{
		return rollChance(chance, 0x64);
	}

	/**
	 * Returns true if chance/chancetotal is a hit
	 */
	public static final boolean rollChance(int chance, int chancetotal)
	{

		// Zero or less never hits, and chancetotal or more always hits; otherwise it hits when the
		// remainder is below chance, so rollPercent(30) hits on remainders 0..29.
		if (chance <= 0)
			return false;
		if (chance >= chancetotal)
			return true;

		if (Math.abs(random.nextInt()) % chancetotal < chance)
			return true;

		return false;
	}

	// bubble sort
	public static final void sortAscending(int[] vals)
	{
		// In-place bubble sort: each outer pass carries the smallest remaining value down to index
		// i-1; arrays of length 0 or 1 are left unchanged.
		for (int i = 1; i < vals.length; i++)
			for (int j = vals.length - 1; j >= i; j--)
				if (vals[j] < vals[j - 1])
				{
					int temp = vals[j - 1];
					vals[j - 1] = vals[j];
					vals[j] = temp;
				}
	}

	/**
	 * returns a random number from 0 up to but not including 'lessthan'
	 */
	public static final int randomBelow(int lessthan)
	{
		// avoids a division by zero
		if (lessthan == 0)
			return 0;
			
		// For a positive argument the result lies in 0..lessthan-1.
		return Math.abs(random.nextInt()) % lessthan;		
	}

	public static final Image loadImage(String image_name)
	{
		Image image = null;
		try
		{
			// Loads /bin/<name>.png; any failure is swallowed and null is returned, so callers
			// must handle null.
			image = Image.createImage("/bin/" + image_name + ".png");
		}
		catch (Exception ioexception)
		{
		}
		return image;
	}

	public static final Image loadImageCopy(String s)
	{
		Image image = null;
		try
		{
			image = Image.createImage("/bin/" + s + ".png");
		}
		catch (Exception exception)
		{
		}
		return image;
	}

	public static final void drawShadowedText(Graphics g, String text, int x,
			int y, int anchor, int textcolor, int shadowcolor)
	{
		int oldcolor;
		oldcolor = g.getColor();

		// baseline-anchored text is shifted by the font's baseline offset
		if (anchor == (Graphics.BASELINE | Graphics.HCENTER))
			y += Fonts.centerOffset;

		// Null text draws nothing. Otherwise the shadow is drawn three times, one pixel right,
		// down and diagonal, and the foreground goes on top before the caller's color is restored.
		if (text != null)
		{
			// draw shadow
			g.setColor(shadowcolor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x, y + 1, anchor);
			g.drawString(text, x + 1, y + 1, anchor);

			// draw foreground text
			g.setColor(textcolor);
			g.drawString(text, x, y, anchor);

			g.setColor(oldcolor);
		}

	}

	public static final void fillQuad(Graphics g, int x, int y, int width,
			int height, int color)
	{
		int xPoints[], yPoints[];
		xPoints = new int[] { x, x + width, x + width, x };
		yPoints = new int[] { y, y, y + height, y + height };

		// The Nokia DirectGraphics fill takes an ARGB color, so alpha is honoured; CodeChallenge's
		// 0xAC000000 gives a translucent black band.
		DirectUtils.getDirectGraphics(g).fillPolygon(xPoints, 0, yPoints, 0, 4, color);
	}

	public static final void shiftRect(short rect[], int deltaX, int deltaY)
	{
		if (rect == null)
			return;
		// Rectangles are {left, top, right, bottom}, the layout that rectsIntersect reads.
		rect[0] += deltaX;
		rect[1] += deltaY;
		rect[2] += deltaX;
		rect[3] += deltaY;
	}

	/**
	 * Both bounds are inclusive and accepted in either order, so x = 5 lies between left = 10 and
	 * right = 0.
	 */
	public static final boolean isInRect(int x, int y, int left, int top,
			int right, int bottom)
	{
		// if left and right are given in reverse order
		if (left > right)
		{
			// check if point is in left-right bounds
			if (!(x <= left && x >= right))
				return false;
		}
		else if (!(x >= left && x <= right))
		{
			return false;
		}

		// check if point is in top-bottom bounds, correcting if needed
		if (top > bottom)
		{
			if (!(y <= top && y >= bottom))
				return false;
		}
		else if (!(y >= top && y <= bottom))
		{
			return false;
		}
		return true;
	}

	public static final boolean rectsIntersect(short rect[], short rect2[])
	{
		if (rect == null || rect2 == null)
			return false;
		// The test is inclusive, so rectangles that only touch count as intersecting: {0,0,10,10}
		// and {10,5,20,15} return true.
		if (rect[0] <= rect2[2] && rect2[0] <= rect[2] && rect[1] <= rect2[3]
				&& rect2[1] <= rect[3])
			return true;

		return false;
	}

	public static int scrollOffset = 0;

	// draws a number right-aligned using an image strip of 12 glyphs
	public static final void drawImageNumber(Graphics g, Image img, String num,
			int meta[])
	{
		// The strip is split into 12 equal cells; digits map to their own cell, ':' and '+' map to
		// cell 10, and '-' maps to cell 11.
		final int W = img.getWidth() / 12;
		final int H = img.getHeight();

		// meta[1..4] give the box's x, y, width and height. Glyphs are right-aligned to its right
		// edge and bottom-aligned to its height.
		final int right = meta[1] + meta[3] - 1;
		int top = meta[2];
		top += (meta[4] - H);

		int c;
		for (int i = num.length() - 1; i >= 0; i--)
		{
			c = 0;
			switch (num.charAt(i))
			{
				case '-':
					c = 11;
					break;
				case '/':
					c = 12;
					break;
				case ':':
				case 65306:
				case '+':
					c = 10;
					break;
				case '*':
					c = 14;
					break;
				case '#':
					c = 15;
					break;
				case ' ':
					// A space draws nothing but still takes its cell, because x comes from the
					// character's position i.
					continue;
				default:
					c = num.charAt(i) - 48;
					break;
			}

			int x = right - ((num.length() - i) * W);
			g.setClip(x, top, W, H);
			g.drawImage(img, x - c * W, top, Graphics.LEFT | Graphics.TOP);
		}
		// Each glyph is clipped to one cell while the whole strip is drawn shifted by c*W;
		// afterwards the clip is reset to the full 240x320 screen, not to the caller's clip.
		g.setClip(0, 0, 240, 320);
	}

	private static String lastText = "";

	public static final void drawScrollingText(Graphics g, String text, int x,
			int y, int w, int h)
	{
		if (text == null || text == "")
			return;

		// Same text keeps scrolling from the stored offset; any different text restarts at 0. Two
		// texts drawn alternately would reset each other every call.
		if (!lastText.equals(text))
		{
			scrollOffset = 0;
			lastText = text;
		}
		
		
		g.setClip(x, y, w-3, h);
		TextRenderer.drawText(g, text, x - scrollOffset, y,	Graphics.LEFT | Graphics.TOP, g.getColor());
		
		// Moves 2 px per call; once the text has scrolled past its own width, the offset becomes
		// -w, so it re-enters from the box's right edge (x + 232 for CodeChallenge's box).
		scrollOffset += 2;

		// string totally disappeared to the left, start over
		if (scrollOffset > Fonts.smallFont.stringWidth(text))
		{
			scrollOffset = -w;			
		}
		g.setClip(0, 0, 240, 320);
	}
	
	/** Scrolls one line of text inside the given box using the shared scrollOffset */
	public static final void drawScrollingShortText(Graphics g, String text, short x,
			short y, short w, short h)
	{
		if (text == null || text == "")
			return;

		// Centres a 12 px line vertically (h = 30 adds 9). Unlike drawScrollingText, this never
		// resets scrollOffset on new text.
		y += (h - 12) / 2;
		g.setClip(x, y, w - 3, h);
		TextRenderer.drawText(g, text, x - scrollOffset, y, Graphics.LEFT | Graphics.TOP, g
				.getColor());
		
		scrollOffset += 2;
		// string totally disappeared to the left, start over
		if (scrollOffset > Fonts.smallFont.stringWidth(text))
		{
			scrollOffset = -w;
		}
		g.setClip(0, 0, 240, 320);
	}

	/** Tangent values scaled by 4096 for angle steps 0-32 (256 steps per full turn) */
	private static final short[] arcTable = { 0, 100, 201, 302, 403, 505,
			607, 710, 814, 919, 1025, 1133, 1242, 1353, 1465, 1580, 1696,
			1815, 1937, 2061, 2189, 2320, 2455, 2593, 2736, 2884, 3037, 3196,
			3361, 3533, 3712, 3899, 4095 };

	/**
	 * Returns a angle in range 0-2PI (becomes 0 .. 255)
	 */
	public static final int atan2Angle(int x, int y)
	{
		// A quarter turn is 64 steps. The smaller coordinate over the larger, scaled by 4096,
		// falls in 0..4096 and indexes the octant; the quadrant is then chosen from the signs.
		// Examples: (100,100) gives 32, (-100,0) gives 128, and (0,-5) gives 256-64 = 192.
		int angle = 0;
		int index = 0;
		int xabs;
		int yabs;

		// (0,0) would divide by zero below, so it returns 0.
		if (x == 0 && y == 0)
			return 0;

		xabs = (x >= 0 ? x : -x);
		yabs = (y >= 0 ? y : -y);

		if (xabs >= yabs)
		{
			// Shifting left by 12 scales the ratio to the table's 4096 = 1.0 range.
			int atanArg = ((yabs << 0xc) / xabs);
			index = arcIndex(atanArg);
		}
		else
		{
			int atanArg = ((xabs << 0xc) / yabs);
			index = 0x40 - arcIndex(atanArg);
		}

		if (x >= 0)
		{
			if (y >= 0)
				angle = index;
			else
				angle = (0x100 - index);
		}
		else
		{
			if (y >= 0)
				angle = (0x80 - index);
			else
				angle = (0x80 + index);
		}

		return angle;
	}

	/** Returns a listed angle in 0-32 range */
	private static final int arcIndex(int atanArg)
	{
		// Binary search: the step starts at 16 and halves, narrowing start and stop around
		// atanArg.
		int start = 0;
		int stop = arcTable.length - 1;
		int mid = stop / 2;
		int inc = mid;

		while (inc > 0)
		{
			// divide range in two
			inc /= 2;

			if (arcTable[mid] > atanArg)
				// in lower range
				stop = mid;
			else
				// in upper range
				start = mid;

			mid += (arcTable[mid] > atanArg ? -inc : inc);
		}

		// Returns whichever bracketing entry is closer to atanArg.
		if ((arcTable[stop] - atanArg) < (atanArg - arcTable[start]))
			return stop;

		return start;
	}

	// scale * sinTable value for an angle in 0-255, negated for angles between 64 and 192
	public static final int sinScaled(int scale, int deg)
	{
		// deg must be 0..255, or the folded index leaves the table. It folds the angle into 0..64
		// and scales by the table entry shifted right 12. Example: sinScaled(100, 96) folds to 32,
		// giving 100*2896>>12 = 70, negated to -70.
		int angle = deg;

		if (angle >= 128)
			angle = 256 - angle;
		if (angle > 64)
			angle = 128 - angle;

		int val = (scale * (sinTable[angle])) >> 0xc;

		if (deg > 64 && deg < 192)
			val = -val;
		return val;
	}

	// scale * cosTable value for an angle in 0-255, negated for angles above 128
	public static final int cosScaled(int scale, int deg)
	{
		int angle = deg;

		if (angle >= 128)
			angle = 256 - angle;
		if (angle > 64)
			angle = 128 - angle;

		// Example: cosScaled(100, 200) folds to 56, giving 100*4017>>12 = 98, negated to -98
		// because deg > 128.
		int val = (scale * (cosTable[angle])) >> 0xc;
		return deg <= 128 ? val : -val;
	}

	// lookup tables for a quarter turn (65 entries), scaled by 4096
	private static final short[] cosTable = { 0, 100, 200, 301, 401, 501,
			601, 700, 799, 897, 995, 1092, 1189, 1284, 1379, 1474, 1567, 1659,
			1751, 1841, 1930, 2018, 2105, 2191, 2275, 2358, 2439, 2519, 2598,
			2675, 2750, 2824, 2896, 2966, 3034, 3101, 3166, 3229, 3289, 3348,
			3405, 3460, 3513, 3563, 3612, 3658, 3702, 3744, 3784, 3821, 3856,
			3889, 3919, 3947, 3973, 3996, 4017, 4035, 4051, 4065, 4076, 4084,
			4091, 4094, 4096 };

	private static final short[] sinTable = { 4096, 4094, 4091, 4084, 4076,
			4065, 4051, 4035, 4017, 3996, 3973, 3947, 3919, 3889, 3856, 3821,
			3784, 3744, 3702, 3658, 3612, 3563, 3513, 3460, 3405, 3348, 3289,
			3229, 3166, 3101, 3034, 2966, 2896, 2824, 2750, 2675, 2598, 2519,
			2439, 2358, 2275, 2191, 2105, 2018, 1930, 1841, 1751, 1659, 1567,
			1474, 1379, 1284, 1189, 1092, 995, 897, 799, 700, 601, 501, 401,
			301, 200, 100, 0 };

	// approximate length of distance vector
	public static final int approxLength(int a, int b)
	{
		int min;
		a = a >= 0 ? a : -a;
		b = b >= 0 ? b : -b;
		min = a > b ? b : a;
		// Computes max + 0.375*min using shifts. (3,4) gives 6 against a true 5, and (100,100)
		// gives 137 against 141.
		int approx = (a + b - (min >> 1) - (min >> 2) + (min >> 3));
		return approx;
	}

	public static final int sqrtInt(int r)
	{
		if (r <= 0)
			return 0;
		// Newton iteration xn = (xn + r/xn)/2 starting from r, stopping once the value no longer
		// decreases; r = 10 runs 10, 5, 3 and returns 3, the floor of the square root.
		int xn = r;
		int prev;
		do
		{
			prev = xn;
		}
		while ((xn = (xn + (r / prev)) >> 1) < prev && xn > 0);
		return prev;
	}

	public static final void swapShorts(short vals[], int i, int j)
	{
		short temp = vals[i];
		vals[i] = vals[j];
		vals[j] = temp;
	}

	/* audio */
	private static String mimeTypeOf(String s)
	{
		// Picks the MIME type from the name's suffix: amr, mid, wav, or aac (sent as audio/3gp).
		// Any other suffix yields an empty string.
		byte byte1 = -1;
		if (s.endsWith("amr"))
			byte1 = 0;
		else if (s.endsWith("mid"))
			byte1 = 1;
		else if (s.endsWith("wav"))
			byte1 = 2;
		else if (s.endsWith("aac"))
			byte1 = 3;
		switch (byte1)
		{
			default:
				break;
			case 2: // '\002'
				return "audio/x-wav";
			case 1: // '\001'
				return "audio/midi";
			case 0: // '\0'
				return "audio/amr";
			case 3: // '\003'
				return "audio/3gp";
		}
		return "";
	}

	public static final Player loadSound(String name)
	{
		// The previous player is closed first, so only one is kept. Exceptions are printed, not
		// thrown, and the returned player may be null or not fully prefetched.
		if (Game.soundPlayer != null)
			Game.soundPlayer.close();
		Game.soundPlayer = null;
		InputStream is = null;
		is = Game.class.getResourceAsStream("/bin/" + name);
		// get sound
		try
		{
			Game.soundPlayer = Manager.createPlayer(is, mimeTypeOf(name));
			Game.soundPlayer.realize();
			Game.soundPlayer.prefetch();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return Game.soundPlayer;
	}

	public static final void startLoop(Player p)
	{
		if (!Game.soundEnabled || p == null)
			return;
		try
		{
			// Starts only a prefetched player, as loadSound leaves it; a loop count of -1 repeats
			// indefinitely, and nothing plays while sound is disabled.
			if (p.getState() == Player.PREFETCHED)
			{
				p.setLoopCount(-1);
				p.start();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static final void stopPlayer(Player p)
	{
		if (p == null)
			return;
		try
		{
			if (p != null && p.getState() == Player.STARTED)
				p.stop();
			p.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/* saved clip rectangle */
	private static int clipX, clipY, clipWidth, clipHeight;

	public static final void saveClip(Graphics g)
	{
		// A single slot: a second save before restoreClip overwrites the first.
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	public static final int drawWrappedText(Graphics g, String str,
			int currentY, short bounds[], int anchor, int color)
	{
		// Wraps text assuming 12 px per character. '&' and '|' force a break and are not drawn,
		// and each line moves down by the font height plus 1. Returns the height used, which does
		// not include currentY.
		int y = 0;
		int xStart = 0;
		int yStart = 0;
		int lastCharPos = 0;
		int xScroll = 0;
		int lineWidth = 0;
		int lastY = 0;

		y = (yStart = bounds[1]);
		lineWidth = bounds[2];
		String sub = null;
		saveClip(g);

		g.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
		for (int i = 0; i < str.length(); i++)
		{
			xScroll += 12;
			// '&' and '|' end a line
			if ((str.charAt(i) == '&') || (str.charAt(i) == '|'))
			{
				// The line runs up to the separator, and the next line starts after it.
				sub = str.substring(lastCharPos, i - 1 + 1);
				lastCharPos = i + 1;
				xScroll = 0;
			}
			else
			{
				// check to see if adding this char to the string will
				// overflow the line width
				if (xScroll > lineWidth)
				{
					// break before this char and handle it again on the next line
					sub = str.substring(lastCharPos, (--i) + 1);
					// Example: a width of 100 fits 8 characters (96 px); the 9th reaches 108, so
					// characters 0..7 are emitted and i steps back so the 9th starts the next
					// line.
					xScroll = 0;
					lastCharPos = i + 1;
				}
				else
				// last char: the rest of the string is the final line
				if (i == str.length() - 1)
				{
					sub = str.substring(lastCharPos, i + 1);
					xScroll = 0;
				}
			}

			if (sub != null)
			{
				xStart = GameScreens.anchorPoint(bounds, anchor)[0];

				g.setColor(color);
				TextRenderer.drawText(g, sub,
						xStart, y + currentY, anchor, color);
				lastY = y += g.getFont().getHeight() + 1;
				sub = null;
			}
		}
		restoreClip(g);
		return (lastY - yStart);
	}

	public static final void restoreClip(Graphics g)
	{
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static int tileCountX, tileCountY, offsetX, offsetY;
	public static Image tileImage;

	/* tiled background */
	public static final void drawTiledBackground(Graphics g)
	{
		// Scrolls the grid 2 px left and up per call. x wraps after one tile width, and y gains a
		// tile height whenever the grid's bottom reaches 320, so the screen stays covered.
		if (tileImage == null)
			return;
		for (int y = 0; y < tileCountY; y++)
			for (int x = 0; x < tileCountX; x++)
				if (tileImage != null)
					g.drawImage(tileImage, offsetX + x * tileImage.getWidth(),
							offsetY + y * tileImage.getHeight(),
							Graphics.TOP | Graphics.LEFT);
		offsetX -= 2;

		if (offsetX <= -tileImage.getWidth())
			offsetX = 0;

		offsetY -= 2;

		if (offsetY + tileCountY * tileImage.getHeight() <= 320)
			offsetY += tileImage.getHeight();
	}
}
