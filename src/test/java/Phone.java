import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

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
        waitUntil(condition, 60000);
    }

    static void waitUntil(BooleanSupplier condition, long limit) {
        long end = System.currentTimeMillis() + limit;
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

    static Displayable next(Displayable old) {
        waitUntil(() -> screen() != old && screen() != null);
        return screen();
    }

    /** A new canvas that starts with the logo, as after the MIDlet's start. */
    static GameCanvas2 freshStart() {
        midlet app = app();
        stop(screen());
        Displayable old = screen();
        GameCanvas2.setResumed(false);
        app.showScreen(3);
        return (GameCanvas2) next(old);
    }

    /** The main menu, reached through the logo, the sound prompt (sound on) and a skipped intro. */
    static GameCanvas2 menu() {
        GameCanvas2 canvas = freshStart();
        press(canvas, FIRE);
        waitUntil(() -> canvas.state == -3);
        press(canvas, FIRE);
        press(canvas, FIRE);
        assertState(2, canvas.state);
        return canvas;
    }

    /** Chooses a main menu row and waits for the screen it opens. */
    static Displayable choose(GameCanvas2 canvas, int row) {
        canvas.optionIndex = row;
        canvas.keyPressed(FIRE);
        return next(canvas);
    }

    /** Starts the given level from the menu's "continue" row and waits until it is played. */
    static GameScreen play(int level) {
        GameCanvas2 canvas = menu();
        midlet.level = (byte) level;
        GameScreen game = (GameScreen) choose(canvas, 0);
        waitUntil(() -> game.state == 1 && GameScreen.frameCounter > 2);
        return game;
    }

    private static void stop(Displayable screen) {
        if (screen instanceof GameCanvas2) {
            ((GameCanvas2) screen).running = false;
            ((GameCanvas2) screen).state = 2;
            // its loop closes the menu music when it ends, so that must come before a new canvas
            sleep(300);
        } else if (screen instanceof GameScreen) {
            ((GameScreen) screen).menuCursor = 2;
            ((GameScreen) screen).running = false;
            stop(next(screen));
        }
    }

    private static void assertState(int expected, int actual) {
        if (expected != actual) {
            throw new AssertionError("state " + actual + ", expected " + expected);
        }
    }

    /** Waits until the game has run the given number of frames, or its world stands still. */
    static void frames(int count) {
        int end = GameScreen.frameCounter + count;
        waitUntil(() -> GameScreen.frameCounter >= end || frozen());
    }

    private static boolean frozen() {
        Displayable screen = screen();
        return screen instanceof GameScreen && (((GameScreen) screen).state == 100 || ((GameScreen) screen).inMenu);
    }

    /** Holds a key on the game for the given number of frames. */
    static void hold(GameScreen game, int key, int count) {
        game.keyPressed(key);
        frames(count);
        game.keyReleased(key);
        frames(1);
    }

    /** The player's highest position (least y) over the given number of frames. */
    static int highestWithin(int count) {
        int top = GameScreen.playerPixelY;
        for (int i = 0; i < count; i++) {
            frames(1);
            top = Math.min(top, GameScreen.playerPixelY);
        }
        return top;
    }

    /** Presses a key that the game queues as an action, and waits until it is handled. */
    static void tap(GameScreen game, int key) {
        game.keyPressed(key);
        waitUntil(() -> game.pendingAction == -1);
        game.keyReleased(key);
        sleep(150);
    }

    /**
     * Presses a key on the message screen or the pause menu, where the world and its frame count
     * stand still, and waits until the game has handled it.
     */
    static void press(GameScreen game, int key) {
        game.keyPressed(key);
        waitUntil(() -> !game.keyHeld);
        sleep(100);
        game.keyReleased(key);
    }

    /** An enemy's straight shot (type 13, flying left) thrown at the player from his right. */
    static void throwAtPlayer() {
        GameScreen.spawnProjectile(GameScreen.playerPixelX + 30, GameScreen.playerPixelY + 20, 13, false);
    }

    /** Puts the player at a pixel position (top-left of his 12 x 48 outline), at rest. */
    static void place(GameScreen game, int x, int y) {
        // the game thread may be inside a frame, so the move is repeated until it holds
        for (int attempt = 0; attempt < 3 && Math.abs(GameScreen.playerPixelX - x) + Math.abs(GameScreen.playerPixelY - y) > 2; attempt++) {
            game.velocityX = 0;
            game.velocityY = 0;
            game.playerX = x * 85;
            game.playerY = y * 85;
            GameScreen.playerPixelX = x;
            GameScreen.playerPixelY = y;
            frames(1);
        }
        frames(1);
    }

    /** The settings record as saved: soundMode, vibration, level. */
    static byte[] pref() {
        try {
            RecordStore store = RecordStore.openRecordStore("pref", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses a key on the menu canvas and waits until its loop has handled it. */
    static void press(GameCanvas2 canvas, int key) {
        canvas.keyPressed(key);
        waitUntil(() -> !canvas.keyDown);
    }
}
