// Stand-in for the maker's module com.e1c.g5rt.server.webflux.support.
package com.e1c.g5rt.server.webflux.support.failures.mapping;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebExceptionHandler;

import reactor.core.publisher.Mono;

/**
 * Maps failures to answers: an error of a registered class, or of its subclass, is answered with
 * the class's status and the error's localized message; any other error passes on.
 */
@Component
public class ExceptionMapper implements WebExceptionHandler {

    private final Map<Class<?>, FailureStatus> statuses = new ConcurrentHashMap<>();

    public void register(Class<? extends Throwable> type, FailureStatus status) {
        statuses.put(type, status);
    }

    @Override
    public Mono<Void> handle(ServerWebExchange exchange, Throwable error) {
        for (Class<?> type = error.getClass(); type != null; type = type.getSuperclass()) {
            FailureStatus status = statuses.get(type);
            if (status != null) {
                ServerHttpResponse response = exchange.getResponse();
                response.setStatusCode(status.httpStatus);
                response.getHeaders().setContentType(new MediaType(MediaType.TEXT_PLAIN, StandardCharsets.UTF_8));
                byte[] body = error.getLocalizedMessage().getBytes(StandardCharsets.UTF_8);
                return response.writeWith(Mono.just(response.bufferFactory().wrap(body)));
            }
        }
        return Mono.error(error);
    }
}
