/*
 * Pauses a running game with the soft key and resumes it from the menu, checking that score and
 * lives survive the round trip.
 */
package com.ralvidor.proteus;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The soft key pauses a game to the menu, and "Resume" goes back to it. */
public class PauseTest {
    @Test
    public void pauseToMenuAndResume() throws Exception {
        final GameScreen game = PlayTest.newGame();
        Emulator.locked(new Callable() {
            public Object call() {
                game.addScore(500);
                return null;
            }
        });
        // The soft key during play opens the menu, screen 1, and marks the game paused.
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(1);
        assertEquals(true, game.isPaused());
        MenuScreen menu = (MenuScreen) Emulator.get(game, "menu");
        String[] items = (String[]) Emulator.get(menu, "menuItems");
        // The menu opens with "Resume" selected, so the FIRE below picks it without any moving.
        assertEquals("Resume", items[((Integer) Emulator.get(menu, "selectedIndex")).intValue()]);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(3);
        assertEquals(500, game.getScore());
        // Lives are still 3, the count that newGame leaves before any hit.
        assertEquals(3, ((Integer) Emulator.get(game, "lives")).intValue());
    }
}
