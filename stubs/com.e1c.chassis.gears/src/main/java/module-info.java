// Stand-in for the maker's module com.e1c.chassis.gears.
module com.e1c.chassis.gears {
    requires org.slf4j;

    exports com.e1c.chassis.gears.base;
    exports com.e1c.chassis.gears.concurrent;
    exports com.e1c.chassis.gears.time;
}
