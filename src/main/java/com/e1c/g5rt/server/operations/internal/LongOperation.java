/*
 * Wraps a Callable as a tracked long operation. create builds a task body that records timing,
 * calls the callable once, completes a CompletableFuture with its result or with an
 * OperationException or CancellationException, and then runs the completion callback in a finally
 * block. The body and the instance share the cancelled and started flags, so run and cancelTask
 * race through one compareAndSet on started, and whichever sets it first decides whether the body
 * runs or skips. Callers read the outcome through getResult or the non-blocking await, and read
 * state flags derived from cancelled and the future. Progress, warnings and timing come from the
 * OperationTracker.
 */
package com.e1c.g5rt.server.operations.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.operations.ExceptionFilter;
import com.e1c.g5rt.server.operations.Operation;
import com.e1c.g5rt.server.operations.OperationException;
import com.e1c.g5rt.server.operations.OperationTiming;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

import reactor.core.publisher.Mono;

/**
 * Internal class to track state of a long operation
 *
 * @param <V> operation result
 */
final class LongOperation<V> implements Operation<V>, Runnable {

    private final String operationId;
    private final String area;
    @Nullable
    private final String clientOperationId;
    private final OperationTracker tracker;
    /**
     * Holds the body inside a FutureTask so that cancelTask can interrupt a thread that is already
     * running it.
     */
    private final RunnableFuture<Void> task;
    /**
     * Only cancelTask sets this. It stays false when the operation finishes normally or fails.
     */
    private final AtomicBoolean cancelled;
    /**
     * Claimed by whichever comes first, the task body or cancelTask. The loser sees true and
     * either skips its work or cancels the task.
     */
    private final AtomicBoolean started;
    /**
     * Completed at most once. Later complete or completeExceptionally calls from the body or from
     * cancelTask have no effect.
     */
    private final CompletableFuture<V> future;
    private final String description;
    private final List<ExceptionFilter> errorMatchers;

    private LongOperation(
            String operationId,
            String area,
            @Nullable String clientOperationId,
            String description,
            OperationTracker tracker,
            Runnable runnable,
            CompletableFuture<V> future,
            AtomicBoolean cancelled,
            AtomicBoolean started,
            List<ExceptionFilter> errorMatchers
    ) {
        this.operationId = operationId;
        this.area = area;
        this.clientOperationId = clientOperationId;
        this.description = description;
        this.tracker = tracker;
        this.future = future;
        this.cancelled = cancelled;
        this.started = started;
        this.errorMatchers = errorMatchers;
        // The FutureTask has a null result because the real outcome travels through future, not
        // through the task.
        this.task = new FutureTask<>(runnable, null);
    }

