/*
 * Binds ConverterRegistry to Double values and adds no members.
 */
package app.backup;

final class DoubleDataField extends ConverterRegistry<Double> {
}
