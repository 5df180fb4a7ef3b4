/*
 * Checks that settings persist: a new store holds default bytes, then a menu FIRE and a saved
 * level are written out and reloaded into the midlet's static fields on a fresh start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void aNewStoreGetsTheDefaultsAndANewCanvasReadsTheSavedValues() {
        Phone.canvas();
        assertArrayEquals(new byte[] {1, 1, 0}, Phone.pref());

        GameCanvas2 menu = Phone.menu();
        menu.optionIndex = 3;
        Phone.press(menu, Phone.FIRE);
        midlet.level = 2;
        Phone.app().saveSettings();

        // Setting each field to 7 first shows the asserted values come from the saved store, not
        // leftover statics.
        midlet.soundMode = 7;
        midlet.vibration = 7;
        midlet.level = 7;
        Phone.freshStart();
        assertEquals(1, midlet.soundMode);
        assertEquals(0, midlet.vibration);
        assertEquals(2, midlet.level);
    }
}
