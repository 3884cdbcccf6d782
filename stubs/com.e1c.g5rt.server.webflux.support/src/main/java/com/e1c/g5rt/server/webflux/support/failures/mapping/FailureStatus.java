// Stand-in for the maker's module com.e1c.g5rt.server.webflux.support.
package com.e1c.g5rt.server.webflux.support.failures.mapping;

import org.springframework.http.HttpStatus;

/**
 * How a mapped failure is answered.
 */
public enum FailureStatus {

    /**
     * A failure whose localized message is meant for the client.
     */
    LOCALIZED_ERROR(HttpStatus.BAD_REQUEST);

    final HttpStatus httpStatus;

    FailureStatus(HttpStatus httpStatus) {
        this.httpStatus = httpStatus;
    }
}
