import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's texts with the phone's small system font, in a light colour for the dark boxes
 * and panels. Texts are measured with systemFont, and wrapped texts break their lines at '|'.
 */
public final class Font {
    public static javax.microedition.lcdui.Font systemFont = javax.microedition.lcdui.Font.getFont(
            javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN,
            javax.microedition.lcdui.Font.SIZE_SMALL);
    public int height = systemFont.getHeight();

    // Draws text with its top-left corner at x, y; colour 0 is the default light grey.
    public void drawString(Graphics g, String text, int x, int y, int colour) {
        g.setFont(systemFont);
        g.setColor(colour == 0 ? 0xEEEEEE : colour);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the '|'-separated lines of text downward from y, height + 2 apart, leaving out the lines
     * that start above top or at or below bottom. Returns the y below the last line.
     */
    public int drawClipped(Graphics g, String text, int x, int y, int top, int bottom) {
        int start = 0;
        while (true) {
            int end = text.indexOf('|', start);
            if (y >= top && y < bottom) {
                drawString(g, end == -1 ? text.substring(start) : text.substring(start, end), x, y, 0);
            }
            y += height + 2;
            if (end == -1) {
                return y;
            }
            start = end + 1;
        }
    }
}
