import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {
    // With the level's map bought (set by test code alone), pausing opens the map, drawn in its
    // window, which the up and down keys scroll.
    @Test
    public void pauseShowsTheMapThatScrolls() throws Exception {
        Phone.toTitle();
        Settings.setValue("mapopen", 1);
        Phone.press(Phone.FIRE);
        Phone.enterLevel(0);
        assertTrue(Game.mapAvailable);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the map", 5, () -> (Boolean) Phone.field(Game.class, "mapOpen"));
        Phone.sleep(200);
        // Map tiles: floor grey, walls dark; the window starts at y 4, the map is 35 pixels wide.
        assertEquals(0xA0A0A0, Phone.pixel(Phone.levelScreen(), 64, 10));
        Phone.hold(Phone.DOWN, 400);
        short scrolled = (Short) Phone.field(Game.class, "mapScroll");
        assertTrue(scrolled > 0);
        Phone.hold(Phone.UP, 200);
        assertTrue((Short) Phone.field(Game.class, "mapScroll") < scrolled);
    }
}
