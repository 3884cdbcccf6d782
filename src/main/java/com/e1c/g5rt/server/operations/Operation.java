package com.e1c.g5rt.server.operations;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5.i18n.ILocalizedStringSupplier;

import java.util.List;

import net.jcip.annotations.ThreadSafe;

import reactor.core.publisher.Mono;

/**
 * Operation representation to track its progress.
 */
@ThreadSafe
public interface Operation<V> {

	/**
	 * Name of the queue which defines a scope for operations ordering.
	 * @return queue name
	 */
	@Nonnull String getQueueName();

	/**
	 * Monitoring area.
	 * @return area
	 */
	@Nonnull String getArea();

	/**
	 * Additional information what this task work for.
	 */
	@Nullable String getSubtitle();

	/**
	 * Description which help to distinguish between operations.
	 * @return description
	 */
	@Nonnull String getDescription();

	/**
	 * @return operation result as Mono container which allows to operate over future
	 */
	@Nonnull Mono<V> getResult();

	/**
	 * Only cancellable operations might be cancelled.
	 *
	 * @return true if this operation can be cancelled in a graceful way
	 */
	boolean isCancellable();

	/**
	 * This marker is used to show those operations which might be retried in case of failure
	 * or in case of operation recovery upon application restart.
	 *
	 * @return true if in case of failure, it's possible to re-execute operation to finish initial goal
	 */
	boolean isRetryable();

	/**
	 * This marker is used to show those operations which might be restarted.
	 *
	 * @return true if in case of failure, it's possible to re-execute operation to finish initial goal
	 */
	boolean isRestartable();

	/**
	 * Checks whether the operation is done or not.
	 *
	 * A sequential calls to the method always return the same result after completion.
	 *
	 * @return true when task is done or failed
	 */
	boolean isDone();

	/**
	 * Blocks until operation is finished, returns the result if any.
	 * The expected result is V itself and it's enough to extract it directly instead of converting
	 * Mono into result.
	 *
	 * @return operation results
	 */
	V await() throws InterruptedException;

	/**
	 * Priority of an operation. Operation with higher priority will always goes ahead of
	 * operations with lower priority.
	 *
	 * @return priority of an operation
	 */
	int getPriority();

	/**
	 * Returns the messages.
	 * @param skip if negative then it returns the latest skip-count messages
	 * @return
	 * 	immutable collection of messages.
	 * 	guaranteed ordering: skipped ...messages, latest.
	 */
	@Nonnull List<ILocalizedStringSupplier> getMessages(int skip);

	/**
	 * Timing related info.
	 *
	 * @return timing info
	 */
	@Nonnull OperationTiming getTiming();

	/**
	 * Metadata requested by listing tool.
	 */
	@Nonnull OperationMetadata getMetadata();

	/**
	 * Meta info related to the operation.
	 */
	@ThreadSafe
	public interface OperationMetadata {

		/**
		 * @return title for operation
		 */
		@Nonnull ILocalizedStringSupplier getTitle();

		/**
		 * @return limits for operation execution
		 */
		@Nonnull OperationLimits getLimits();

	}

	/**
	 * Operation limitations.
	 */
	@ThreadSafe
	public interface OperationLimits {

		/**
		 * Marker stands for unlimited.
		 */
		static final int UNLIMITED = 0;

		/**
		 * @return title for an operation for further introspection
		 */
		@Nonnull ILocalizedStringSupplier getTitle();

		/**
		 * If operation is retryable, then this property defines retry amount.
		 *
		 * @return amount of retries which might be zero in case of unrestricted amount of retries
		 */
		int getMaxRetries();

		/**
		 * If operation is retryable, then this property shows how many retries have already been
		 * performed.
		 *
		 * @return current retry amount
		 */
		int getRetryCount();

	}
}
