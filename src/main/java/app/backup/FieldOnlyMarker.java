/*
 * Declares an empty marker annotation allowed only on fields and kept at runtime for reflective
 * lookup.
 */
package app.backup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface FieldOnlyMarker {
}
