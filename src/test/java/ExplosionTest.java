import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExplosionTest {
    // A grenade thrown at an enemy explodes: the blast kills it, counting a kill by grenade,
    // shakes the screen, and its pieces end by clearing themselves. With only two of the 48 actor
    // slots free, a second blast fills them and ends as usual.
    @Test
    public void theBlastKillsTheEnemyAndClearsItself() {
        Phone.newGame();
        Phone.walk(Phone.RIGHT, 5, () -> Game.grenades == 2);
        Phone.walkY(56);
        Phone.walk(Phone.RIGHT, 10, () -> Game.timesSpotted == 1);
        Phone.press('0');
        Phone.waitFor("the shake", 3, () -> TileMap.spawnKind > 0);
        Phone.waitFor("the kill", 2, () -> Game.blastKills == 1);
        assertEquals(1, Game.kills);
        Phone.sleep(1000);
        for (int i = 0; i < 48; i++) {
            Animator pieces = TileMap.actors[i].legsAnim;
            assertTrue(!TileMap.actors[i].active || pieces.frameId < 54 || pieces.frameId > 56);
        }
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the pause menu", 5, () -> Game.paused);
        int free = 0;
        for (int i = 0; i < 48; i++) {
            free += TileMap.actors[i].active ? 0 : 1;
        }
        for (; free > 2; free--) {
            TileMap.spawnActor(32, 8, 8, -1, -1, false);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level to resume", 5, () -> !Game.paused);
        Phone.press('0');
        Phone.waitFor("the throw", 3, () -> Game.grenades == 0);
        Phone.waitFor("the second blast to end", 3, () -> Game.targetX == -1);
    }
}
