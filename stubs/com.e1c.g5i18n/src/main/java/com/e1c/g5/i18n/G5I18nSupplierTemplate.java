// Stand-in for the maker's module com.e1c.g5i18n. It holds only the Russian texts that the code
// gives in @RuString; there are no other languages.
package com.e1c.g5.i18n;

import java.util.Locale;

/**
 * Evaluates localized texts.
 */
public final class G5I18nSupplierTemplate {

    private G5I18nSupplierTemplate() {
    }

    /**
     * Returns the supplier's text; with Russian texts only, the locale does not change it.
     */
    public static String executeWithLocale(Locale locale, ILocalizedStringSupplier supplier) {
        return supplier.get();
    }
}
