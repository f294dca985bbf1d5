/*
 * Maps each StoragePathError.Kind ordinal to a fixed case number from 1 to 7 for use in switches.
 * The array has one slot per enum constant, and any slot not assigned stays 0. Each assignment has
 * its own try, so a constant missing at run time throws NoSuchFieldError for that slot alone while
 * the others are still filled.
 */
package app.backup;

/** Ordinal lookup table for switches over {@link StoragePathError.Kind}. */
final class PathErrorSwitchMap {
    static final int[] $SwitchMap$o$StoragePathError$Kind = new int[StoragePathError.Kind.values().length];

    static {
        try {
            $SwitchMap$o$StoragePathError$Kind[StoragePathError.Kind.MALFORMED_PATH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$o$StoragePathError$Kind[StoragePathError.Kind.NOT_FOUND.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$o$StoragePathError$Kind[StoragePathError.Kind.NOT_FILE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$o$StoragePathError$Kind[StoragePathError.Kind.NOT_FOLDER.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$o$StoragePathError$Kind[StoragePathError.Kind.RESTRICTED_CONTENT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$o$StoragePathError$Kind[StoragePathError.Kind.INVALID_PATH_ROOT.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$o$StoragePathError$Kind[StoragePathError.Kind.OTHER.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
    }
}
