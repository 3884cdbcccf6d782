/*
 * Tracks progress for one step against a fixed total. A negative total is clamped to 0 at
 * construction, and while the total is not UNLIMITED, progress is kept within 0..total. Updates
 * are synchronized, and progress is volatile so getRetryCount reads it without taking the lock.
 */
package com.e1c.g5rt.server.operations.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.operations.Operation;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Internal class to track operation progress and limits.
 */
@ThreadSafe
final class Step implements Operation.OperationLimits {

    private final ILocalizedStringSupplier nameSupplier;
    private final int total;

    @GuardedBy("this")
    private volatile int progress;

    Step() {
        this(() -> "", UNLIMITED);
    }

    Step(ILocalizedStringSupplier nameSupplier, int total) {
        this.nameSupplier = nameSupplier;
        this.total = Math.max(total, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public ILocalizedStringSupplier getTitle() {
        return nameSupplier;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxRetries() {
        return total;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRetryCount() {
        return progress;
    }

    synchronized int setProgress(int steps) {
        steps = Math.max(0, steps);
        // For a bounded total of 10, setProgress(15) stores 10 and setProgress(-4) stores 0.
        if (steps >= total && total != UNLIMITED) {
            progress = total;
        } else {
            progress = steps;
        }
        return progress;
    }

    synchronized int addProgress(int delta) {
        delta = Math.max(0, delta);
        // The read-add-store runs under the lock, so concurrent calls do not lose increments. A
        // negative delta counts as 0.
        return setProgress(progress + delta);
    }
}
