import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {
    // Behind the door an enemy spots the player, chases and hurts him, and dies when shot; once
    // it is out of the view its map entry is spent, so it never comes back.
    @Test
    public void anEnemySpotsHurtsAndDiesForGood() {
        Phone.newGame();
        Phone.walkY(56);
        Phone.walk(Phone.RIGHT, 10, () -> Game.timesSpotted == 1);
        Actor enemy = Phone.actorOfType(18);
        byte layer = enemy.spawnLayer;
        byte index = enemy.spawnIndex;
        Phone.waitFor("the enemy to hurt the player", 20, () -> Game.hitsTaken > 0);
        assertTrue(Game.player.health < 200);
        Phone.walk(Phone.FIRE, 10, () -> (enemy.flags & 0x40) != 0);
        assertEquals(1, Game.kills);
        assertTrue(Game.hasKey);
        Phone.walkX(48);
        Phone.walk(Phone.DOWN, 20, () -> Game.player.posY > 200);
        Phone.waitFor("the dead enemy to leave the map", 5, () -> TileMap.layerData[layer][index + 2] == -1);
        Phone.walk(Phone.UP, 20, () -> Game.player.posY < 60);
        Phone.sleep(500);
        assertNull(Phone.actorOfType(18));
    }
}
