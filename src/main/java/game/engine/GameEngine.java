package game.engine;

import app.render.IntroAnimation;
import app.screen.FullScreenCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * <p>
 * The base core of a thread based game engine that maintains a queue
 * of action messages and decouples the action and rendering threads.
 * </p>
 */
public abstract class GameEngine extends MIDlet implements Runnable
{


    /**
     * Per-type cap on pending events in the queue, indexed by
     * event type. Their sum is the size of the event queue.
     */
    private static final int[] limits = new int[256];

    /**
     * The total queue capacity, the sum of all per-type limits.
     */
    public static final int queueCapacity;
    static {
        // Any type not listed below may have at most 4 pending events.
        for (int i = 0; i < limits.length; ++i)
        {
            limits[i] = 4;
        }
        limits[1] = 1;
        limits[2] = 2;
        limits[3] = 2;
        limits[4] = 1;
        limits[5] = 1;
        limits[6] = 1;
        limits[7] = 1;
        limits[8] = 8;
        limits[9] = 8;
        limits[10] = 8;
        limits[11] = 8;
        limits[12] = 8;
        limits[13] = 8;
        limits[15] = 4;
        limits[16] = 1;
        limits[17] = 1;
        limits[18] = 1;
        limits[19] = 8;
        // The sum of 256 caps sets the queue size: 252 default slots at 4 each, plus the explicit
        // entries, give the total capacity.
        limits[207] = 8;
        /* count */
        int count = 0;
        for (int i = 0; i < limits.length; ++i)
        {
            count += limits[i];
        }
        // The queue can never overflow from capped types alone, because each type's cap is counted
        // here once.
        queueCapacity = count;
    }
    private static final Object wakeLock = new Object();
    private static final Object timerLock = new Object();
    private static final Object stateLock = new Object();

    /**
     * An action lock serializing calls to {@link GameEngine#dispatch(int,int,int,Object)}.
     */
    static final Object dispatchLock = new Object();

    static final Object actionLock = new Object();
    static boolean initialized = false;
    /** The engine game canvas. */
    protected KeyGameCanvas canvas;

    private Graphics graphics;
    private boolean ready;
    private boolean running;
    /** The thread the engine loop runs on; a loop left on any other thread ends. */
    private volatile Thread loop;
    boolean active = false;

    private boolean keysEnabled;
    private boolean repaintPending;
    private boolean tickEnabled;

    /**
     * Minimum time between posted frame events.
     */
    private long frameInterval;

    private boolean clipPending;
    int clipX;
    int clipY;
    int clipW;
    int clipH;

    private int reserved;
    private boolean[] timerActive = new boolean[16];
    // 'true' means timer posts periodic timer events until disabled
    private boolean[] timerRepeat = new boolean[16];
    private long[] timerPeriod = new long[16];
    private long[] timerDue = new long[16];
    private int[] timerType = new int[16];
    private long tickPeriod;
    private long tickDue;
    private int nesting = 0;
    private static GameEngine instance;
    private int lastPriority;
    private long lastTimestamp;

    private int frameCount = 0;
    private long fps = 0;
    private long fpsStart = 0;

    EventHandler[] handlers = new EventHandler[16];
    int handlerCount = 0;

    /**
     * The splash screen shown on the first {@link #startApp()}.
     */
    public IntroAnimation splash;

    /**
     * Default C'tor.
     */
    public GameEngine()
    {
        // getInstance() returns the last constructed engine, and KeyGameCanvas reads it during its
        // own construction. So this must be set before the canvas is created.
        instance = this;

        canvas = new KeyGameCanvas();
        graphics = canvas.getGraphics();

        /*
         * Clear the screen to black.
         */
        graphics.setColor(0);
        graphics.fillRect(0, 0,
            getCanvasWidth(), getCanvasHeight());

        /*
         * the queue size is the total number of pending
         * registrations allowed
         */
        EventQueue.init(queueCapacity);

        return;
    }



    /**
     * Returns the instantiated engine reference.
     *
     * @return the last constructed engine reference
     */
    public static final GameEngine getInstance()
    {
        return instance;
    }



    /**
     * All engine messages pass here as to relay them to
     * one or several engine listeners.
     */
    public abstract boolean dispatch(int type, int arg1, int arg2, Object payload);



    /**
     * Removes the rightmost {@link EventHandler}.
     */
    private final void popHandler()
    {
        if (handlerCount > 0)
        {
            --handlerCount;
            handlers[handlerCount] = null;
        }
        return;
    }



