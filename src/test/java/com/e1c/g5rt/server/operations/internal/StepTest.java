/*
 * Checks the bounds on Step's progress. A bound of 0 or -1 leaves progress uncapped, while a bound
 * of 10 clamps it to the range 0 to 10. addProgress raises progress by a positive amount, but a
 * negative amount leaves it unchanged (3 stays 3).
 */
package com.e1c.g5rt.server.operations.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StepTest {

    @Test
    void progressStaysWithinItsBounds() {
        assertEquals(15, new Step(() -> "", 0).setProgress(15));
        assertEquals(15, new Step(() -> "", -1).setProgress(15));
        Step step = new Step(() -> "", 10);
        assertEquals(10, step.setProgress(15));
        assertEquals(0, step.setProgress(-5));
        assertEquals(3, step.addProgress(3));
        assertEquals(3, step.addProgress(-2));
    }
}
