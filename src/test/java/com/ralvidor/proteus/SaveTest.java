/*
 * Plays through leaving a game and coming back: lives and stage are set under the lock, soft-left
 * leaves the game, and Emulator.restart starts again with a new GameScreen. The newest record in
 * the "save" store is then read field by field. The resumed game is checked for being paused, for
 * Resume being selected, and for the saved stage and lives.
 */
package com.ralvidor.proteus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Leaving the game from a paused game saves it to "save", and the next start resumes it. */
public class SaveTest {
    @Test
    public void leaveMidGameThenResumeOnNextStart() throws Exception {
        final GameScreen game = PlayTest.newGame();
        Emulator.locked(new Callable() {
            public Object call() {
                Emulator.set(game, "lives", Integer.valueOf(2));
                ((ScriptPlayer) Emulator.get(game, "scriptPlayer")).stage = 3;
                return null;
            }
        });
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(1);
        GameScreen next = Emulator.restart();

        RecordStore store = RecordStore.openRecordStore("save", false);
        // The newest record is taken as the one just below getNextRecordID; the reads follow the
        // written order: version string, a flag, stage 3, a zero and lives 2.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
        store.closeRecordStore();
        assertEquals("1.0", in.readUTF());
        assertTrue(in.readBoolean());
        assertEquals(3, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals(2, in.readInt());

        assertTrue(next != game && next.isPaused());
        MenuScreen menu = (MenuScreen) Emulator.get(next, "menu");
        assertEquals("Resume", ((String[]) Emulator.get(menu, "menuItems"))[((Integer) Emulator.get(menu, "selectedIndex")).intValue()]);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(2);
        // The saved stage 3 shows as "Stage 4", the stage field counting from zero.
        assertEquals("Stage 4", ((ScriptPlayer) Emulator.get(next, "scriptPlayer")).stageName);
        assertEquals(2, ((Integer) Emulator.get(next, "lives")).intValue());
    }
}
