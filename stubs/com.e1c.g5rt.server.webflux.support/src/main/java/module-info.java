// Stand-in for the maker's module com.e1c.g5rt.server.webflux.support.
module com.e1c.g5rt.server.webflux.support {
    requires transitive spring.web;
    requires reactor.core;
    requires spring.context;
    requires spring.core;

    exports com.e1c.g5rt.server.webflux.support.failures.mapping;
}
