import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {
    // Touching a pickup gives what it holds, counts an item, slides in its HUD item, and it is
    // gone for good: its map entry stays spent.
    @Test
    public void pickupsGiveTheirItemAndAreGone() {
        Phone.newGame();
        Actor grenades = Phone.actorOfType(33);
        byte layer = grenades.spawnLayer;
        byte index = grenades.spawnIndex;
        Phone.waitFor("the HUD items to leave after the level's start", 10, () -> GameResources.menuState[1] == 4);
        Phone.walk(Phone.RIGHT, 5, () -> Game.grenades == 2);
        assertEquals(1, Game.itemsCollected);
        assertTrue(GameResources.menuState[1] == 0 || GameResources.menuState[1] == 3);
        assertEquals(2, GameResources.menuValue[1]);
        assertNull(Phone.actorOfType(33));
        assertEquals(1, TileMap.layerData[layer][index + 2]);
        int ammo = Game.ammo;
        Phone.walkX(28);
        Phone.walk(Phone.DOWN, 5, () -> Game.ammo > ammo);
        assertEquals(ammo + Game.maxAmmo, Game.ammo);
        assertEquals(2, Game.itemsCollected);
    }
}
