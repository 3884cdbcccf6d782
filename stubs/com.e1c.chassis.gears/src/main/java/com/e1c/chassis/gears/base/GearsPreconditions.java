// Stand-in for the maker's module com.e1c.chassis.gears.
package com.e1c.chassis.gears.base;

/**
 * Argument checks.
 */
public final class GearsPreconditions {

    private GearsPreconditions() {
    }

    /**
     * @throws IllegalArgumentException with the message when the expression is false
     */
    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }
}
