/*
 * Holds one animation as a table of sequences of frames and answers frame lookups, timing, boxes
 * and drawing against the shared static picture table. A caller keeps a two-short counter per
 * running animation, and advance or the counter form of drawFrame moves it through a sequence and
 * wraps it back to 0,0 after the last frame.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * 一组动作序列。每帧：图片号、偏移x/y、持续帧数、标志（1 事件，2 完成）、事件值。
 * 计数器 counters[0] 为当前帧，counters[1] 为帧内计时。
 */
public final class Animation
{
	public static Picture[] pictures;

	// [sequence][frame][pic, dx, dy, duration, flags, event]
	public short[][][] frames;

	/**
	 * Reads a byte count of sequences, then for each sequence a byte count of frames, each frame
	 * being three shorts (picture, dx, dy) and then three bytes (duration, flags, event).
	 */
	public static final Animation readFrom(DataInputStream is) throws Exception
	{
		Animation a = new Animation();
		a.frames = new short[is.readByte()][][];
		for (int s = 0; s < a.frames.length; s++)
		{
			a.frames[s] = new short[is.readByte()][6];
			for (int f = 0; f < a.frames[s].length; f++)
				for (int k = 0; k < 6; k++)
					a.frames[s][f][k] = k < 3 ? is.readShort() : is.readByte();
		}
		return a;
	}

	/**
	 * Both indices wrap: sequence 14 of a 12-sequence animation is sequence 2, and frame 4 of a
	 * 3-frame sequence is frame 1.
	 */
	private final short[] frame(int seq, int f)
	{
		short[][] s = frames[seq % frames.length];
		return s[f % s.length];
	}

	public final int frameCount(int seq)
	{
		return frames[seq % frames.length].length;
	}

	public final int frameLength(int seq, int f)
	{
		return frame(seq, f)[3];
	}

	public final boolean isFrameEnd(int seq, int f)
	{
		return f == frameCount(seq) - 1;
	}

	public final int frameFlag(int seq, int f)
	{
		return frame(seq, f)[4] & 2;
	}

	public final boolean hasEvent(int seq, int f)
	{
		return (frame(seq, f)[4] & 1) != 0;
	}

	public final int eventValue(int seq, int f)
	{
		return frame(seq, f)[5];
	}

	/** 计数器前进一帧，播完一遍回到 0,0。 */
	public final void advance(int seq, short[] c)
	{
		// With duration 3 on every frame of a 3-frame sequence, nine calls bring the counter back
		// to 0,0.
		if (++c[1] >= frameLength(seq, c[0]))
		{
			c[1] = 0;
			if (++c[0] >= frameCount(seq))
				c[0] = 0;
		}
	}

	public final boolean hasLooped(int seq, short[] c)
	{
		return c[0] == 0 && c[1] == 0;
	}

	/**
	 * The box is relative to the bottom-centre anchor: a 16x24 picture with dx -6 and dy 0 gives
	 * -14, -24, 2, 0.
	 */
	public final short[] getFrameRect(byte type, short seq, short f)
	{
		short[] fr = frame(seq, f);
		int w = fr[0] < 0 ? 0 : pictures[fr[0]].image.getWidth();
		int h = fr[0] < 0 ? 0 : pictures[fr[0]].image.getHeight();
		return new short[] { (short)(fr[1] - w / 2), (short)(fr[2] - h), (short)(fr[1] + w / 2), fr[2] };
	}

	public final void drawFrame(Graphics g, int seq, int f, int x, int y, boolean mirror)
	{
		short[] fr = frame(seq, f);
		Picture p = fr[0] < 0 ? null : pictures[fr[0]];
		if (p == null || p.image == null)
			return;
		g.drawRegion(p.image, 0, 0, p.image.getWidth(), p.image.getHeight(), mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
				x + (mirror ? -fr[1] : fr[1]), y + fr[2], Graphics.BOTTOM | Graphics.HCENTER);
	}

	public final void drawFrame(Graphics g, int seq, int f, int x, int y, boolean mirror, short[] offsets)
	{
		if (offsets != null)
		{
			x += offsets[0];
			y += offsets[1];
		}
		drawFrame(g, seq, f, x, y, mirror);
	}

	public final void drawFrameSimple(Graphics g, int seq, int f, int x, int y, boolean mirror)
	{
		drawFrame(g, seq, f, x, y, mirror);
	}

	/** 播放一遍：计数器前进并画出，播完后计数器归零。 */
	public final void drawFrame(Graphics g, int seq, short[] c, int x, int y, boolean mirror)
	{
		drawFrame(g, seq, c[0], x, y, mirror);
		advance(seq, c);
	}

	public final void markUsedPictures(long[] used)
	{
		for (int s = 0; s < frames.length; s++)
			for (int f = 0; f < frames[s].length; f++)
				if (frames[s][f][0] >= 0)
					used[frames[s][f][0] / 64] |= 1L << (frames[s][f][0] % 64);
	}

	public final void release()
	{
		frames = null;
	}
}
