/*
 * A ConverterRegistry fixed to Long values, adding nothing of its own.
 */
package app.backup;

final class LongValues extends ConverterRegistry<Long> {
}
