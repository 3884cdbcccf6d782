// Stand-in for the maker's module com.e1c.chassis.app.lifecycle, the host's application lifecycle.
module com.e1c.chassis.app.lifecycle {
    requires com.e1c.chassis.app.lifecycle.api;
    requires spring.beans;
    requires spring.context;

    exports com.e1c.chassis.app.lifecycle;
}
