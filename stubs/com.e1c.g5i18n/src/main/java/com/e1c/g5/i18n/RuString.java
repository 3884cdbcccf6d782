// Stand-in for the maker's module com.e1c.g5i18n. It holds only the Russian texts that the code
// gives in @RuString; there are no other languages.
package com.e1c.g5.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Russian text of a {@link Localizable} method, a {@link java.text.MessageFormat} pattern.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RuString {

    String value();
}
