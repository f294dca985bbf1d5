/*
 * Builds one ordinal-indexed int array that maps each AppEntry.SortOrder constant to a case number
 * from 1 to 7, filled once by the static initializer when the class loads.
 */
package app.backup;

// switch map for the AppEntry.SortOrder constants
final class SortKeySwitchMap {
	static final int[] map = new int[AppEntry.SortOrder.values().length];

	static {
		// A NoSuchFieldError for any listed constant is swallowed, leaving that slot at the
		// default 0 rather than failing class loading.
		try {
			map[AppEntry.SortOrder.BY_APP_NAME.ordinal()] = 1;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[AppEntry.SortOrder.BY_BACKUP_DATE.ordinal()] = 2;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[AppEntry.SortOrder.BY_BACKUP_FREQ.ordinal()] = 3;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[AppEntry.SortOrder.BY_INSTALL_DATE.ordinal()] = 4;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[AppEntry.SortOrder.BY_LAST_UPDATE_TIME.ordinal()] = 5;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[AppEntry.SortOrder.BY_APP_PLUS_DATA_SIZE.ordinal()] = 6;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[AppEntry.SortOrder.BY_DATA_LAST_MODIFIED.ordinal()] = 7;
		} catch(NoSuchFieldError ignore) {
		}
	}
}
