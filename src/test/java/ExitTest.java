/*
 * Choosing row 5 of the main menu ends the MIDlet: the emulator's current MIDlet changes and
 * midlet.started becomes false.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitRowEndsTheMidlet() {
        midlet app = Phone.app();
        GameCanvas2 menu = Phone.menu();
        menu.optionIndex = 5;
        menu.keyPressed(Phone.FIRE);
        Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != app);
        assertFalse(midlet.started);
    }
}
