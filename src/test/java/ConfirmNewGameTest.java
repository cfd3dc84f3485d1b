/*
 * Drives the game through simulated key presses to check the new-game question. It first earns
 * saved progress by finishing level 0 and leaving level 1, then answers the question once each
 * way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfirmNewGameTest {
    // With saved progress, new game asks first: back keeps the progress, yes clears it, and the
    // map setting, and starts level 0.
    @Test
    public void newGameOverProgressAsksFirst() {
        Phone.newGame();
        Phone.finishLevel();
        Phone.enterLevel(1);
        Phone.quitLevel();
        assertTrue(GameResources.unlocked);
        // Gives the map setting a nonzero value, so the last check can show that confirming resets
        // it to 0.
        Settings.setValue("mapopen", 3);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the question", 5, () -> Phone.menu() == 8);
        // The right soft key backs out of question menu 8, and the stage stays 1 from the finished
        // level.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the title menu again", 5, () -> Phone.menu() == 1);
        assertTrue(GameResources.unlocked);
        assertEquals(1, GameResources.stage);
        assertEquals(4, Game.state);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the question", 5, () -> Phone.menu() == 8);
        // Fire answers yes, so level 0 starts.
        Phone.press(Phone.FIRE);
        Phone.enterLevel(0);
        assertFalse(GameResources.unlocked);
        assertEquals(0, GameResources.stage);
        assertEquals(0, Settings.getInt("mapopen"));
    }
}
