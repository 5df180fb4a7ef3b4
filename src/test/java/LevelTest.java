/*
 * Checks level loading and progress: a new game's first level and its drawn HUD, a hand-built
 * level file that drops the player from a shared screen, and completing a level by its last coin
 * or by ten star presses. It also covers saving the next level, going back to the menu after the
 * last level or a lost game, and level 1's hidden pupils. Tests reach levels through Phone's menu
 * helpers, then read GameScreen fields and the saved settings record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelTest {
    @Test
    public void newGameLoadsLevelZeroWithItsHud() {
        GameScreen game = (GameScreen) Phone.choose(Phone.menu(), 1);
        // State 0 is the loading phase, seen before play state 1 begins.
        Phone.waitUntil(() -> game.state == 0);
        Phone.waitUntil(() -> game.state == 1 && GameScreen.frameCounter > 2);
        // Loading progress ends at 24 once the level is running.
        assertEquals(24, game.loadingProgress);
        assertEquals(5, game.totalCoins);
        assertEquals(0, game.collectedCoins);
        assertEquals(2, GameScreen.lives);
        assertEquals(3, GameScreen.health);

        // the host's flushGraphics shows a frame through paint: the HUD's coin icon is on it
        Image shown = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(shown.getGraphics());
        int[] pixel = new int[1];
        shown.getRGB(pixel, 0, 1, 5, 5, 1, 1);
        // getRGB returns ARGB, so the alpha byte is masked off before comparing the pixel at (5,
        // 5).
        assertEquals(0xF0DC28, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void aStartInASharedScreenDropsThePlayerOntoTheFloorBelow() throws Exception {
        // a level of two screens, one above the other: the upper one shared and blank with the
        // start point, the lower one with a floor of tile 0 in its last row
        byte[] cells = new byte[402];
        Arrays.fill(cells, 0, 302, (byte) -86);
        cells[200] = 0;
        cells[201] = 1;
        Arrays.fill(cells, 302, 392, (byte) -1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream level = new DataOutputStream(bytes);
        level.write(new byte[] {1, 2, 10, 10});
        level.write(cells);
        level.writeInt(0);
        level.writeInt(1);
        level.writeByte(0);
        // The start point is written as 48 * 32 / 24 = 64 and 24 * 32 / 24 = 32; the test expects
        // it back as pixel x 48.
        level.writeInt(48 * 32 / 24);
        level.writeInt(24 * 32 / 24);
        // test classes come first on the class path, so this file stands in for level 3
        File file = new File(new File(LevelTest.class.getResource("LevelTest.class").toURI()).getParentFile(), "lev3.bin");
        Files.write(file.toPath(), bytes.toByteArray());
        try {
            Phone.play(3);
            // The player falls from the start to the lower screen's floor, 240 px below the usual
            // floor y of 167.
            Phone.waitUntil(() -> GameScreen.playerPixelY == 240 + 167);
            assertEquals(48, GameScreen.playerPixelX);
        } finally {
            file.delete();
        }
    }

    /** Walks onto the last coin of the level from a little to its left. */
    private static void takeLastCoin(GameScreen game, int coinX) {
        // Setting collected to one short of the total makes the next coin complete the level,
        // which shows as state 2.
        game.collectedCoins = game.totalCoins - 1;
        Phone.place(game, coinX - 14, 167);
        game.keyPressed(Phone.RIGHT);
        Phone.waitUntil(() -> game.state == 2);
        game.keyReleased(Phone.RIGHT);
    }

    @Test
    public void lastCoinCompletesTheLevelAndFireStartsTheNextOneSaved() {
        GameScreen game = Phone.play(2);
        takeLastCoin(game, 16 * 24);
        assertTrue(game.levelCompleted);
        game.keyPressed(Phone.FIRE);
        GameScreen next = (GameScreen) Phone.next(game);
        // Completing level 2 saves level 3 in the settings record's third byte before the next
        // level starts; level 3 needs two coins.
        assertEquals(3, Phone.pref()[2]);
        Phone.waitUntil(() -> next.state == 1);
        assertEquals(2, next.totalCoins);
    }

    @Test
    public void afterTheLastLevelPlayReturnsToTheMainMenu() {
        GameScreen game = Phone.play(3);
        takeLastCoin(game, 6 * 24);
        game.keyPressed(Phone.FIRE);
        // After the last level, 3, fire opens the menu canvas at state 2 and the saved level goes
        // back to 0.
        assertEquals(2, ((GameCanvas2) Phone.next(game)).state);
        assertEquals(0, Phone.pref()[2]);
    }

    @Test
    public void lostGameAfterACompletedLevelReturnsToTheMainMenu() {
        GameScreen game = Phone.play(0);
        // Level 0's last coin is in cell 29.
        takeLastCoin(game, 29 * 24);
        game.keyPressed(Phone.FIRE);
        GameScreen second = (GameScreen) Phone.next(game);
        Phone.waitUntil(() -> second.state == 1 && GameScreen.frameCounter > 2);
        // No lives left, a respawn timer of 1 and dying set make the dying phase end in a lost
        // game: state 2 comes without levelCompleted.
        GameScreen.lives = 0;
        second.respawnTimer = 1;
        second.dying = true;
        Phone.waitUntil(() -> second.state == 2);
        assertFalse(second.levelCompleted);
        second.keyPressed(Phone.FIRE);
        assertEquals(2, ((GameCanvas2) Phone.next(second)).state);
    }

    @Test
    public void levelOneNeedsFewerCoinsAndItsPupilsWaitHidden() {
        GameScreen game = Phone.play(1);
        // Level 1 needs 4 coins and starts unarmed; its first three objects have kinds 16, 17 and
        // 18.
        assertEquals(4, game.totalCoins);
        assertEquals(0, game.weapon);
        Enemy hidden = GameScreen.objects[0];
        assertEquals(16, hidden.kind);
        assertEquals(17, GameScreen.objects[1].kind);
        assertEquals(18, GameScreen.objects[2].kind);
        int waitingY = hidden.posY;
        // Kind 16 stays unchanged for 50 frames while the player is away.
        Phone.frames(50);
        assertEquals(16, hidden.kind);

        // With the player 30 px to its left, the pupil turns to kind 3 and drops 12 px, then stays
        // non-aggressive for 40 frames.
        Phone.place(game, hidden.posX - 30, 167);
        Phone.waitUntil(() -> hidden.kind == 3);
        assertEquals(waitingY + 12, hidden.posY);
        for (int i = 0; i < 40; i++) {
            Phone.frames(1);
            assertFalse(hidden.aggro);
        }
    }

    @Test
    public void tenStarPressesCompleteTheLevel() {
        GameScreen game = Phone.play(0);
        // Nine star taps leave the level running in state 1; the tenth completes it.
        for (int i = 0; i < 9; i++) {
            Phone.tap(game, Phone.STAR);
        }
        assertEquals(1, game.state);
        Phone.tap(game, Phone.STAR);
        assertEquals(2, game.state);
        assertTrue(game.levelCompleted);
    }
}
