import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelLoadTest {
    // Level 0's map is drawn around the player, who walks with the direction keys and is
    // stopped by the wall at the top of the room; outside the map counts as solid too.
    @Test
    public void levelLoadsAndThePlayerWalksUntilAWall() throws Exception {
        Phone.newGame();
        Image screen = Phone.levelScreen();
        assertEquals(0x606048, Phone.pixel(screen, 44, 80));
        assertEquals(0x282828, Phone.pixel(screen, 4, 4));
        assertEquals(24, Game.player.posX);
        Phone.hold(Phone.RIGHT, 300);
        assertTrue(Game.player.posX > 26);
        Phone.walk(Phone.UP, 5, () -> Game.player.posY < 14);
        Phone.hold(Phone.UP, 500);
        assertEquals(11, Game.player.posY);
        // Tiles: floor, wall, and outside the map on each side, which counts as solid.
        assertFalse(Actor.tileBlocked(24, 24, 0, 0));
        assertTrue(Actor.tileBlocked(24, 24, 0, -20));
        assertTrue(Actor.tileBlocked(0, 24, -1, 0));
        assertTrue(Actor.tileBlocked(TileMap.mapWidth * 8, 24, 0, 0));
        assertTrue(Actor.tileBlocked(24, TileMap.mapHeight * 8, 0, 0));
    }
}
