import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeySequenceTest {
    // The key sequence on the title makes the pause menu row 9, whose last entry skips the level,
    // and lets key 1 end the level.
    @Test
    public void sequenceAddsSkipLevelToThePauseMenu() {
        Phone.toTitle();
        for (char key : "3962648".toCharArray()) {
            Phone.press(key);
        }
        assertFalse(Game.sequenceComplete);
        Phone.press('3');
        assertTrue(Game.sequenceComplete);
        Phone.press(Phone.LEFT, 4);
        Phone.press(Phone.FIRE);
        Phone.enterLevel(0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the pause menu", 5, () -> Game.paused);
        assertEquals(9, Phone.menu());
        Phone.press(Phone.RIGHT, 3);
        Phone.press(Phone.FIRE);
        Phone.enterLevel(1);
        assertEquals(1, GameResources.stage);
        Phone.press('1');
        Phone.enterLevel(2);
    }
}
