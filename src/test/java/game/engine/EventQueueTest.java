/*
 * Exercises the static EventQueue directly, calling init before each test's pushes. The pushes
 * show that the first argument is the type counted by countType, the second comes back as arg1 on
 * pop, and the last is the priority.
 */
package game.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The queue that the engine's run loop drains: priority order, limits and counts. */
public class EventQueueTest {
    @Test
    public void higherPriorityFirstThenFirstInFirstOut() {
        EventQueue.init(8);
        EventQueue.push(3, 1, -2, null, 1);
        EventQueue.push(1, 2, -2, null, 15);
        EventQueue.push(3, 3, -2, null, 1);
        EventQueue.push(9, 4, -2, null, 8);
        EventQueue.push(3, 5, -2, null, 1);
        // Priority 15 pops first, then 8, then the three priority-1 events in the order they were
        // pushed: arg1 2, 4, 1, 3, 5.
        int[] expected = {2, 4, 1, 3, 5};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], EventQueue.pop().arg1);
        }
        assertTrue(EventQueue.isEmpty());
    }

    @Test
    public void countsSeePendingEventsOnlyAndFullQueueDrops() {
        EventQueue.init(3);
        EventQueue.push(2, 0, 7, null, 1);
        EventQueue.push(2, 1, 7, null, 1);
        // With room for three, the next push is dropped, so countType(8) sees only one event.
        EventQueue.push(8, -5, -2, null, 8);
        EventQueue.push(8, -6, -2, null, 8);
        assertEquals(1, EventQueue.countType(8));
        assertEquals(1, EventQueue.countMatching(2, 1, 7));
        // pop takes the priority-8 event, so countType(8) falls to 0 and both type-2 events
        // remain.
        EventQueue.pop();
        assertEquals(0, EventQueue.countType(8));
        assertEquals(2, EventQueue.countType(2));
        EventQueue.reset();
        assertTrue(EventQueue.isEmpty());
        assertEquals(0, EventQueue.countType(2));
    }
}
