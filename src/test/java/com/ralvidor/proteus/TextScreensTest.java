/*
 * Walks the title menu by key presses to the instructions and then the credits, returning to the
 * menu with soft-left each time.
 */
package com.ralvidor.proteus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The instructions scroll by key, and the credits scroll by themselves. */
public class TextScreensTest {
    @Test
    public void instructionsAndCreditsScroll() throws Exception {
        GameScreen game = Emulator.boot();
        MenuScreen menu = (MenuScreen) Emulator.get(game, "menu");
        // Two downs and fire open the instructions screen.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(8);
        // There are more lines than fit on a page, so scrolling has room to move.
        assertTrue(((int[]) Emulator.get(menu, "lineOffsets")).length > ((Integer) Emulator.get(menu, "linesPerPage")).intValue());
        // Down, down, up leaves firstLine at 2 - 1 = 1.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.UP);
        assertEquals(1, ((Integer) Emulator.get(menu, "firstLine")).intValue());
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(1);

        for (int i = 0; i < 3; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(7);
        // creditsY is read, then read again 200 ms later with no key pressed; a smaller value
        // shows the credits moved up on their own.
        int y = ((Integer) Emulator.get(menu, "creditsY")).intValue();
        Thread.sleep(200);
        assertTrue(((Integer) Emulator.get(menu, "creditsY")).intValue() < y);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(1);
    }
}
