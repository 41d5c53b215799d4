/*
 * Drops all four power-up types on the ship in one step and checks each effect, then waits for
 * slow motion to run out.
 */
package com.ralvidor.proteus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Picking up the shield, pod, extra life and slow motion power-ups. */
public class PowerUpTest {
    @Test
    public void eachPowerUpTakesEffect() throws Exception {
        final GameScreen game = PlayTest.newGame();
        final MechPlayer player = game.getPlayer();
        Emulator.locked(new Callable() {
            public Object call() throws Exception {
                // Types 0 to 3 are all placed on the player, so a single pickup check collects
                // every one.
                for (int type = 0; type < 4; type++) {
                    game.spawnPowerUp(type, player.getDistance(), player.getAngle());
                }
                Emulator.call(game, "checkPowerUpPickups");
                assertTrue(player.isShielded());
                assertEquals(1, player.getPodLevel());
                // The extra life raises the starting 3 to 4.
                assertEquals(4, ((Integer) Emulator.get(game, "lives")).intValue());
                assertEquals(384, ((Integer) Emulator.get(game, "slowMotionTimer")).intValue());
                // The player's active flag stays true while slow motion runs and turns false once
                // slowMotionTimer reaches 0.
                assertEquals(Boolean.TRUE, Emulator.get(player, "active"));
                PowerUp[] powerUps = (PowerUp[]) Emulator.get(game, "powerUps");
                for (int i = 0; i < powerUps.length; i++) {
                    assertEquals("picked up power-ups are gone", 0, powerUps[i].inUse);
                }
                return null;
            }
        });
        Emulator.waitFor(new Callable() {
            public Object call() {
                return Emulator.get(game, "slowMotionTimer");
            }
        }, Integer.valueOf(0));
        assertEquals("slow motion ends", Boolean.FALSE, Emulator.get(player, "active"));
    }
}
