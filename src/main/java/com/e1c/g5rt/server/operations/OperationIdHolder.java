/*
 * Spring component that keeps one operation id per thread; a value set on one thread is read back
 * only on that thread.
 */
package com.e1c.g5rt.server.operations;

import com.e1c.annotations.Nullable;

import org.springframework.stereotype.Component;

@Component("Operations.LongoptClientOperationIdTls")
public class OperationIdHolder {

    /**
     * Static, so every instance of the component shares the same per-thread slot.
     */
    private static final ThreadLocal<String> currentOperationId = new ThreadLocal<>();

    @Nullable
    public String getCurrentOperationId() {
        return currentOperationId.get();
    }

    public void setCurrentOperationId(@Nullable String operationId) {
        currentOperationId.set(operationId);
    }
}
