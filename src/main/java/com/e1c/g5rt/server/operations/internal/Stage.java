/*
 * Holds one titled stage of an operation as an ordered list of steps. Each stage starts with one
 * untitled UNLIMITED step, so getLatestStep always finds an element, and that latest step also
 * serves as the stage's limits.
 */
package com.e1c.g5rt.server.operations.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.operations.Operation;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal class to track operation progress and limits.
 */
final class Stage implements Operation.OperationMetadata {

    private final ILocalizedStringSupplier nameSupplier;
    private final List<Step> steps = new ArrayList<>();

    Stage() {
        // This untitled stage is the one OperationTracker seeds its stage list with.
        this(() -> "");
    }

    Stage(ILocalizedStringSupplier nameSupplier) {
        this.nameSupplier = nameSupplier;
        this.steps.add(new Step());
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
     * Returns the latest step.
     *
     * @return latest step
     */
    @Nonnull
    public synchronized Step getLatestStep() {
        return steps.get(steps.size() - 1);
    }

    /**
     * Synchronized on the stage so that adding a step and reading the latest step do not
     * interleave.
     */
    synchronized void addStep(Step step) {
        steps.add(step);
    }

    /**
     * Get operation limits.
     *
     * @return operation limits
     */
    @Nonnull
    @Override
    public Operation.OperationLimits getLimits() {
        // The limits change whenever a new step is added.
        return getLatestStep();
    }
}
