// Stand-in for the maker's module com.e1c.g5i18n. It holds only the Russian texts that the code
// gives in @RuString; there are no other languages.
module com.e1c.g5i18n {
    exports com.e1c.g5.i18n;
}
