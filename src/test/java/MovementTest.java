/*
 * Checks player movement in running levels: running with friction, jumping and landing, walls and
 * small steps, camera and back buffer tracking, ladders, platform tops and one-way tiles. Each
 * test places the player with Phone.place, holds keys for a counted number of frames, then reads
 * positions from GameScreen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovementTest {
    private static final int FLOOR_Y = 167;

    @Test
    public void runsWithFrictionAndJumpsBackToTheFloor() {
        GameScreen game = Phone.play(3);
        Phone.place(game, 40, FLOOR_Y);
        Phone.hold(game, Phone.RIGHT, 6);
        // Six frames of right take him from x 40 past x 60 with a positive speed; after release
        // the speed drops and reaches 0 within 17 frames.
        assertTrue(GameScreen.playerPixelX > 60);
        int speed = game.velocityX;
        assertTrue(speed > 0);
        Phone.frames(2);
        assertTrue(game.velocityX < speed);
        Phone.frames(15);
        assertEquals(0, game.velocityX);

        Phone.hold(game, Phone.UP, 1);
        // One frame of up starts a jump more than 80 px high, and 30 frames bring him back to the
        // floor.
        assertTrue(Phone.highestWithin(30) < FLOOR_Y - 80);
        assertEquals(FLOOR_Y, GameScreen.playerPixelY);
    }

    @Test
    public void wallsStopTheRunAndSmallStepsAreClimbed() {
        GameScreen game = Phone.play(0);
        Phone.place(game, 40, FLOOR_Y);
        Phone.hold(game, Phone.LEFT, 8);
        int stopped = GameScreen.playerPixelX;
        // Walking left stops him against the wall somewhere between x 24 and 29, and more left
        // presses don't move him.
        assertTrue(stopped >= 24 && stopped < 30);
        Phone.hold(game, Phone.LEFT, 4);
        assertEquals(stopped, GameScreen.playerPixelX);

        game.keyPressed(Phone.RIGHT);
        // Walking right climbs the small step, raising his top by 6 px to 161.
        int top = Phone.highestWithin(12);
        game.keyReleased(Phone.RIGHT);
        assertEquals(FLOOR_Y - 6, top);
    }

    @Test
    public void cameraAndBackBufferFollowThePlayer() {
        GameScreen game = Phone.play(0);
        Phone.hold(game, Phone.RIGHT, 30);
        Phone.frames(10);
        assertTrue(game.cameraX > 0);
        // The camera trails the player by panX, and the scroll offset is the camera x modulo the
        // screen width, for example camera 300 on a screen 240 wide gives 60.
        assertEquals(GameScreen.playerPixelX - game.panX, game.cameraX);
        assertEquals(game.cameraX, game.prevCameraX);
        assertEquals(game.cameraX % game.screenWidth, game.scrollOffsetX);
    }

    @Test
    public void laddersAreClimbedWithoutGravity() {
        GameScreen game = Phone.play(0);
        // Cell 13 holds a ladder: up climbs more than 20 px, he stays there without gravity, and
        // down moves him lower.
        Phone.place(game, 13 * 24 + 6, FLOOR_Y);
        Phone.hold(game, Phone.UP, 10);
        int climbed = GameScreen.playerPixelY;
        assertTrue(climbed < FLOOR_Y - 20);
        assertTrue(game.climbing);
        Phone.frames(10);
        assertEquals(climbed, GameScreen.playerPixelY);
        Phone.hold(game, Phone.DOWN, 4);
        assertTrue(GameScreen.playerPixelY > climbed);
    }

    @Test
    public void aPlatformTopHoldsThePlayerThatJumpsToIt() {
        GameScreen game = Phone.play(0);
        // A jump from cell 19 lands on a platform top more than 40 px up, where climbing is set
        // and he stays put.
        Phone.place(game, 19 * 24 + 14, FLOOR_Y);
        Phone.hold(game, Phone.UP, 1);
        Phone.frames(30);
        assertTrue(game.climbing);
        int held = GameScreen.playerPixelY;
        assertTrue(held < FLOOR_Y - 40);
        Phone.frames(10);
        assertEquals(held, GameScreen.playerPixelY);
    }

    @Test
    public void oneWayTileLetsThePlayerUpButNotDown() {
        GameScreen game = Phone.play(0);
        Phone.place(game, 9 * 24 + 12, FLOOR_Y);
        Phone.hold(game, Phone.UP, 1);
        Phone.frames(30);
        // A jump from cell 9 passes up through the one-way tile and lands on it with his top at 6
        // * 24 - 49 = 95; pressing down leaves him there.
        assertEquals(6 * 24 - 49, GameScreen.playerPixelY);
        Phone.hold(game, Phone.DOWN, 8);
        assertEquals(6 * 24 - 49, GameScreen.playerPixelY);
    }
}
