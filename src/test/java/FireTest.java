import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FireTest {
    // Held fire shoots, each shot spending one ammo, with the crosshair shown; with no ammo
    // left, fire shows message 41 (text 118) once.
    @Test
    public void firingSpendsEnergyUntilItRunsOut() {
        Phone.newGame();
        assertEquals(25, Game.ammo);
        Phone.hold(Phone.FIRE, 800);
        assertTrue(Game.showCursor);
        assertTrue(Game.ammo < 24);
        Phone.walk(Phone.FIRE, 20, () -> Game.ammo == 0);
        Phone.waitFor("the player to stand", 5, () -> Game.player.state == 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the empty message", 5, () -> Game.dialogOpen);
        assertEquals(GameResources.wrapText(GameResources.texts[118], 86), GameResources.boxText);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the message to close", 5, () -> !Game.dialogOpen);
        Phone.press(Phone.FIRE);
        Phone.sleep(300);
        assertTrue(!Game.dialogOpen);
    }
}
