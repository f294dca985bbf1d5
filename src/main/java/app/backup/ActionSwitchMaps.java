/*
 * Builds three int tables that turn ActivityNavigator constants into small positive case numbers,
 * filled once when the class is first initialized. The action-group and action tables are indexed
 * by a constant's ordinal and sized from values().length, so every constant of those enums has a
 * slot. The mode table is sized the same way but is filled at fixed slots 0 and 1. A slot that is
 * never written keeps Java's default 0, which no case number uses, so reading 0 means the constant
 * has no mapped case. Every assignment sits in its own try, so one missing constant does not stop
 * the rest of the table from being filled.
 */
package app.backup;

// Lookup tables that map ActivityNavigator constants to switch case numbers.
final class ActionSwitchMaps {

	/**
	 * Filled at fixed indexes rather than ordinals: slot 1 gets 1 when USER_AND_SYSTEM resolves,
	 * and slot 0 gets 2 when USER_ONLY resolves. This initializer runs before the static block
	 * below because it appears first in the class.
	 */
	static final int[] modeSwitchMap = new int[ActivityNavigator.UninstallMode.values().length];
	/**
	 * Assigned only inside the static block below; it is indexed by ActionGroup ordinal and holds
	 * values 1 through 10.
	 */
	static final int[] actionGroupSwitchMap;
	/**
	 * Indexed by Action ordinal; it holds 1 through 44, one value per listed constant, in the
	 * order the statements are written below.
	 */
	static final int[] actionSwitchMap;

