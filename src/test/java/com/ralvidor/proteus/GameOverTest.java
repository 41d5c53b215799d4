/*
 * Plays a new game down to its last life and then enters initials into the high-score table. It
 * checks the name both in the menu and in the last record of the "hs" store. Direct game calls run
 * under the dispatch lock, while menu input goes through key events.
 */
package com.ralvidor.proteus;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Losing the last life ends the game, and a high score takes the player's initials into "hs". */
public class GameOverTest {
    @Test
    public void lastLifeLostThenInitialsAreStored() throws Exception {
        final GameScreen game = PlayTest.newGame();
        final MechPlayer player = game.getPlayer();
        Emulator.locked(new Callable() {
            public Object call() throws Exception {
                // 100000 puts the score in the table, at row 7 as asserted below.
                game.addScore(100000);
                // With one life left, the single hazard hit below ends the game.
                Emulator.set(game, "lives", Integer.valueOf(1));
                // A type 2 hazard placed exactly on the player, so the hit check below finds it.
                game.spawnHazard(2, player.getDistance(), player.getAngle());
                Emulator.call(game, "checkHazardHits");
                return null;
            }
        });
        Emulator.waitForScreen(5);
        // FIRE is sent only after gameOverTimer has run down to 0.
        Emulator.waitFor(new Callable() {
            public Object call() {
                return Emulator.get(game, "gameOverTimer");
            }
        }, Integer.valueOf(0));
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(6);
        // Starting from "A", UP wraps to "Z" and FIRE confirms it. DOWN then gives "B" and is
        // confirmed, and the third FIRE keeps "A", which makes "ZBA".
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        MenuScreen menu = (MenuScreen) Emulator.get(game, "menu");
        Emulator.waitFor(new Callable() {
            public Object call() {
                return Emulator.get(Emulator.get(game, "menu"), "enteringName");
            }
        }, Boolean.FALSE);
        assertEquals("ZBA", ((String[]) Emulator.get(menu, "scoreNames"))[7]);

        RecordStore store = RecordStore.openRecordStore("hs", false);
        // The newest record has the id just below the next one to be assigned.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
        store.closeRecordStore();
        // The record is a "1.0" header followed by int-score and UTF-name pairs. Skipping seven
        // pairs reaches row 7.
        assertEquals("1.0", in.readUTF());
        for (int i = 0; i < 7; i++) {
            in.readInt();
            in.readUTF();
        }
        assertEquals(100000, in.readInt());
        assertEquals("ZBA", in.readUTF());
    }
}
