/*
 * Read-only view of when an operation was created and how long it waited, ran and lasted overall.
 */
package com.e1c.g5rt.server.operations;

import com.e1c.annotations.Nonnull;

import java.time.Duration;
import java.time.ZonedDateTime;

/**
 * Timing related info to the operation.
 *
 */
public interface OperationTiming {

	@Nonnull ZonedDateTime getCreatedAt();

	@Nonnull Duration getWaitTime();

	@Nonnull Duration getExecutionTime();

	@Nonnull Duration getTotalTime();

}
