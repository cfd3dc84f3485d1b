/*
 * Stand-in for the SMS billing screen of an outside billing service, which cannot be had here. It
 * shows its page full screen and always answers unpaid: it sets no paid flag and grants nothing.
 * Any key closes it. A page shown on entering a level (a level gate) sends the player back to the
 * title menu instead of into that level. drawText wraps and draws a text by pixel width.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPainter {
    // True while a billing page is showing; the game's loops wait for it to clear.
    public static boolean active;
    private int pageId;
    private int pageMode;

    /**
     * Shows page id; mode 1 is the shop opened from a level, mode 0 any other page. The texts and
     * the flag are for the real service's page and are not used here.
     */
    public void show(int id, String title, String text, String price, boolean flag, int mode) {
        pageId = id;
        pageMode = mode;
        active = true;
    }

    public void update() {
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0xFFFFFF);
        drawText(g, "计费服务不可用(替代界面" + pageId + ")。未付费,没有购买任何物品。", 4, 4, 120, 90);
        g.setClip(0, 0, 128, 128);
        g.drawString("按任意键返回", 64, 108, Graphics.HCENTER | Graphics.TOP);
    }

    // Any key closes the page unpaid.
    public void keyPressed(int keyCode) {
        active = false;
        MainCanvas.clearAllKeys();
        // The level gates (pages shown as a level starts) let no unpaid player in.
        if (pageMode == 0 && Game.state == 5) {
            Game.levelResult = 5;
            Game.levelActive = false;
        }
    }

    public void keyReleased(int keyCode) {
    }

    /**
     * Draws text inside the w by h box at x, y in the current colour, breaking a line before any
     * character that would pass the width, so texts without spaces wrap too. Lines below the box
     * are clipped.
     */
    public void drawText(Graphics g, String text, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        javax.microedition.lcdui.Font font = g.getFont();
        int start = 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int charWidth = font.charWidth(text.charAt(i));
            if (width + charWidth > w && i > start) {
                g.drawSubstring(text, start, i - start, x, y, Graphics.TOP | Graphics.LEFT);
                y += font.getHeight();
                start = i;
                width = 0;
            }
            width += charWidth;
        }
        g.drawSubstring(text, start, text.length() - start, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
