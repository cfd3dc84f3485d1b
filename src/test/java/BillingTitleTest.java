import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BillingTitleTest {
    // The title's billing entry shows the page, and a key returns to the title menu.
    @Test
    public void theBillingPageReturnsToTheTitle() {
        Phone.toTitle();
        Phone.press(Phone.RIGHT, 6);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the billing page", 5, () -> TextPainter.active);
        assertEquals(0x000000, Phone.pixel(Phone.screen(), 2, 126));
        Phone.press(Phone.FIRE);
        Phone.atTitle();
        assertEquals(0, Phone.menu());
        assertEquals(0, Game.statA + Game.statB + Game.statC);
    }
}
