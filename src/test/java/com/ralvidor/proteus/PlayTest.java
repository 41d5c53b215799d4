/*
 * Plays a stage both through key events and through direct calls made under the dispatch lock. The
 * ship turns and fires, an enemy sent by the stage script is hit and scores, and a hazard on the
 * ship costs a life. newGame is also used by the other game tests to reach a running stage.
 */
package com.ralvidor.proteus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** A stage plays: the ship turns and fires, the script sends enemies, hits score, and the ship loses a life. */
public class PlayTest {
    /**
     * Returns the first non-null slot of the first spawner whose inUse is 1, or null when no enemy
     * is out. It reads game arrays by reflection, so it runs from waitFor or locked.
     */
    static final Callable FIRST_ENEMY = new Callable() {
        public Object call() {
            SpriteSpawner[] spawners = (SpriteSpawner[]) Emulator.get(Emulator.game, "spawners");
            for (int i = 0; i < spawners.length; i++) {
                if (spawners[i].inUse == 1) {
                    EnemySprite[] slots = (EnemySprite[]) Emulator.get(spawners[i], "slots");
                    for (int j = 0; j < slots.length; j++) {
                        if (slots[j] != null) {
                            return slots[j];
                        }
                    }
                }
            }
            return null;
        }
    };

    /** Starts a new game from the title menu and waits for the countdown to end. */
    static GameScreen newGame() throws Exception {
        // FIRE on the title's first item starts a game. Play is on screen 3, and the wait for
        // transitionTimer to reach 0 lets the countdown finish.
        GameScreen game = Emulator.boot();
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(3);
        Emulator.waitFor(new Callable() {
            public Object call() {
                return Emulator.get(Emulator.game, "transitionTimer");
            }
        }, Integer.valueOf(0));
        return game;
    }

    /**
     * Sums inUse, which is 1 for a live shot and 0 for a free one here.
     */
    static int count(ProjectileSprite[] sprites) {
        int n = 0;
        for (int i = 0; i < sprites.length; i++) {
            n += sprites[i].inUse;
        }
        return n;
    }

    @Test
    public void turnFireScoreAndGetHit() throws Exception {
        final GameScreen game = newGame();
        final MechPlayer player = game.getPlayer();
        int angle = player.getAngle();
        // 150 ms of held LEFT spans several 10 ms ticks, enough to change the angle.
        Emulator.press(Emulator.LEFT);
        Thread.sleep(150);
        Emulator.release(Emulator.LEFT);
        assertNotEquals(angle, player.getAngle());

        // FIRE stays held until at least one shot is live.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(count((ProjectileSprite[]) Emulator.get(game, "playerShots")) > 0);
            }
        });
        Emulator.release(Emulator.FIRE);

        Emulator.waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(FIRST_ENEMY.call() != null);
            }
        });
        Emulator.locked(new Callable() {
            public Object call() throws Exception {
                EnemySprite enemy = (EnemySprite) FIRST_ENEMY.call();
                // Slot 15 is taken directly and given type 3, so the shot that is placed on the
                // enemy is known.
                ProjectileSprite shot = ((ProjectileSprite[]) Emulator.get(game, "playerShots"))[15];
                shot.setType(3);
                shot.setPosition(enemy.getDistance(), enemy.getAngle());
                // The hit must free the shot and add to the score.
                Emulator.call(game, "checkSpawnerHits");
                assertEquals(0, shot.inUse);
                assertTrue(game.getScore() > 0);

                // A type 2 hazard on the ship takes one of the three starting lives.
                game.spawnHazard(2, player.getDistance(), player.getAngle());
                Emulator.call(game, "checkHazardHits");
                assertEquals(2, ((Integer) Emulator.get(game, "lives")).intValue());
                return null;
            }
        });
    }
}
