// Stand-in for the maker's module com.e1c.g5rt.server.instance.lifecycle.
package com.e1c.g5rt.server.instance.lifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server lifecycle's log.
 */
public final class LifecycleLog {

    public static final Logger LOGGER = LoggerFactory.getLogger(LifecycleLog.class);

    private LifecycleLog() {
    }
}
