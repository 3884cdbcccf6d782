package com.e1c.g5rt.server.operations;

import com.e1c.annotations.Nonnull;

/**
 * Works as a wrapper to notify about exception which happened in operation
 * execution scope. May be localized or not.
 *
 */
public class OperationException extends RuntimeException {

    /**
     * Id of the operation which thrown exception.
     */
    private final String operationId;

    /**
     * Description of the operation failure.
     */
    private final String description;

    private final boolean retryable;

    /**
     * The retryable flag is fixed at construction; isRetryable() is final so subclasses cannot
     * change it.
     */
    public OperationException(String operationId, String description, Throwable cause, boolean retryable) {
        // The cause is passed to super before it is checked; a null cause still ends in
        // IllegalArgumentException.
        super(cause);
        // Checks run in order description, operationId, cause, so only the first invalid argument
        // is reported.
        if (description == null || description.isEmpty()) {
            throw new IllegalArgumentException("description must not be null or empty");
        }
        if (operationId == null || operationId.isEmpty()) {
            throw new IllegalArgumentException("operationId must not be null or empty");
        }
        if (cause == null) {
            throw new IllegalArgumentException("Cause must not be null");
        }
        this.operationId = operationId;
        this.description = description;
        this.retryable = retryable;
    }

    public final boolean isRetryable() {
        return retryable;
    }

    /**
     * Id of the operation which thrown exception.
     */
    @Nonnull
    public String getOperationId() {
        return operationId;
    }

    /**
     * Description of the operation failure.
     */
    @Nonnull
    public String getDescription() {
        return description;
    }

}
