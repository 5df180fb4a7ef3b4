/*
 * Checks item pickup in running levels: coins with their puff and count, an item in the world's
 * last column, the weapon, the health refill, and item types that animate. walkOnto places the
 * player 14 px left of an item and holds right until the given condition holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class ItemsTest {
    private static final int FLOOR_Y = 167;

    /** Walks right onto the item whose left edge is at x, until the condition holds. */
    private static void walkOnto(GameScreen game, int x, BooleanSupplier taken) {
        Phone.place(game, x - 14, FLOOR_Y);
        game.keyPressed(Phone.RIGHT);
        Phone.waitUntil(taken);
        game.keyReleased(Phone.RIGHT);
    }

    @Test
    public void coinsCountDownWithAPuff() {
        GameScreen game = Phone.play(3);
        walkOnto(game, 6 * 24, () -> game.collectedCoins == 1);
        boolean puff = false;
        for (int[] p : game.puffs) {
            puff |= p[3] > 0 && p[2] == 1;
        }
        assertTrue(puff);
        // One coin taken and one left means level 3 has two coins in all.
        assertEquals(1, game.totalCoins - game.collectedCoins);
    }

    @Test
    public void anItemInTheLastColumnIsTaken() {
        GameScreen game = Phone.play(3);
        // the right wall opens and the coin of cell 15 moves to cell 19, the world's last column
        for (int row = 0; row < 9; row++) {
            GameScreen.tileTypes[GameScreen.pixelToCell(19 * 24, row * 24)] = -1;
        }
        int[] coin = GameScreen.levelItems[2];
        // The coin's map entry moves with it: the old cell is overwritten and the new cell gets
        // the entry for item index 2, so the pickup check finds the coin in column 19.
        GameScreen.tileObjectMap[GameScreen.pixelToCell(coin[1], coin[2])] = -126;
        coin[1] = 19 * 24;
        GameScreen.tileObjectMap[GameScreen.pixelToCell(coin[1], coin[2])] = 2 - 125;
        walkOnto(game, 19 * 24, () -> game.collectedCoins == 1);
    }

    @Test
    public void theWeaponIsTakenAndHealthRefills() {
        GameScreen unarmed = Phone.play(1);
        // Level 1 starts unarmed with weapon 0; walking onto the item in cell 26 sets weapon to 1.
        walkOnto(unarmed, 26 * 24, () -> unarmed.weapon == 1);

        GameScreen game = Phone.play(0);
        // At health 1, the item in cell 16 of level 0 refills health to 3.
        GameScreen.health = 1;
        walkOnto(game, 16 * 24, () -> GameScreen.health == 3);
    }

    @Test
    public void animatedItemsCycle() {
        Phone.play(2);
        // Item 2 is set to type 7 to see which types follow it, while item 1 keeps its own loop.
        GameScreen.levelItems[2][0] = 7;
        List<Integer> loop = new ArrayList<>();
        List<Integer> idle = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            Phone.frames(1);
            record(loop, GameScreen.levelItems[1][0]);
            record(idle, GameScreen.levelItems[2][0]);
        }
        // Item 1 runs 6, 9, 10, 11 and back to 6; type 7 turns into 8 and then 5.
        assertEquals(Arrays.asList(6, 9, 10, 11, 6), loop.subList(loop.indexOf(6), loop.indexOf(6) + 5));
        assertEquals(Arrays.asList(8, 5), idle.subList(idle.indexOf(8), idle.indexOf(8) + 2));
    }

    private static void record(List<Integer> seen, int type) {
        // Only changes of type are recorded, so each step of a cycle appears once in a row.
        if (seen.isEmpty() || seen.get(seen.size() - 1) != type) {
            seen.add(type);
        }
    }
}
