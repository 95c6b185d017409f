/** 界面框的布局：每个框由若干块组成，每块为 x, y, 宽, 高。 */
public final class Sprites
{
	public static final short[][][] frames = new short[18][][];

	static
	{
		// 17: 战斗中的标签栏（边框、底、文字区）
		frames[17] = new short[][] { { 0, 0, 240, 26 }, { 2, 2, 236, 22 }, { 6, 4, 228, 20 } };
	}

	public static final short[] getFrameRect(short id, short part)
	{
		// Returns a fresh copy of the four values, so callers may change it without altering the
		// shared table; only id 17 is filled.
		short[] r = frames[id][part];
		return new short[] { r[0], r[1], r[2], r[3] };
	}
}
