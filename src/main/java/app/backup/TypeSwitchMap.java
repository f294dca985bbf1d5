/*
 * Lookup tables mapping AppRestorer.Kind and AppRestorer.Mode values to case numbers starting at
 * 1; unset slots stay 0.
 */
package app.backup;

final class TypeSwitchMap {
    static final int[] kindMap = new int[AppRestorer.Kind.values().length];
    static final int[] modeMap;

    static {
        try {
            // kindMap is indexed by the Kind constant minus one, so PRIMARY goes to slot 0 and
            // SECONDARY to slot 1.
            kindMap[AppRestorer.Kind.PRIMARY - 1] = 1;
        } catch(final NoSuchFieldError e) {}
        try {
            kindMap[AppRestorer.Kind.SECONDARY - 1] = 2;
        } catch(final NoSuchFieldError e) {}
        // modeMap is indexed by ordinal instead, giving the five listed modes cases 1 to 5 in the
        // order shown.
        modeMap = new int[AppRestorer.Mode.values().length];
        try {
            modeMap[AppRestorer.Mode.DISABLED_ALWAYS.ordinal()] = 1;
        } catch(final NoSuchFieldError e) {}
        try {
            modeMap[AppRestorer.Mode.ENABLED_ALWAYS.ordinal()] = 2;
        } catch(final NoSuchFieldError e) {}
        try {
            modeMap[AppRestorer.Mode.ENABLED_IF_SMALLER_THAN_MB.ordinal()] = 3;
        } catch(final NoSuchFieldError e) {}
        try {
            modeMap[AppRestorer.Mode.ENABLED_IF_IN_LABEL.ordinal()] = 4;
        } catch(final NoSuchFieldError e) {}
        try {
            modeMap[AppRestorer.Mode.ENABLED_IF_NOT_IN_LABEL.ordinal()] = 5;
        } catch(final NoSuchFieldError e) {}
    }
}
