/*
 * Records the progress of one operation as a list of stages, each holding steps, together with a
 * list of warnings, an OperationTimer and a seconds StopWatch. addMessage opens a new stage.
 * addProgressMessage and setTitle add a step to the current stage, and setProgress and
 * setTotalSteps change the latest step. Progress and warning mutators synchronize on the tracker.
 * LongOperation reads the timer, the current stage, the warnings and the elapsed seconds from
 * here.
 */
package com.e1c.g5rt.server.operations.internal;

import static com.e1c.g5.i18n.G5I18nSupplierTemplate.executeWithLocale;
import static com.e1c.g5rt.server.operations.Operation.OperationLimits.UNLIMITED;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.gears.time.StopWatch;
import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.server.operations.OperationTiming;
import com.e1c.g5rt.server.operations.OperationTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Internal class to track operation progress and limits.
 */
@ThreadSafe
class OperationTracker implements OperationContext {

    private final String operationId;
    private final StopWatch stopWatch;
    private final Logger logger;
    /**
     * Marked started and finished by the LongOperation task body and returned as this context's
     * timing.
     */
    private final OperationTimer timer = new OperationTimer();

    @GuardedBy("this")
    private final List<Stage> stages = new ArrayList<>();
    @GuardedBy("this")
    private final List<ILocalizedStringSupplier> warnings = new ArrayList<>();

    OperationTracker(String operationId, Logger logger) {
        this.operationId = operationId;
        this.logger = logger;
        // Seeding an untitled stage keeps the list non-empty, so getCurrentStage's get(size - 1)
        // always finds an element.
        this.stages.add(new Stage());
        this.stopWatch = StopWatch.newSecondsInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getOperationId() {
        return operationId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void addMessage(ILocalizedStringSupplier stageName) {
        if (stageName == null) {
            throw new IllegalArgumentException("stageName must not be null");
        }

        // The level check avoids rendering the stage name in English when the message would be
        // discarded.
        if (logger.isInfoEnabled()) {
            logger.info("New stage started. operationId={} stage={}",
                    operationId,
                    executeWithLocale(Locale.ENGLISH, stageName));
        }

        stages.add(new Stage(stageName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void addProgressMessage(ILocalizedStringSupplier stepName, int total) {
        if (stepName == null) {
            throw new IllegalArgumentException("stepName must not be null");
        }

        final Stage currentStage = getCurrentStage();

        if (logger.isDebugEnabled()) {
            logger.debug("New step started. operationId={}, stage={}, step={}",
                    operationId,
                    executeWithLocale(Locale.ENGLISH, stepName),
                    executeWithLocale(Locale.ENGLISH, currentStage.getTitle())
            );
        }

        // The new step starts at progress 0. Step clamps a negative total to 0.
        currentStage.addStep(new Step(stepName, total));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTitle(ILocalizedStringSupplier title) {
        // A title is recorded as a new step with an UNLIMITED total, so the step has no upper bound.
        addProgressMessage(title, UNLIMITED);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void setTotalSteps(int total) {
        final Stage currentStage = getCurrentStage();
        // Every Stage is built with a first step, so a latest step always exists.
        final Step step = currentStage.getLatestStep();

        if (logger.isTraceEnabled()) {
            logger.trace("Progress changed to {}. operationId={}, stage={}, step={}",
                    total,
                    operationId,
                    executeWithLocale(Locale.ENGLISH, step.getTitle()),
                    executeWithLocale(Locale.ENGLISH, currentStage.getTitle())
            );
        }

        // The value goes to the latest step's setProgress, which clamps it to at least 0 and, for
        // a bounded step, to at most its total.
        step.setProgress(total);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void setProgress(int steps) {
        final Stage currentStage = getCurrentStage();
        final Step step = currentStage.getLatestStep();
        // addProgress ignores negative deltas and returns the new clamped value, which is used
        // only for the trace log.
        int current = step.addProgress(steps);

        if (logger.isTraceEnabled()) {
            logger.trace("Progress changed to {}. operationId={}, stage={}, step={}",
                    current,
                    operationId,
                    executeWithLocale(Locale.ENGLISH, step.getTitle()),
                    executeWithLocale(Locale.ENGLISH, currentStage.getTitle())
            );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void setDescription(ILocalizedStringSupplier description) {
        // The warning is stored before the log check, so it is kept whatever the log level.
        warnings.add(description);
        if (logger.isWarnEnabled()) {
            final Stage currentStage = getCurrentStage();
            final Step step = currentStage.getLatestStep();
            logger.warn("Warning: {}, operationId={}, stage={}, step={}",
                    executeWithLocale(Locale.ENGLISH, description),
                    operationId,
                    executeWithLocale(Locale.ENGLISH, step.getTitle()),
                    executeWithLocale(Locale.ENGLISH, currentStage.getTitle())
            );
        }
    }

    /**
     * Returns the operation timer.
     *
     * @return operation timer
     */
    @Nonnull
    public OperationTimer getTimer() {
        return timer;
    }

    /**
     * Returns current operation metadata.
     *
     * @return current operation metadata
     */
    @Nonnull
    synchronized Stage getCurrentStage() {
        // The most recently added stage. The constructor's seed stage guarantees one exists.
        return stages.get(stages.size() - 1);
    }

    void onCompleted() {
        // Do nothing
    }

    /**
     * getElapsedSeconds measures from this start, and LongOperation.isExpired compares that value
     * with its expiry period.
     */
    void startTimer() {
        stopWatch.start();
    }

    long getElapsedSeconds() {
        return stopWatch.getElapsed(TimeUnit.SECONDS);
    }

    synchronized int getWarningCount() {
        return warnings.size();
    }

    /**
     * Get warnings.
     *
     * @param limit limit
     * @return list of warnings
     */
    synchronized List<ILocalizedStringSupplier> getWarnings(int limit) {
        // Copies the first limit warnings in insertion order. With 3 warnings, limit 10 gives 3
        // and limit 0 gives an empty list. A negative limit makes the ArrayList constructor throw
        // IllegalArgumentException.
        var warnings = new ArrayList<ILocalizedStringSupplier>(Math.min(this.warnings.size(), limit));
        for (ILocalizedStringSupplier warning : this.warnings) {
            if (warnings.size() >= limit) {
                break;
            }
            warnings.add(warning);
        }
        return warnings;
    }

    /**
     * Return operation timer.
     *
     * @return operation timer
     */
    @Nonnull
    @Override
    public OperationTiming getTiming() {
        // The same OperationTimer instance that getTimer returns.
        return getTimer();
    }
}