	static {
		// The constants are only read to make sure they still exist.
		try {
			// If the field cannot be resolved, the NoSuchFieldError is caught, the assignment is
			// skipped, and slot 1 stays 0.
			final int mode = ActivityNavigator.UninstallMode.USER_AND_SYSTEM;
			modeSwitchMap[1] = 1;
		} catch (final NoSuchFieldError ignore) {
		}
		// This block is independent of the one above: a failure there leaves only slot 1 at 0, and
		// slot 0 is still set to 2.
		try {
			final int mode = ActivityNavigator.UninstallMode.USER_ONLY;
			modeSwitchMap[0] = 2;
		} catch (final NoSuchFieldError ignore) {
		}

		// Sized from values().length, so every ordinal used below is within bounds; the length is
		// fixed at the moment this line runs.
		actionGroupSwitchMap = new int[ActivityNavigator.ActionGroup.values().length];
		try {
			// Resolving BACKUP throws NoSuchFieldError when the loaded ActionGroup lacks that
			// constant, and the catch skips only this slot, leaving it 0. For example, if BACKUP
			// were missing, RESTORE would still get 8 at its own ordinal.
			actionGroupSwitchMap[ActivityNavigator.ActionGroup.BACKUP.ordinal()] = 1;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionGroupSwitchMap[ActivityNavigator.ActionGroup.DELETE_BACKUPS.ordinal()] = 2;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionGroupSwitchMap[ActivityNavigator.ActionGroup.MOVE_INTEGRATE.ordinal()] = 3;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionGroupSwitchMap[ActivityNavigator.ActionGroup.FREEZE_DEFROST.ordinal()] = 4;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			// Case numbers follow the order of these statements, not the enum's declaration order,
			// so ANDROID_MARKET gets 5 wherever its ordinal falls.
			actionGroupSwitchMap[ActivityNavigator.ActionGroup.ANDROID_MARKET.ordinal()] = 5;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionGroupSwitchMap[ActivityNavigator.ActionGroup.MANIPULATE_DATA.ordinal()] = 6;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionGroupSwitchMap[ActivityNavigator.ActionGroup.RECOVERY_MODE.ordinal()] = 7;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionGroupSwitchMap[ActivityNavigator.ActionGroup.RESTORE.ordinal()] = 8;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionGroupSwitchMap[ActivityNavigator.ActionGroup.UNINSTALL.ordinal()] = 9;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			// 10 is the highest group number; ten groups are listed, each with a distinct value.
			actionGroupSwitchMap[ActivityNavigator.ActionGroup.VERIFY_BACKUPS.ordinal()] = 10;
		} catch (final NoSuchFieldError ignore) {
		}

		// The Action table uses the same pattern: it is sized by values().length, and its slots
		// stay 0 until written.
		actionSwitchMap = new int[ActivityNavigator.Action.values().length];
		try {
			// The slot at ACTION_RESTORE_MISSING.ordinal() gets 1. Code that switches on
			// actionSwitchMap[a.ordinal()] sees 1 for this constant and 0 for any Action not
			// listed below.
			actionSwitchMap[ActivityNavigator.Action.ACTION_RESTORE_MISSING.ordinal()] = 1;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_RESTORE_ALL_SYSTEM.ordinal()] = 2;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_RESTORE_MISSING_USER_PLUS_ALL_SYSTEM.ordinal()] = 3;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_RESTORE_OLDER_THAN_BACKED_UP.ordinal()] = 4;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_RESTORE_BACKED_UP.ordinal()] = 5;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_VERIFY_ALL_BACKUPS.ordinal()] = 6;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_VERIFY_LATEST_BACKUPS.ordinal()] = 7;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_BACKUP_ALL_USER_WITH_TERMINATE_RUNNING.ordinal()] = 8;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_BACKUP_ALL_SYSTEM_WITH_TERMINATE_RUNNING.ordinal()] = 9;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_BACKUP_ALL_USER_AND_SYSTEM_WITH_TERMINATE_RUNNING.ordinal()] = 10;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_REFRESH_ALL_WITH_TERMINATE_RUNNING.ordinal()] = 11;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_REFRESH_UPDATED_WITH_TERMINATE_RUNNING.ordinal()] = 12;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_BACKUP_NEW_USER_AND_REFRESH_UPDATED_WITH_TERMINATE_RUNNING.ordinal()] = 13;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_BACKUP_NEW_USER_AND_SYSTEM_AND_REFRESH_UPDATED.ordinal()] = 14;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_REFRESH_MODIFIED_DATA.ordinal()] = 15;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_REFRESH_OUTDATED_WITH_TERMINATE_RUNNING.ordinal()] = 16;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_MOVE_USER_APPS_TO_SD_CARD.ordinal()] = 17;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_MOVE_USER_APPS_TO_INTERNAL.ordinal()] = 18;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_INTEGRATE_SYSTEM_APP_UPDATES.ordinal()] = 19;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_FREEZE_ALL_USER_AND_SYSTEM.ordinal()] = 20;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_DEFROST_ALL_USER_AND_SYSTEM.ordinal()] = 21;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_FORCE_DEFROST_ALL_USER_AND_SYSTEM.ordinal()] = 22;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_CREATE_UPDATE_ZIP_FROM_BACKUPS.ordinal()] = 23;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			// The values run consecutively with no gaps, so each listed constant's case number
			// equals its position in this list, counting from 1.
			actionSwitchMap[ActivityNavigator.Action.ACTION_DETACH_ALL_USER_AND_SYSTEM.ordinal()] = 24;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_CLEAR_CACHE_FOR_ALL_USER_AND_SYSTEM.ordinal()] = 25;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_WIPE_DATA_FOR_ALL_USER_AND_SYSTEM.ordinal()] = 26;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_REMOVE_ORPHAN_DATA.ordinal()] = 27;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_MOVE_APP_DATA_TO_SD_CARD.ordinal()] = 28;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_MOVE_APP_DATA_TO_INTERNAL.ordinal()] = 29;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_CONVERT_DATABASES_TO_ROLLBACK_JOURNAL_MODE.ordinal()] = 30;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_CONVERT_DATABASES_TO_WAL_MODE.ordinal()] = 31;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_UNINSTALL_BACKED_UP_USER.ordinal()] = 32;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_UNINSTALL_NON_BACKED_UP_USER.ordinal()] = 33;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_UNINSTALL_ALL_USER.ordinal()] = 34;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_UNINSTALL_ALL_USER_PLUS_SYSTEM.ordinal()] = 35;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_TRIM_TO_BACKUP_HISTORY_LENGTH.ordinal()] = 36;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_DELETE_UNINSTALLED.ordinal()] = 37;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_DELETE_ALL.ordinal()] = 38;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_FREEZE_SINGLE_APP.ordinal()] = 39;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_DEFROST_AND_LAUNCH_SINGLE_APP.ordinal()] = 40;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_AUTO_FREEZE_DEFROST_LAUNCH_SINGLE_APP.ordinal()] = 41;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_RESTORE_OLDEST_DATA_BACKUP_FOR_SINGLE_APP.ordinal()] = 42;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			actionSwitchMap[ActivityNavigator.Action.ACTION_RESTORE_NEWEST_DATA_BACKUP_FOR_SINGLE_APP.ordinal()] = 43;
		} catch (final NoSuchFieldError ignore) {
		}
		try {
			// 44 is the largest value in this table. The class is package-private and has no
			// methods, so only code in app.backup can read the three arrays, and it reads them
			// directly.
			actionSwitchMap[ActivityNavigator.Action.ACTION_REBOOT_DEVICE.ordinal()] = 44;
		} catch (final NoSuchFieldError ignore) {
		}
	}
}
