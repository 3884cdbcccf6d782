package com.e1c.g5rt.server.operations.internal;

import com.e1c.annotations.ParametersAreNonnullByDefault;

/**
 * Marks that all params of all methods in the annotated scope are {@link com.e1c.annotations.Nonnull} by default.
 */
@ParametersAreNonnullByDefault
interface NonnullByDefaultMarker {
    // Intentionally left blank
}
