/*
 * Keeps a registry of long operations keyed by id and runs them on a LongOperationScheduler,
 * either one at a time through named queues or immediately and in parallel. A queued submission
 * first takes a per-queue lock and wraps the task in tracker, failure-logging and MDC layers. It
 * then applies the retry, cancel and restart rules, registers the operation (or gets back an
 * earlier one with the same subtitle), enqueues it and schedules the queue head. The second
 * callback given to each queued operation locks the queue again and schedules the next entry.
 * Parallel submissions bypass the queues and are counted in parallelCount, while scheduleCleanup
 * starts a job that drops expired operations and shutdown cancels that job and every stored
 * operation.
 */
package com.e1c.g5rt.server.operations.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.g5rt.server.instance.lifecycle.LifecycleLog;
import com.e1c.g5rt.server.operations.ExceptionFilter;
import com.e1c.g5rt.server.operations.LocalizedException;
import com.e1c.g5rt.server.operations.Operation;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.server.operations.OperationDefinition;
import com.e1c.g5rt.server.operations.OperationIdHolder;
import com.e1c.g5rt.server.operations.OperationRegistry;
import com.e1c.g5rt.server.operations.SimpleOperationDefinition;
import com.e1c.g5rt.server.uuid.UuidSupplier;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * The long operations executor
 * <p>
 * Manages the long operations queues.
 * <p>
 * Use {@link #submit(OperationDefinition)} to submit operations to a named queue.
 * Use {@link #submit(SimpleOperationDefinition)} to submit operations immediately, without order checks.
 * <p>
 * Executed long operations are stored until {@link #removeExpired(long)} removes them based on operation's age.
 */
@Component("Operations.LongOperationExecutor")
@Primary
@ThreadSafe
final class LongOperationExecutor implements OperationRegistry {

    /**
     * Used for an operation's messages when its definition names no owner; otherwise submit builds
     * a logger from getOwner().
     */
    private static final Logger sharedLogger = LoggerFactory.getLogger("com.e1c.g5rt.server.LongOperationExecutor");
    /**
     * Logger for this class's own messages: task failures, cleanup statistics and warnings, and
     * direct-delete traces.
     */
    private final Logger logger = LoggerFactory.getLogger(LongOperationExecutor.class);

    /**
     * Age in seconds (300, five minutes) that scheduleCleanup passes to removeExpired and on to
     * LongOperation.isExpired.
     */
    private static final long expirationSeconds = 300;

    /**
     * Period of the cleanup job; the delegate scheduler turns it into 60 seconds for
     * scheduleAtFixedRate.
     */
    private static final Duration cleanupInterval = Duration.ofMinutes(1);

    /**
     * The operation id mapped to operation.
     */
    private final ConcurrentMap<String, LongOperation<?>> operations = new ConcurrentHashMap<>();

    /**
     * Monitor for register, so that the scan for a matching subtitle and the put act as one step
     * across threads.
     */
    private final Object lock = new Object();

    private final LongOperationScheduler scheduler;

    /**
     * Supplies the part after the queue prefix in every id that buildOperationId builds.
     */
    private final UuidSupplier uuidSupplier;

    /**
     * An error counts as handled when any of these filters accepts it, and logFailures then skips
     * its error log. The same list is also handed to each LongOperation.
     */
    private final List<ExceptionFilter> exceptionClassifiers;

    /**
     * Source of the fallback subtitle when a definition gives none; see resolveCid.
     */
    private final OperationIdHolder cidTls;

    /**
     * Submitted operations queues.
     */
    private final KeyedQueues<LongOperation<?>> queues;

    /**
     * The operation currently taken from each queue for execution.
     */
    private final ConcurrentHashMap<String, LongOperation<?>> runningOperations;

    /**
     * Read/write locks per queue name.
     */
    private final ConcurrentMap<String, ReentrantReadWriteLock> queueLocks = new ConcurrentHashMap<>();

    /**
     * The number of parallel operations in queue or running.
     */
    private final AtomicLong parallelCount = new AtomicLong();

    /**
     * The cleanup job.
     */
    private ScheduledFuture<?> cleanupTask;

    /**
     * The number of times long operations cleanup has been run so far.
     */
    private final AtomicInteger completedCount = new AtomicInteger();

    /**
     * Set only by shutdown. It is volatile because scheduleNextFromQueue reads it without holding
     * the monitor.
     */
    private volatile boolean shutdown;

    /**
     * Starts with empty queues and an empty running-operation map; the private constructor
     * null-checks the injected collaborators.
     */
    @Autowired
    LongOperationExecutor(
            LongOperationScheduler scheduler,
            UuidSupplier uuidSupplier,
            List<ExceptionFilter> exceptionClassifiers,
            OperationIdHolder cidTls)
    {
        this(scheduler, uuidSupplier, new KeyedQueues<>(), new ConcurrentHashMap<>(), exceptionClassifiers, cidTls);
    }

    private LongOperationExecutor(
            LongOperationScheduler scheduler,
            UuidSupplier uuidSupplier,
            KeyedQueues<LongOperation<?>> queues,
            ConcurrentHashMap<String, LongOperation<?>> runningOperations,
            List<ExceptionFilter> exceptionClassifiers,
            OperationIdHolder cidTls)
    {
        GearsPreconditions.checkArgument(scheduler != null, "scheduler must not be null");
        GearsPreconditions.checkArgument(uuidSupplier != null, "uuidSupplier must not be null");
        GearsPreconditions.checkArgument(exceptionClassifiers != null, "exceptionClassifiers must not be null");
        GearsPreconditions.checkArgument(cidTls != null, "cidTls must not be null");

        this.scheduler = scheduler;
        this.uuidSupplier = uuidSupplier;
        this.queues = queues;
        this.runningOperations = runningOperations;
        this.exceptionClassifiers = exceptionClassifiers;
        this.cidTls = cidTls;
    }

    /**
     * Schedules removeExpired method execution regarding cleanupInterval.
     */
    @Activate
    @LifecycleGroup("InfrastructureComponents-Init")
    synchronized void scheduleCleanup() {
        LifecycleLog.LOGGER.debug("Going to schedule long operations expired results cleaning task.");
        // Runs removeExpired(expirationSeconds) every cleanupInterval, and with the delegate
        // scheduler the first run is immediate. The future is kept so that shutdown can cancel it.
        cleanupTask = scheduler.schedule(() -> removeExpired(expirationSeconds), cleanupInterval);
        LifecycleLog.LOGGER.debug("Long operations expired results cleaning task has been scheduled.");
    }

    @Deactivate
    @LifecycleGroup("InfrastructureComponents-Init")
    synchronized void shutdown() {
        // A second call returns at once, so the cancellations below happen only on the first call.
        if (shutdown) {
            return;
        }
        shutdown = true;
        if (cleanupTask != null) {
            // Passing true interrupts the cleanup if it is running at this moment.
            cleanupTask.cancel(true);
            LifecycleLog.LOGGER.debug("The cancellation of long operations expired results cleaning task requested.");
        }

        boolean isDebugEnabled = LifecycleLog.LOGGER.isDebugEnabled();
        // Every stored operation, whether queued, running or finished, gets cancelTask(true); only
        // those for which it returns true are logged.
        for (LongOperation<?> operation : operations.values()) {
            if (operation.cancelTask(true)) {
                if (isDebugEnabled) {
                    LifecycleLog.LOGGER.debug("Operation {} cancelled due to server shutdown.", operation.getQueueName());
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public <V> Operation<V> submit(OperationDefinition<V> executionParams) {
        if (executionParams == null) {
            throw new IllegalArgumentException("executionParams must not be null");
        }
        // Retryable, restartable or cancellable definitions take the write lock and exclude every
        // other submitter to the same queue name. Plain ones take the read lock and exclude only
        // those.
        acquireLock(executionParams);
        try {
            Logger l = executionParams.getOwner() != null
                ? LoggerFactory.getLogger(executionParams.getOwner())
                : sharedLogger;
            // Trimmed before it builds the id and the queue key. For example, " reports " gives
            // ids of the form "reports/" plus the supplier value.
            String queue = executionParams.getQueueName().trim();
            String operationId = buildOperationId(queue);
            OperationTracker operationTracker = new OperationTracker(operationId, l);

            // Wrapping order, innermost first: task, tracker calls, failure logging, MDC. Because
            // withMdc is outermost, the MDC properties are present when logFailures writes its
            // error, and they are removed only after the tracker's startTimer call.
            Function<OperationContext, V> task = executionParams.getTask();
            Function<OperationTracker, V> rawCall = toHandler(task);
            Function<OperationTracker, V> traceScoped = withSessionScope(rawCall);
            Function<OperationTracker, V> logScoped = logFailures(traceScoped, operationId, executionParams.getDescription());
            Function<OperationTracker, V> mdcScoped = withMdc(logScoped, executionParams.getProperties());
            // The first runnable runs the wrapped task. The second takes the same queue lock as
            // submit and schedules the next queued operation.
            LongOperation<V> newOperation = LongOperation.create(operationId,
                executionParams.getArea(),
                resolveCid(executionParams),
                executionParams.getDescription(),
                operationTracker,
                () -> mdcScoped.apply(operationTracker),
                () -> {
                    acquireLock(executionParams);
                    LifecycleLog.LOGGER.info("Operation \"{}\" completed new operation from queue {} will be scheduled.",
                        executionParams.getDescription(), executionParams.getQueueName());
                    try {
                        scheduleNextFromQueue(queue);
                    } finally {
                        releaseLock(executionParams);
                    }
                },
                exceptionClassifiers,
                l);
            // The operation is cancelled and returned without being registered or queued, so find
            // and getOperations never see it.
            if (queues.isMarked(queue)) {
                /* The queue has been marked: the new operation is cancelled and not queued. */
                newOperation.cancelTask(true);
                return newOperation;
            }

            if (executionParams.isRetryable()) {
                /* Retry should inactivate older copies. */
                queues.drainQueue(queue).forEach(it -> it.cancelTask(true));
            }

            if (executionParams.isCancellable()) {
                /* Cancel running copy */
                LongOperation<?> currentlyExecuted = runningOperations.get(queue);
                if (currentlyExecuted != null) {
                    LifecycleLog.LOGGER.info("Operation \"{}\" will be cancelled.", currentlyExecuted.getDescription());
                    currentlyExecuted.cancelTask(true);
                }
            }

            // register may return an earlier operation with the same subtitle. In that case
            // nothing is enqueued and the earlier operation is returned, even though the drain and
            // cancel steps above have already run.
            LongOperation<V> longOperation = register(newOperation);
            if (longOperation == newOperation) {
                // The queue head is scheduled from here only when enqueue returns true; the second
                // callback of each queued operation is the other path into scheduleNextFromQueue.
                if (queues.enqueue(queue, longOperation)) {
                    scheduleNextFromQueue(queue);
                }
            }

            if (executionParams.isRestartable()) {
                /* Mark the queue so that later submissions are cancelled. */
                queues.mark(queue);
            }

            return longOperation;
        } finally {
            releaseLock(executionParams);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public <V> Operation<V> submit(SimpleOperationDefinition<V> executionParams) {
        if (executionParams == null) {
            throw new IllegalArgumentException("executionParams must not be null");
        }
        Logger l = executionParams.getOwner() != null
            ? LoggerFactory.getLogger(executionParams.getOwner())
            : sharedLogger;
        // No queue prefix here, so the id is the supplier value alone.
        String operationId = buildOperationId(null);
        OperationTracker operationTracker = new OperationTracker(operationId, l);
        // Unlike queued submission, this path adds no MDC or failure-logging layer, takes no queue
        // lock and gives a no-op second callback. The wrappers are built each time the first
        // runnable runs.
        LongOperation<V> operation = LongOperation.create(operationId,
            executionParams.getArea(),
            resolveCid(executionParams),
            executionParams.getDescription(),
            operationTracker,
            () -> {
                Function<OperationContext, V> task = executionParams.getTask();
                Function<OperationTracker, V> rawCall = toHandler(task);
                Function<OperationTracker, V> traceScoped = withSessionScope(rawCall);
                // decrementOnFinish is the outermost layer, so parallelCount drops even when the
                // task or the tracker calls throw.
                return decrementOnFinish(parallelCount, traceScoped).apply(operationTracker);
            },
            () -> { },
            exceptionClassifiers,
            l);
        LongOperation<V> registered = register(operation);
        // A duplicate returned by register is neither counted nor scheduled again.
        if (registered == operation) {
            // Incremented only for a newly stored operation, before it is scheduled. It is then
            // decremented exactly once: by the task's finally block, or the rejection branch below.
            parallelCount.incrementAndGet();
            try {
                scheduler.execute(registered);
            } catch (RejectedExecutionException ex) {
                // Undoes both the count and the registration, so a rejected operation is neither
                // counted nor findable, then passes the rejection to the caller.
                parallelCount.decrementAndGet();
                operations.remove(operationId, registered);
                throw ex;
            }
        }
        return registered;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public Optional<Operation<?>> find(String operationId, String area) {
        if (operationId == null || operationId.isEmpty()) {
            throw new IllegalArgumentException("operationId must not be null or empty");
        }
        if (area == null || area.isEmpty()) {
            throw new IllegalArgumentException("area must not be null or empty");
        }
        // A known id in a different area is reported as absent rather than as an error.
        LongOperation<?> operation = operations.get(operationId);
        return operation != null && operation.getArea().equals(area)
            ? Optional.of(operation)
            : Optional.empty();
    }

    /**
     * Returns all tracked operations.
     *
     * @return the list of operations
     */
    @Nonnull
    @Override
    public List<Operation<?>> getOperations() {
        // Copies the values so callers can iterate while the map changes; ConcurrentHashMap
        // iteration gives only a weakly consistent view.
        return new ArrayList<>(operations.values());
    }

    /**
     * Returns a sequential {@code Stream} of operations in the specified {@code queue}.
     * <p>
     * The stream may contain one already executing operation.
     *
     * @param queue the target queue
     * @return stream of queue operations
     */
    @Nonnull
    @Override
    public Stream<Operation<?>> streamByQueue(String queue) {
        if (queue == null || queue.isEmpty()) {
            throw new IllegalArgumentException("queue must not be null or empty");
        }
        // Trimmed to match the queue keys that submit uses.
        queue = queue.trim();

        /* Snapshot of the queue. */
        Queue<LongOperation<?>> queuedOperations = queues.copyQueue(queue);

        /* The current operation might have been removed from the queue already. */
        LongOperation<?> currentlyExecuted = runningOperations.get(queue);
        if (currentlyExecuted != null) {
            Stream<Operation<?>> current = Stream.of(currentlyExecuted);
            /* Some operation in the queue might have been peeked already. */
            Stream<? extends Operation<?>> queued = queuedOperations.stream().filter(it -> it != currentlyExecuted);
            // For example, running A with snapshot [A, B] gives A, B, and running A with snapshot
            // [B] also gives A, B.
            return Stream.concat(current, queued);
        }
        // map(Function.identity()) only widens the element type to Operation<?>.
        return queuedOperations.stream().map(Function.identity());
    }

    @Override
    public void cancel(String operationId, String area) {
        if (operationId == null || operationId.isEmpty()) {
            throw new IllegalArgumentException("operationId must not be null or empty");
        }
        // Blank areas are rejected here, while find rejects only empty ones.
        if (area == null || area.isBlank()) {
            throw new IllegalArgumentException("area must not be null or blank");
        }
        LongOperation<?> operation = operations.get(operationId);
        // Unknown ids, and ids in another area, return without any effect.
        if (operation == null) {
            return;
        }
        if (!operation.getArea().equals(area)) {
            return;
        }
        // Only retryable operations are removed from the registry, and others throw
        // IllegalStateException. The removal does not call cancelTask or touch the queues.
        if (operation.isRetryable()) {
            logger.trace("Operation {} deleted by direct request", operationId);
            operations.remove(operationId, operation);
        } else {
            throw new IllegalStateException("Cannot delete running operation " + operationId);
        }
        
    }

    /**
     * Stores the operation unless an operation with the same client operation id already exists.
     *
     * @param operation the operation
     * @return the stored operation or the existing one with the same client operation id
     */
    @Nonnull
    <V> LongOperation<V> register(LongOperation<V> operation) {
        // The map key comes from operation.getQueueName(), while the duplicate check uses
        // getSubtitle().
        String operationId = operation.getQueueName();
        String clientOperationId = operation.getSubtitle();
        synchronized (lock) {
            // A null subtitle skips the check, so such operations are never merged. The scan is
            // linear in the number of stored operations.
            if (clientOperationId != null) {
                for (LongOperation<?> longOperation : operations.values()) {
                    if (clientOperationId.equals(longOperation.getSubtitle())) {
                        // The first stored operation with an equal subtitle is used;
                        // mergeDuplicate either returns it or throws.
                        return mergeDuplicate(longOperation, operation);
                    }
                }
            }
            operations.put(operationId, operation);
            return operation;
        }
    }

    /**
     * Checks we can execute and merge an operation with parameters of repeated submission
     *
     * @param existent the existent operation
     * @param operation the operation we're trying to execute again
     * @param <V> operation result class
     * @return the existent one as it can be identical to the operation
     */
    @Nonnull
    private static <V> LongOperation<V> mergeDuplicate(LongOperation<?> existent, LongOperation<V> operation) {
        // Area is checked before description, so a submission that differs in both reports the
        // area mismatch. Each message is passed to LocalizedException as a supplier.
        if (!existent.getArea().equals(operation.getArea())) {
            throw new LocalizedException(() ->
                IMessageList.Messages.wrongArea(operation.getSubtitle(), operation.getArea(), existent.getArea())
            );
        }
        if (!existent.getDescription().equals(operation.getDescription())) {
            throw new LocalizedException(() ->
                IMessageList.Messages.wrongDescr(operation.getSubtitle(), operation.getDescription(), existent.getDescription())
            );
        }
        // The result type is not checked, so an existing operation with another result type is
        // returned under the caller's V.
        return unchecked(existent);
    }

    @Nonnull
    private static <V> LongOperation<V> unchecked(LongOperation<?> operation) {
        @SuppressWarnings("unchecked")
        LongOperation<V> result = (LongOperation<V>) operation;
        return result;
    }

    @Nullable
    private  String resolveCid(OperationDefinition<?> operationParams) {
        String cidParam = operationParams.getSubtitle();
        // The definition's subtitle wins; otherwise cidTls.getCurrentOperationId() is used, which
        // may be null.
        return cidParam != null ? cidParam : cidTls.getCurrentOperationId();
    }

    @Nullable
    private String resolveCid(SimpleOperationDefinition<?> operationParams) {
        String cidParam = operationParams.getSubtitle();
        // Same rule as for queued definitions.
        return cidParam != null ? cidParam : cidTls.getCurrentOperationId();
    }

    private <V> void acquireLock(OperationDefinition<V> executionParams) {
        // One non-fair lock per untrimmed queue name, created on first use; entries are never
        // removed from queueLocks.
        Lock lock = queueLocks.computeIfAbsent(executionParams.getQueueName(), any -> new ReentrantReadWriteLock(false))
            .readLock();
        // releaseLock must derive the same read-or-write choice from these same flags, or the
        // unlock hits a lock that is not held.
        if (executionParams.isRetryable() || executionParams.isRestartable() || executionParams.isCancellable()) {
            lock = queueLocks.get(executionParams.getQueueName()).writeLock();
        }
        lock.lock();
    }

    private <V> void releaseLock(OperationDefinition<V> executionParams) {
        ReentrantReadWriteLock queueLock = queueLocks.get(executionParams.getQueueName());
        // Absent only when no acquireLock has run for this name, since entries are never removed.
        if (queueLock == null) {
            throw new IllegalStateException("Queue lock for " + executionParams.getQueueName() + " must have been found in the locks map.");
        }
        Lock lock = queueLock.readLock();
        if (executionParams.isRetryable() || executionParams.isRestartable() || executionParams.isCancellable()) {
            lock = queueLock.writeLock();
        }
        lock.unlock();
    }

    private void scheduleNextFromQueue(String queue) {
        // Recorded in runningOperations before it leaves the queue, so streamByQueue always finds
        // it in at least one place. That overlap is why streamByQueue filters it out of the
        // snapshot.
        LongOperation<?> next = queues.peek(queue);
        if (next == null) {
            LifecycleLog.LOGGER.info("No operation from queue {} to schedule.", queue);
            return;
        }

        // During shutdown the operation is cancelled, but it is still dequeued and passed to the
        // scheduler below.
        if (shutdown) {
            next.cancelTask(true);
        }
        try {
            runningOperations.put(queue, next);
            // Both callers hold the queue's read or write lock. The dequeued entry must be the one
            // just peeked, and any other result throws IllegalStateException.
            if (next != queues.dequeue(queue)) {
                throw new IllegalStateException("Queue is intended to be processed sequentially.");
            }
            LifecycleLog.LOGGER.info("Operation {} from queue {} will be scheduled for execution.",
                next.getDescription(), queue);
            scheduler.execute(next);
            LifecycleLog.LOGGER.info("Operation {} from queue {} scheduled for execution.",
                next.getDescription(), queue);
        } catch (RejectedExecutionException exception) {
            // A rejection is not propagated: the operation is cancelled and stays recorded in
            // runningOperations.
            next.cancelTask(true);
        }
    }

    private String buildOperationId(@Nullable String queue) {
        // For example, queue "reports" gives "reports/" followed by the supplier value, and null
        // gives the supplier value alone.
        return (queue == null ? "" : queue + "/") + uuidSupplier.get();
    }

    @Nonnull
    private static <R> Function<OperationTracker, R> toHandler(Function<OperationContext, R> handler) {
        // The method reference lets the task receive the OperationTracker as its OperationContext.
        return handler::apply;
    }

    @Nonnull
    private static <R> Function<OperationTracker, R> withSessionScope(Function<OperationTracker, R> handler) {
        return tracker -> {
            try {
                // tracker.onCompleted() runs before the handler and tracker.startTimer() after it,
                // whether the handler succeeds or fails.
                tracker.onCompleted();
                return handler.apply(tracker);
            } finally {
                tracker.startTimer();
            }
        };
    }

    @Nonnull
    private static <R> Function<OperationTracker, R> decrementOnFinish(AtomicLong counter, Function<OperationTracker,R> handler) {
        return tracker -> {
            try {
                return handler.apply(tracker);
            } finally {
                // Runs on every exit, including exceptions, so each scheduled parallel operation
                // decrements the counter exactly once.
                counter.decrementAndGet();
            }
        };
    }

    @Nonnull
    private <R> Function<OperationTracker, R> logFailures(Function<OperationTracker, R> handler, String operationId, String description) {
        return tracker -> {
            try {
                return handler.apply(tracker);
            } catch (Throwable e) {
                // Failures accepted by a filter are rethrown without an error log; all others are
                // logged with id and description and then rethrown unchanged.
                if (!isHandledFailure(e)) {
                    logger.error("Long operation \"{}\" ({}) failed.", operationId, description, e);
                }
                throw e;
            }
        };
    }

    @Nonnull
    private <R> Function<OperationTracker, R> withMdc(Function<OperationTracker, R> handler, Map<String, String> mdcProps) {
        return tracker -> {
            try {
                // Each key is removed after the handler, even on failure, rather than restored. A
                // value this thread held under the same key beforehand is therefore gone
                // afterwards.
                for (Map.Entry<String, String> prop : mdcProps.entrySet()) {
                    MDC.put(prop.getKey(), prop.getValue());
                }
                return handler.apply(tracker);
            } finally {
                for (String key : mdcProps.keySet()) {
                    MDC.remove(key);
                }
            }
        };
    }

    /**
     * Deletes the stored operations based on their age.
     *
     * @param expirationSeconds expiration period
     */
    void removeExpired(long expirationSeconds) {
        // An exception escaping this method stops later runs of a fixed-rate job, because
        // ScheduledThreadPoolExecutor suppresses subsequent executions once a run throws.
        try {
            // removeIf on the values view deletes the matching entries from the map itself.
            operations.values()
                .removeIf(it -> it.isExpired(expirationSeconds));
            logStatistics();
        } finally {
            // Counted even when removal or logging throws.
            completedCount.incrementAndGet();
        }

        int operationCount = operations.size();
        int warnOpsCount = 10_000;
        // Checked after removal. For example, 12,000 remaining operations log two warnings, while
        // 10,000 log none.
        if (operationCount > warnOpsCount) {
            logger.warn("Server tracks more than {} long operations", operationCount);
            logger.warn("Known operations count ~= {}, operations in named queues ~= {}, parallel operations in queue/running ~= {}, completed operations ~= {}",
                operationCount, queues.getSize(), parallelCount.get(),
                scheduler.getCompletedTaskCount() - completedCount.get());
        }
    }

    /**
     * @return the number of times the long operations expired results removing task has been run
     */
    int getCompletedCount() {
        return completedCount.get();
    }

    private void logStatistics() {
        // Statistics are gathered only when trace logging is on.
        if (logger.isTraceEnabled()) {
            logger.trace("Expired operations results has been removed.");
            logger.trace("Known operations count ~= {}, operations in named queues ~= {}, parallel operations in queue/running ~= {}, completed operations ~= {}",
                operations.size(), queues.getSize(), parallelCount.get(),
                scheduler.getCompletedTaskCount() - completedCount.get());
        }
    }

    /**
     * @return the number of parallel operations in queue or running.
     */
    long getParallelCount() {
        return parallelCount.get();
    }

    private boolean isHandledFailure(Throwable error) {
        // An empty filter list means no failure counts as handled, so every failure is logged.
        return exceptionClassifiers.stream().anyMatch(classifier -> classifier.accept(error));
    }
}
