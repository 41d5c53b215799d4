/*
 * Drives stage changes on a live game: a stage ended by hand, the boss stage that follows, and the
 * stage after the boss. stageName gives Emulator.waitFor a Callable that reads the current stage
 * name each time it is polled. State is changed only inside Emulator.locked, while the waits run
 * outside it so the game can move on.
 */
package com.ralvidor.proteus;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

/** A cleared stage leads to the next one, through the first boss stage. */
public class StageTest {
    static Callable stageName(final GameScreen game) {
        return new Callable() {
            public Object call() {
                return ((ScriptPlayer) Emulator.get(game, "scriptPlayer")).stageName;
            }
        };
    }

    @Test
    public void clearStageFiveThenBeatTheFirstBoss() throws Exception {
        final GameScreen game = PlayTest.newGame();
        final ScriptPlayer script = (ScriptPlayer) Emulator.get(game, "scriptPlayer");
        Emulator.locked(new Callable() {
            public Object call() {
                // 99 lives keep the player from running out while the stages play on their own.
                Emulator.set(game, "lives", Integer.valueOf(99));
                // Stage 4 shows as Stage 5; marking it finished and disposing every active spawner
                // ends it, which leads to Boss Stage 1 and, once the boss is beaten, to Stage 7.
                script.stage = 4;
                script.finished = true;
                SpriteSpawner[] spawners = (SpriteSpawner[]) Emulator.get(game, "spawners");
                for (int i = 0; i < spawners.length; i++) {
                    if (spawners[i].inUse == 1) {
                        spawners[i].dispose();
                    }
                }
                return null;
            }
        });
        Emulator.waitForScreen(4);
        Emulator.waitFor(stageName(game), "Boss Stage 1");
        Emulator.waitForScreen(3);
        final BossEnemy boss = (BossEnemy) Emulator.get(game, "boss");
        // Shots are fired only once the boss is in use and its intro has run out.
        Emulator.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(boss.inUse == 1 && ((Integer) Emulator.get(boss, "introTimer")).intValue() == 0);
            }
        });
        Emulator.locked(new Callable() {
            public Object call() {
                // Shots fly in from the ship's radius, as fired, until one hits or passes the centre.
                ProjectileSprite shot = new ProjectileSprite();
                // Four angles with 20 shots each send up to 80 shots at the boss, each one stepped
                // by update until it hits or is no longer in use.
                for (int angle = 0; angle < 360; angle += 90) {
                    for (int hit = 0; hit < 20; hit++) {
                        shot.setType(3);
                        shot.setPosition(30720, angle);
                        while (shot.inUse == 1 && !boss.collidesWith(shot)) {
                            shot.update();
                        }
                    }
                }
                return null;
            }
        });
        Emulator.waitForScreen(4);
        assertEquals(0, boss.inUse);
        Emulator.waitFor(stageName(game), "Stage 7");
        Emulator.waitForScreen(3);
    }
}
