/*
 * Checks the rules of play directly on one shared GameScreen built by PlayTest.newGame. Each test
 * reads and sets the game's fields by name through Emulator and runs its checks inside
 * Emulator.locked. Helpers build a one-enemy wave and place a shot on an enemy's distance and
 * angle, so hit, kill and combo rules can be driven without real play. Because the game is shared,
 * a test that leaves state behind, such as the respawn timer or dropped power-ups, undoes it
 * before returning.
 */
package com.ralvidor.proteus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a stage rests on: damage, scoring and combos, multi-hit enemies, and the stage script. */
public class RulesTest {
    /**
     * Shared by every test here, so score, lives and combo carry from one test to the next; a test
     * that depends on one of them sets it first, as the combo test does with combo.
     */
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        // Built once, before any test runs, with the same setup the play tests use.
        game = PlayTest.newGame();
    }

    /**
     * Reads the lives counter by field name, unboxing the Integer that Emulator.get returns.
     */
    static int lives() {
        return ((Integer) Emulator.get(game, "lives")).intValue();
    }

    static int combo() {
        return ((Integer) Emulator.get(game, "combo")).intValue();
    }

    /** A spawner of one enemy of the type, already on screen, that settled into the grid when settled is set. */
    static SpriteSpawner wave(int type, boolean settled) {
        SpriteSpawner spawner = new SpriteSpawner();
        // Asks for one enemy of the given type; the update that follows brings it on screen before
        // the spawner is handed back.
        spawner.start(type, 0, 1, 0, 1);
        spawner.update();
        if (settled) {
            // Setting doneFlag to 1 marks the wave as settled, which the combo test uses to break
            // the combo.
            Emulator.set(spawner, "doneFlag", Integer.valueOf(1));
        }
        return spawner;
    }

    /**
     * With two pods and a shield, three hits take the pods from 2 to 0 and then the shield, and
     * lives stay the same; only the fourth hit costs a life, sets respawnTimer to 24 and empties
     * the hazards array.
     */
    @Test
    public void damageTakesPodsThenShieldThenALife() throws Exception {
        Emulator.locked(new Callable() {
            public Object call() throws Exception {
                MechPlayer player = game.getPlayer();
                player.setPodLevel(2);
                player.toggleShield();
                int lives = lives();
                for (int hit = 0; hit < 3; hit++) {
                    Emulator.call(game, "loseLife");
                }
                assertEquals(0, player.getPodLevel());
                assertFalse(player.isShielded());
                assertEquals(lives, lives());
                // A hazard is spawned first so the check below can see the lost life clear it.
                game.spawnHazard(2, 0, 0);
                Emulator.call(game, "loseLife");
                assertEquals(lives - 1, lives());
                assertEquals(24, ((Integer) Emulator.get(game, "respawnTimer")).intValue());
                assertEquals("a lost life clears the enemy shots", 0, PlayTest.count((ProjectileSprite[]) Emulator.get(game, "hazards")));
                // Zeroing respawnTimer takes the shared game out of its respawn wait for the tests
                // that follow.
                Emulator.set(game, "respawnTimer", Integer.valueOf(0));
                return null;
            }
        });
    }

    /**
     * Each kill adds 1000 times the combo before it plus one: from a combo of 0 the first kill
     * gives 1000 and the second 2000, 3000 in all, and the combo reaches 2.
     */
    @Test
    public void wavesClearedInTimeGrowTheComboAndItsPowerUps() throws Exception {
        Emulator.locked(new Callable() {
            public Object call() throws Exception {
                // The combo is reset because the shared game may carry one over from earlier play.
                Emulator.set(game, "combo", Integer.valueOf(0));
                int score = game.getScore();
                game.onEnemyKilled(wave(0, false));
                game.onEnemyKilled(wave(0, false));
                assertEquals("1000 points times the combo before the kill, plus one", score + 1000 + 2000, game.getScore());
                assertEquals(2, combo());
                PowerUp[] powerUps = (PowerUp[]) Emulator.get(game, "powerUps");
                assertEquals("a combo of 2 drops a shield", 1, powerUps[0].inUse);
                assertEquals(0, powerUps[0].powerType);
                // Freed so the slot is empty again before the next kills drop more power-ups.
                powerUps[0].dispose();

                // Ten more kills would take the combo from 2 to 12, but it is held at 9.
                for (int i = 0; i < 10; i++) {
                    game.onEnemyKilled(wave(0, false));
                }
                assertEquals("the combo stops at 9", 9, combo());
                score = game.getScore();
                // addScore multiplies its argument by ten: 5 adds 50.
                game.addScore(5);
                assertEquals(score + 50, game.getScore());

                // Killing a wave that has already settled drops the combo back to 0.
                SpriteSpawner late = wave(0, true);
                game.onEnemyKilled(late);
                assertEquals("a wave that settled breaks the combo", 0, combo());
                // Every power-up still in use is freed so none stay in the shared game.
                for (int i = 0; i < powerUps.length; i++) {
                    if (powerUps[i].inUse != 0) {
                        powerUps[i].dispose();
                    }
                }
                return null;
            }
        });
    }

    /**
     * A type 5 enemy needs two hits: collidesWith reports both, the first leaves the score as it
     * was, the second raises it, and a third shot at the same spot no longer collides because the
     * enemy is gone.
     */
    @Test
    public void toughEnemiesTakeOneHitPerPoint() throws Exception {
        Emulator.locked(new Callable() {
            public Object call() {
                SpriteSpawner spawner = wave(5, false);
                EnemySprite enemy = ((EnemySprite[]) Emulator.get(spawner, "slots"))[0];
                ProjectileSprite shot = new ProjectileSprite();
                shot.setType(3);
                int score = game.getScore();
                assertTrue(spawner.collidesWith(enemyAt(shot, enemy)));
                assertEquals("the first hit only damages", score, game.getScore());
                assertTrue(spawner.collidesWith(enemyAt(shot, enemy)));
                assertTrue("the second hit kills", game.getScore() > score);
                assertFalse(spawner.collidesWith(enemyAt(shot, enemy)));
                shot.release();
                spawner.dispose();
                return null;
            }
        });
    }

    /**
     * After the first enemy is shot and the spawner updates again, inUse is still 1 because an
     * enemy is still to come.
     */
    @Test
    public void aWaveEndsOnlyWhenEveryEnemyHasComeAndGone() throws Exception {
        Emulator.locked(new Callable() {
            public Object call() {
                SpriteSpawner spawner = new SpriteSpawner();
                spawner.start(0, 0, 2, 0, 5);
                spawner.update();
                ProjectileSprite shot = new ProjectileSprite();
                shot.setType(3);
                assertTrue(spawner.collidesWith(enemyAt(shot, ((EnemySprite[]) Emulator.get(spawner, "slots"))[0])));
                spawner.update();
                assertEquals("one enemy is still to come", 1, spawner.inUse);
                shot.release();
                spawner.dispose();
                return null;
            }
        });
    }

    /**
     * Setting mode to 2 and introTimer to 0 puts the boss straight into its spiral phase with no
     * intro; a shot at distance 0, the centre, is spent on the body and leaves hitsLeft at 999.
     */
    @Test
    public void bossTakesShotsOnItsBodyInTheSpiralPhase() throws Exception {
        Emulator.locked(new Callable() {
            public Object call() {
                BossEnemy boss = new BossEnemy();
                boss.start(0, 3);
                Emulator.set(boss, "mode", Integer.valueOf(2));
                Emulator.set(boss, "introTimer", Integer.valueOf(0));
                ProjectileSprite shot = new ProjectileSprite();
                shot.setType(3);
                shot.setPosition(0, 0);
                assertTrue("the shot is spent on the body", boss.collidesWith(shot));
                assertEquals(999, ((Integer) Emulator.get(boss, "hitsLeft")).intValue());
                shot.release();
                boss.releaseImages();
                return null;
            }
        });
    }

    /**
     * With no turn, one update leaves the five pulse timers summing to -5; after turn(1, 4) and
     * another update the sum is 124, read as one pulse just emitted at 128 with the other four at
     * -4 between them.
     */
    @Test
    public void pulsesShowOnlyAfterATurn() throws Exception {
        Emulator.locked(new Callable() {
            public Object call() {
                MechPlayer player = new MechPlayer();
                player.setActive(true);
                // The array is fetched once and summed after each update, which relies on update
                // writing into this same array.
                int[] pulses = (int[]) Emulator.get(player, "pulseTimers");
                player.update();
                assertEquals(-5, pulses[0] + pulses[1] + pulses[2] + pulses[3] + pulses[4]);
                player.turn(1, 4);
                player.update();
                assertEquals("one pulse, just emitted", -4 + 128, pulses[0] + pulses[1] + pulses[2] + pulses[3] + pulses[4]);
                player.dispose();
                return null;
            }
        });
    }

    /**
     * Puts the shot at the enemy's current distance and angle, so the next collidesWith call finds
     * it on the enemy, and returns the same shot for use inline.
     */
    static ProjectileSprite enemyAt(ProjectileSprite shot, EnemySprite enemy) {
        shot.setPosition(enemy.getDistance(), enemy.getAngle());
        return shot;
    }

    /**
     * A short script replaces the stage's own before any tick; usedIndices reports 2 first, and
     * after 40 ticks exactly one active spawner holds a type 2 enemy, the script is finished, and
     * scriptPos stays on 9, its end entry.
     */
    @Test
    public void scriptSpawnsOnItsBeatAndStopsAtTheEnd() throws Exception {
        Emulator.locked(new Callable() {
            public Object call() {
                ScriptPlayer script = new ScriptPlayer(game);
                script.script = new short[] {0, 0, 2, 1, 4, 1, 0, 0, 0, 2, 4};
                assertEquals(2, script.usedIndices()[0]);
                SpriteSpawner[] spawners = (SpriteSpawner[]) Emulator.get(game, "spawners");
                int waves = 0;
                for (int tick = 0; tick < 40; tick++) {
                    script.tick();
                }
                // Counts only spawners in use whose first pooled enemy exists and is of type 2.
                for (int i = 0; i < spawners.length; i++) {
                    if (spawners[i].inUse == 1 && ((EnemySprite[]) Emulator.get(spawners[i], "pool"))[0] != null
                            && ((EnemySprite[]) Emulator.get(spawners[i], "pool"))[0].type == 2) {
                        waves++;
                    }
                }
                assertEquals(1, waves);
                assertTrue(script.finished);
                assertEquals("the end entry stays current", 9, script.scriptPos);
                return null;
            }
        });
    }
}
