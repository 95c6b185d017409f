/*
 * Builds a single-colour image from a stream: width and height as shorts, then one int colour
 * copied into all w*h pixels.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/** 动画用到的一张图：宽、高和颜色（占位图为单色）。 */
public final class Picture
{
	public Image image;

	public static final Picture readFrom(DataInputStream is) throws Exception
	{
		int w = is.readShort();
		int h = is.readShort();
		int[] argb = new int[w * h];
		int color = is.readInt();
		for (int i = 0; i < argb.length; i++)
			argb[i] = color;
		Picture p = new Picture();
		// true keeps the colour's alpha byte.
		p.image = Image.createRGBImage(argb, w, h, true);
		return p;
	}

	public final void release()
	{
		image = null;
	}
}
