/*
 * Checks the resource bookkeeping in a booted game. It covers reference-counted images in
 * ImageCache, the fixed EnemySprite pool and the images its sprites hold, AudioManager ids for
 * sounds that fail or are freed, and the saved game that loadGame resumes. Calls that touch game
 * state run under the dispatch lock.
 */
package com.ralvidor.proteus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the game loads and keeps: cached images, sounds, and the saved game. */
public class ResourcesTest {
    /**
     * One booted game is shared by every test in the class.
     */
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.boot();
    }

    @Test
    public void imagesAreSharedUntilTheLastRelease() {
        // Count trace: acquire gives 1, acquire gives 2, release leaves 1, acquire gives 2. Three
        // releases then reach 0 and go one past it, which is tolerated, and the next acquire loads
        // a new image.
        Image first = ImageCache.acquire("/bonus.png");
        assertSame(first, ImageCache.acquire("/bonus.png"));
        ImageCache.release("/bonus.png");
        assertSame("one holder is left", first, ImageCache.acquire("/bonus.png"));
        for (int i = 0; i < 3; i++) {
            ImageCache.release("/bonus.png");
        }
        assertNotSame(first, ImageCache.acquire("/bonus.png"));
        // A resource that does not exist gives null instead of throwing.
        assertNull(ImageCache.acquire("/missing.png"));
    }

    @Test
    public void allEnemiesOfThePoolAreHandedOutAndGiveBackTheirImages() throws Exception {
        Emulator.locked(new Callable() {
            public Object call() {
                // Clears the menu's demo waves and their images, as the demo does between its stages.
                EnemySprite.unloadImages();
                SpriteSpawner[] spawners = (SpriteSpawner[]) Emulator.get(game, "spawners");
                for (int i = 0; i < spawners.length; i++) {
                    spawners[i].dispose();
                }
                assertEquals(0, EnemySprite.getActiveCount());
                // The test's own hold keeps this image cached while the enemies below release
                // theirs.
                Image medium = ImageCache.acquire("/e_4_m.png");
                // 129 entries leave room for the null that ends the loop after 128 sprites.
                EnemySprite[] taken = new EnemySprite[129];
                int count = 0;
                while ((taken[count] = EnemySprite.obtain()) != null) {
                    count++;
                }
                assertEquals(128, count);
                assertEquals(128, EnemySprite.getActiveCount());
                // Type 4 draws its medium image at the large size too.
                taken[0].init(4);
                // dispose returns the sprite to the pool and releases the images that init took.
                taken[0].dispose();
                for (int i = 1; i < count; i++) {
                    EnemySprite.recycle(taken[i]);
                }
                assertEquals(0, EnemySprite.getActiveCount());
                // The same instance is still cached because of the hold taken at the start. The
                // two releases below undo that hold and the acquire made here.
                assertSame(medium, ImageCache.acquire("/e_4_m.png"));
                ImageCache.release("/e_4_m.png");
                ImageCache.release("/e_4_m.png");
                return null;
            }
        });
    }

    @Test
    public void soundsThatDidNotLoadAreIgnored() throws Exception {
        Audio.AudioManager audio = Audio.AudioManager.getInstance();
        try {
            audio.load("/missing.wav");
            fail();
        } catch (IOException e) {
            // the game goes on without that sound
        }
        // Id -1 is outside the vector, so get returns null and play and stop do nothing.
        audio.play(-1, 1);
        audio.stop(-1);
        int id = audio.load("/ding.wav");
        audio.unload(id);
        // After unload the slot is null, so this play and the second unload do nothing.
        audio.play(id, 1);
        audio.unload(id);
        // load fills the lowest null slot, which is this freed id.
        assertEquals("a freed id is given again", id, audio.load("/blip.wav"));
        audio.unload(id);
    }

    @Test
    public void onlyASaveMadeMidGameIsResumed() throws Exception {
        Emulator.locked(new Callable() {
            public Object call() throws Exception {
                ScriptPlayer script = (ScriptPlayer) Emulator.get(game, "scriptPlayer");
                // Stage 7 is saved with score 1234 and five lives. The values are then changed, so
                // a passing load must have restored them.
                script.stage = 7;
                Emulator.set(game, "stageStartScore", Integer.valueOf(1234));
                Emulator.set(game, "lives", Integer.valueOf(5));
                game.saveGame(true);
                script.stage = 0;
                Emulator.set(game, "lives", Integer.valueOf(3));
                assertTrue(game.loadGame());
                // Stage 7 is named "Stage 8".
                assertEquals("Stage 8", script.stageName);
                assertEquals(7, script.stage);
                // The resumed score is the stage's starting score.
                assertEquals(1234, game.getScore());
                assertEquals(5, ((Integer) Emulator.get(game, "lives")).intValue());

                // Saving with false marks the game finished, so loadGame then reports nothing to
                // resume.
                game.saveGame(false);
                assertFalse("a finished game leaves nothing to resume", game.loadGame());
                return null;
            }
        });
    }
}
