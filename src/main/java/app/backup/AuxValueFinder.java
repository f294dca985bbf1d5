/*
 * Maps a number to its Kind constant by delegating to Kind.valueOf.
 */
package app.backup;

final class AuxValueFinder implements TypedBuilder<Kind> {
    AuxValueFinder() {
    }

    public final Kind findValueByNumber(int number) {
        return Kind.valueOf(number);
    }
}
