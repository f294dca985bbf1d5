/*
 * Runtime-visible field annotation that carries a name. When none is given, name() returns the
 * default marker.
 */
package app.backup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface NamedField {
    String name() default "##default";
}
