/**
 * Operations support.
 */
module com.e1c.g5rt.server.operations {
	// Transitive, so modules reading this one also read the annotations used in its public
	// signatures.
	requires transitive com.e1c.annotations;

	requires transitive com.e1c.jcip.annotations;

	// i18n
	requires transitive com.e1c.g5i18n;

	// chassis
	requires com.e1c.chassis.gears;
	requires com.e1c.chassis.app.lifecycle.api;

	// spring
	requires spring.beans;
	requires transitive spring.context;
	requires spring.core;

	// Transitive because the public Operation interface returns Reactor's Mono.
	requires transitive reactor.core;

	requires com.e1c.g5rt.server.instance.lifecycle;

	requires com.e1c.g5rt.server.uuid;

	requires com.e1c.g5rt.server.webflux.support;

	exports com.e1c.g5rt.server.operations;

	// The internal package is not exported but is opened for reflection to Spring and the chassis
	// lifecycle module.
	opens com.e1c.g5rt.server.operations.internal to
		spring.beans, spring.context, spring.core,
		// chassis
		com.e1c.chassis.app.lifecycle;
}
