/*
 * Boots the game, checks that the title music player has started, then starts play and checks that
 * each named sound effect has an open clip. player finds a Player by the index held in a named
 * GameScreen field, within the players Vector of the game's audio object.
 */
package com.ralvidor.proteus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

/** The title music plays, and a stage loads its sound effects onto audio lines. */
public class SoundTest {
    static Player player(GameScreen game, String id) {
        Vector players = (Vector) Emulator.get(Emulator.get(game, "audio"), "players");
        return (Player) players.elementAt(((Integer) Emulator.get(game, id)).intValue());
    }

    @Test
    public void musicPlaysAndEffectsLoad() throws Exception {
        GameScreen game = Emulator.boot();
        assertEquals(Player.STARTED, player(game, "musicId").getState());
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(3);
        // Names of the GameScreen fields that hold each effect's player index.
        String[] effects = {"failSoundId", "successSoundId", "laserShortId", "laserSingleId", "blipSoundId", "badSoundId", "dingSoundId", "dieSoundId"};
        for (int i = 0; i < effects.length; i++) {
            assertNotNull("opened on an audio line: " + effects[i], Emulator.get(player(game, effects[i]), "clip"));
        }
    }
}
