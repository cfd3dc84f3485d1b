import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    // Without a save record the title menu is row 0, and new game shows a hint, then level 0.
    @Test
    public void newGameStartsLevelZeroAfterTheHint() {
        Phone.toTitle();
        assertFalse(GameResources.unlocked);
        assertEquals(0, GameResources.stage);
        Phone.press(Phone.FIRE);
        Phone.enterLevel(0);
        assertEquals(0, Game.levelNumber);
        assertTrue(Game.player.active);
        assertEquals(200, Game.player.health);
    }
}
