import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {
    // Help and about show their scrolling pages; down scrolls while the down arrow shows, and back
    // returns to the title menu.
    @Test
    public void pagesScrollAndGoBack() {
        Phone.toTitle();
        Phone.press(Phone.RIGHT, 3);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the help page", 5, () -> Phone.menu() == 3);
        assertEquals(51, GameResources.menuKind);
        Phone.screen();
        assertTrue(GameResources.showDownArrow);
        Phone.hold(Phone.DOWN, 400);
        Phone.screen();
        assertTrue((Integer) Phone.field(GameResources.class, "scrollPos") < 0);
        assertTrue(GameResources.showUpArrow);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the title menu", 5, () -> Phone.menu() == 0);
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the about page", 5, () -> Phone.menu() == 4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the title menu", 5, () -> Phone.menu() == 0);
    }
}
