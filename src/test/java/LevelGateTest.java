import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LevelGateTest {
    // Unpaid, levels 5 and 9 show the billing page and send the player back to the title menu;
    // paid (set by test code alone) they are played.
    @Test
    public void levelsFiveAndNineNeedTheirPurchase() {
        Phone.newGame();
        Phone.skipTo(5);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the page of level 5", 5, () -> TextPainter.active);
        Phone.press(Phone.FIRE);
        Phone.atTitle();
        assertEquals(5, GameResources.stage);
        Game.statC = 1;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.enterLevel(5);
        assertFalse(TextPainter.active);
        Phone.skipTo(9);
        Phone.press(Phone.FIRE);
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
