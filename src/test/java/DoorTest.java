import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DoorTest {
    // A locked door blocks the way and says so once; with the key it opens and lets the player
    // through.
    @Test
    public void aLockedDoorOpensOnlyWithTheKey() {
        Phone.newGame();
        Phone.walkX(48);
        Phone.hold(Phone.DOWN, 3000);
        assertEquals(101, Game.player.posY);
        Phone.waitFor("the locked door's message", 5, () -> Game.dialogOpen);
        assertEquals(GameResources.wrapText(GameResources.texts[67], 86), GameResources.boxText);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the message to close", 5, () -> !Game.dialogOpen);
        Phone.walkY(52);
        Phone.walk(Phone.RIGHT, 5, () -> Game.hasKey);
        Phone.walkX(48);
        Phone.walk(Phone.DOWN, 10, () -> Game.player.posY > 120);
        assertTrue(!Actor.tileBlocked(48, 108, 0, 0));
    }
}
