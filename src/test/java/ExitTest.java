import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    // Exit runs state 7, and the MIDlet ends: the emulator's launcher takes over.
    @Test
    public void exitEndsTheMidlet() {
        Phone.toTitle();
        Phone.press(Phone.RIGHT, 4);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", 10, () -> MIDletBridge.getCurrentMIDlet() != DieHard.instance);
        assertEquals(7, Game.state);
    }
}
