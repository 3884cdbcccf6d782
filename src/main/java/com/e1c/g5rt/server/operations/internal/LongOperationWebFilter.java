/*
 * Copies the X-1C-longopt-client-operation-id request header into the OperationIdHolder and then
 * passes the exchange unchanged down the filter chain.
 */
package com.e1c.g5rt.server.operations.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.server.operations.OperationIdHolder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * Helper class to store the client operation ID of the current request in the {@link OperationIdHolder}.
 */
@Component("HttpServer.LongopsWebFilter")
public class LongOperationWebFilter implements WebFilter {

    private final OperationIdHolder holder;

    @Autowired
    public LongOperationWebFilter(OperationIdHolder holder) {
        this.holder = holder;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        HttpHeaders headers = exchange.getRequest().getHeaders();
        // HttpHeaders.getFirst returns null when the header is absent, so a request without it
        // sets the holder to null instead of keeping an earlier value.
        holder.setCurrentOperationId(headers.getFirst("X-1C-longopt-client-operation-id"));
        return chain.filter(exchange);
    }
}
