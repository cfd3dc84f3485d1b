import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class AlertTest {
    // A level's first alert comes after 256 ticks and waits for the right soft key, which shows
    // its message instead of the shop.
    @Test
    public void theLevelAlertWaitsForTheRightSoftKey() {
        Phone.newGame();
        Phone.finishLevel();
        Phone.enterLevel(1);
        Phone.waitFor("the alert", 15, () -> Game.pendingAlert);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the alert's message", 5, () -> Game.dialogOpen);
        assertFalse(TextPainter.active);
        assertEquals(GameResources.wrapText(GameResources.texts[79], 86), GameResources.boxText);
        assertEquals(64, GameResources.titleId);
    }
}
