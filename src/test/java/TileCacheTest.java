import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TileCacheTest {
    // As the camera follows the player right across the floor, the tile cache moves its ring
    // offset one tile at a time, wrapping at 136, and the screen still shows the map's tiles.
    @Test
    public void theTileCacheWrapsAsTheCameraScrolls() throws Exception {
        Phone.newGame();
        Phone.walkY(56);
        Phone.walk(Phone.RIGHT, 25, () -> TileMap.cameraX >= 140);
        Phone.sleep(300);
        int camera = TileMap.cameraX;
        assertEquals((camera >> 3 << 3) % 136, TileMap.scrollX);
        Image screen = Phone.levelScreen();
        // Map column 22 is a wall, except for the gap at rows 6 and 7; column 23 is floor.
        int wallX = 22 * 8 + 3 - camera;
        assertEquals(0x282828, Phone.pixel(screen, wallX, 4 * 8 + 3 - TileMap.cameraY));
        assertEquals(0x505050, Phone.pixel(screen, wallX + 8, 4 * 8 + 3 - TileMap.cameraY));
    }
}
