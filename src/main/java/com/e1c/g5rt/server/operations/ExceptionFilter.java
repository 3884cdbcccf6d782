package com.e1c.g5rt.server.operations;

/**
 * Filters exceptions.
 *
 */
public interface ExceptionFilter {

    /**
     * Returns true if the filter should be used for the specified exception.
     *
     * @param exception must not be null
     * @return true if the exception matches the filter
     */
    boolean accept(Throwable exception);
}
