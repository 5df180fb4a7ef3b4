/*
 * Checks the menu canvas from the start: the sound prompt and its saved choice, the intro scenes
 * and skipping them, wrapping menu rows, continue and new game, the sound and vibration rows, and
 * the help and order texts. prompt builds a fresh canvas and presses fire past the logo to reach
 * the prompt at state -3. The other tests go straight to Phone.menu, which ends at state 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest {
    private static GameCanvas2 prompt() {
        GameCanvas2 canvas = Phone.freshStart();
        Phone.press(canvas, Phone.FIRE);
        assertEquals(-3, canvas.state);
        return canvas;
    }

    @Test
    public void soundPromptSavesTheChoiceAndStartsTheIntro() {
        GameCanvas2 canvas = prompt();
        // Down then fire chooses sound off: mode 0 is set and saved, and the intro starts at state
        // -2.
        Phone.press(canvas, Phone.DOWN);
        Phone.press(canvas, Phone.FIRE);
        assertEquals(-2, canvas.state);
        assertEquals(0, midlet.soundMode);
        assertEquals(0, Phone.pref()[0]);

        canvas = prompt();
        // Up then fire saves mode 1 and starts the menu music player.
        Phone.press(canvas, Phone.UP);
        Phone.press(canvas, Phone.FIRE);
        assertEquals(1, Phone.pref()[0]);
        assertEquals(Player.STARTED, GameCanvas2.player.getState());

        // With mode 2 saved first, pressing fire on the prompt without moving saves 2 again.
        midlet.soundMode = 2;
        Phone.app().saveSettings();
        canvas = prompt();
        Phone.press(canvas, Phone.FIRE);
        assertEquals(2, Phone.pref()[0]);
    }

    @Test
    public void introRunsThroughItsScenesToTheMenu() {
        GameCanvas2 canvas = prompt();
        Phone.press(canvas, Phone.FIRE);
        List<Integer> seen = new ArrayList<>();
        // Each state is recorded as it changes, with a four-minute limit because the intro plays
        // through unskipped.
        Phone.waitUntil(() -> {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != canvas.state) {
                seen.add(canvas.state);
            }
            return canvas.state == 2;
        }, 240000);
        // The scenes run -2, -1, 0 and 1, then end at the menu, state 2, with its box shown.
        assertEquals(Arrays.asList(-2, -1, 0, 1, 2), seen);
        assertTrue(canvas.boxVisible);
    }

    @Test
    public void fireSkipsTheIntro() {
        GameCanvas2 canvas = prompt();
        Phone.press(canvas, Phone.FIRE);
        // Fire during scene -1 jumps straight to the menu.
        Phone.waitUntil(() -> canvas.state == -1);
        Phone.press(canvas, Phone.FIRE);
        assertEquals(2, canvas.state);
    }

    @Test
    public void menuRowsWrapAround() {
        GameCanvas2 canvas = Phone.menu();
        assertEquals(0, canvas.optionIndex);
        // The menu rows run 0 to 6: up from 0 wraps to 6, and down from 6 wraps back to 0.
        Phone.press(canvas, Phone.UP);
        assertEquals(6, canvas.optionIndex);
        Phone.press(canvas, Phone.DOWN);
        assertEquals(0, canvas.optionIndex);
    }

    @Test
    public void continueStartsTheSavedLevel() {
        GameCanvas2 canvas = Phone.menu();
        // Continue starts the level in midlet.level, and level 2 has 3 coins.
        midlet.level = 2;
        GameScreen game = (GameScreen) Phone.choose(canvas, 0);
        Phone.waitUntil(() -> game.state == 1);
        assertEquals(3, game.totalCoins);
    }

    @Test
    public void newGameSavesLevelZeroAndStartsIt() {
        GameCanvas2 canvas = Phone.menu();
        // New game ignores the stored level 3, saves 0 and starts level 0 with its 5 coins.
        midlet.level = 3;
        GameScreen game = (GameScreen) Phone.choose(canvas, 1);
        assertEquals(0, Phone.pref()[2]);
        Phone.waitUntil(() -> game.state == 1);
        assertEquals(5, game.totalCoins);
    }

    @Test
    public void soundRowCyclesAndVibrationRowToggles() {
        GameCanvas2 canvas = Phone.menu();
        canvas.optionIndex = 2;
        int start = canvas.soundOption;
        int[] sounds = new int[3];
        // Three presses cycle the sound mode through all three values back to the start, for
        // example 2 gives 0, 1, 2; mode 0 stops the music and mode 1 plays it.
        for (int i = 0; i < 3; i++) {
            Phone.press(canvas, Phone.FIRE);
            sounds[i] = Phone.pref()[0];
            if (sounds[i] == 0) {
                assertNotEquals(Player.STARTED, GameCanvas2.player.getState());
            }
            if (sounds[i] == 1) {
                assertEquals(Player.STARTED, GameCanvas2.player.getState());
            }
        }
        assertArrayEquals(new int[] {(start + 1) % 3, (start + 2) % 3, start}, sounds);

        canvas.optionIndex = 3;
        int vibration = midlet.vibration;
        // Each press of the vibration row flips the saved value between 0 and 1.
        Phone.press(canvas, Phone.FIRE);
        assertEquals(1 - vibration, Phone.pref()[1]);
        Phone.press(canvas, Phone.FIRE);
        assertEquals(vibration, Phone.pref()[1]);
    }

    @Test
    public void helpAndOrderTextReturnToTheMenu() {
        // Row 4 opens the help form and row 6 the order form; the back command of each returns to
        // the menu at state 2.
        HelpForm help = (HelpForm) Phone.choose(Phone.menu(), 4);
        assertTrue(text(help).contains("STEROWANIE"));
        help.commandAction(help.backCommand, help);
        GameCanvas2 menu = (GameCanvas2) Phone.next(help);
        assertEquals(2, menu.state);

        HelpForm order = (HelpForm) Phone.choose(menu, 6);
        assertTrue(text(order).contains("kupić"));
        order.commandAction(order.backCommand, order);
        assertEquals(2, ((GameCanvas2) Phone.next(order)).state);
    }

    private static String text(Form form) {
        // The form's text is held in its first item, a StringItem.
        return ((StringItem) form.get(0)).getText();
    }
}