    /**
     * The main entry to this engine.
     */
    public final void run()
    {

        ++nesting;
        // A nested run() on the same thread first queues a redraw (type 1, priority 15) so the new
        // level repaints at once.
        if (nesting > 1)
        {
            enqueue(
                1,
                -1,
                -2,
                graphics,
                15);
        }

        long delta;

        int cachedType = 16;
        long frameLast = System.currentTimeMillis();

        fpsStart = System.currentTimeMillis();

        running = true;
        while (running && loop == Thread.currentThread())
        {
            /* pop and dispatch event(s) */
            if (!EventQueue.isEmpty())
            {
                for (; !EventQueue.isEmpty(); )
                {
                    EventQueue i = EventQueue.pop();
                    cachedType = i.type;
                    lastPriority = i.priority;
                    lastTimestamp = i.timestamp;

                    //key events are dispatched only while keysEnabled is set
                    if (keysEnabled
                        || (i.type != 8
                        && i.type != 9
                        && i.type != 10))
                    {
                        if (i.type == 1)
                        {
                            synchronized (stateLock)
                            {
                                graphics.setClip(clipX, clipY, clipW, clipH);
                                // A clip region or flush requested from here on queues the
                                // next redraw.
                                clipPending = false;
                            }
                        }

                        try //guard dispatch to registered Listener
                        {
                            if (handlerCount > 0) //handler listener must be installed
                            {
                                // Types 1, 2, 3, 18 and 19 go to the engine (only when active) and
                                // to every installed handler in order. Types 5, 6 and 7 go only to
                                // the engine. Any other type goes only to the topmost handler.
                                if (i.type == 1
                                    || i.type == 2
                                    || i.type == 3
                                    || i.type == 18
                                    || i.type == 19)
                                {
                                    if (active)
                                    {
                                        synchronized (dispatchLock)
                                        {
                                            dispatch(
                                                i.type,
                                                i.arg1,
                                                i.arg2,
                                                i.payload);
                                        }
                                    }
                                    // The handlers are called outside dispatchLock, unlike the
                                    // engine's own dispatch.
                                    for (int idx = 0; idx < handlerCount; ++idx)
                                    {
                                        handlers[idx].dispatch(
                                            i.type,
                                            i.arg1,
                                            i.arg2,
                                            i.payload);
                                    }
                                }
                                else if (i.type == 7
                                    || i.type == 5
                                    || i.type == 6)
                                {
                                    synchronized (dispatchLock)
                                    {
                                        dispatch(
                                            i.type,
                                            i.arg1,
                                            i.arg2,
                                            i.payload);
                                    }
                                }
                                else
                                {
                                    handlers[handlerCount - 1].dispatch(
                                        i.type,
                                        i.arg1,
                                        i.arg2,
                                        i.payload);
                                }
                            }
                            else if (i.type == 4
                                || active)
                            {
                                /* no handler installed: the engine dispatches itself */
                                synchronized (dispatchLock)
                                {
                                    dispatch(
                                        i.type,
                                        i.arg1,
                                        i.arg2,
                                        i.payload);
                                }
                            }
                        }
                        catch (Throwable t)
                        {
                            /* relaxed mode */
                        }
                    }

                    // The flush uses the same clip that was set on the graphics before dispatch,
                    // which the painters restore after narrowing it.
                    if (i.type == 1)
                    {
                        canvas.flushGraphics(graphics.getClipX(), graphics.getClipY(),
                            graphics.getClipWidth(), graphics.getClipHeight());
                        ++frameCount;
                    }
                    else if (i.type == 7)
                    {
                        // Type 7 ends the loop and the MIDlet right away. Events still queued are
                        // never processed.
                        running = false;
                        notifyDestroyed();
                        return;
                    }
                    else if (i.type == 4)
                    {
                        // Type 4 is the start event: it schedules the show event (type 17,
                        // priority 12), requests a full-screen repaint and enables engine
                        // dispatch.
                        enqueue(
                            17,
                            -1,
                            -2,
                            null,
                            12);
                        flushGraphics();
                        active = true;
                    }
                    else if (i.type == 17)
                    {
                        onShow();
                    }
                    else if (i.type == 15
                        && handlerCount > 0)
                    {
                        /* pop the top handler and leave this nested loop */
                        i.type = -1;
                        popHandler();
                        --nesting;
                        return;
                    }

                    /* commit graphics clipping */
                    /* dispatch and check for timer events */
                    applyClip();
                    // Timers are polled after each event, so a long burst of events cannot starve
                    // them.
                    pollTimers();
                }
            }

            /*
             * Queue drained: post a frame event when repainting is on.
             */
            long now = System.currentTimeMillis();
            delta = now - frameLast;
            frameLast = now;
            if (EventQueue.isEmpty())
            {
                if (repaintPending)
                {
                    // A frame event is posted when the last event was not a frame, or when at
                    // least frameInterval ms passed since the previous check. A frame interval of
                    // 0 posts one every idle pass.
                    if (cachedType != 16
                        || delta >= frameInterval) // check cut-off on last received type
                    {
                        enqueue(
                            16,
                            -1,
                            -2,
                            null,
                            1);
                    }
                }
            }

            /*
             * Commit pending clip and timers, then wait for the
             * next event or timer.
             */
            synchronized (wakeLock)
            {
                applyClip();
                long remaining = pollTimers();

                // Waiting happens only if nothing is queued. Enqueue notifies under wakeLock, so
                // no wake-up can be lost between this check and the wait.
                if (EventQueue.isEmpty())
                {
                    try
                    {
                        if (repaintPending
                            && frameInterval < remaining)
                        {
                            // This caps the sleep so the next repaint frame is not delayed past
                            // frameInterval.
                            remaining = frameInterval;
                        }
                        // With no timers, remaining is Long.MAX_VALUE and the thread waits until
                        // notified. A non-positive value skips the wait.
                        if (remaining > 0)
                        {
                            wakeLock.wait(remaining);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        /* relaxed mode */
                    }
                }
            }
        }
        --nesting;
        return;
    }



    private void applyClip()
    {
        boolean clip;
        synchronized (stateLock)
        {
            clip = clipPending;
        }
        if (clip)
        {
            enqueue(
                1,
                -1,
                -2,
                graphics,
                15);
        }
        return;
    }



    private long pollTimers()
    {
        long min = Long.MAX_VALUE;
        long scheduled;
        long remaining;
        for (int i = 0; i < timerActive.length; ++i)
        {
            if (timerActive[i])
            {
                // The next firing is timerDue + timerPeriod. A timer is due once this point has
                // passed.
                scheduled = timerDue[i] + timerPeriod[i];
                remaining = scheduled - System.currentTimeMillis();
                if (remaining <= 0)
                {
                    enqueue(
                        2,
                        i,
                        timerType[i],
                        null,
                        1);
                    if (timerRepeat[i])
                    {
                        // The overshoot is kept modulo the period to realign the schedule. For
                        // example, with period 100 and 30 ms late, remaining is -30, so timerDue
                        // becomes now - 30.
                        timerDue[i] = System.currentTimeMillis() + (remaining % timerPeriod[i]);
                    }
                    else
                    {
                        synchronized (timerLock)
                        {
                            timerActive[i] = false;
                        }
                    }
                }
                // The result can be negative for a timer that just fired. The caller then skips
                // the wait.
                if (remaining < min)
                {
                    min = remaining;
                }
            }
        }
        if (tickEnabled)
        {
            remaining = (tickDue + tickPeriod) - System.currentTimeMillis();
            if (remaining <= 0)
            {
                enqueue(
                    3,
                    -1,
                    -2,
                    null,
                    1);
                // Same realignment as the timers. With the default period of 83 and 10 ms late,
                // tickDue becomes now - 10.
                tickDue = System.currentTimeMillis() + (remaining % tickPeriod);
            }
            if (remaining < min)
            {
                min = remaining;
            }
        }
        return min;
    }



    /**
     * Sets whether queued key events are dispatched. While the
     * flag is cleared, key events are dropped from the queue.
     *
     * @param flag a request flag
     */
    public final void setKeysEnabled(final boolean flag)
    {
        keysEnabled = flag;
        return;
    }



    /**
     * Installs an engine tick timer manually ticking
     * at a period defined by the caller. A length of 0
     * disables the tick timer.
     *
     * @param length the sought period length
     *
     * @exception IllegalArgumentException on negative length
     */
    public final void setTickPeriod(long length)
    {
        if (length < 0)
        {
            throw new IllegalArgumentException("Invalid TICK event interval.");
        }
        else if (length == 0)
        {
            tickEnabled = false;
        }
        else //expect enabled
        {
            tickPeriod = length;
            // Setting the due time one period in the past makes the first tick fire at the next
            // poll. The notify wakes a sleeping loop to poll it.
            tickDue = System.currentTimeMillis() - tickPeriod;
            tickEnabled = true;

            synchronized (wakeLock)
            {
                wakeLock.notify();
            }
        }
        return;
    }



    /**
     * Interface for sending game events from any thread. The supplied arguments
     * are currently unchecked.
     *
     * @param type the event type
     * @param arg1 the first argument
     * @param arg2 another argument
     * @param object object payload
     * @param priority the event's priority
     */
    public final void enqueue(int type, int arg1, int arg2, Object object, int priority)
    {
        switch (type)
        {
            case 2:
            {
                // Timer events (type 2) are capped per timer index and type pair rather than per
                // type, so each timer keeps its own limit of 2 pending.
                if (EventQueue.countMatching(type, arg1, arg2)
                    >= limits[type])
                {
                    return;
                }
                break;
            }
            default:
            {
                // limits has 256 entries, so a type outside 0..255 throws
                // ArrayIndexOutOfBoundsException. The count check and the push are not atomic, so
                // concurrent callers can exceed a cap by a few.
                if (EventQueue.countType(type) >= limits[type])
                {
                    return;
                }
            }
        }

        synchronized (wakeLock)
        {
            EventQueue.push(type, arg1, arg2, object, priority);
            // Pushing under wakeLock pairs with the check-then-wait in run(), so the loop cannot
            // sleep past a new event.
            wakeLock.notifyAll();
        }
        return;
    }



    /**
     * Enqueue a posted event with priority 1.
     *
     * @param type the event type
     * @param arg1 the first argument
     * @param arg2 another argument
     * @param object object payload
     */
    public final void post(int type, int arg1, int arg2, Object object)
    {
        enqueue(
            type,
            arg1, arg2,
            object,
            1);
        return;
    }



    /**
     * Sets up the graphics clip used as the repaint
     * clip region.
     *
     * @param x the x-coordinate of top left pixel in clip
     * @param y the y-coordinate of top left pixel in clip
     * @param width the width of the clip, in pixels
     * @param height the height of the clip, in pixels
     */
    public final void setClipRegion(int x, int y, int width, int height)
    {
        synchronized (stateLock)
        {
            if (clipPending)
            {
                // The pending clip grows to the bounding box of both rectangles. For example,
                // (10,10,20,20) merged with (0,5,5,5) gives (0,5,30,25).
                int finalX = clipX + clipW,
                    finalY = clipY + clipH,
                    newFinalX = x + width,
                    newFinalY = y + height;
                int maxX = newFinalX > finalX ? newFinalX : finalX,
                    maxY = newFinalY > finalY ? newFinalY : finalY;
                clipX = x < clipX ? x : clipX;
                clipY = y < clipY ? y : clipY;
                clipW = (maxX - clipX);
                clipH = (maxY - clipY);
            }
            else
            {
                clipX = x;
                clipY = y;
                clipW = width;
                clipH = height;
            }
            clipPending = true;
        }
        synchronized (wakeLock)
        {
            wakeLock.notify();
        }
        return;
    }



    /**
     * Flushes the graphics.
     */
    public final void flushGraphics()
    {
        synchronized (stateLock)
        {
            // A full-screen clip replaces any pending partial clip.
            clipX = 0;
            clipY = 0;
            clipW = getCanvasWidth();
            clipH = getCanvasHeight();
            clipPending = true;
        }
        synchronized (wakeLock)
        {
            wakeLock.notify();
        }
        return;
    }



    /**
     * Returns the currently polled frames per second.
     *
     * @return the frames per second
     */
    public final int getFps()
    {
        long since = System.currentTimeMillis() - fpsStart;
        if (since > 1000)
        {
            // frameCount * 1000 is computed in int before widening. It is sampled only after more
            // than one second has passed, then restarted.
            fps = (frameCount * 1000) / since;
            fpsStart = System.currentTimeMillis();
            frameCount = 0;
        }
        return (int) fps;
    }



    /**
     * Obtains the static bit mask of pressed keys.
     *
     * @return bitwise or of 'raw' pressed key bit masks obtained from
     * {@link GameCanvas#getKeyStates()}
     */
    public final int getKeyBits()
    {
        return canvas.getKeyStates();
    }



    /**
     * Returns the width of the screen.
     *
     * @return the canvas width
     * @see FullScreenCanvas#getScreenWidth()
     */
    public final int getCanvasWidth()
    {
        return canvas.getScreenWidth();
    }



    /**
     * Returns the height of the screen.
     *
     * @return the canvas height
     * @see FullScreenCanvas#getScreenHeight()
     */
    public final int getCanvasHeight()
    {
        return canvas.getScreenHeight();
    }



    /**
     * Maps a key-code to a game-action.
     *
     * @param code the key-code to map
     *
     * @return the game-action
     */
    public final int mapAction(int code)
    {
        return canvas.getGameAction(code);
    }



    /**
     * Initializes engine at first invocation of {@link #startApp()}.
     */
    protected final void initialize()
    {
        /* Set values here before 'onInit()' is called */
        /* graphics */
        clipPending = false;
        clipX = 0;
        clipY = 0;
        // A 1x1 clip keeps any early flush tiny until a real region or flushGraphics() sets one.
        clipW = 1;
        clipH = 1;

        /* control */
        keysEnabled = true;
        repaintPending = false;
        frameInterval = 0;

        /* timers */
        reserved = 0;

        /* ticker */
        tickEnabled = false;
        tickPeriod = 83; //default
        // As in setTickPeriod(), but tickEnabled stays false until setTickPeriod() enables
        // ticking.
        tickDue = System.currentTimeMillis() - tickPeriod;
        /* event queue */
        enqueue(
            4,
            -1,
            -2,
            null,
            15);

        // Type 4 is queued before the engine thread starts, so it is the first event that thread
        // sees. It is dispatched even though active is still false.
        onInit();

        /* start engine */
        (loop = new Thread(this)).start();

        // ready is set only after the thread is started, so a later startApp() takes the resume
        // branch.
        ready = true;

        return;
    }



    /**
     * MIDlet entry.
     */
    protected final void startApp()
    {
        if (!ready)
        {
            /*
             * First start: show the splash screen, then initialize.
             */
            splash = IntroAnimation.loadIntro();

            splash.prepareBuffer(Image.createImage(splash.getWidth(), splash.getHeight()));

            Display.getDisplay(this).setCurrent(splash);
            splash.run();
            splash.paint(graphics);
            try
            {
                // The splash stays visible for 2 seconds. This call blocks the startApp() caller,
                // and an interrupt just shortens the wait.
                Thread.sleep(2000);
            }
            catch (Exception e)
            {
                /*
                 * relaxed mode
                 */
            }

            initialize();

            Display.getDisplay(this).setCurrent(canvas);
        }
        else
        {
            // On resume a fresh engine thread takes the loop over before the type 6 event is
            // queued, so the old loop, stopped by pauseApp(), cannot pop it.
            loop = new Thread(this);
            enqueue(
                6,
                -1,
                -2,
                null,
                15);
            loop.start();
        }

        return;
    }



    /**
     * MIDlet pause request pauses engine.
     */
    protected final void pauseApp()
    {
        /*
         * dispatch immediately
         */
        synchronized (dispatchLock)
        {
            // The engine's dispatch is called directly on the calling thread, bypassing the queue,
            // which is then emptied. Any events still pending, including key and timer events, are
            // lost.
            dispatch(5, -1, -2, null);
        }

        running = false;
        EventQueue.reset();
        // Wakes the loop if it waits for events, so that it ends now.
        synchronized (wakeLock)
        {
            wakeLock.notifyAll();
        }
        return;
    }



    /**
     * MIDlet entry.
     */
    protected final void destroyApp(boolean unconditional)
    {
        /*
         * dispatch immediately
         */
        synchronized (dispatchLock)
        {
            // Type 7 is dispatched directly here and never queued, so the run loop's exit path for
            // type 7 is not taken by this call.
            dispatch(
                7,
                -1,
                -2,
                null);
        }
        return;
    }



    /**
     * Always returns {@code true}.
     *
     * @return {@code true}
     *
     * @see #getInstance()
     */
    public final boolean isReady()
    {
        return true;
    }



    /**
     * Empty hook.
     */
    public final void onStart()
    {
        return;
    }



    /**
     * Empty hook, called by {@link #run()} for event type 17.
     */
    public final void onShow()
    {
        return;
    }



    /**
     * Empty hook, called by {@link #initialize()} before the
     * engine thread starts.
     */
    public final void onInit()
    {
        return;
    }



    /**
     * Always returns {@code false}.
     */
    public final boolean isPaused()
    {
        return false;
    }
}
