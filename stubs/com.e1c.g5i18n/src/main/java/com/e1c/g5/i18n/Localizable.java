// Stand-in for the maker's module com.e1c.g5i18n. It holds only the Russian texts that the code
// gives in @RuString; there are no other languages.
package com.e1c.g5.i18n;

/**
 * Marks an interface whose methods give localized texts, see {@link LocalizableFactory}.
 */
public @interface Localizable {
}