    /**
     * Create new operation.
     *
     * @param operationId     operation ID
     * @param description     operation description
     * @param tracker         operation tracker
     * @param callable        a task to run
     * @param completeCallback a callback to complete operation tracking
     * @param errorMatchers   error predicates set
     * @param logger          logger
     * @param <V>             operation result type
     * @return a new operation
     */
    @Nonnull
    static <V> LongOperation<V> create(
            String operationId,
            String area,
            @Nullable String clientOperationId,
            String description,
            OperationTracker tracker,
            Callable<V> callable,
            Runnable completeCallback,
            List<ExceptionFilter> errorMatchers,
            Logger logger
    ) {
        // These are created before the instance so the lambda below and the new object share the
        // very same flag and future objects.
        var cancelled = new AtomicBoolean(false);
        var started = new AtomicBoolean(false);
        var future = new CompletableFuture<V>();
        var logSuffix = clientIdSuffix(clientOperationId);

        return new LongOperation<>(
                operationId,
                area,
                clientOperationId,
                description,
                tracker,
                () -> {
                    try {
                        // Marked even when the body then skips itself, so the finally block's
                        // markFinished always has a matching start.
                        tracker.getTimer().markStarted();

                        // Skip the task if the operation was cancelled before it started.
                        if (!started.compareAndSet(false, true)) {
                            logger.info(
                                    "The long operation had been cancelled before the execution started."
                                            + " operationId={}{} description={}",
                                    operationId,
                                    logSuffix,
                                    description
                            );
                            // This exception is caught by the catch Throwable below. Its attempt
                            // to complete the future has no effect, because cancelTask has already
                            // completed it.
                            throw new CancellationException(
                                    "The long operation had been cancelled before the execution started."
                            );
                        }

                        logger.info(
                                "Long operation started. operationId={}{} description={}",
                                operationId,
                                logSuffix,
                                description
                        );

                        // A callable that blocks and is interrupted through task.cancel(true)
                        // usually surfaces here as InterruptedException and takes the cancellation
                        // path.
                        V result = callable.call();

                        logger.info(
                                "Long operation finished successfully. operationId={}{} description={}",
                                operationId,
                                logSuffix,
                                description
                        );

                        // Returns false if cancelTask completed the future first, in which case
                        // the result is dropped.
                        future.complete(result);

                        // The arguments are evaluated even when debug logging is off. future.get()
                        // does not block because the future was completed on the line above.
                        logger.debug(
                                "Long operation result was set into future."
                                        + " operationId={}{} description={} future={} value={}",
                                operationId,
                                logSuffix,
                                description,
                                future,
                                future.get()
                        );

                    } catch (InterruptedException ex) {
                        logger.info(
                                "Long operation execution has been interrupted. operationId={}{} description={}",
                                operationId,
                                logSuffix,
                                description,
                                ex
                        );
                        // The interruption is reported as a cancellation, and the original
                        // exception is kept as a suppressed exception.
                        var exception = new CancellationException(IMessageList.Messages.operationCancelled(operationId));
                        exception.addSuppressed(ex);
                        future.completeExceptionally(exception);

                        logger.debug(
                                "Long operation failure cause was set into future. operationId={}{} description={}",
                                operationId,
                                logSuffix,
                                description
                        );

                        // Restores the interrupt status that was cleared when InterruptedException
                        // was thrown, so the thread running the task can still see it.
                        Thread.currentThread().interrupt();

                    } catch (Throwable ex) {
                        logger.info(
                                "Long operation failed. operationId={}{} description={}",
                                operationId,
                                logSuffix,
                                description,
                                ex
                        );
                        // The last flag records whether any configured ExceptionFilter accepts
                        // this error.
                        future.completeExceptionally(
                                new OperationException(operationId, description, ex, isHandledBy(errorMatchers, ex))
                        );

                        logger.info(
                                "Long operation failure set into future. operationId={}{} description={}",
                                operationId,
                                logSuffix,
                                description
                        );

                        // Errors are rethrown after the failure is recorded, so the FutureTask
                        // also ends with that Error. Other exceptions stop here.
                        if (ex instanceof Error) {
                            throw (Error) ex;
                        }

                    } finally {
                        tracker.getTimer().markFinished();
                        try {
                            // If the callback throws an Exception it is only logged. The outcome
                            // already stored in the future stays as it was.
                            completeCallback.run();
                        } catch (Exception ex) {
                            logger.warn(
                                    "Failed to execute post-operation action. operationId={}{} description={}",
                                    operationId,
                                    logSuffix,
                                    description,
                                    ex
                            );
                        }
                    }
                },
                future,
                cancelled,
                started,
                errorMatchers
        );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getQueueName() {
        // The queue name is the operation ID itself.
        return operationId;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getArea() {
        return area;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getSubtitle() {
        return clientOperationId;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public Mono<V> getResult() {
        // Each subscriber observes the same shared future, so subscribing never runs the callable
        // again.
        return Mono.fromFuture(future);
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public Operation.OperationMetadata getMetadata() {
        // Returns the tracker's live current stage, so steps added later are visible through it.
        return tracker.getCurrentStage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCancellable() {
        // This calls cancelTask(true), so it cancels a pending operation and may interrupt a
        // running one. It returns true only if that call completed the future.
        return cancelTask(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRetryable() {
        // True once the operation was cancelled or its future finished in any way.
        return cancelled.get() || future.isDone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRestartable() {
        // cancelTask also completes the future exceptionally, so the cancelled check tells a
        // cancellation apart from a real failure.
        return !cancelled.get() && future.isCompletedExceptionally();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDone() {
        // Reflects only the cancelled flag.
        return cancelled.get();
    }

    /**
     * {@inheritDoc}
     * @throws IllegalStateException if the operation is not done
     */
    @Override
    public V await() throws InterruptedException {
        // Checked first so that a cancellation is reported as CancellationException and not
        // unwrapped as an ordinary failure.
        if (future.isCancelled() || cancelled.get()) {
            throw new CancellationException(IMessageList.Messages.operationCancelled(this.operationId));
        }

        // await never waits. It only reads a future that is already finished.
        if (!future.isDone()) {
            throw new IllegalStateException("Operation operationId=" + this.operationId
                    + clientIdSuffix(this.clientOperationId) + " is not done");
        }

        try {
            // With a zero timeout and a finished future, get returns or throws at once. The
            // TimeoutException branch only mirrors the not-done case.
            return future.get(0, TimeUnit.MILLISECONDS);
        } catch (ExecutionException ex) {
            // Failures recorded by the task body are already OperationException and pass through
            // unchanged. Any other cause is wrapped, and the wrapper is flagged with the same
            // filter check.
            if (ex.getCause() instanceof OperationException) {
                throw (OperationException) ex.getCause();
            }
            throw new OperationException(
                    operationId, description, ex.getCause(), isHandledBy(errorMatchers, ex.getCause()));
        } catch (TimeoutException ex) {
            throw new IllegalStateException("Operation operationId=" + this.operationId
                    + clientIdSuffix(this.clientOperationId) + " is not done");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority() {
        // Priority is the number of warnings recorded so far.
        return tracker.getWarningCount();
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public List<ILocalizedStringSupplier> getMessages(int limit) {
        return tracker.getWarnings(limit);
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public OperationTiming getTiming() {
        return tracker.getTimer();
    }

    /**
     * Cancel task.
     *
     * @param mayInterrupt whether a running task may be interrupted
     * @return true if the task was cancelled, false if the task was already done
     */
    boolean cancelTask(boolean mayInterrupt) {
        // A finished operation is left untouched, and cancelled keeps its value.
        if (future.isDone()) {
            return false;
        }

        // Set even if the completion below then loses a race with the body.
        this.cancelled.set(true);

        // false means the body completed the future between the isDone check and this call.
        boolean futureCancelled = future.completeExceptionally(
                new CancellationException(IMessageList.Messages.operationCancelled(operationId)));

        // If this compareAndSet succeeds, the body has not begun. started is now true, so the
        // body's own compareAndSet fails and it skips the callable.
        if (!started.compareAndSet(false, true)) {
            // The task has already started, so cancel it; otherwise it will skip itself when run.
            task.cancel(mayInterrupt);
        }

        return futureCancelled;
    }

    /**
     * Get the operation future.
     *
     * @return operation future
     */
    CompletableFuture<V> getFuture() {
        // The same future whose outcome run and cancelTask write.
        return future;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // FutureTask.run does nothing if the task was already run or cancelled, so the body
        // executes at most once.
        task.run();
    }

    /**
     * Check if an operation has been stored for at least the given expiration period.
     *
     * @param seconds expiration period
     * @return true if the operation is finished and stored for at least the given period.
     */
    boolean isExpired(long seconds) {
        // For example, with seconds=60 a finished operation whose tracker stopwatch shows 75
        // seconds is expired. A still-running one never is, whatever its age.
        return isRetryable() && tracker.getElapsedSeconds() >= seconds;
    }

    private static boolean isHandledBy(List<ExceptionFilter> errorMatchers, Throwable error) {
        // An empty filter list yields false.
        return errorMatchers.stream().anyMatch(it -> it.accept(error));
    }

    @Nonnull
    private static String clientIdSuffix(@Nullable String clientOperationId) {
        // For example, null gives "" and "abc" gives " clientOperationId=abc". Log templates put
        // this straight after the operationId value.
        return clientOperationId == null
                ? ""
                : " clientOperationId=" + clientOperationId;
    }
}
