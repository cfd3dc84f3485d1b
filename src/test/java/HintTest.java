import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HintTest {
    // Before a level, a purchase hint shows wrapped to the screen's width over several lines,
    // with the press-any-key line; any key enters the level.
    @Test
    public void theHintWrapsAndAnyKeyEntersTheLevel() {
        Phone.toTitle();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the hint", 10, () -> MainCanvas.showHelp);
        Image screen = Phone.screen();
        int[] lines = new int[128];
        int outside = 0;
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                if (Phone.pixel(screen, x, y) != 0) {
                    lines[y]++;
                    if (x >= 123 && y < 78) {
                        outside++;
                    }
                }
            }
        }
        assertEquals(0, outside);
        assertTrue(lines[10] > 0 && lines[25] > 0);
        assertTrue(lines[112] > 0);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("level 0", 10, () -> Game.player != null && !MainCanvas.showHelp && Game.levelActive);
    }
}
