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
        midlet.hardMode = 2;
        Phone.app().saveSettings();

        midlet.version = 7;
        midlet.level = 7;
        midlet.hardMode = 7;
        Phone.freshStart();
        assertEquals(1, midlet.version);
        assertEquals(0, midlet.level);
        assertEquals(2, midlet.hardMode);
    }
}
