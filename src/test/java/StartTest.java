/*
 * Checks start-up screens: the first canvas reaches state -3 alone after over 1.5 seconds; a
 * canvas shown by showScreen(3) starts at -4 and FIRE moves it to -3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoLeadsToTheSoundPromptByWaitingAndByAKey() {
        midlet app = Phone.app();
        GameCanvas2 first = Phone.canvas();
        long shown = System.currentTimeMillis();
        Phone.waitUntil(() -> first.state == -3);
        assertEquals(true, System.currentTimeMillis() - shown > 1500);

        first.running = false;
        app.showScreen(3);
        // Waiting for the screen to change ensures canvas() returns the new one, not first.
        Phone.waitUntil(() -> Phone.screen() != first);
        GameCanvas2 second = Phone.canvas();
        assertEquals(-4, second.state);
        Phone.press(second, Phone.FIRE);
        assertEquals(-3, second.state);
    }
}
