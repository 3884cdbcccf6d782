// Stand-in for the maker's module com.e1c.annotations: the nullness annotations.
module com.e1c.annotations {
    exports com.e1c.annotations;
}
