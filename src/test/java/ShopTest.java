import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ShopTest {
    // The right soft key in a level shows the billing page full screen; a key closes it with
    // nothing bought, and the status panel follows with the level's real counts: its second page
    // lists the conditions with their marks.
    @Test
    public void theShopSellsNothingAndTheStatusPanelFollows() throws Exception {
        Phone.newGame();
        Phone.walk(Phone.RIGHT, 5, () -> Game.itemsCollected == 1);
        int ammo = Game.ammo;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the billing page", 5, () -> TextPainter.active);
        Image page = Phone.screen();
        assertEquals(0x000000, Phone.pixel(page, 2, 126));
        assertEquals(0x000000, Phone.pixel(page, 126, 100));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the page to close", 5, () -> !TextPainter.active);
        assertEquals(0, Game.statA + Game.statB + Game.statC);
        assertEquals(ammo, Game.ammo);
        assertTrue(Game.inMenu);
        Phone.sleep(300);
        assertEquals(0x222222, Phone.pixel(Phone.levelScreen(), 5, 50));
        assertFalse(Game.menuToggle);
        Phone.press('*');
        assertTrue(Game.menuToggle);
        assertEquals(GameResources.texts[131] + "|} 1/2", Game.goalText(Game.goalA));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the panel to close", 5, () -> !Game.inMenu);
    }
}
