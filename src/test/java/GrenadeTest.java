import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GrenadeTest {
    // Key 0 throws a grenade, which flies and explodes with a shake; held, it opens the aim
    // cursor, which the direction keys move and fire throws at.
    @Test
    public void grenadesAreThrownAndExplode() {
        Phone.newGame();
        Phone.walk(Phone.RIGHT, 5, () -> Game.grenades == 2);
        Phone.sleep(300);
        Phone.press('0');
        Phone.waitFor("the throw", 3, () -> Game.grenades == 1);
        assertTrue(Game.targetX > Game.player.posX);
        Phone.waitFor("the explosion's shake", 3, () -> TileMap.spawnKind > 0);
        Phone.sleep(1500);
        int fromX = Game.player.posX;
        int fromY = Game.player.posY;
        Phone.hold('0', 900);
        assertEquals(5, Game.player.state);
        Phone.hold(Phone.DOWN, 500);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the aimed throw", 3, () -> Game.grenades == 0);
        assertTrue(Game.targetY > fromY);
        assertEquals(fromX, Game.player.posX);
    }
}
