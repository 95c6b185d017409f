// Small stand-in for the Nokia UI API (com.nokia.mid.ui), which the
// MicroEmulator host lacks. Only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
	private Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	/** Fills the polygon (even-odd rule, pixel centres) with an ARGB colour, alpha blended. */
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset,
			int nPoints, int argbColor)
	{
		if (nPoints < 3)
			return;
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; i++)
		{
			int x = xPoints[xOffset + i], y = yPoints[yOffset + i];
			if (x < minX) minX = x;
			if (x > maxX) maxX = x;
			if (y < minY) minY = y;
			if (y > maxY) maxY = y;
		}
		int w = maxX - minX, h = maxY - minY;
		if (w <= 0 || h <= 0)
			return;
		int[] buf = new int[w * h];
		for (int row = 0; row < h; row++)
		{
			// scanline through pixel centres: y + 0.5, doubled to stay in ints
			int sy = 2 * (minY + row) + 1;
			for (int i = 0, j = nPoints - 1; i < nPoints; j = i++)
			{
				int x1 = xPoints[xOffset + j], y1 = yPoints[yOffset + j];
				int x2 = xPoints[xOffset + i], y2 = yPoints[yOffset + i];
				if ((2 * y1 > sy) == (2 * y2 > sy))
					continue;
				// edge crossing, doubled x; pixels with centre right of it flip
				int cx2 = 2 * x1 + (int) ((long) (sy - 2 * y1) * (x2 - x1) / (y2 - y1));
				int start = (cx2 - 2 * minX + 1) >> 1; // first col with 2*col+1 > cx2-2*minX
				if (start < 0)
					start = 0;
				for (int col = start; col < w; col++)
					buf[row * w + col] ^= argbColor;
			}
		}
		// not g.drawRGB: MicroEmulator's ignores alpha, translation and clip
		g.drawImage(Image.createRGBImage(buf, w, h, true), minX, minY,
				Graphics.TOP | Graphics.LEFT);
	}
}
