import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExplosionTest {
    // A grenade thrown at an enemy explodes: the blast kills it, counting a kill by grenade,
    // shakes the screen, and its pieces end by clearing themselves.
    @Test
    public void theBlastKillsTheEnemyAndClearsItself() {
        Phone.newGame();
        Phone.walk(Phone.RIGHT, 5, () -> Game.bonusD == 2);
        Phone.walkY(56);
        Phone.walk(Phone.RIGHT, 10, () -> Game.potionLevel == 1);
        Phone.press('0');
        Phone.waitFor("the shake", 3, () -> TileMap.spawnKind > 0);
        Phone.waitFor("the kill", 2, () -> Game.bowLevel == 1);
        assertEquals(1, Game.swordLevel);
        Phone.sleep(1000);
        for (int i = 0; i < 48; i++) {
            Animator pieces = TileMap.actors[i].legsAnim;
            assertTrue(!TileMap.actors[i].active || pieces.frameId < 54 || pieces.frameId > 56);
        }
    }
}
