package com.e1c.g5rt.server.operations;

import com.e1c.annotations.Nonnull;

import java.time.Duration;
import java.time.ZonedDateTime;

/**
 * Timing svc.
 *
 */
public class OperationTimer implements OperationTiming {

	private final ZonedDateTime createdAt;
	/**
	 * One lock guards startedAt and finishedAt so the start and finish checks and the duration
	 * reads stay consistent. Both are volatile, so the reads outside the lock see the set values.
	 */
	private final Object lock = new Object();
	private volatile ZonedDateTime startedAt = null;
	private volatile ZonedDateTime finishedAt = null;

	/**
	 * Creates operation timer.
	 */
	public OperationTimer() {
		createdAt = ZonedDateTime.now();
	}

	@Override
	@Nonnull public ZonedDateTime getCreatedAt() {
		return createdAt;
	}

	@Override
	@Nonnull public Duration getWaitTime() {
		synchronized (lock) {
			ZonedDateTime dt = startedAt == null ? ZonedDateTime.now() : startedAt;
			return Duration.between(createdAt, dt);
		}
	}

	@Override
	@Nonnull public Duration getExecutionTime() {
		synchronized (lock) {
			if (startedAt == null) {
				// Before start, execution time is zero and all elapsed time counts as wait time.
				return Duration.ZERO;
			}
			ZonedDateTime dt = finishedAt == null ? ZonedDateTime.now() : finishedAt;
			return Duration.between(startedAt, dt);
		}
	}

	@Override
	@Nonnull public Duration getTotalTime() {
		// Reads finishedAt without the lock, unlike the other getters.
		ZonedDateTime dt = finishedAt == null ? ZonedDateTime.now() : finishedAt;
		return Duration.between(createdAt, dt);
	}

	/**
	 * Marks execution has been started.
	 */
	public void markStarted() {
		synchronized (lock) {
			// Start may be marked only once; a second call throws and keeps the first timestamp.
			if (startedAt != null) {
				throw new IllegalStateException("Execution have already been started at " + startedAt);
			}
			startedAt = ZonedDateTime.now();
		}
	}

	/**
	 * Marks execution has been finished.
	 */
	public void markFinished() {
		synchronized (lock) {
			// Finish requires a prior start and may also be marked only once, so the order is
			// always created, started, finished.
			if (startedAt == null) {
				throw new IllegalStateException("Execution has not been started.");
			}
			if (finishedAt != null) {
				throw new IllegalStateException("Execution have already been finished at " + finishedAt);
			}
			finishedAt = ZonedDateTime.now();
		}
	}

	/**
	 * Shows whether execution has been started or not.
	 *
	 * @return true if the execution has been started
	 */
	public boolean isStarted() {
		// Unsynchronized read, consistent with the lock only once a value is set.
		return startedAt != null;
	}

	/**
	 * Shows whether execution has been finished or not.
	 *
	 * @return true if the execution has been finished
	 */
	public boolean isFinished() {
		return finishedAt != null;
	}
}
