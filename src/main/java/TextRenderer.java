/*
 * Draws a string in the small font, either in one colour or, with a shadow colour, through the
 * shared shadowed-text helper.
 */
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
	public static final void drawText(Graphics g, String s, int x, int y, int anchor, int color)
	{
		g.setFont(Fonts.smallFont);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	public static final void drawText(Graphics g, String s, int x, int y, int anchor, int color, int shadow)
	{
		g.setFont(Fonts.smallFont);
		ElementUtil.drawShadowedText(g, s, x, y, anchor, color, shadow);
	}
}
