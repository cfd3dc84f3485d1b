import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
    // The MIDlet starts, runs the splashes and the loader, and reaches the title menu with its
    // texts, its first entry and the title tune.
    @Test
    public void startsIntoTheTitleMenu() {
        Phone.toTitle();
        assertEquals("新游戏", GameResources.texts[49]);
        assertEquals(141, countTexts());
        Image shot = Phone.screen();
        // The menu strip at the bottom is black and the title picture above it is not.
        assertEquals(0x000000, Phone.pixel(shot, 20, 100));
        assertTrue(Phone.pixel(shot, 100, 20) != 0x000000);
        assertEquals(Player.STARTED, GameResources.sounds[0].getState());
    }

    private static int countTexts() {
        int n = 0;
        while (GameResources.texts[n] != null) {
            n++;
        }
        return n;
    }
}
