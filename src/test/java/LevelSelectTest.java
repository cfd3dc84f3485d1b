import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectTest {
    // Once a level is cleared, the title's first entry lists the unlocked levels from the last
    // one down, back returns to the title menu, and choosing one starts it.
    @Test
    public void continueListsUnlockedLevelsAndStartsTheChosenOne() {
        Phone.newGame();
        Phone.finishLevel();
        Phone.enterLevel(1);
        Phone.quitLevel();
        assertEquals(1, Phone.menu());
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level list", 5, () -> Phone.menu() == 10);
        assertArrayEquals(new short[] {52, 50, 119, 1, 119, 0}, ((short[][]) Phone.field(GameResources.class, "menuTable"))[10]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the title menu", 5, () -> Phone.menu() == 1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level list", 5, () -> Phone.menu() == 10);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.enterLevel(0);
        assertEquals(0, Game.levelNumber);
    }
}
