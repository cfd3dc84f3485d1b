import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelLoadTest {
    // Level 0's map is drawn around the player, who walks with the direction keys and is
    // stopped by the wall at the top of the room; outside the map counts as solid too. A sprite
    // partly off the left edge shows the part that is on screen, and key 1 walks up-left.
    @Test
    public void levelLoadsAndThePlayerWalksUntilAWall() throws Exception {
        Phone.toTitle();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the first hint", 10, () -> MainCanvas.showHelp);
        // The hint screen draws no frames, so the test can draw one: frame 7, 14 pixels wide
        // around its anchor at 7, at x 40 and at x -2.
        Image whole = Image.createImage(128, 128);
        Image cut = Image.createImage(128, 128);
        GameResources.drawFrame(whole.getGraphics(), 7, 0, 40, 50);
        GameResources.drawFrame(cut.getGraphics(), 7, 0, -2, 50);
        for (int x = 0; x < 20; x++) {
            assertEquals(Phone.pixel(whole, x + 42, 50), Phone.pixel(cut, x, 50));
        }
        Phone.enterLevel(0);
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
        int x = Game.player.posX;
        Phone.hold('1', 300);
        assertTrue(Game.player.posX < x);
        assertTrue(Game.levelActive && Game.levelNumber == 0 && !MainCanvas.showHelp);
    }
}
