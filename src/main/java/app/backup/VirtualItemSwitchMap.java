/*
 * Builds one ordinal-indexed int array that maps each VirtualBackupItem.VirtualItemType constant
 * to a case number, filled once by the static initializer. The numbering follows this file's
 * order, not the enum's: ACCOUNTS is 1, DATA_USAGE 2, the four XML types 3 to 6, then WIFI_AP_LIST
 * 7 through WALLPAPER 11.
 */
package app.backup;

// switch map for the VirtualBackupItem.VirtualItemType constants
final class VirtualItemSwitchMap {
	/**
	 * The length matches the enum's constant count, so all eleven current constants have a slot;
	 * any slot left unassigned stays 0.
	 */
	static final int[] map = new int[VirtualBackupItem.VirtualItemType.values().length];

	static {
		// Each assignment sits in its own try, so a constant missing at run time only skips that
		// one entry instead of failing class loading.
		try {
			map[VirtualBackupItem.VirtualItemType.ACCOUNTS.ordinal()] = 1;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[VirtualBackupItem.VirtualItemType.DATA_USAGE.ordinal()] = 2;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[VirtualBackupItem.VirtualItemType.XML_BOOKMARKS.ordinal()] = 3;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[VirtualBackupItem.VirtualItemType.XML_MESSAGES.ordinal()] = 4;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[VirtualBackupItem.VirtualItemType.XML_CALL_LOG.ordinal()] = 5;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[VirtualBackupItem.VirtualItemType.XML_WIFI_AP_LIST.ordinal()] = 6;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[VirtualBackupItem.VirtualItemType.WIFI_AP_LIST.ordinal()] = 7;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[VirtualBackupItem.VirtualItemType.COUNTRY_LANG_TZ.ordinal()] = 8;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[VirtualBackupItem.VirtualItemType.APP_WIDGETS.ordinal()] = 9;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[VirtualBackupItem.VirtualItemType.BLUETOOTH_PAIRINGS.ordinal()] = 10;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[VirtualBackupItem.VirtualItemType.WALLPAPER.ordinal()] = 11;
		} catch(NoSuchFieldError ignore) {
		}
	}
}
