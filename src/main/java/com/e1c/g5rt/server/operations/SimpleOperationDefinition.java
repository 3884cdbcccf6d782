package com.e1c.g5rt.server.operations;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Simple operation definition.
 * A variant of {@link OperationDefinition} used to simplify invocation of
 * simple tasks.
 *
 */
public final class SimpleOperationDefinition<V> {

    /**
     * Unlike OperationDefinition this has no queue name, flags or properties, so those values come
     * from whatever submits it.
     */
    private final String area;

    private final String subtitle;

    private final String description;

    private final String owner;

    /**
     * Work to run.
     */
    private final Function<OperationContext, V> task;

    private SimpleOperationDefinition(SimpleOperationDefinitionBuilder<V> builder) {
        area = builder.area;
        // Blank or whitespace-only subtitles become null, so getSubtitle() is either null or
        // non-blank trimmed text.
        subtitle = trimToNull(builder.subtitle);
        description = builder.description;
        owner = builder.owner;
        task = builder.task;
    }

    /**
     * Creates new definition builder.
     *
     * Definition builder is specialized for creation of operations with return value.
     *
     * @param task operation function
     * @return definition builder
     */
    @Nonnull
    public static <R> SimpleOperationDefinitionBuilder<R> of(Function<OperationContext, R> task) {
        if (task == null) {
            throw new IllegalArgumentException("task must not be null");
        }
        return new SimpleOperationDefinitionBuilder<R>(task);
    }

    /**
     * Creates new definition builder.
     *
     * Definition builder is specialized for creation of operations
     * which do not required context by invoking task.
     *
     * @param task operation Runnable
     * @return definition builder
     */
    @Nonnull
    public static SimpleOperationDefinitionBuilder<Void> of(Runnable task) {
        if (task == null) {
            throw new IllegalArgumentException("task must not be null");
        }
        // Runnable tasks are adapted to the context function and always complete with a null Void
        // result.
        return new SimpleOperationDefinitionBuilder<Void>(ctx -> {
            task.run();
            return null;
        });
    }

    /**
     * Creates new definition builder.
     *
     * Definition builder is specialized for creation of operations
     * which do not required context by invoking task.
     *
     * @param task operation supplier
     * @return definition builder
     */
    @Nonnull
    public static <R> SimpleOperationDefinitionBuilder<R> of(Supplier<R> task) {
        if (task == null) {
            throw new IllegalArgumentException("task must not be null");
        }
        // The supplier ignores the context; it is wrapped so every task is stored as one function
        // type.
        return new SimpleOperationDefinitionBuilder<R>(ctx -> task.get());
    }

    /**
     * @return area for monitoring purposes
     */
    public String getArea() {
        return area;
    }

    /**
     * Additional information what this task work for.
     *
     * @return Subtitle of operation definition.
     */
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
     * Only area and description are checked by build(); subtitle and owner may stay null.
     */
    public static final class SimpleOperationDefinitionBuilder<V> {

        private String area;
        private String subtitle;
        private String description;
        private String owner;

        /**
         * Work to run.
         */
        private final Function<OperationContext, V> task;

        private SimpleOperationDefinitionBuilder(Function<OperationContext, V> task) {
            this.task = task;
        }

        public SimpleOperationDefinitionBuilder<V> area(String area) {
            this.area = area;
            return this;
        }

        public SimpleOperationDefinitionBuilder<V> subtitle(@Nullable String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public SimpleOperationDefinitionBuilder<V> description(String description) {
            this.description = description;
            return this;
        }

        public SimpleOperationDefinitionBuilder<V> owner(String owner) {
            this.owner = owner;
            return this;
        }

        public SimpleOperationDefinition<V> build() {
            // isBlank() rejects whitespace-only areas such as "  ".
            if (area == null || area.isBlank()) {
                throw new IllegalArgumentException("Area must not be null or blank");
            }
            // Description is checked only with isEmpty(), so a whitespace-only value such as " "
            // is accepted.
            if (description == null || description.isEmpty()) {
                throw new IllegalArgumentException("Description must not be null or empty");
            }
            return new SimpleOperationDefinition<>(this);
        }
    }

}
