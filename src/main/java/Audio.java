/*
 * Keeps the tile map as three byte layers addressed by pixel position, and starts or stops the
 * background music through the shared Game.soundPlayer.
 */
import java.io.DataInputStream;

/**
 * 地图与音乐。
 * 地图分三层，每格一个字节：0 地面（2 为只能骑乘的地面），1 墙，2 占位的角色。
 */
public final class Audio
{
	public static int tileSize, cols, rows;
	public static byte[][] layers;

	public static final void readMap(DataInputStream is) throws Exception
	{
		tileSize = is.readShort();
		cols = is.readShort();
		rows = is.readShort();
		// Only ground and walls are read; the third layer starts all zero and is written later
		// through setTile.
		layers = new byte[3][cols * rows];
		is.readFully(layers[0]);
		is.readFully(layers[1]);
	}

	public static final int getTile(byte layer, int x, int y)
	{
		int c = x / tileSize, r = y / tileSize;
		// x and y are tested directly because Java division truncates toward zero: x = -5 with
		// 16-pixel tiles gives column 0.
		if (x < 0 || y < 0 || c >= cols || r >= rows)
			return -1;
		return layers[layer][r * cols + c];
	}

	public static final void setTile(byte layer, int x, int y, byte v)
	{
		if (getTile(layer, x, y) != -1)
			layers[layer][(y / tileSize) * cols + x / tileSize] = v;
	}

	public static final boolean isBlocked(int x, int y)
	{
		// Points outside the map return -1 here, so they count as blocked.
		return getTile((byte)1, x, y) != 0 || getTile((byte)2, x, y) != 0;
	}

	public static final int mapWidth()
	{
		return cols * tileSize;
	}

	public static final int mapHeight()
	{
		return rows * tileSize;
	}

	/** true where the ground can only be crossed mounted, so the hero may not dismount there */
	public static final boolean isMountOnly(int x, int y)
	{
		return getTile((byte)0, x, y) == 2;
	}

	/** 播放 first..last 中的一首音乐 */
	public static final void playLoop(int first, int last, boolean loop)
	{
		if (first < 0)
			return;
		// last - first + 1 is the number of tracks in the inclusive range.
		ElementUtil.loadSound("music" + (first + ElementUtil.randomBelow(last - first + 1)) + ".mid");
		if (loop)
			ElementUtil.startLoop(Game.soundPlayer);
		else if (Game.soundPlayer != null)
		{
			try
			{
				Game.soundPlayer.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static final void stopMusic()
	{
		ElementUtil.stopPlayer(Game.soundPlayer);
		Game.soundPlayer = null;
	}

	public static final void stopSounds()
	{
		stopMusic();
	}
}
