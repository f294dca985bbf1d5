/*
 * Binds ConverterRegistry to Long values and adds no members.
 */
package app.backup;

final class LongDataField extends ConverterRegistry<Long> {
}
