/*
 * Binds ConverterRegistry to Long without adding any members.
 */
package app.backup;

final class LongCallbackHolder extends ConverterRegistry<Long> {
}
