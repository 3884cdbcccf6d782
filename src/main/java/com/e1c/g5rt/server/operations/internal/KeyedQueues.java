package com.e1c.g5rt.server.operations.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

import net.jcip.annotations.GuardedBy;

/**
 * Class to track execution queue & state.
 *
 * @param <E> queued element type
 */
final class KeyedQueues<E> {

    /**
     * All access goes through synchronized methods on this instance.
     */
    @GuardedBy("this")
    private final Map<String, Queue<E>> queues = new HashMap<>();
    @GuardedBy("this")
    private final Set<String> markedKeys = new HashSet<>();
    /**
     * size counts elements across all queues; enqueue, dequeue and drainQueue keep it up to date.
     */
    @GuardedBy("this")
    private int size;

    /**
     * Add an element into a specified queue. Create the queue 'on the fly' if it does not exist.
     *
     * @param key     an area id
     * @param element element to add
     * @return true if the queue is newly created
     */
    synchronized boolean enqueue(String key, E element) {
        boolean created = false;
        var queue = queues.get(key);
        if (queue == null) {
            // A small initial capacity is used because each key is expected to hold only a few
            // elements.
            queue = new ArrayDeque<>(4);
            queues.put(key, queue);
            created = true;
        }
        queue.offer(element);
        size++;
        return created;
    }

    /**
     * Return an element from the top of the specified queue without removing it.
     *
     * @param key an area id
     * @return an element from the top of the specified queue
     * @throws NoSuchElementException if the queue does not exist
     */
    @Nullable
    synchronized E peek(String key) {
        var queue = queues.get(key);
        if (queue == null) {
            throw new NoSuchElementException("Queue \"" + key + "\" does not exist");
        }
        var operation = queue.peek();
        // An empty queue is removed when it is peeked, so a later peek or dequeue on the same key
        // throws NoSuchElementException.
        if (operation == null) {
            // cleanup
            queues.remove(key);
        }
        return operation;
    }

    /**
     * Return an element from the top of the specified queue and remove it.
     *
     * @param key an area id
     * @return an element from the top of the specified queue
     * @throws NoSuchElementException if the queue does not exist
     */
    @Nullable
    synchronized E dequeue(String key) {
        var queue = queues.get(key);
        if (queue == null) {
            throw new NoSuchElementException("Queue \"" + key + "\" does not exist");
        }
        var entry = queue.poll();
        if (entry == null) {
            queues.remove(key);
        } else {
            size--;
        }
        return entry;
    }

    /**
     * Return the total number of elements in all queues.
     *
     * @return total number of elements
     */
    synchronized int getSize() {
        return size;
    }

    /**
     * Create a copy of elements in the specified queue.
     *
     * @param key an area id
     * @return a copy of the specified queue elements
     */
    @Nonnull
    synchronized Queue<E> copyQueue(String key) {
        var queue = queues.get(key);
        if (queue == null) {
            return new LinkedList<>();
        }

        // copy
        return new LinkedList<>(queue);
    }

    /**
     * Return all elements from the specified queue and clear it.
     *
     * @param key an area id
     * @return all elements from the specified queue
     */
    @Nonnull
    synchronized Queue<E> drainQueue(String key) {
        // Clearing the queue keeps the key mapped to an empty queue; it is removed only by a later
        // peek or dequeue.
        var queue = queues.get(key);
        if (queue == null) {
            return new LinkedList<>();
        }

        // copy
        LinkedList<E> copy = new LinkedList<>(queue);

        // clear queue
        queue.clear();
        size -= copy.size();

        return copy;
    }

    /**
     * Check if the specified area is marked.
     * @param key an area id
     * @return true if the specified area is marked
     */
    synchronized boolean isMarked(String key) {
        return markedKeys.contains(key);
    }

    /**
     * Mark an area ID.
     * @param key an area id
     */
    synchronized void mark(String key) {
        // Marks are never removed by this class.
        markedKeys.add(key);
    }
}
