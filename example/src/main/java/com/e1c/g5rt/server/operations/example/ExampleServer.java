package com.e1c.g5rt.server.operations.example;

import com.e1c.g5rt.server.operations.Operation;
import com.e1c.g5rt.server.operations.OperationDefinition;
import com.e1c.g5rt.server.operations.OperationRegistry;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebHandler;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServer;

/**
 * Hosts the operations module: a Spring context over base package com.e1c, closed by a JVM shutdown
 * hook, and HTTP on 127.0.0.1 through the context's web filters and exception handlers.
 * <p>
 * A request to /{queue}/{area} submits an operation with that queue name and area whose result
 * is the request's query text, and is answered with {@code <operation id> <result>}.
 */
@Component("webHandler")
public class ExampleServer implements WebHandler {

	private final OperationRegistry registry;

	public ExampleServer(OperationRegistry registry) {
		this.registry = registry;
	}

	/**
	 * @param args the port, 8080 when none is given
	 */
	public static void main(String[] args) {
		// Scanning com.e1c finds this class, the registry and the module's other beans; the
		// shutdown hook below closes them all when the JVM exits.
		var context = new AnnotationConfigApplicationContext("com.e1c");
		context.registerShutdownHook();
		// WebHttpHandlerBuilder looks up the bean named "webHandler", which is why this class is
		// registered under that name. Blocking on onDispose keeps main alive until the server
		// stops.
		HttpServer.create()
			.host("127.0.0.1")
			.port(args.length > 0 ? Integer.parseInt(args[0]) : 8080)
			.handle(new ReactorHttpHandlerAdapter(WebHttpHandlerBuilder.applicationContext(context).build()))
			.bindNow()
			.onDispose()
			.block();
	}

	@Override
	public Mono<Void> handle(ServerWebExchange exchange) {
		// A path "/q/a" splits into "", "q" and "a". The leading slash leaves an empty first
		// element, so the queue is element 1 and the area is element 2.
		String[] path = exchange.getRequest().getPath().value().split("/");
		// A request without a query gives null here, and the operation then returns an empty
		// result.
		String query = Objects.toString(exchange.getRequest().getURI().getQuery(), "");
		Operation<String> operation = registry.submit(OperationDefinition.of(() -> query)
			.queueName(path[1])
			.area(path[2])
			.description("Example request")
			.build());
		ServerHttpResponse response = exchange.getResponse();
		// Here getQueueName gives the operation's id, the same value the tests compare with the
		// context's operation id.
		return operation.getResult().flatMap(result -> response.writeWith(Mono.just(response.bufferFactory()
			.wrap((operation.getQueueName() + " " + result + "\n").getBytes(StandardCharsets.UTF_8)))));
	}
}
