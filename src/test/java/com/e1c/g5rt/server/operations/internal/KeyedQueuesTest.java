/*
 * Exercises KeyedQueues, which keeps a queue of values per string key. JUnit creates a new
 * instance for each test method, so every test starts with empty queues. On an unknown key, peek
 * and dequeue throw NoSuchElementException, while drainQueue gives an empty collection.
 */
package com.e1c.g5rt.server.operations.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class KeyedQueuesTest {

    private final KeyedQueues<String> queues = new KeyedQueues<>();

    @Test
    void missingQueue() {
        assertThrows(NoSuchElementException.class, () -> queues.peek("q"));
        assertThrows(NoSuchElementException.class, () -> queues.dequeue("q"));
        assertTrue(queues.drainQueue("q").isEmpty());
    }

    @Test
    void emptyQueueIsRemovedWhenPeeked() {
        assertTrue(queues.enqueue("q", "a"));
        assertEquals("a", queues.dequeue("q"));
        // Peeking a queue that has been emptied gives null and drops its key, so the dequeue that
        // follows throws just as it does for a key never used.
        assertNull(queues.peek("q"));
        assertThrows(NoSuchElementException.class, () -> queues.dequeue("q"));
        assertTrue(queues.enqueue("q", "b"));
    }

    @Test
    void filledQueue() {
        queues.enqueue("q", "a");
        queues.enqueue("q", "b");
        queues.enqueue("other", "c");
        assertEquals("a", queues.peek("q"));
        assertEquals("a", queues.dequeue("q"));
        // getSize counts values across all keys: b left under q plus c under other make 2.
        assertEquals(2, queues.getSize());
        assertEquals(List.of("b"), List.copyOf(queues.drainQueue("q")));
        assertEquals(1, queues.getSize());
        assertNull(queues.peek("q"));
    }
}
