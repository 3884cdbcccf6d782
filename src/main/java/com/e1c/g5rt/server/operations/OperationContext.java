package com.e1c.g5rt.server.operations;

import com.e1c.annotations.Nonnull;
import com.e1c.g5.i18n.ILocalizedStringSupplier;

import net.jcip.annotations.ThreadSafe;

/**
 * Operation context available to an operation when run.
 */
@ThreadSafe
public interface OperationContext {

	/**
	 * @return operation id
	 */
	@Nonnull String getOperationId();

	/**
	 * Adds simple notification message about operation injected by the operation itself.
	 *
	 * @param message must not be null or empty
	 */
	void addMessage(ILocalizedStringSupplier message);

	/**
	 * Adds progress message for a long-running operation explaining what it's actually doing,
	 * and updates operation iteration.
	 *
	 * @param message must not be null or empty
	 * @param progress current task step, must not be negative
	 */
	void addProgressMessage(ILocalizedStringSupplier message, int progress);

	/**
	 * Resets operation title.
	 *
	 * @param title must not be null
	 */
	void setTitle(ILocalizedStringSupplier title);

	/**
	 * Updates operation total steps.
	 *
	 * @param totalSteps new value of total steps, must not be negative
	 */
	void setTotalSteps(int totalSteps);

	/**
	 * Updates operation progress.
	 *
	 * @param progress new value of current iteration, must not be negative
	 */
	void setProgress(int progress);

	/**
	 * Sets new value of operation description.
	 *
	 * @param description new value of description, must not be null
	 */
	void setDescription(ILocalizedStringSupplier description);

	/**
	 * Returns timing object of current operation.
	 *
	 * @return timing object, must not be null
	 */
	@Nonnull OperationTiming getTiming();
}
