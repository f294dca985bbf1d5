package app.backup;

/** Case numbers of the SelectionMode values (KIND_A..KIND_C), indexed by value - 1. */
final class SelectionModeSwitch {
    static final int[] cases = { 1, 2, 3 };
}
