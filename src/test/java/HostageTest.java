import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HostageTest {
    // Freeing a hostage counts hostagesLeft down and a rescue, and the hostage's message gives its
    // item through the right soft key.
    @Test
    public void freeingAHostageCountsAndItsMessageGivesAnItem() {
        Phone.newGame();
        Phone.walkX(68);
        Phone.walk(Phone.DOWN, 10, () -> Game.hostagesLeft == 1);
        assertEquals(1, Game.rescues);
        Phone.waitFor("the hostage's message", 5, () -> Game.dialogOpen);
        assertEquals(GameResources.wrapText(GameResources.texts[68], 86), GameResources.boxText);
        assertEquals(65, GameResources.titleId);
        assertEquals(0, Game.bonusC);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the message to close", 5, () -> !Game.dialogOpen);
        assertEquals(1, Game.bonusC);
        assertEquals(0, Game.playerFlags & Game.flagHostages);
    }
}
