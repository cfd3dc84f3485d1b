/*
 * Skips level 0 with key 1, then checks the saved state both in memory and in the first record of
 * the game's record store, and that level 1's frame is drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelEndTest {
    // A cleared level saves its score and the new stage and loads the next level.
    @Test
    public void aClearedLevelSavesAndLoadsTheNext() throws Exception {
        Phone.newGame();
        Phone.finishLevel();
        Phone.enterLevel(1);
        assertEquals(1, GameResources.stage);
        assertTrue(GameResources.unlocked);
        assertTrue(GameResources.progress[0] >= 70);
        // Opened with create set to false, so a store the game never wrote throws and fails the
        // test.
        RecordStore store = RecordStore.openRecordStore("-DM-DieHard-", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(1, record[0]);
        assertEquals(1, record[9]);
        assertEquals(GameResources.progress[0], record[21]);
        assertEquals(0x586070, Phone.pixel(Phone.levelScreen(), 100, 100));
    }
}
