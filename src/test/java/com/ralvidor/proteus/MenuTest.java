/*
 * Drives the title menu with key events only. It moves the selection, opens an item, backs out
 * with the soft key, and then exits the game and checks that the engine stops and drops its scene.
 */
package com.ralvidor.proteus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The main menu moves between items, opens the chosen one, and the exit soft key leaves. */
public class MenuTest {
    @Test
    public void moveChooseAndExit() throws Exception {
        GameScreen game = Emulator.boot();
        final MenuScreen menu = (MenuScreen) Emulator.get(game, "menu");
        // Down, down and up leave index 1.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.UP);
        assertEquals(1, ((Integer) Emulator.get(menu, "selectedIndex")).intValue());
        // Item 1 opens screen 6. The soft key then goes back to the title, and a second press
        // there leaves the game.
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(6);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(1);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor(new Callable() {
            public Object call() {
                return Emulator.get(Emulator.engine(), "running");
            }
        }, Boolean.FALSE);
        assertNull("the scene is released", Emulator.get(Emulator.engine(), "scene"));
    }
}
