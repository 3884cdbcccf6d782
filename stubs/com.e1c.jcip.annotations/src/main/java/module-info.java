// Stand-in for the maker's module com.e1c.jcip.annotations: it only hands on the jcip annotations
// (net.jcip.annotations), served as the automatic module jcip.annotations.
module com.e1c.jcip.annotations {
    requires transitive jcip.annotations;
}
