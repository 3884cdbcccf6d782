/*
 * Empty package-private interface that only carries the parameters-are-nonnull-by-default
 * annotation.
 */
package com.e1c.g5rt.server.operations;

import com.e1c.annotations.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
interface PackageDefaults {
}
