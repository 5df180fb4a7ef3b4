/*
 * Checks level 0's objects: moving platforms that carry the player, a spring, doors with their
 * linked exits, a sign read with star, and messages that open once, get filed and can be browsed.
 * Tests place the player next to an object from GameScreen.objects and read the game's state,
 * where 100 is the message screen and 1 is play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ObjectsTest {
    private static final int FLOOR_Y = 167;

    /** Drops the player onto a moving platform and checks that it carries him for a while. */
    private static void ride(GameScreen game, int index) {
        Enemy platform = GameScreen.objects[index];
        // The player is dropped from 110 px above, so he lands on the platform by himself.
        Phone.place(game, platform.posX - 6, platform.posY - 110);
        Phone.waitUntil(() -> game.ridingIndex == index);
        int offset = GameScreen.playerPixelX - platform.posX;
        for (int i = 0; i < 30; i++) {
            Phone.frames(1);
            // While riding, he keeps his x offset from the platform within 2 px and stands with
            // his top 60 px above its y.
            assertEquals(offset, GameScreen.playerPixelX - platform.posX, 2);
            assertEquals(platform.posY - 60, GameScreen.playerPixelY, 2);
        }
    }

    @Test
    public void movingPlatformsCarryThePlayer() {
        GameScreen game = Phone.play(0);
        ride(game, 7);
        ride(game, 8);
    }

    @Test
    public void aSpringBouncesThePlayerHigherThanAJump() {
        GameScreen game = Phone.play(0);
        // The first 20 frames give the jump's peak and the next 30 the spring's bounce, which must
        // top it by more than 40 px.
        Phone.place(game, GameScreen.objects[6].posX - 6, FLOOR_Y);
        Phone.hold(game, Phone.UP, 1);
        int jump = Phone.highestWithin(20);
        int bounce = Phone.highestWithin(30);
        assertTrue(bounce < jump - 40);
    }

    @Test
    public void doorsOpenAndLeadToTheirLinkedExits() {
        GameScreen game = Phone.play(0);
        Enemy door = GameScreen.objects[10];
        Phone.place(game, door.posX - 6, FLOOR_Y);
        // The door opens (direction 1) when the player stands at it; star then moves him to object
        // 0's x on the floor, and star again after two frames moves him to object 11's x.
        Phone.waitUntil(() -> door.direction == 1);
        Phone.tap(game, Phone.STAR);
        assertEquals(GameScreen.objects[0].posX, GameScreen.playerPixelX);
        assertEquals(FLOOR_Y, GameScreen.playerPixelY);
        Phone.frames(2);
        Phone.tap(game, Phone.STAR);
        assertEquals(GameScreen.objects[11].posX, GameScreen.playerPixelX);
    }

    @Test
    public void starAtASignShowsItsText() {
        GameScreen game = Phone.play(0);
        Phone.place(game, GameScreen.objects[1].posX - 6, FLOOR_Y);
        Phone.tap(game, Phone.STAR);
        // Star by the sign opens the message screen, state 100, and fire closes it.
        assertEquals(100, game.state);
        assertTrue(String.join(" ", game.messageLines).contains("NAUCZYCIELSKI"));
        game.keyPressed(Phone.FIRE);
        Phone.waitUntil(() -> game.state == 1);
        game.keyReleased(Phone.FIRE);
    }

    @Test
    public void messagesOpenOnceAreFiledAndBrowsed() {
        GameScreen game = Phone.play(0);
        Phone.place(game, GameScreen.objects[2].posX - 30, FLOOR_Y);
        game.keyPressed(Phone.RIGHT);
        // Walking into object 2 opens message 12; after fire closes it the game stays in play for
        // 10 frames, so the message does not reopen.
        Phone.waitUntil(() -> game.state == 100);
        game.keyReleased(Phone.RIGHT);
        assertEquals(12, game.textIndex);
        Phone.press(game, Phone.FIRE);
        assertEquals(1, game.state);
        Phone.frames(10);
        assertEquals(1, game.state);

        Phone.place(game, GameScreen.objects[9].posX - 6, FLOOR_Y);
        Phone.waitUntil(() -> game.state == 100);
        // Object 9 opens message 13, and both are filed in order in messageIds.
        assertEquals(Arrays.asList(12, 13), Arrays.asList(game.messageIds[0], game.messageIds[1]));
        // Left and right browse the filed messages, down and up scroll by one line, and star
        // closes the screen.
        Phone.press(game, Phone.LEFT);
        assertEquals(12, game.textIndex);
        Phone.press(game, Phone.RIGHT);
        assertEquals(13, game.textIndex);
        Phone.press(game, Phone.DOWN);
        assertEquals(1, game.messageScroll);
        Phone.press(game, Phone.UP);
        assertEquals(0, game.messageScroll);
        Phone.tap(game, Phone.STAR);
        assertEquals(1, game.state);

        Phone.place(game, 30, FLOOR_Y);
        // Star away from any sign, at the start, reopens the last message shown, 13.
        Phone.tap(game, Phone.STAR);
        assertEquals(100, game.state);
        assertEquals(13, game.textIndex);
    }
}
