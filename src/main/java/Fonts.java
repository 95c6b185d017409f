/*
 * Creates three shared system fonts once, when the class loads, and derives layout metrics from
 * the small one: a line height one pixel shorter than the font height, the width of one wide
 * glyph, and a vertical centring offset.
 */
import javax.microedition.lcdui.Font;

public final class Fonts {
    // 小字体
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // 粗体
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    // 大字体
    public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    
    public static final int fontHeight;       // 小字体高度减1
    public static final int wideCharWidth;    // 宽字符宽度（'宽'字宽度）
    private static final int baseline;        // 基线
    public static final int centerOffset;     // 垂直居中偏移
    
    static {
        fontHeight = smallFont.getHeight() - 1;
        wideCharWidth = smallFont.stringWidth("宽");
        baseline = smallFont.getBaselinePosition();
        // The offset is the baseline minus half the reduced height. For example, baseline 12 and
        // height 15 give fontHeight 14, so the offset is 12 - 7 = 5.
        centerOffset = baseline - (fontHeight >> 1);
    }
}
