/*
 * Row 3 of the pause menu, three downs from row 0, ends the MIDlet, which shows as the emulator's
 * current MIDlet changing.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseQuitTest {
    @Test
    public void quitRowOfThePauseMenuEndsTheMidlet() {
        midlet app = Phone.app();
        GameScreen game = Phone.play(0);
        Phone.tap(game, Phone.RIGHT_SOFT);
        for (int i = 0; i < 3; i++) {
            Phone.press(game, Phone.DOWN);
        }
        game.keyPressed(Phone.FIRE);
        Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != app);
    }
}
