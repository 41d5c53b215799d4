/*
 * Boots the game once for the class and then probes the engine loop. It finds loop threads by
 * looking for a GameEngine.run frame in each live thread's stack, and reads the engine's
 * frameCount by reflection. Rapid pause and resume must leave exactly one loop. A redraw requested
 * while the loop is waiting to paint must still get a frame of its own.
 */
package com.ralvidor.proteus;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import game.engine.GameEngine;

/** The engine loop that the game runs on: pausing and resuming the MIDlet, and redraw requests. */
public class EngineTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.boot();
    }

    /** The threads in the engine loop. */
    static List loops() {
        List loops = new ArrayList();
        // Scans every live thread's stack, and the break makes each thread count once even if run
        // appears more than once.
        for (Iterator it = Thread.getAllStackTraces().entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            StackTraceElement[] stack = (StackTraceElement[]) entry.getValue();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals(GameEngine.class.getName()) && stack[i].getMethodName().equals("run")) {
                    loops.add(entry.getKey());
                    break;
                }
            }
        }
        return loops;
    }

    static int frames() {
        // The lookup starts at GameEngine itself, so the field is found even when the engine
        // instance is a subclass.
        return ((Integer) Emulator.get(Emulator.engine(), GameEngine.class, "frameCount")).intValue();
    }

    @Test
    public void pauseAndResumeLeaveOneLoop() throws Exception {
        // Twenty quick pause and start pairs would pile up loops if a resume started one without
        // the old one ending.
        for (int i = 0; i < 20; i++) {
            MIDletBridge.getMIDletAccess().pauseApp();
            MIDletBridge.getMIDletAccess().startApp();
        }
        // Gives loops that are ending time to leave run before they are counted.
        Thread.sleep(500);
        assertEquals(1, loops().size());
        Emulator.key(Emulator.DOWN);
        assertEquals("the game still takes keys", 1, ((Integer) Emulator.get(Emulator.get(Emulator.game, "menu"), "selectedIndex")).intValue());
    }

    @Test
    public void aRedrawRequestedWhileAFramePaintsIsNotLost() throws Exception {
        final GameEngine engine = Emulator.engine();
        // Tick period 0 leaves the two clip requests below as the frames to count.
        engine.setTickPeriod(0);
        Thread.sleep(200);
        int frames = frames();
        // Holding the dispatch lock keeps the loop from getting past its wait, so the second
        // request lands while a frame is pending.
        Emulator.locked(new Callable() {
            public Object call() throws Exception {
                engine.setClipRegion(0, 0, 10, 10);
                final Thread loop = (Thread) loops().get(0);
                // The loop waits for the dispatch lock in run() with the frame's clip set.
                while (loop.getState() != Thread.State.BLOCKED || !loop.getStackTrace()[0].getMethodName().equals("run")) {
                    Thread.sleep(5);
                }
                // Made while the loop is blocked, with the first clip already taken for its frame.
                engine.setClipRegion(20, 20, 10, 10);
                return null;
            }
        });
        Thread.sleep(200);
        // Exactly two more frames: one for the first region and one for the request made during
        // the block.
        assertEquals(frames + 2, frames());
        // Restores the 10 ms tick that boot set, since the engine outlives this test.
        engine.setTickPeriod(10L);
    }
}
