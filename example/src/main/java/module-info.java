/**
 * An example that hosts the operations module.
 */
module com.e1c.g5rt.server.operations.example {
	requires com.e1c.g5rt.server.operations;
	// Reactor Netty's HttpServer, on which main binds and serves the port.
	requires reactor.netty.core;
	requires reactor.netty.http;
	requires spring.web;

	// Spring creates the example's web handler reflectively.
	opens com.e1c.g5rt.server.operations.example to spring.beans, spring.core, spring.context;
}
