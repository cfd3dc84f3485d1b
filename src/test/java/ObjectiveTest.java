import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjectiveTest {
    // Standing at the bomb fills the bar until it is defused; the last objective sets flagBombs,
    // and with both flags the lift ends the level in success, so the next one starts.
    @Test
    public void theLastObjectiveAndTheLiftClearTheLevel() {
        Phone.newGame();
        Phone.finishLevel();
        Phone.enterLevel(1);
        assertEquals(1, Game.bombsLeft);
        Phone.walkY(56);
        Phone.sleep(500);
        assertEquals(0, Game.transitionTimer);
        Phone.walkY(24);
        Phone.walk(Phone.RIGHT, 5, () -> Game.showProgressBar);
        Phone.waitFor("the bomb to be defused", 5, () -> Game.bombsLeft == 0);
        assertTrue(!Game.showProgressBar);
        int both = Game.flagBombs | Game.flagHostages;
        assertEquals(both, Game.playerFlags & both);
        Phone.walkX(32);
        Phone.walk(Phone.DOWN, 5, () -> Game.transitionTimer > 0);
        assertEquals(0, Game.levelResult);
        Phone.waitFor("the hint of level 2", 10, () -> MainCanvas.showHelp && Game.levelNumber == 2);
        assertEquals(2, GameResources.stage);
    }
}
