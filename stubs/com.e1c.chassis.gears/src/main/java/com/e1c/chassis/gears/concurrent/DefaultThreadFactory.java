// Stand-in for the maker's module com.e1c.chassis.gears.
package com.e1c.chassis.gears.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates threads named after a prefix, see {@link #named(String)}.
 */
public final class DefaultThreadFactory implements ThreadFactory {

    private final AtomicInteger count = new AtomicInteger();
    private final Builder builder;

    private DefaultThreadFactory(Builder builder) {
        this.builder = builder;
    }

    public static Builder named(String prefix) {
        return new Builder(prefix);
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, builder.prefix + "-" + count.incrementAndGet());
        thread.setDaemon(builder.daemon);
        if (builder.loggerName != null) {
            Logger logger = LoggerFactory.getLogger(builder.loggerName);
            thread.setUncaughtExceptionHandler((t, e) -> logger.error("Uncaught exception in thread {}", t.getName(), e));
        }
        return thread;
    }

    public static final class Builder {
        private final String prefix;
        private boolean daemon = true;
        private String loggerName;
        /**
         * Kept as set; the stand-in's threads do not act on it and are interrupted as usual.
         */
        private boolean deferInterruption;

        private Builder(String prefix) {
            this.prefix = prefix;
        }

        public Builder nonDaemon() {
            daemon = false;
            return this;
        }

        public Builder logUncaughtExceptions(String loggerName) {
            this.loggerName = loggerName;
            return this;
        }

        public Builder deferInterruption() {
            deferInterruption = true;
            return this;
        }

        public DefaultThreadFactory build() {
            return new DefaultThreadFactory(this);
        }
    }
}
