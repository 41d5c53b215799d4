/*
 * Writes ten known scores to the "hs" store, opens the table from the title menu, and checks the
 * arrays and text the menu loaded. It then checks that the table scrolls with the selection when
 * only four rows fit, and that FIRE goes back to the title.
 */
package com.ralvidor.proteus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The high-score table shows what the "hs" record store holds. */
public class HighScoreTest {
    @Test
    public void tableShowsStoredScores() throws Exception {
        final GameScreen game = Emulator.boot();
        // Ten entries in falling order, the order a table shows.
        final int[] scores = {900, 800, 700, 600, 500, 400, 300, 200, 100, 50};
        final String[] names = {"AAA", "BBB", "CCC", "DDD", "EEE", "FFF", "GGG", "HHH", "III", "JJJ"};
        Emulator.locked(new Callable() {
            public Object call() {
                game.saveHighScores(scores, names);
                return null;
            }
        });
        // The second title item opens the table, screen 6.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(6);
        MenuScreen menu = (MenuScreen) Emulator.get(game, "menu");
        assertArrayEquals(scores, (int[]) Emulator.get(menu, "scores"));
        assertArrayEquals(names, (String[]) Emulator.get(menu, "scoreNames"));
        assertEquals("900", ((String[]) Emulator.get(menu, "scoreTexts"))[0]);
        Emulator.key(Emulator.DOWN);
        assertEquals(1, ((Integer) Emulator.get(menu, "selectedIndex")).intValue());
        // On a screen with room for four rows, the table follows the selection down.
        Emulator.set(menu, "visibleRows", Integer.valueOf(4));
        // Five more presses take the selection from 1 to 6. With four visible rows, firstRow
        // becomes 6 − 4 + 1 = 3, which leaves the selected row last on screen.
        for (int i = 0; i < 5; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.waitFor(new Callable() {
            public Object call() {
                return Emulator.get(Emulator.get(game, "menu"), "firstRow");
            }
        }, Integer.valueOf(3));
        // FIRE on the table returns to the title menu, screen 1.
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(1);
    }
}
