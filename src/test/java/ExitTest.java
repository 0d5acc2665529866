/*
 * Presses key 54 until main menu selection 5 is reached, at most six times, then key 53, and waits
 * until the MIDlet is no longer current.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitItemEndsTheMidlet() {
        GameHost.boot();
        assertEquals(GameMidlet.instance, MIDletBridge.getCurrentMIDlet());
        for (int i = 0; i < 6 && MainGameCanvas.mainMenuSelection != 5; i++) {
            GameHost.key(54);
        }
        GameHost.key(53);
        GameHost.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance);
    }
}
