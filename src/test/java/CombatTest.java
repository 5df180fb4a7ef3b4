/*
 * Checks combat in running levels through the Phone harness: player shots that kill, disarm or
 * stop enemies, walls that end shots, patrol ranges cut short before deadly floors, enemies that
 * chase and throw, and damage followed by invulnerability, death and respawn. Each test starts a
 * level with Phone.play, then drives it with keys, direct writes to GameScreen's static fields and
 * frame waits. The tests therefore read and change the same shared game state one after another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest {
    /**
     * Top y of the player standing on the floor these tests use; place puts him there at rest.
     */
    private static final int FLOOR_Y = 167;

    /** Fires a player's shot (type 0, to the right) from just left of an object, at its middle. */
    private static void shootAt(Enemy target) {
        // The shot reaches the target within a few frames, so callers wait on the target's state
        // rather than on a fixed frame count.
        GameScreen.spawnProjectile(target.posX - 20, target.posY - 20, 0, false);
    }

    /**
     * True when any live projectile has one of the given types in slot 4; tests use it to see a
     * shot appear or vanish.
     */
    private static boolean shotsOfTypes(int... types) {
        for (int[] shot : GameScreen.projectiles) {
            for (int type : types) {
                if (shot[4] == type) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void fireThrowsAShotThatKillsAnEnemy() {
        GameScreen game = Phone.play(3);
        Enemy pupil = GameScreen.objects[0];
        // The player goes 90 px left of the pupil, takes a one-frame step right and gets ten
        // frames to settle, so he faces right before firing.
        Phone.place(game, pupil.posX - 90, FLOOR_Y);
        Phone.hold(game, Phone.RIGHT, 1);
        Phone.frames(10);
        game.keyPressed(Phone.FIRE);
        // Fire stays held until a type 0 shot exists, because the game reads keys in its own loop
        // and an early release could be missed.
        Phone.waitUntil(() -> shotsOfTypes(0));
        game.keyReleased(Phone.FIRE);
        Phone.waitUntil(() -> pupil.dead);
        Phone.frames(20);
        // A killed pupil falls out of view: 20 frames after it dies, its y is past 300.
        assertTrue(pupil.posY > 300);
    }

    @Test
    public void shotsDisarmThrowersStopKindSevenAndSpareTheImmune() {
        Phone.play(2);
        Enemy seven = GameScreen.objects[4];
        Enemy three = GameScreen.objects[5];
        Enemy four = GameScreen.objects[6];
        // These shots change the object instead of killing it: three's kind turns to 0 and four's
        // turns to 6.
        shootAt(three);
        Phone.waitUntil(() -> three.kind == 0);
        shootAt(four);
        Phone.waitUntil(() -> four.kind == 6);
        shootAt(seven);
        // Seven is only stopped: its delay goes positive and later counts back to 0.
        Phone.waitUntil(() -> seven.delay > 0);
        int stopped = GameScreen.frameCounter;
        assertFalse(three.dead || four.dead || seven.dead);
        Phone.waitUntil(() -> seven.delay == 0);
        // The stop lasts about 100 frames, give or take 3, measured on the global frame counter.
        assertEquals(100, GameScreen.frameCounter - stopped, 3);

        // In level 0, a shot turns the thrower into kind 5, while the exit object absorbs a shot
        // and stays kind 12 and alive.
        Phone.play(0);
        Enemy thrower = GameScreen.objects[3];
        Enemy exit = GameScreen.objects[11];
        shootAt(thrower);
        Phone.waitUntil(() -> thrower.kind == 5);
        shootAt(exit);
        Phone.frames(6);
        // Six frames are enough for the shot to reach the exit, and no type 0 shot is left
        // afterwards.
        assertFalse(shotsOfTypes(0));
        assertEquals(12, exit.kind);
        assertFalse(exit.dead);
    }

    @Test
    public void wallsStopShots() {
        Phone.play(0);
        // A rightward shot starting at x 600, y 190 in level 0.
        GameScreen.spawnProjectile(600, 190, 0, false);
        int furthest = 0;
        for (int i = 0; i < 12; i++) {
            Phone.frames(1);
            for (int[] shot : GameScreen.projectiles) {
                if (shot[4] == 0) {
                    // Projectile x is stored in 1/85 px, the same scale place uses when it writes
                    // playerX = x * 85, so dividing by 85 gives pixels.
                    furthest = Math.max(furthest, shot[0] / 85);
                }
            }
        }
        assertFalse(shotsOfTypes(0));
        // The shot stops at the wall's cell, somewhere between x 640 and 27 * 24 + 8 = 656 px.
        assertTrue(furthest >= 640 && furthest < 27 * 24 + 8);
    }

    @Test
    public void rangesEndBeforeDeadlyFloors() {
        Phone.play(0);
        // a pupil 16 px wide, left of the spike in cell 39
        Enemy nearSpike = new Enemy(37 * 24 + 12, 215, 1);
        // settle works out the patrol range from the tiles; with the spike at 39 * 24 = 936 px,
        // maxX must come out as 936 - 9 = 927.
        nearSpike.settle(0, 0);
        assertEquals(39 * 24 - 9, nearSpike.maxX);
    }

    @Test
    public void enemiesChaseAndThrowAtANearPlayer() {
        GameScreen game = Phone.play(0);
        Enemy thrower = GameScreen.objects[3];
        // Cell 31 puts the player close enough to the thrower to make it aggressive.
        Phone.place(game, 31 * 24, FLOOR_Y);
        Phone.waitUntil(() -> thrower.aggro);
        Phone.frames(1);
        // One frame after turning aggressive, the thrower faces the player: direction 1 when it is
        // left of him, -1 otherwise.
        assertEquals(thrower.posX < GameScreen.playerPixelX ? 1 : -1, thrower.direction);
        // It then throws a projectile of type 10 or 13.
        Phone.waitUntil(() -> shotsOfTypes(10, 13));
    }

    @Test
    public void caretakerPatrolsItsRangeAndWaitsAfterAHit() {
        GameScreen game = Phone.play(0);
        Enemy caretaker = GameScreen.objects[5];
        int left = caretaker.posX;
        int right = caretaker.posX;
        // Over 200 frames, the caretaker's smallest and largest x are tracked.
        for (int i = 0; i < 200; i++) {
            Phone.frames(1);
            left = Math.min(left, caretaker.posX);
            right = Math.max(right, caretaker.posX);
        }
        // It stays inside its settled range and covers more than 40 px of it.
        assertTrue(left >= caretaker.minX && right <= caretaker.maxX && right - left > 40);

        // With invulnerability cleared, touching the caretaker costs one health point, 3 down to
        // 2.
        GameScreen.invulnerableTimer = 0;
        Phone.place(game, caretaker.posX - 6, FLOOR_Y);
        Phone.waitUntil(() -> caretaker.aggro);
        assertEquals(2, GameScreen.health);
        int stopped = caretaker.posX;
        // Once the player is moved away and up, the caretaker stands still for 40 frames.
        Phone.place(game, 38 * 24, FLOOR_Y - 60);
        Phone.frames(40);
        assertEquals(stopped, caretaker.posX);
    }

    @Test
    public void hitsCostHealthThenGiveInvulnerability() {
        GameScreen game = Phone.play(0);
        Phone.frames(3);
        GameScreen.invulnerableTimer = 0;
        // An enemy shot from the player's right takes health from 3 to 2 and starts more than 90
        // frames of invulnerability.
        Phone.throwAtPlayer();
        Phone.waitUntil(() -> GameScreen.health == 2);
        assertTrue(GameScreen.invulnerableTimer > 90);
        // A second shot during that time leaves health at 2.
        Phone.throwAtPlayer();
        Phone.frames(10);
        assertEquals(2, GameScreen.health);

        // At zero health with no invulnerability, one more hit starts the dying phase; the player
        // then respawns with one life fewer (2 to 1) and health back at 3.
        GameScreen.health = 0;
        GameScreen.invulnerableTimer = 0;
        Phone.throwAtPlayer();
        Phone.waitUntil(() -> game.dying);
        Phone.waitUntil(() -> !game.dying);
        assertEquals(1, GameScreen.lives);
        assertEquals(3, GameScreen.health);
    }

    @Test
    public void aDeadlyTileKillsAndThePlayerRespawnsAtTheStart() {
        GameScreen game = Phone.play(0);
        // Walking right from cell 37 reaches the deadly tile; the player respawns on the floor at
        // x 30.
        Phone.place(game, 37 * 24, FLOOR_Y);
        game.keyPressed(Phone.RIGHT);
        Phone.waitUntil(() -> game.dying);
        game.keyReleased(Phone.RIGHT);
        Phone.waitUntil(() -> !game.dying);
        assertEquals(1, GameScreen.lives);
        assertEquals(30, GameScreen.playerPixelX);
        assertEquals(FLOOR_Y, GameScreen.playerPixelY);
    }
}
