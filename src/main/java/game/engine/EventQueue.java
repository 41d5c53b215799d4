package game.engine;

/**
 * Event queuing based on a privately maintained priority array.
 */
public class EventQueue
{


    /** An event type. */
    int type;
    /** An event argument. */
    int arg1;
    /** Another event argument. */
    int arg2;
    /** The queue event timestamp. */
    long timestamp;
    /** An object payload. */
    Object payload;
    /** The event priority; see {@link GameEngine#enqueue(int,int,int,Object,int)} */
    int priority;

    private static EventQueue[] events = null;
    private static EventQueue spare = null;
    private static int size = 0;
    private static int[] order = null;
    private static int counter = 0;
    private static final Object lock = new Object();



    /**
     * Construct an event wrapper.
     *
     * @param type event type
     * @param arg1 event argument
     * @param arg2 another event argument
     * @param object an object payload
     * @param priority the event priority; see {@link GameEngine#enqueue(int,int,int,Object,int)}
     *
     * @see GameEngine#enqueue(int,int,int,Object,int)
     */
    public EventQueue(int type, int arg1, int arg2, Object object, int priority)
    {
        set(type, arg1, arg2, object, priority);
    }



    /**
     * Sets the wrapper state.
     *
     * @param type event type
     * @param arg1 event argument
     * @param arg2 another event argument
     * @param payload an object payload
     * @param priority the event priority; see {@link GameEngine#enqueue(int,int,int,Object,int)}
     *
     * @see GameEngine#enqueue(int,int,int,Object,int)
     */
    public final void set(int type, int arg1, int arg2, Object payload, int priority)
    {
        this.type = type;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.payload = payload;
        this.priority = priority;
        timestamp = System.currentTimeMillis();
    }



    /**
     * Clears the wrapper.
     */
    public final void clear()
    {
        type = -1;
        arg1 = -1;
        arg2 = -2;
        payload = null;
        priority = -1;
        timestamp = 0;
    }



    /**
     * Returns whether event a ranks below event b: it has a lower
     * priority, or the same priority and was queued later.
     */
    private static boolean isBefore(int a, int b)
    {
        // A higher priority wins. On equal priority, the smaller order number (queued earlier)
        // wins, so events of the same priority come out first-in, first-out.
        return events[a].priority < events[b].priority
            || (events[a].priority == events[b].priority
            && order[a] > order[b]);
    }



    /**
     * Swaps the positions of two elements in the queue.
     *
     * @param a an element from the queue
     * @param b another element from the queue
     */
    private static void swap(int a, int b)
    {
        EventQueue tmp;

        tmp = events[a];
        events[a] = events[b];
        // The order stamps must move with their events, or ties would be broken with another
        // event's sequence number.
        events[b] = tmp;

        int i;
        i = order[a];
        order[a] = order[b];
        order[b] = i;

        return;
    }



    /**
     * Initializes the queue.
     *
     * @param capacity the max number of allowed events
     */
    public static final void init(int capacity)
    {
        synchronized (lock)
        {
            events = new EventQueue[capacity];
            for (int i = 0; i < capacity; ++i)
            {
                // Every slot is filled up front and later reused through set(), so push never
                // allocates. A type of -1 marks a slot as unused.
                events[i] = new EventQueue(-1, -1, -2, null, -1);
            }
            // pop() always returns this one shared instance. Its fields are valid only until the
            // next pop(), so callers must read them before popping again.
            spare = new EventQueue(-1, -1, -2, null, -1);
            size = 0;
            order = new int[capacity];
            counter = 0;
        }
        return;
    }



    /**
     * Checks the queue for emptiness.
     *
     *@return <code>true</code> if empty
     */
    public static final boolean isEmpty()
    {
        synchronized (lock)
        {
            return size == 0;
        }
    }



    /**
     * Pushes an element onto the queue.
     *
     * @param type event type
     * @param arg1 event argument
     * @param arg2 another event argument
     * @param payload an object payload
     * @param priority the event priority; see {@link GameEngine#enqueue(int,int,int,Object,int)}
     *
     * @see GameEngine#enqueue(int,int,int,Object,int)
     */
    public static final void push(int type, int arg1, int arg2, Object payload, int priority)
    {
        synchronized (lock)
        {
            // When the queue is full the event is silently dropped. No error is raised.
            if (size >= events.length)
            {
                return;
            }

            // The counter is increased before storing, so the first event gets stamp 1 and reset()
            // restarts the sequence.
            order[size] = ++counter;
            events[size++].set(type, arg1, arg2, payload, priority);
        }
        return;
    }



    /**
     * Counts the number of events in the queue that
     * share the supplied event type.
     *
     * @param type the event type to count
     *
     * @return the number of instance found
     */
    public static final int countType(final int type)
    {
        synchronized (lock)
        {
            int count = 0;
            for (int i = 0; i < events.length; ++i)
            {
                // This early exit relies on used slots being packed at the front and free slots
                // having a negative type. Slots reset by clear() or emptied by pop() satisfy this.
                if (events[i].type < 0) //no more; empty until end
                {
                    return count;
                }
                if (events[i].type == type)
                {
                    ++count;
                }
            }
            return count;
        }
    }



    /**
     * Counts the number of events in the queue that
     * share the supplied event type and arguments.
     *
     * @param type the event type to count
     * @param arg1 the first argument to count
     * @param arg2 the second argument to count
     *
     * @return the number of instance found
     */
    public static final int countMatching(final int type, final int arg1, final int arg2)
    {
        synchronized (lock)
        {
            int count = 0;
            for (int i = 0; i < events.length; ++i)
            {
                // Same packed-slot assumption as countType(): the first negative type ends the
                // scan.
                if (events[i].type < 0) //no more; empty until end
                {
                    return count;
                }
                if (events[i].type == type
                    && events[i].arg1 == arg1
                    && events[i].arg2 == arg2)
                {
                    ++count;
                }
            }
            return count;
        }
    }



    /**
     * Clears the queue.
     */
    public static final void reset()
    {
        synchronized (lock)
        {
            for (int i = 0; i < events.length; ++i)
            {
                // The array and its slots are kept and only wiped, so no init() is needed after a
                // reset.
                events[i].clear();
            }
            spare.clear();
            size = 0;
            counter = 0;
        }
        return;
    }



    /**
     * Pops the highest priority element from the queue.
     *
     * @return the next event in queue
     */
    public static final EventQueue pop()
    {
        synchronized (lock)
        {
            // This is a linear scan for the best event, O(size). It needs size > 0; on an empty
            // queue, size - 1 is -1 and the swap fails.
            int max = 0;
            for (int i = 1; i < size; ++i)
            {
                if (isBefore(max, i))
                {
                    max = i;
                }
            }
            // The best event is moved to the last used slot so that removing it only shrinks size.
            // The rest of the queue stays unsorted.
            swap(max, size - 1);

                spare.set(
                events[size - 1].type,
                events[size - 1].arg1,
                events[size - 1].arg2,
                events[size - 1].payload,
                events[size - 1].priority);
            // set() stamps the current time, so the queued time is copied over it.
            spare.timestamp = events[size - 1].timestamp;
            // The vacated slot is marked free by its type alone, which keeps the counting scans
            // stopping at the first free slot.
            events[size - 1].type = -1;
            --size;
            return spare;
        }
    }
}
