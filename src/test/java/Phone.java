import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: runs the real MIDlet in MicroEmulator's Headless host, once per test JVM, and
 * presses keys on the screen it shows. Key codes are those of MicroEmulator's default device.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
    static final int STAR = '*', KEY1 = '1';

    private static midlet app;

    private Phone() {
    }

    static synchronized midlet app() {
        if (app == null) {
            Thread host = new Thread(() -> Headless.main(
                    new String[] {"--rms", "memory", "--appclassloader", "system", "midlet"}));
            host.setDaemon(true);
            host.start();
            waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof midlet && screen() != null);
            app = (midlet) MIDletBridge.getCurrentMIDlet();
        }
        return app;
    }

    static Displayable screen() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static GameCanvas2 canvas() {
        app();
        waitUntil(() -> screen() instanceof GameCanvas2);
        return (GameCanvas2) screen();
    }

    /** Polls with a generous limit, since the machines are shared and slow at times. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses a key on the menu canvas and waits until its loop has handled it. */
    static void press(GameCanvas2 canvas, int key) {
        canvas.keyPressed(key);
        waitUntil(() -> !canvas.keyDown);
    }
}
