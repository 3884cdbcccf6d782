package com.e1c.g5rt.server.operations;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Defines parameters and task for an operation.
 *
 */
public final class OperationDefinition<V> {

	/**
	 * Work to run.
	 */
	private final Function<OperationContext, V> task;

	private final String queueName;

	private final String area;

	private final String subtitle;

	private final String description;

	private final String owner;

	private final boolean cancellable;

	private final boolean retryable;

	private final boolean restartable;

	private final HashMap<String, String> properties;

	private OperationDefinition(OperationDefinitionBuilder<V> builder) {
		queueName = builder.queueName;
		area = builder.area;
		// Blank or whitespace-only subtitles become null, so getSubtitle() is either null or
		// non-blank text with no surrounding spaces.
		subtitle = trimToNull(builder.subtitle);
		description = builder.description;
		owner = builder.owner;
		task = builder.task;
		cancellable = builder.cancellable;
		retryable = builder.retryable;
		restartable = builder.restartable;
		// The map is shared with the builder, so properties added through the builder after
		// build() still appear in this definition.
		properties = builder.properties;
	}

	@Nonnull
	public static <R> OperationDefinitionBuilder<R> of(Function<OperationContext, R> task) {
		if (task == null) {
			throw new IllegalArgumentException("task must not be null");
		}
		return new OperationDefinitionBuilder<R>(task);
	}

	@Nonnull
	public static OperationDefinitionBuilder<Void> of(Runnable task) {
		if (task == null) {
			throw new IllegalArgumentException("task must not be null");
		}
		// Runnable tasks are adapted to the context function and always complete with a null Void
		// result.
		return new OperationDefinitionBuilder<Void>(ctx -> {
			task.run();
			return null;
		});
	}

	@Nonnull
	public static <R> OperationDefinitionBuilder<R> of(Supplier<R> task) {
		if (task == null) {
			throw new IllegalArgumentException("task must not be null");
		}
		// The supplier ignores the context; it is wrapped so every task is stored as one function
		// type.
		return new OperationDefinitionBuilder<R>(ctx -> task.get());
	}

	/**
	 * The name of the queue where the operation shall be queued.
	 * The name never contains '/'.
	 *
	 * @return name of the queue to be used together with the area and order this operations.
	 */
	public String getQueueName() {
		return queueName;
	}

	/**
	 * @return area for monitoring purposes
	 */
	public String getArea() {
		return area;
	}

	@Nullable
	public String getSubtitle() {
		return subtitle;
	}

	/**
	 * Technical operation details for troubleshooting purposes.
	 *
	 * @return operation description to be localized outside.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Name of the person responsible for this operation which might be a reporting person or
	 * the team name.
	 *
	 * @return owner of the operation
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * Whether the operation can be cancelled or not.
	 *
	 * @return true if can be cancelled
	 */
	public boolean isCancellable() {
		return cancellable;
	}

	/**
	 * Idempotent operations (which doesn't impose changes to data or
	 * the data impose no effect on the result (e.g. user existence check))
	 * can be retried automatically in case of failure.
	 *
	 * @return true if an operation is retryable
	 */
	public boolean isRetryable() {
		return retryable;
	}

	/**
	 * If it's true then the task may be restarted.
	 *
	 * @return true if restartable
	 */
	public boolean isRestartable() {
		return restartable;
	}

	/**
	 * Properties to be used to properly display tasks.
	 *
	 * @return properties
	 */
	public Map<String, String> getProperties() {
		// Returns the live mutable map, not a copy.
		return properties;
	}

	/**
	 * Reference to the task.
	 */
	public Function<OperationContext, V> getTask() {
		return task;
	}

	@Nullable
	private static String trimToNull(String str) {
		if (str == null) {
			return null;
		}
		str = str.trim();
		return str.isEmpty() ? null : str;
	}

	/**
	 * Flags default to false and other fields to null; build() checks only queueName, area and
	 * description, so subtitle and owner may stay unset.
	 */
	public static final class OperationDefinitionBuilder<V> {
		private String queueName;
		private String area;
		private String subtitle;
		private String description;
		private String owner;
		private boolean cancellable;
		private boolean retryable;
		private boolean restartable;
		private final HashMap<String, String> properties = new HashMap<>();

		/**
		 * Work to run.
		 */
		private final Function<OperationContext, V> task;

		private OperationDefinitionBuilder(Function<OperationContext, V> task) {
			this.task = task;
		}

		public OperationDefinitionBuilder<V> queueName(String queueName) {
			this.queueName = queueName;
			return this;
		}

		public OperationDefinitionBuilder<V> area(String area) {
			this.area = area;
			return this;
		}

		public OperationDefinitionBuilder<V> subtitle(@Nullable String subtitle) {
			this.subtitle = subtitle;
			return this;
		}

		public OperationDefinitionBuilder<V> description(String description) {
			this.description = description;
			return this;
		}

		public OperationDefinitionBuilder<V> owner(String owner) {
			this.owner = owner;
			return this;
		}

		public OperationDefinitionBuilder<V> cancellable(boolean cancellable) {
			this.cancellable = cancellable;
			return this;
		}

		public OperationDefinitionBuilder<V> retryable(boolean retryable) {
			this.retryable = retryable;
			return this;
		}

		public OperationDefinitionBuilder<V> restartable(boolean restartable) {
			this.restartable = restartable;
			return this;
		}

		public OperationDefinitionBuilder<V> property(String key, String value) {
			// A repeated key overwrites the earlier value.
			properties.put(key, value);
			return this;
		}

		public OperationDefinition<V> build() {
			// isBlank() rejects whitespace-only names such as "  ", unlike the isEmpty() check
			// used for description.
			if (queueName == null || queueName.isBlank()) {
				throw new IllegalArgumentException("queueName must not be null, empty, or blank");
			}
			// Queue names must not contain '/', as getQueueName() documents.
			if (queueName.contains("/")) {
				throw new IllegalArgumentException("queueName must not contain '/'.");
			}
			if (area == null || area.isBlank()) {
				throw new IllegalArgumentException("Area must not be null or blank");
			}
			// Description is checked with isEmpty(), so a whitespace-only description such as " "
			// passes.
			if (description == null || description.isEmpty()) {
				throw new IllegalArgumentException("Description must not be null or empty");
			}
			return new OperationDefinition<>(this);
		}
	}
}
