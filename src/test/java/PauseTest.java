/*
 * Pauses a level with the left soft key, checks that a held key no longer moves the player while
 * ticks go on, and resumes with fire. It then shows a form over the canvas, which pauses the
 * level, and checks it stays paused when the canvas returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    // The left soft key pauses with menu 7 and its first entry resumes; hiding the canvas pauses
    // the level too.
    @Test
    public void pauseAndResume() {
        Phone.newGame();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the pause menu", 5, () -> Game.paused);
        assertEquals(7, Phone.menu());
        assertFalse((Boolean) Phone.field(Game.class, "mapOpen"));
        // The rising tick count shows the loop still runs, so an unchanged position comes from the
        // pause rather than a stalled loop.
        int ticks = MainCanvas.tickCount;
        int x = Game.player.posX;
        Phone.hold(Phone.DOWN, 300);
        assertEquals(x, Game.player.posX);
        assertTrue(MainCanvas.tickCount > ticks);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level to resume", 5, () -> !Game.paused);
        Display.getDisplay(DieHard.instance).setCurrent(new Form("call"));
        Phone.waitFor("the pause on hiding", 5, () -> Game.paused && !MainCanvas.shown);
        Display.getDisplay(DieHard.instance).setCurrent(DieHard.canvas);
        Phone.waitFor("the canvas back", 5, () -> MainCanvas.shown);
        assertTrue(Game.paused);
    }
}
