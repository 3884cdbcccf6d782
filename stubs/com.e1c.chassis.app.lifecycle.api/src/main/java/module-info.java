// Stand-in for the maker's module com.e1c.chassis.app.lifecycle.api: the lifecycle annotations.
module com.e1c.chassis.app.lifecycle.api {
    exports com.e1c.chassis.app.lifecycle.api;
}
