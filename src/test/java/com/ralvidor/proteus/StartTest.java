/*
 * Boots the MIDlet and checks that it has moved past the intro. The animation has stopped with
 * every tile in tileOrder revealed, the engine's canvas is the current Display item, and the title
 * menu lists New Game first among four items.
 */
package com.ralvidor.proteus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import app.render.IntroAnimation;

/** The MIDlet starts, shows the intro animation, then the title menu. */
public class StartTest {
    @Test
    public void introEndsThenTitleMenuShows() throws Exception {
        GameScreen game = Emulator.boot();
        IntroAnimation intro = Emulator.engine().splash;
        assertFalse("the intro animation has stopped", ((Boolean) Emulator.get(intro, "running")).booleanValue());
        assertEquals(((byte[]) Emulator.get(intro, "tileOrder")).length, ((Integer) Emulator.get(intro, "revealedCount")).intValue());
        assertSame(Emulator.get(Emulator.engine(), "canvas"), Display.getDisplay(Emulator.engine()).getCurrent());
        MenuScreen menu = (MenuScreen) Emulator.get(game, "menu");
        assertEquals("New Game", ((String[]) Emulator.get(menu, "menuItems"))[0]);
        assertEquals(4, ((Integer) Emulator.get(menu, "itemCount")).intValue());
    }
}
