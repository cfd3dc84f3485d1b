import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FinalLevelTest {
    // The last level, bought by test code alone, ends at the lift in result 6: its score is
    // saved and the result screen shows the game's end before the title returns. Key 1 there
    // returns to the title too.
    @Test
    public void theLastLevelEndsInTheResultScreen() {
        Phone.toTitle();
        Game.statA = 1;
        Game.statC = 1;
        Phone.press(Phone.FIRE);
        Phone.waitFor("the first hint", 10, () -> MainCanvas.showHelp);
        Phone.skipTo(9);
        Phone.enterLevel(9);
        Phone.walk(Phone.RIGHT, 5, () -> Game.hostagesLeft == 0);
        Phone.walkX(32);
        Phone.walk(Phone.DOWN, 10, () -> Game.transitionTimer > 0);
        assertEquals(6, Game.levelResult);
        Phone.waitFor("the result screen", 10, () -> Game.state == 6);
        assertTrue(GameResources.progress[9] >= 70);
        Phone.atTitle();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.enterLevel(9);
        Phone.press('1');
        Phone.atTitle();
    }
}
