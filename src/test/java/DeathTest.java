import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathTest {
    // Takes the supplies that the key sequence lets the held star key give, then hurts the player
    // with his own grenades, thrown at the wall above him, until he dies.
    private static void blowUp() {
        Phone.hold('*', 6000);
        Phone.waitFor("the held star's supplies", 2, () -> Game.grenades == 15);
        Phone.press(Phone.UP);
        while (Game.player.state != 9) {
            int health = Game.player.health;
            Phone.press('0');
            Phone.waitFor("the blast", 5, () -> Game.player.health < health);
        }
    }

    // With lives left a death by blast costs a life and replays the level (result 4); without,
    // it ends in the result screen (result 3), which fire shortens, and then the title.
    @Test
    public void deathReplaysTheLevelThenEndsTheGame() {
        Phone.toTitle();
        for (char key : "39626483".toCharArray()) {
            Phone.press(key);
        }
        Phone.press(Phone.LEFT, 5);
        Phone.press(Phone.FIRE);
        Phone.enterLevel(0);
        assertEquals(3, Game.lives);
        blowUp();
        assertEquals(4, Game.levelResult);
        assertEquals(2, Game.lives);
        Phone.enterLevel(0);
        Game.lives = 0;
        blowUp();
        assertEquals(3, Game.levelResult);
        Phone.waitFor("the result screen", 10, () -> Game.state == 6);
        Phone.press(Phone.FIRE, 2);
        Phone.atTitle();
    }
}
