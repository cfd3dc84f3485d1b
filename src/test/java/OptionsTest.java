/*
 * Opens the options from the title menu and flips music and then vibration, checking each flag in
 * memory and its byte in the store's first record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {
    // Music and vibration flip on fire, show their value, are saved at once, and music off stops
    // the tune; back returns to the title menu.
    @Test
    public void togglesAreShownSavedAndMusicOffStopsTheTune() throws Exception {
        Phone.toTitle();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the options", 5, () -> Phone.menu() == 2);
        // A first start has music on; one fire press sets musicOff to 1, and sounds[0] must then
        // be out of the started state.
        assertEquals(0, Phone.field(GameResources.class, "musicOff"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("music off", 5, () -> (Integer) Phone.field(GameResources.class, "musicOff") == 1);
        assertNotEquals(Player.STARTED, GameResources.sounds[0].getState());
        assertEquals(1, savedByte(1));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("vibration on", 5, () -> (Integer) Phone.field(GameResources.class, "vibrateOff") == 0);
        assertEquals(0, savedByte(3));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the title menu", 5, () -> Phone.menu() == 0);
    }

    /**
     * Reads the whole first record and returns one byte, closing the store first; a missing store
     * or record throws, failing the test.
     */
    private static byte savedByte(int index) throws Exception {
        RecordStore store = RecordStore.openRecordStore("-DM-DieHard-", false);
        byte value = store.getRecord(1)[index];
        store.closeRecordStore();
        return value;
    }
}
