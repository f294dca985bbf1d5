/*
 * Sets ConverterRegistry's type argument to Long and adds no members.
 */
package app.backup;

final class LongParam extends ConverterRegistry<Long> {
}
