package com.e1c.g5rt.server.operations;

import com.e1c.annotations.Nonnull;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

/**
 * Provides access to the underlying task processing infrastructure.
 */
@ThreadSafe
public interface OperationRegistry {

	/**
	 * Queues callable task for later execution.
	 * @param definition operation definition
	 * @return operation object containing a 'future'
	 */
	@Nonnull <V> Operation<V> submit(OperationDefinition<V> definition);

	/**
	 * Creates simple operation and submits it for execution.
	 *
	 * @param definition simple operation definition
	 * @return new simple operation object
	 */
	@Nonnull <V> Operation<V> submit(SimpleOperationDefinition<V> definition);

	/**
	 * Finds operation by ID.
	 * @param queueName queue name (must not be null, empty, or blank)
	 * @param operationId must not be null, empty, or blank
	 * @return operation wrapped in optional
	 */
	@Nonnull Optional<Operation<?>> find(String queueName, String operationId);

	/**
	 * Returns list of all operations.
	 * @return list of all operations
	 */
	@Nonnull List<Operation<?>> getOperations();

	/**
	 * Define operations' set grouped by queue.
	 * @param queueName must not be null, empty, or blank
	 * @return operations for a given queue or empty stream if not found
	 */
	@Nonnull Stream<Operation<?>> streamByQueue(String queueName);

	/**
	 * Cancels the operation which is ongoing by default. But may cancel operation which is not started yet.
	 * @throws IllegalArgumentException if operation's metadata does not allow cancellation
	 * @throws IllegalStateException if the operation can't be cancelled due to its state, e.g. if it's completed
	 */
	void cancel(String queueName, String operationId);
}
