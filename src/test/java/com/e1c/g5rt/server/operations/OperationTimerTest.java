/*
 * Checks that OperationTimer accepts markStarted and then markFinished once each, and throws
 * IllegalStateException for a finish before the start, a second start or a second finish.
 */
package com.e1c.g5rt.server.operations;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OperationTimerTest {

    @Test
    void marksComeOnceEachInOrder() {
        OperationTimer timer = new OperationTimer();
        assertThrows(IllegalStateException.class, timer::markFinished);
        timer.markStarted();
        assertThrows(IllegalStateException.class, timer::markStarted);
        timer.markFinished();
        assertThrows(IllegalStateException.class, timer::markFinished);
        assertTrue(timer.isFinished());
    }
}
