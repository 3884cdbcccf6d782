// Stand-in for the maker's module com.e1c.annotations.
package com.e1c.annotations;

/**
 * Parameters in the annotated scope are {@link Nonnull} unless annotated otherwise.
 */
public @interface ParametersAreNonnullByDefault {
}
