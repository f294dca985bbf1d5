/*
 * Base type for a transformation that maps one string to another.
 */
package app.backup;

public abstract class StringTransform {
    public abstract String apply(String str);
}
