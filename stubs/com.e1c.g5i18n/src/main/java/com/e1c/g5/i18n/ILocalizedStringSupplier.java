// Stand-in for the maker's module com.e1c.g5i18n. It holds only the Russian texts that the code
// gives in @RuString; there are no other languages.
package com.e1c.g5.i18n;

/**
 * Supplies a localized text when it is needed.
 */
@FunctionalInterface
public interface ILocalizedStringSupplier {

    String get();
}
