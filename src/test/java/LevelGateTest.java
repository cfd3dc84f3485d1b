import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LevelGateTest {
    // Presses key 1 during each hint, which ends the coming level at once, until the hint of
    // level "to", which is closed with fire.
    private static void skipTo(int to) {
        while (Game.levelNumber < to - 1 || !MainCanvas.showHelp) {
            int next = Game.levelNumber + 1;
            Phone.press('1');
            Phone.waitFor("the hint of level " + next, 10, () -> MainCanvas.showHelp && Game.levelNumber == next);
        }
        Phone.press('1');
        Phone.waitFor("the hint of level " + to, 10, () -> MainCanvas.showHelp && Game.levelNumber == to);
        Phone.press(Phone.FIRE);
    }

    // Unpaid, levels 5 and 9 show the billing page and send the player back to the title menu;
    // paid (set by test code alone) they are played.
    @Test
    public void levelsFiveAndNineNeedTheirPurchase() {
        Phone.newGame();
        skipTo(5);
        Phone.waitFor("the page of level 5", 5, () -> TextPainter.active);
        Phone.press(Phone.FIRE);
        Phone.atTitle();
        assertEquals(5, GameResources.stage);
        Game.statC = 1;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.enterLevel(5);
        assertFalse(TextPainter.active);
        skipTo(9);
        Phone.waitFor("the page of level 9", 5, () -> TextPainter.active);
        Phone.press(Phone.FIRE);
        Phone.atTitle();
        Game.statA = 1;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.enterLevel(9);
        Phone.sleep(500);
        assertFalse(TextPainter.active);
        assertEquals(5, Game.state);
    }
}
