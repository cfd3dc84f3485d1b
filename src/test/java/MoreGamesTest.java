/*
 * Picks the title's sixth entry, then waits both for the MIDlet to end and for the platform
 * request, which the emulator reports through its message listener.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MoreGamesTest {
    /**
     * Volatile because the listener sets it on an emulator thread while waitFor polls it.
     */
    private static volatile String request;

    // More games asks the platform to open the link and then ends the MIDlet.
    @Test
    public void moreGamesRequestsTheLinkAndEnds() {
        Message.addListener((level, title, text, throwable) -> request = text);
        Phone.toTitle();
        Phone.press(Phone.RIGHT, 5);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", 10, () -> MIDletBridge.getCurrentMIDlet() != DieHard.instance);
        Phone.waitFor("the platform request", 5, () -> request != null && request.endsWith("http://wap.games.example"));
        assertEquals(4, Game.state);
    }
}
