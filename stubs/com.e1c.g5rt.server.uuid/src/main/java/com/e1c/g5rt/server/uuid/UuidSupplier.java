// Stand-in for the maker's module com.e1c.g5rt.server.uuid.
package com.e1c.g5rt.server.uuid;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Supplies unique ids.
 */
@Component
public class UuidSupplier {

    /**
     * @return a new random UUID
     */
    public UUID get() {
        return UUID.randomUUID();
    }
}
