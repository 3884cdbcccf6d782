// Stand-in for the maker's module com.e1c.chassis.gears.
package com.e1c.chassis.gears.time;

import java.util.concurrent.TimeUnit;

/**
 * Measures the time since its start.
 */
public final class StopWatch {

    private volatile long startNanos;
    private volatile boolean started;

    private StopWatch() {
    }

    public static StopWatch newSecondsInstance() {
        return new StopWatch();
    }

    /**
     * Starts, or starts again, the measuring.
     */
    public void start() {
        startNanos = System.nanoTime();
        started = true;
    }

    /**
     * @return the time since the start in the given unit, 0 before the start
     */
    public long getElapsed(TimeUnit unit) {
        return started ? unit.convert(System.nanoTime() - startNanos, TimeUnit.NANOSECONDS) : 0;
    }
}
