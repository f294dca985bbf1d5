/*
 * Maps an integer to its Mode constant through Mode.valueOf, as a RequestBuilder.TypedBuilder.
 */
package app.backup;

final class EnumValueFinder2 implements RequestBuilder.TypedBuilder<Mode> {
    EnumValueFinder2() {
    }

    @Override
    public final Mode findValueByNumber(int number) {
        Mode mode = Mode.valueOf(number);
        return mode;
    }
}
