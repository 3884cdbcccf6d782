// Stand-in for the maker's module com.e1c.g5rt.server.uuid.
module com.e1c.g5rt.server.uuid {
    requires spring.context;

    exports com.e1c.g5rt.server.uuid;
}
