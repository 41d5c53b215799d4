package com.ralvidor.proteus;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

import game.engine.GameEngine;

/**
 * Runs the Proteus MIDlet in a headless MicroEmulator inside the test's JVM and drives it the way
 * a player does: through the emulator's key events. State is read by reflection; direct calls
 * into the game are made while holding the engine's dispatch lock, as an engine event would.
 */
public final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;

    /** Kept across restarts, so that a second start sees what the first one stored. */
    private static final MemoryRecordStoreManager records = new MemoryRecordStoreManager();
    static GameScreen game;

    private Emulator() {
    }

    /** Starts the MIDlet and waits for the title menu; the game then ticks every 10 ms. */
    public static GameScreen boot() throws Exception {
        // The screen from any earlier boot is remembered, so the wait below ends only on the new
        // instance.
        final GameScreen previous = GameScreen.getInstance();
        final Headless headless = new Headless();
        // Headless keeps its Common in a private field, so it is read by reflection.
        final Common common = (Common) get(headless, "emulator");
        // The system class loader puts the MIDlet on the test classpath, so the test and the game
        // share classes and static state.
        common.initParams(new ArrayList(Arrays.asList("--usesystemclassloader", Proteus.class.getName())),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.setRecordStoreManager(records);
        // initMIDlet blocks, so it runs on a daemon thread that cannot keep the JVM alive after
        // the tests end.
        Thread starter = new Thread() {
            public void run() {
                common.initMIDlet(true);
            }
        };
        starter.setDaemon(true);
        starter.start();
        waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(GameScreen.getInstance() != previous && GameScreen.getInstance() != null);
            }
        });
        game = GameScreen.getInstance();
        waitForScreen(1);
        // A 10 ms tick gives several ticks inside each 60 ms wait in key().
        engine().setTickPeriod(10L);
        return game;
    }

    /** Leaves through the menu's exit soft key, then starts the MIDlet again. */
    static GameScreen restart() throws Exception {
        // From the title menu this soft key stops the engine; boot() then waits for a new
        // GameScreen.
        key(SOFT_LEFT);
        waitFor(new Callable() {
            public Object call() {
                return get(engine(), "running");
            }
        }, Boolean.FALSE);
        return boot();
    }

    static GameEngine engine() {
        return GameEngine.getInstance();
    }

    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Presses and releases a key, and gives the game a few ticks to act on it. */
    static void key(int keyCode) throws InterruptedException {
        press(keyCode);
        // At a 10 ms tick, 60 ms lets the game see the key down for several ticks, and then see it
        // up.
        Thread.sleep(60);
        release(keyCode);
        Thread.sleep(60);
    }

    static int screen() {
        return ((Integer) get(game, "screenId")).intValue();
    }

    static void waitForScreen(final int id) throws Exception {
        waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(screen() == id);
            }
        });
    }

    /** Waits up to 20 seconds for the condition to hold. */
    static void waitFor(Callable condition) throws Exception {
        waitFor(condition, Boolean.TRUE);
    }

    /** Waits up to 20 seconds for the value, read between two engine events, to become the expected one. */
    static void waitFor(Callable value, Object expected) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Each poll reads the value under the dispatch lock, so it is never read in the middle of
        // an event.
        while (!expected.equals(locked(value))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the action on the game between two engine events. */
    static Object locked(Callable action) throws Exception {
        // dispatchLock is a static field, hence the null target.
        synchronized (get(null, GameEngine.class, "dispatchLock")) {
            return action.call();
        }
    }

    static Object get(Object target, String name) {
        return get(target, target.getClass(), name);
    }

    static Object get(Object target, Class type, String name) {
        try {
            return field(type, name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // Takes the first method up the class chain that has this name and argument count;
        // overloads with the same count are not told apart.
        for (Class type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class type, String name) {
        // Superclasses are searched too, so inherited private fields are found.
        for (Class t = type; t != null; t = t.getSuperclass()) {
            try {
                Field field = t.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new RuntimeException("no field " + name);
    }
}
