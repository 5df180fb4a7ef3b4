/*
 * Checks the pause menu and sound. The pause menu freezes the frame count, and its rows resume,
 * switch effects or go back to the menu. Music and effects follow sfxOn, key 1 and whether the
 * screen is shown, and a hit vibrates only with vibration set to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class PauseAndSoundTest {
    @Test
    public void pauseMenuFreezesTheWorldAndItsRowsResumeSwitchSoundAndLeave() {
        GameScreen game = Phone.play(0);
        // The right soft key opens the pause menu, and 300 ms pass with no new frame.
        Phone.tap(game, Phone.RIGHT_SOFT);
        assertTrue(game.inMenu);
        int frame = GameScreen.frameCounter;
        Phone.sleep(300);
        assertEquals(frame, GameScreen.frameCounter);

        // Fire on row 0 resumes play.
        Phone.press(game, Phone.FIRE);
        assertFalse(game.inMenu);
        Phone.waitUntil(() -> GameScreen.frameCounter > frame);

        Phone.tap(game, Phone.RIGHT_SOFT);
        int mode = midlet.sfxOn;
        // Row 1 flips sfxOn between 0 and 1 and closes the menu.
        Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.FIRE);
        Phone.waitUntil(() -> game.pendingAction == -1);
        assertEquals(1 - mode, midlet.sfxOn);
        assertFalse(game.inMenu);

        Phone.tap(game, Phone.RIGHT_SOFT);
        // Up stays on row 0; two downs reach row 2, where fire shows the menu canvas at state 2.
        Phone.press(game, Phone.UP);
        assertEquals(0, game.menuCursor);
        Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.DOWN);
        assertEquals(2, game.menuCursor);
        game.keyPressed(Phone.FIRE);
        assertEquals(2, ((GameCanvas2) Phone.next(game)).state);
    }

    @Test
    public void musicAndEffectsFollowTheSoundMode() {
        GameScreen game = Phone.play(0);
        assertEquals(0, midlet.sfxOn);
        // With sfxOn at 0, player 0 plays music.
        Phone.waitUntil(() -> game.players[0].getState() == Player.STARTED);

        // Key 1 sets sfxOn to 1 and stops that music.
        Phone.tap(game, Phone.KEY1);
        assertEquals(1, midlet.sfxOn);
        assertNotEquals(Player.STARTED, game.players[0].getState());
        // a coin (effect 3) and a hit (effect 5) in one frame: 5 comes first in soundIds
        Phone.waitUntil(() -> {
            // Setting the flags on every poll keeps them raised until effect player 5 has started.
            GameScreen.eventFlags |= 8 | 0x20;
            return game.players[5].getState() == Player.STARTED;
        });
        assertNotEquals(Player.STARTED, game.players[3].getState());

        Phone.tap(game, Phone.KEY1);
        Phone.waitUntil(() -> game.players[0].getState() == Player.STARTED);
        // Showing another screen pauses the game (inMenu) and stops the music; showing the game
        // again restarts it.
        Display display = Display.getDisplay(Phone.app());
        display.setCurrent(new Form("-"));
        Phone.waitUntil(() -> game.inMenu && game.players[0].getState() != Player.STARTED);
        display.setCurrent(game);
        Phone.waitUntil(() -> game.players[0].getState() == Player.STARTED);
    }

    private static void hit(GameScreen game, int healthAfter) {
        // Each hit starts with no invulnerability so that it lands, and two more frames pass
        // before the vibration flag is read.
        GameScreen.invulnerableTimer = 0;
        Phone.throwAtPlayer();
        Phone.waitUntil(() -> GameScreen.health == healthAfter);
        Phone.frames(2);
    }

    @Test
    public void aHitVibratesOnlyWithVibrationOn() {
        GameScreen game = Phone.play(0);
        Phone.frames(3);
        // Vibration 1 gives no vibrate, while vibration 0 does.
        midlet.vibration = 1;
        hit(game, 2);
        assertFalse(game.vibrate);
        midlet.vibration = 0;
        hit(game, 1);
        assertTrue(game.vibrate);
    }
}
