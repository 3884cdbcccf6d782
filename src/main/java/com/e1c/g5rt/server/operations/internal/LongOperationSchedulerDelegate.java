/*
 * Runs long operations and the periodic cleanup on one ScheduledThreadPoolExecutor that the
 * lifecycle creates on activation and stops on deactivation. With the no-argument constructor the
 * executor field starts null, so createExecutor must run before execute, schedule or
 * getCompletedTaskCount. The other constructor supplies an executor directly. shutdownExecutor
 * requests interruption of running tasks, waits until they end, and sets the thread's interrupt
 * flag again if the wait was interrupted.
 */
package com.e1c.g5rt.server.operations.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.gears.concurrent.DefaultThreadFactory;
import com.e1c.g5rt.server.instance.lifecycle.LifecycleLog;

import java.time.Duration;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Default implementation delegates execution to {@link ScheduledThreadPoolExecutor}.
 */
@Component("Operations.LongOperationSchedulerDelegate")
class LongOperationSchedulerDelegate implements LongOperationScheduler {

    private final Logger logger = LoggerFactory.getLogger(LongOperationSchedulerDelegate.class);

    /**
     * Null until createExecutor runs, unless it was passed to the second constructor.
     */
    private ScheduledThreadPoolExecutor executor;

    @Autowired
    LongOperationSchedulerDelegate() {
    }

    LongOperationSchedulerDelegate(ScheduledThreadPoolExecutor executor) {
        this.executor = executor;
    }

    @Activate
    @LifecycleGroup("InfrastructureComponents-Init")
    void createExecutor() {
        // Half the processors, with a minimum of 2: 8 processors give 4, and 2 or 3 give 2.
        int corePoolSize = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        DefaultThreadFactory threadFactory = DefaultThreadFactory.named("appmanager-longops")
            .nonDaemon()
            .logUncaughtExceptions(logger.getName())
            .deferInterruption()
            .build();
        executor = new ScheduledThreadPoolExecutor(corePoolSize, threadFactory);
        // Cancelled tasks leave the work queue at once instead of staying until their delay
        // expires.
        executor.setRemoveOnCancelPolicy(true);
        LifecycleLog.LOGGER.debug("Long operations executor created with pool size {}.", corePoolSize);
    }

    @Deactivate
    @LifecycleGroup("InfrastructureComponents-Init")
    void shutdownExecutor() {
        if (executor == null) {
            return;
        }
        // shutdownNow drops tasks that have not started and interrupts running ones; the returned
        // list of dropped tasks is discarded.
        executor.shutdownNow();
        LifecycleLog.LOGGER.debug("Long operations executor has been shut down.");
        // awaitShutdown returns true when the wait was interrupted, and the flag is set again only
        // after the wait has finished.
        if (awaitShutdown()) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns final value of interruption.
     * @return whether the thread has been interrupted while waiting the executor to shut down
     */
    private boolean awaitShutdown() {
        boolean interrupted = false;
        try {
            // Waits in 5-second rounds, with a trace log each round, until every task has ended.
            while (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                logger.trace("Long operations still running after server shutdown...");
            }
        } catch (InterruptedException e) {
            interrupted = true;
            // The interruption is recorded and the wait starts over through a recursive call,
            // whose own result is not used.
            awaitShutdown();
        }
        return interrupted;
    }

    @Override
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    @Nonnull
    @Override
    public ScheduledFuture<?> schedule(Runnable command, Duration duration) {
        // Runs at a fixed rate, starting immediately, with the period truncated to whole seconds.
        // A negative interval acts like its absolute value, and one under a second gives 0, which
        // scheduleAtFixedRate rejects with IllegalArgumentException.
        return executor.scheduleAtFixedRate(command, 0, duration.abs().toSeconds(), TimeUnit.SECONDS);
    }

    @Override
    public long getCompletedTaskCount() {
        // ThreadPoolExecutor keeps this count approximately, and each run of a periodic task is
        // counted.
        return executor.getCompletedTaskCount();
    }
}
