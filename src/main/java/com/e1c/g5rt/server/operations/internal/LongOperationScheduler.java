package com.e1c.g5rt.server.operations.internal;

import com.e1c.annotations.Nonnull;

import java.time.Duration;
import java.util.concurrent.ScheduledFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Schedules the long operations execution.
 */
@ThreadSafe
interface LongOperationScheduler {

    /**
     * Executes the passed operation.
     *
     * @param runnable the operation
     * @throws java.util.concurrent.RejectedExecutionException if operation won't be accepted
     */
    void execute(Runnable runnable);

    /**
     * Schedules the long operations expired results cleaning task.
     *
     * @param action   the action to run periodically
     * @param interval the execution interval
     * @return the scheduled task
     */
    @Nonnull
    ScheduledFuture<?> schedule(Runnable action, Duration interval);

    /**
     * Returns the number of completed runs.
     *
     * @return the number of completed runs
     */
    long getCompletedTaskCount();
}
