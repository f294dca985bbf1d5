/*
 * Computes which apps each bulk backup action applies to, shows those actions as a grouped list,
 * and carries out the action the user picks. When the activity is created, a background thread
 * takes the app list from MainActivity. buildActionMap then fills actionMap from
 * categorizeBackups, or reuses the map kept across a configuration change. runAction dispatches
 * one Action to a task that reports through a ProgressDisplay and ends by running on_success or
 * on_failure. createUpdateZip writes a recovery package and can hand it to an external signing
 * activity, whose result returns through onActivityResult. checkBackupProblems checks one archive
 * and adds any failures to a shared result list.
 */
package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.pridatia.TitaniumBackup.MainActivity;

import app.backup.ArchiveCache.ArchiveEntry;
import app.backup.ArchiveCache.Compression;
import app.backup.FilterDialog.FilterSettings;
import app.backup.NotificationHelper.NotificationStyle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Activity behind the batch actions screen. Its static helpers compute and run actions without an
 * instance, except createUpdateZip, which needs one to hold pendingSignCallback and to start the
 * signing activity.
 */
public class ActivityNavigator extends ListActivity {
	private static final String TAG = ActivityNavigator.class.getName();
	
	/**
	 * Set to true by categorizeBackups when its action map ends up empty, which happens after the
	 * license check clears it or after the catch block empties it. Nothing in this class resets it
	 * to false.
	 */
	static boolean guruCaughtFire = false; 

	/**
	 * Marker type with no members. It lets group headers and concrete actions be keys in the same
	 * ordered map.
	 */
	public interface ActionKey {
	}
	
	/**
	 * Section headers for the action list. categorizeBackups puts each one into the ordered map
	 * with a null value, ahead of the actions in its section.
	 */
	public enum ActionGroup implements ActionKey {
		VERIFY_BACKUPS, BACKUP, RESTORE, MOVE_INTEGRATE, FREEZE_DEFROST, ANDROID_MARKET, MANIPULATE_DATA, RECOVERY_MODE, UNINSTALL, DELETE_BACKUPS
	}

	/**
	 * Bulk and single-app operations. The bulk constants get app lists from categorizeBackups and
	 * run through runAction. The single-app constants and ACTION_REBOOT_DEVICE only have labels
	 * here, and runAction throws for them.
	 */
	public enum Action implements ActionKey {
		ACTION_VERIFY_ALL_BACKUPS,
		ACTION_VERIFY_LATEST_BACKUPS,
		ACTION_BACKUP_ALL_USER_WITH_TERMINATE_RUNNING,
		ACTION_BACKUP_ALL_SYSTEM_WITH_TERMINATE_RUNNING,
		ACTION_BACKUP_ALL_USER_AND_SYSTEM_WITH_TERMINATE_RUNNING,
		ACTION_REFRESH_ALL_WITH_TERMINATE_RUNNING,
		ACTION_REFRESH_OUTDATED_WITH_TERMINATE_RUNNING,
		ACTION_REFRESH_UPDATED_WITH_TERMINATE_RUNNING,
		ACTION_BACKUP_NEW_USER_AND_REFRESH_UPDATED_WITH_TERMINATE_RUNNING,
		ACTION_BACKUP_NEW_USER_AND_SYSTEM_AND_REFRESH_UPDATED,
		ACTION_REFRESH_MODIFIED_DATA,
		ACTION_RESTORE_MISSING,
		ACTION_RESTORE_ALL_SYSTEM,
		ACTION_RESTORE_MISSING_USER_PLUS_ALL_SYSTEM,
		ACTION_RESTORE_OLDER_THAN_BACKED_UP,
		ACTION_RESTORE_BACKED_UP,
		ACTION_MOVE_USER_APPS_TO_SD_CARD,
		ACTION_MOVE_USER_APPS_TO_INTERNAL,
		ACTION_MOVE_APP_DATA_TO_SD_CARD,
		ACTION_MOVE_APP_DATA_TO_INTERNAL,
		ACTION_INTEGRATE_SYSTEM_APP_UPDATES,
		ACTION_FREEZE_ALL_USER_AND_SYSTEM,
		ACTION_DEFROST_ALL_USER_AND_SYSTEM,
		ACTION_FORCE_DEFROST_ALL_USER_AND_SYSTEM,
		ACTION_CREATE_UPDATE_ZIP_FROM_BACKUPS,
		ACTION_DETACH_ALL_USER_AND_SYSTEM,
		ACTION_CLEAR_CACHE_FOR_ALL_USER_AND_SYSTEM,
		ACTION_WIPE_DATA_FOR_ALL_USER_AND_SYSTEM,
		ACTION_CONVERT_DATABASES_TO_ROLLBACK_JOURNAL_MODE,
		ACTION_CONVERT_DATABASES_TO_WAL_MODE,
		ACTION_REMOVE_ORPHAN_DATA,
		ACTION_UNINSTALL_BACKED_UP_USER,
		ACTION_UNINSTALL_NON_BACKED_UP_USER,
		ACTION_UNINSTALL_ALL_USER,
		ACTION_UNINSTALL_ALL_USER_PLUS_SYSTEM,
		ACTION_TRIM_TO_BACKUP_HISTORY_LENGTH,
		ACTION_DELETE_UNINSTALLED,
		ACTION_DELETE_ALL,
		ACTION_FREEZE_SINGLE_APP,
		ACTION_DEFROST_AND_LAUNCH_SINGLE_APP,
		ACTION_AUTO_FREEZE_DEFROST_LAUNCH_SINGLE_APP,
		ACTION_RESTORE_OLDEST_DATA_BACKUP_FOR_SINGLE_APP,
		ACTION_RESTORE_NEWEST_DATA_BACKUP_FOR_SINGLE_APP,
		ACTION_REBOOT_DEVICE
	}

	/**
	 * Maps an action to its string resource. When isSelected is true, actions that have a
	 * "selected" variant return it; actions without one ignore the flag. Every Action constant has
	 * a case, so the default throw is reached only by a constant added without a matching case.
	 */
	private static int getActionLabelId(Action key, boolean isSelected) {
		switch (key) {
		case ACTION_VERIFY_ALL_BACKUPS:
			return isSelected ? R.string.verify_backups_selected : R.string.verify_backups_all;
		case ACTION_VERIFY_LATEST_BACKUPS:
			return isSelected ? R.string.verify_backups_selected_latest : R.string.verify_backups_app_latest;
		case ACTION_BACKUP_ALL_USER_WITH_TERMINATE_RUNNING:
			return isSelected ? R.string.backup_all_selected : R.string.backup_all;
		case ACTION_BACKUP_ALL_SYSTEM_WITH_TERMINATE_RUNNING:
			return isSelected ? R.string.backup_all_system_selected : R.string.backup_all_system;
		case ACTION_BACKUP_ALL_USER_AND_SYSTEM_WITH_TERMINATE_RUNNING:
			return isSelected ? R.string.backup_everything_selected : R.string.backup_everything;
		case ACTION_REFRESH_ALL_WITH_TERMINATE_RUNNING:
			return isSelected ? R.string.refresh_all_selected : R.string.refresh_all;
		case ACTION_REFRESH_OUTDATED_WITH_TERMINATE_RUNNING:
			return isSelected ? R.string.refresh_outdated_selected : R.string.refresh_outdated;
		case ACTION_REFRESH_UPDATED_WITH_TERMINATE_RUNNING:
			return isSelected ? R.string.refresh_updated_app : R.string.refresh_updated;
		case ACTION_REFRESH_MODIFIED_DATA:
			return isSelected ? R.string.refresh_modified_data_selected : R.string.refresh_modified_data_all;
		case ACTION_BACKUP_NEW_USER_AND_REFRESH_UPDATED_WITH_TERMINATE_RUNNING:
			return isSelected ? R.string.backup_new_and_refresh_updated_selected : R.string.backup_new_and_refresh_updated;
		case ACTION_BACKUP_NEW_USER_AND_SYSTEM_AND_REFRESH_UPDATED:
			return isSelected ? R.string.backup_refresh_everything_selected : R.string.backup_refresh_everything_all;
		case ACTION_RESTORE_MISSING:
			return R.string.restore_user_all;
		case ACTION_RESTORE_ALL_SYSTEM:
			return R.string.restore_system_all;
		case ACTION_RESTORE_MISSING_USER_PLUS_ALL_SYSTEM:
			return R.string.restore_all;
		case ACTION_RESTORE_OLDER_THAN_BACKED_UP:
			return R.string.restore_older_than_backed_up_all;
		case ACTION_RESTORE_BACKED_UP:
			return R.string.restore_backed_up_all;
		case ACTION_MOVE_USER_APPS_TO_SD_CARD:
			// From Marshmallow on, the move-to-SD action is worded as a move to adopted storage;
			// on older releases the SD card wording is used. The internal-storage label does not
			// depend on the release.
			if(AppEntry.isMarshmallowOrLater())
				return isSelected ? R.string.move_user_to_adopted_selected : R.string.move_user_to_adopted_all;
			else
				return isSelected ? R.string.move_user_to_sdcard_selected : R.string.move_user_to_sdcard_all;
		case ACTION_MOVE_USER_APPS_TO_INTERNAL:
			return isSelected ? R.string.move_user_to_internal_selected : R.string.move_user_to_internal_all;
		case ACTION_INTEGRATE_SYSTEM_APP_UPDATES:
			return isSelected ? R.string.integrate_updates_selected : R.string.integrate_updates_all;
		case ACTION_FREEZE_ALL_USER_AND_SYSTEM:
			return isSelected ? R.string.freeze_all_selected : R.string.freeze_all;
		case ACTION_DEFROST_ALL_USER_AND_SYSTEM:
			return isSelected ? R.string.defrost_all_selected : R.string.defrost_all;
		case ACTION_FORCE_DEFROST_ALL_USER_AND_SYSTEM:
			return R.string.force_defrost_all;
		case ACTION_CREATE_UPDATE_ZIP_FROM_BACKUPS:
			return R.string.create_update_zip;
		case ACTION_DETACH_ALL_USER_AND_SYSTEM:
			return isSelected ? R.string.detach_selected : R.string.detach_all;
		case ACTION_CLEAR_CACHE_FOR_ALL_USER_AND_SYSTEM:
			return isSelected ? R.string.clear_cache_for_all_selected : R.string.clear_cache_for_all;
		case ACTION_WIPE_DATA_FOR_ALL_USER_AND_SYSTEM:
			return isSelected ? R.string.wipe_data_for_all_selected : R.string.wipe_data_for_all;
		case ACTION_REMOVE_ORPHAN_DATA:
			return isSelected ? R.string.remove_orphan_data_selected : R.string.remove_orphan_data_all;
		case ACTION_MOVE_APP_DATA_TO_SD_CARD:
			return R.string.move_app_data_to_sdcard_all;
		case ACTION_MOVE_APP_DATA_TO_INTERNAL:
			return R.string.move_app_data_to_internal_all;
		case ACTION_CONVERT_DATABASES_TO_ROLLBACK_JOURNAL_MODE:
			return R.string.convert_databases_to_journal_mode;
		case ACTION_CONVERT_DATABASES_TO_WAL_MODE:
			return R.string.convert_databases_to_wal_mode;
		case ACTION_UNINSTALL_BACKED_UP_USER:
			return R.string.uninstall_backed_up;
		case ACTION_UNINSTALL_NON_BACKED_UP_USER:
			return R.string.uninstall_non_backed_up;
		case ACTION_UNINSTALL_ALL_USER:
			return R.string.uninstall_all;
		case ACTION_UNINSTALL_ALL_USER_PLUS_SYSTEM:
			return R.string.uninstall_everything;
		case ACTION_TRIM_TO_BACKUP_HISTORY_LENGTH:
			return R.string.trim_to_history_length;
		case ACTION_DELETE_UNINSTALLED:
			return isSelected ? R.string.wipe_uninstalled_selected : R.string.wipe_uninstalled;
		case ACTION_DELETE_ALL:
			return R.string.wipe_all;
		case ACTION_FREEZE_SINGLE_APP:
			return R.string.freeze;
		case ACTION_DEFROST_AND_LAUNCH_SINGLE_APP:
			return R.string.defrost_and_launch;
		case ACTION_AUTO_FREEZE_DEFROST_LAUNCH_SINGLE_APP:
			return R.string.auto_freeze_defrost_launch;
		case ACTION_RESTORE_OLDEST_DATA_BACKUP_FOR_SINGLE_APP:
			return R.string.restore_oldest_data_backup;
		case ACTION_RESTORE_NEWEST_DATA_BACKUP_FOR_SINGLE_APP:
			return R.string.restore_newest_data_backup;
		case ACTION_REBOOT_DEVICE:
			return R.string.reboot_now ;
		default:
			throw new RuntimeException();
		}
	}

	/**
	 * Parses a decimal integer and returns null instead of throwing. A null input gives null with
	 * no log entry. Input such as "12a" logs a warning and gives null. categorizeBackups uses this
	 * so that a malformed version code in a descriptor skips the version comparison instead of
	 * aborting categorization.
	 */
	public static Integer parseIntOrNull(String s) {
		if (s == null)
			return null;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			Log.w(TAG, "Invalid integer: \"" + s + "\"");
			return null;
		}
	}

	/**
	 * Snapshot returned from onRetainNonConfigurationInstance and read back in onCreate. It keeps
	 * the computed action map, so buildActionMap can skip recategorizing after a rotation, and it
	 * keeps the list's first visible row.
	 */
	static final class RetainedState {
		/**
		 * Keys are ActionGroup headers or Action constants; the lists are the apps each action
		 * applies to.
		 */
		public Map<ActivityNavigator.ActionKey, ArrayList<AppEntry>> actionMap;
		public int firstVisiblePosition;

		private RetainedState() {
		}
	}

	/**
	 * Null on a fresh start; otherwise the object returned by getLastNonConfigurationInstance.
	 * buildActionMap reads it on the list thread.
	 */
	RetainedState retainedState = null;

	/**
	 * Set by buildActionMap and saved again in onRetainNonConfigurationInstance. Several keys can
	 * refer to the same list object, as set up in categorizeBackups.
	 */
	Map<ActionKey, ArrayList<AppEntry>> actionMap;
	
	/**
	 * Error text shown when the action map came out empty. It embeds the string resource returned
	 * by AppContext.getAppIconRes().
	 */
	public static String getCaughtFireMessage(Context ctx) {
		return "Guru caught fire during calculations.\n\n" +
			"Seriously, what for a " + (ctx.getString(AppContext.getAppIconRes())) + " version is this ?";
	}
	
	/**
	 * When a backup descriptor is given, uses its stored app_gui_label; otherwise uses the label
	 * of the app entry.
	 */
	public static String getAppLabel(AppEntry app, PropertyCache pmap) {
		return (pmap != null) ? pmap.getValue("app_gui_label") : app.label;
	}

	public static String getActionTitle(Action action, Context ctx) {
		return getActionTitleWithCount(action, false, ctx);
	}

	/**
	 * showCount is passed to getActionLabelId as its isSelected flag. Two labels take a format
	 * argument read from preferences: the refresh-outdated label gets the minimum backup age, and
	 * the trim label gets the maximum backups per app. All other labels are loaded with no
	 * arguments.
	 */
	public static String getActionTitleWithCount(Action action, boolean showCount, Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		int labelId = getActionLabelId(action, showCount);

		switch (action) {
		case ACTION_REFRESH_OUTDATED_WITH_TERMINATE_RUNNING:
			return ctx.getString(labelId, PrefUtils.getMinBackupAgeForRefresh(settings));
		case ACTION_TRIM_TO_BACKUP_HISTORY_LENGTH:
			return ctx.getString(labelId, PrefUtils.getMaxBackupsPerApp(settings));
		default:
			return ctx.getString(labelId);
		}
	}

	/**
	 * Integer constants for runAction's uninstall mode. values() returns a clone, so callers
	 * cannot change the shared VALUES array.
	 */
	public static final class UninstallMode {
		protected UninstallMode() {
			// constant holder, not meant to be instantiated
		}
		public static final int USER_ONLY = 1;
		public static final int USER_AND_SYSTEM = 2;
		private static final int[] VALUES = {USER_ONLY, USER_AND_SYSTEM};

		public static int[] values() {
			return VALUES.clone();
		}
	}

	/**
	 * Sorts every app into per-action lists in a single pass, then returns a LinkedHashMap in
	 * display order. In that map each ActionGroup header maps to null and is followed by its
	 * actions and their lists. Which archive counts as an app's backup is decided by the current
	 * filter through FilterDialog.findLastMatchingKey. Some actions are left out of the result on
	 * devices without the storage features they need.
	 */
	public static LinkedHashMap
	categorizeBackups(Vector<AppEntry> appList, int updateOlderThanDays, FilterSettings filterSetting) {
		Map<ActionKey, ArrayList<AppEntry>> actionLists = new HashMap<ActionKey, ArrayList<AppEntry>>();
		ArrayList<AppEntry> actionVerifyAllBackups = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionRestoreBackedUp = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionRefreshAllWithTerminateRunning = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionUninstallBackedUpUser = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionUninstallNonBackedUpUser = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionDeleteUninstalled = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionRemoveOrphanData = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionRefreshOutdatedWithTerminateRunning = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionRefreshUpdatedWithTerminateRunning = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionRestoreOlderThanBackedUp = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionBackupNewUserRefreshUpdated = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionRestoreMissing = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionRestoreAllSystem = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionRestoreMissingUserPlusAllSystem = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionMoveUserAppsToSdCard = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionMoveUserAppsToInternal = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionBackupAllUser = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionBackupAllSystem = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionBackupAllUserAndSystem = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionBackupNewUserSystemRefreshUpdated = new ArrayList<AppEntry>();
		ArrayList<AppEntry> installedApps = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionIntegrateSystemAppUpdates = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionFreezeAllUserAndSystem = new ArrayList<AppEntry>();
		ArrayList<AppEntry> actionDefrostAllUserAndSystem = new ArrayList<AppEntry>();

		long now = System.currentTimeMillis();
		// The 24L forces long arithmetic, so large day counts cannot overflow int. For example, 7
		// days gives 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
		long updateOlderThanMillis = updateOlderThanDays * 24L * 60 * 60 * 1000;
		
		for (AppEntry entry : appList) {
			boolean isInstalled = entry.packageInfo != null;
			// An app takes part in per-app actions when it is installed or restorable. Otherwise
			// the only thing it can qualify for here is orphan data removal.
			boolean isInAction = isInstalled || entry.isRestorable();
	        
			if (isInAction) {
				actionBackupAllUserAndSystem.add(entry);
				// Non-system apps are split by FLAG_EXTERNAL_STORAGE. Apps already on external
				// storage are offered the move to internal storage, and all others the move to the
				// SD card.
				if (!entry.isSystemApp()) {
					actionBackupAllUser.add(entry);
					if ((entry.packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
						actionMoveUserAppsToInternal.add(entry);
					else
						actionMoveUserAppsToSdCard.add(entry);
				} else {
					actionBackupAllSystem.add(entry);
					// Only installed system apps carrying FLAG_UPDATED_SYSTEM_APP qualify for
					// integrating their updates into the system partition.
					if (isInstalled && (entry.packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
						actionIntegrateSystemAppUpdates.add(entry);
				}
				if (isInstalled) {
					installedApps.add(entry);
					// Frozen apps can only be defrosted and other installed apps can only be
					// frozen, so the two lists never share an entry.
					if (entry.frozen)
						actionDefrostAllUserAndSystem.add(entry);
					else
						actionFreezeAllUserAndSystem.add(entry);
				}
			} else {
				// Neither installed nor restorable, but its data directory still exists on disk.
				// This is the only list an app in this state can join before the backup checks
				// below.
				if (ShellUtils.pathExists(entry.getDataDir()))
					actionRemoveOrphanData.add(entry);
			}
			SortedMap<Long,ArchiveCache.ArchiveEntry> archives = ArchiveCache.getArchives(entry.packageName);
			// Archive keys are compared with the current time below, so they act as backup
			// timestamps in milliseconds. A null result means no archive passes the filter, and
			// the app is treated as not backed up.
			Long mostRecentSortedKey = FilterDialog.findLastMatchingKey(archives, filterSetting);
			if (mostRecentSortedKey != null) {
				actionVerifyAllBackups.add(entry);
				if (isInAction) {
					actionRefreshAllWithTerminateRunning.add(entry);
					if (!entry.isSystemApp())
						actionUninstallBackedUpUser.add(entry);
					// With a 7-day threshold, a newest matching backup made 8 days ago gives now −
					// key = 691,200,000 ≥ 604,800,000, so the app is marked outdated. A backup
					// made 6 days ago does not qualify.
					if ((now - mostRecentSortedKey) >= updateOlderThanMillis)
						actionRefreshOutdatedWithTerminateRunning.add(entry);
				} else {
					actionDeleteUninstalled.add(entry);
				}
				// Only the newest matching archive's descriptor decides the version and APK checks
				// that follow. Older archives are not inspected.
				PropertyCache descriptor = ArchiveCache.getDescriptor(archives.get(mostRecentSortedKey));
				if (isInAction && entry.isSystemApp()) {
					actionRestoreMissingUserPlusAllSystem.add(entry);
				}
				boolean haveApkCodec = false;
				boolean isUserAppBackup = false, isSystemAppBackup = false;
				if (descriptor != null) {
					// A backup counts as containing an APK only when its descriptor records an
					// app_apk_codec. app_is_system equal to "1" then marks it as a system-app
					// backup rather than a user-app backup.
					haveApkCodec = descriptor.getValue("app_apk_codec") != null;
					boolean isSystemApp = "1".equals(descriptor.getValue("app_is_system"));
					isUserAppBackup = haveApkCodec && !isSystemApp;
					isSystemAppBackup = haveApkCodec && isSystemApp;
					if (isInstalled) {
						String versionCodeString = descriptor.getValue("app_version_code");
						Integer versionCode = parseIntOrNull(versionCodeString);
						if (versionCode != null) {
							// Example: installed versionCode 42 and backed-up 40 puts the app in
							// the three refresh lists. Installed 38 and backed-up 40 offers
							// restoring the newer backup, but only for a user-app backup with an
							// APK. Equal codes add nothing.
							if (entry.packageInfo.versionCode > versionCode.intValue()) {
								actionRefreshUpdatedWithTerminateRunning.add(entry);
								actionBackupNewUserRefreshUpdated.add(entry);
								actionBackupNewUserSystemRefreshUpdated.add(entry);
							} else if (entry.packageInfo.versionCode < versionCode.intValue() && isUserAppBackup) {
								actionRestoreOlderThanBackedUp.add(entry);
							}
						}
					} else if (!entry.isRestorable() && haveApkCodec) {
						actionRestoreMissing.add(entry);
						if (isUserAppBackup)
							actionRestoreMissingUserPlusAllSystem.add(entry);
					}
				}
				// Backups of apps that are not installed are offered for restore only when they
				// contain an APK.
				if (isInAction || haveApkCodec)
					actionRestoreBackedUp.add(entry);
				// System restore covers restorable entries, installed system apps, and system-app
				// backups that contain an APK.
				if (entry.isRestorable() || (isInstalled && entry.isSystemApp()) || isSystemAppBackup)
					actionRestoreAllSystem.add(entry);
			} else {
				// No matching backup at all. Every participating app counts as new for the
				// user-plus-system refresh, and only user apps count as new for the user-only
				// refresh and for uninstalling non-backed-up apps.
				if (isInAction) {
					actionBackupNewUserSystemRefreshUpdated.add(entry);
					if (!entry.isSystemApp()) {
						actionBackupNewUserRefreshUpdated.add(entry);
						actionUninstallNonBackedUpUser.add(entry);
					}
				}
			}
		}

		// Several actions share one list object. For example, installedApps backs clear cache,
		// wipe data, detach, both move-data actions, both database conversions and
		// uninstall-everything. A change made to the list for one action shows up in the others.
		try {
			actionLists.put(Action.ACTION_VERIFY_ALL_BACKUPS, actionVerifyAllBackups);
			actionLists.put(Action.ACTION_VERIFY_LATEST_BACKUPS, actionVerifyAllBackups);
			actionLists.put(Action.ACTION_REMOVE_ORPHAN_DATA, actionRemoveOrphanData);
			actionLists.put(Action.ACTION_FREEZE_ALL_USER_AND_SYSTEM, actionFreezeAllUserAndSystem);
			actionLists.put(Action.ACTION_DEFROST_ALL_USER_AND_SYSTEM, actionDefrostAllUserAndSystem);
			actionLists.put(Action.ACTION_FORCE_DEFROST_ALL_USER_AND_SYSTEM, actionDefrostAllUserAndSystem);
			actionLists.put(Action.ACTION_BACKUP_ALL_USER_WITH_TERMINATE_RUNNING, actionBackupAllUser);
			actionLists.put(Action.ACTION_BACKUP_ALL_SYSTEM_WITH_TERMINATE_RUNNING, actionBackupAllSystem);
			actionLists.put(Action.ACTION_BACKUP_ALL_USER_AND_SYSTEM_WITH_TERMINATE_RUNNING, actionBackupAllUserAndSystem);
			actionLists.put(Action.ACTION_REFRESH_ALL_WITH_TERMINATE_RUNNING, actionRefreshAllWithTerminateRunning);
			actionLists.put(Action.ACTION_REFRESH_OUTDATED_WITH_TERMINATE_RUNNING, actionRefreshOutdatedWithTerminateRunning);
			actionLists.put(Action.ACTION_REFRESH_UPDATED_WITH_TERMINATE_RUNNING, actionRefreshUpdatedWithTerminateRunning);
			actionLists.put(Action.ACTION_CLEAR_CACHE_FOR_ALL_USER_AND_SYSTEM, installedApps);
			actionLists.put(Action.ACTION_CONVERT_DATABASES_TO_ROLLBACK_JOURNAL_MODE, installedApps);
			actionLists.put(Action.ACTION_CONVERT_DATABASES_TO_WAL_MODE, installedApps);
			actionLists.put(Action.ACTION_INTEGRATE_SYSTEM_APP_UPDATES, actionIntegrateSystemAppUpdates);
			actionLists.put(Action.ACTION_BACKUP_NEW_USER_AND_REFRESH_UPDATED_WITH_TERMINATE_RUNNING, actionBackupNewUserRefreshUpdated);
			actionLists.put(Action.ACTION_BACKUP_NEW_USER_AND_SYSTEM_AND_REFRESH_UPDATED, actionBackupNewUserSystemRefreshUpdated);
			actionLists.put(Action.ACTION_TRIM_TO_BACKUP_HISTORY_LENGTH, actionVerifyAllBackups);
			actionLists.put(Action.ACTION_CREATE_UPDATE_ZIP_FROM_BACKUPS, actionVerifyAllBackups);
			actionLists.put(Action.ACTION_DETACH_ALL_USER_AND_SYSTEM, installedApps);
			actionLists.put(Action.ACTION_MOVE_USER_APPS_TO_SD_CARD, actionMoveUserAppsToSdCard);
			actionLists.put(Action.ACTION_MOVE_USER_APPS_TO_INTERNAL, actionMoveUserAppsToInternal);
			actionLists.put(Action.ACTION_MOVE_APP_DATA_TO_SD_CARD, installedApps);
			actionLists.put(Action.ACTION_MOVE_APP_DATA_TO_INTERNAL, installedApps);
			actionLists.put(Action.ACTION_DELETE_UNINSTALLED, actionDeleteUninstalled);
			actionLists.put(Action.ACTION_DELETE_ALL, actionVerifyAllBackups);
			actionLists.put(Action.ACTION_UNINSTALL_BACKED_UP_USER, actionUninstallBackedUpUser);
			actionLists.put(Action.ACTION_UNINSTALL_NON_BACKED_UP_USER, actionUninstallNonBackedUpUser);
			actionLists.put(Action.ACTION_UNINSTALL_ALL_USER, actionBackupAllUser);
			actionLists.put(Action.ACTION_UNINSTALL_ALL_USER_PLUS_SYSTEM, installedApps);
			actionLists.put(Action.ACTION_RESTORE_MISSING, actionRestoreMissing);
			actionLists.put(Action.ACTION_RESTORE_ALL_SYSTEM, actionRestoreAllSystem);
			actionLists.put(Action.ACTION_RESTORE_MISSING_USER_PLUS_ALL_SYSTEM, actionRestoreMissingUserPlusAllSystem);
			actionLists.put(Action.ACTION_RESTORE_OLDER_THAN_BACKED_UP, actionRestoreOlderThanBackedUp);
			actionLists.put(Action.ACTION_RESTORE_BACKED_UP, actionRestoreBackedUp);
			actionLists.put(Action.ACTION_WIPE_DATA_FOR_ALL_USER_AND_SYSTEM, installedApps);
			actionLists.put(Action.ACTION_REFRESH_MODIFIED_DATA, actionRefreshAllWithTerminateRunning);
			// The license check receives the whole map and may clear it. An empty map at the next
			// step is what raises guruCaughtFire.
			if (LicenseChecker.isInitialized()) {
				LicenseChecker.clearIfUnverified(actionLists);
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			actionLists.clear();
		}
		
		if (actionLists.isEmpty()) {
			Log.e(TAG, "Guru caught fire!");
			guruCaughtFire = true;
		}
		
		// Raw type because keys mix ActionGroup and Action. Insertion order is the order the list
		// screen uses, and a header's null value tells it apart from an action.
		LinkedHashMap ordered = new LinkedHashMap();
		ordered.put((ActionGroup.VERIFY_BACKUPS), null);
		ordered.put(Action.ACTION_VERIFY_ALL_BACKUPS, actionLists
				.get(Action.ACTION_VERIFY_ALL_BACKUPS));
		ordered.put(Action.ACTION_VERIFY_LATEST_BACKUPS, actionLists
				.get(Action.ACTION_VERIFY_LATEST_BACKUPS));
		ordered.put((ActionGroup.BACKUP), null);
		ordered.put(Action.ACTION_BACKUP_ALL_USER_WITH_TERMINATE_RUNNING, actionLists
				.get(Action.ACTION_BACKUP_ALL_USER_WITH_TERMINATE_RUNNING));
		ordered.put(Action.ACTION_BACKUP_ALL_SYSTEM_WITH_TERMINATE_RUNNING, actionLists
				.get(Action.ACTION_BACKUP_ALL_SYSTEM_WITH_TERMINATE_RUNNING));
		ordered.put(Action.ACTION_BACKUP_ALL_USER_AND_SYSTEM_WITH_TERMINATE_RUNNING, actionLists
				.get(Action.ACTION_BACKUP_ALL_USER_AND_SYSTEM_WITH_TERMINATE_RUNNING));
		ordered.put(Action.ACTION_REFRESH_ALL_WITH_TERMINATE_RUNNING, actionLists
				.get(Action.ACTION_REFRESH_ALL_WITH_TERMINATE_RUNNING));
		ordered.put(Action.ACTION_REFRESH_OUTDATED_WITH_TERMINATE_RUNNING, actionLists
				.get(Action.ACTION_REFRESH_OUTDATED_WITH_TERMINATE_RUNNING));
		ordered.put(Action.ACTION_REFRESH_MODIFIED_DATA, actionLists
				.get(Action.ACTION_REFRESH_MODIFIED_DATA));
		ordered.put(Action.ACTION_REFRESH_UPDATED_WITH_TERMINATE_RUNNING, actionLists
				.get(Action.ACTION_REFRESH_UPDATED_WITH_TERMINATE_RUNNING));
		ordered.put(Action.ACTION_BACKUP_NEW_USER_AND_REFRESH_UPDATED_WITH_TERMINATE_RUNNING, actionLists
				.get(Action.ACTION_BACKUP_NEW_USER_AND_REFRESH_UPDATED_WITH_TERMINATE_RUNNING));
		ordered.put(Action.ACTION_BACKUP_NEW_USER_AND_SYSTEM_AND_REFRESH_UPDATED, actionLists
				.get(Action.ACTION_BACKUP_NEW_USER_AND_SYSTEM_AND_REFRESH_UPDATED));
		ordered.put((ActionGroup.RESTORE), null);
		ordered.put(Action.ACTION_RESTORE_MISSING, actionLists
				.get(Action.ACTION_RESTORE_MISSING));
		ordered.put(Action.ACTION_RESTORE_BACKED_UP, actionLists
				.get(Action.ACTION_RESTORE_BACKED_UP));
		ordered.put(Action.ACTION_RESTORE_ALL_SYSTEM, actionLists
				.get(Action.ACTION_RESTORE_ALL_SYSTEM));
		ordered.put(Action.ACTION_RESTORE_MISSING_USER_PLUS_ALL_SYSTEM, actionLists
				.get(Action.ACTION_RESTORE_MISSING_USER_PLUS_ALL_SYSTEM));
		ordered.put(Action.ACTION_RESTORE_OLDER_THAN_BACKED_UP, actionLists
				.get(Action.ACTION_RESTORE_OLDER_THAN_BACKED_UP));
		ordered.put((ActionKey) ActionGroup.MOVE_INTEGRATE, null);
		// The move-app actions are listed only when the movable storage API or adopted storage is
		// available.
		if (AppEntry.isMovableStorageApi() || StorageUtils.hasAdoptedStorage()) {
			ordered.put(Action.ACTION_MOVE_USER_APPS_TO_SD_CARD, actionLists
					.get(Action.ACTION_MOVE_USER_APPS_TO_SD_CARD));
			ordered.put(Action.ACTION_MOVE_USER_APPS_TO_INTERNAL, actionLists
					.get(Action.ACTION_MOVE_USER_APPS_TO_INTERNAL));
		}
		// The move-data actions appear only when an apps-to-SD path exists; both rely on
		// installedApps.
		if (StorageUtils.getApps2SdPath() != null) {
			ordered.put(Action.ACTION_MOVE_APP_DATA_TO_SD_CARD, actionLists
					.get(Action.ACTION_MOVE_APP_DATA_TO_SD_CARD));
			ordered.put(Action.ACTION_MOVE_APP_DATA_TO_INTERNAL, actionLists
					.get(Action.ACTION_MOVE_APP_DATA_TO_INTERNAL));
		}
		ordered.put(Action.ACTION_INTEGRATE_SYSTEM_APP_UPDATES, actionLists
				.get(Action.ACTION_INTEGRATE_SYSTEM_APP_UPDATES));
		ordered.put((ActionKey) ActionGroup.FREEZE_DEFROST, null);
		ordered.put(Action.ACTION_FREEZE_ALL_USER_AND_SYSTEM, actionLists
				.get(Action.ACTION_FREEZE_ALL_USER_AND_SYSTEM));
		ordered.put(Action.ACTION_DEFROST_ALL_USER_AND_SYSTEM, actionLists
				.get(Action.ACTION_DEFROST_ALL_USER_AND_SYSTEM));
		// Force defrost is offered only below API level 16.
		if (AppContext.sdkVersion < 16) {
			ordered.put(Action.ACTION_FORCE_DEFROST_ALL_USER_AND_SYSTEM, actionLists
					.get(Action.ACTION_FORCE_DEFROST_ALL_USER_AND_SYSTEM));
			}
		ordered.put((ActionKey) ActionGroup.ANDROID_MARKET, null);
		ordered.put(Action.ACTION_DETACH_ALL_USER_AND_SYSTEM, actionLists
				.get(Action.ACTION_DETACH_ALL_USER_AND_SYSTEM));
		ordered.put((ActionKey) ActionGroup.MANIPULATE_DATA, null);
		ordered.put(Action.ACTION_CLEAR_CACHE_FOR_ALL_USER_AND_SYSTEM, actionLists
				.get(Action.ACTION_CLEAR_CACHE_FOR_ALL_USER_AND_SYSTEM));
		ordered.put(Action.ACTION_WIPE_DATA_FOR_ALL_USER_AND_SYSTEM, actionLists
				.get(Action.ACTION_WIPE_DATA_FOR_ALL_USER_AND_SYSTEM));
		ordered.put(Action.ACTION_REMOVE_ORPHAN_DATA, actionLists
				.get(Action.ACTION_REMOVE_ORPHAN_DATA));
		ordered.put(Action.ACTION_CONVERT_DATABASES_TO_ROLLBACK_JOURNAL_MODE, actionLists
				.get(Action.ACTION_CONVERT_DATABASES_TO_ROLLBACK_JOURNAL_MODE));
		ordered.put(Action.ACTION_CONVERT_DATABASES_TO_WAL_MODE, actionLists
				.get(Action.ACTION_CONVERT_DATABASES_TO_WAL_MODE));
		ordered.put((ActionGroup.RECOVERY_MODE), null);
		ordered.put(Action.ACTION_CREATE_UPDATE_ZIP_FROM_BACKUPS, actionLists
				.get(Action.ACTION_CREATE_UPDATE_ZIP_FROM_BACKUPS));
		ordered.put((ActionGroup.UNINSTALL), null);
		ordered.put(Action.ACTION_UNINSTALL_BACKED_UP_USER, actionLists
				.get(Action.ACTION_UNINSTALL_BACKED_UP_USER));
		ordered.put(Action.ACTION_UNINSTALL_NON_BACKED_UP_USER, actionLists
				.get(Action.ACTION_UNINSTALL_NON_BACKED_UP_USER));
		ordered.put(Action.ACTION_UNINSTALL_ALL_USER, actionLists
				.get(Action.ACTION_UNINSTALL_ALL_USER));
		ordered.put(Action.ACTION_UNINSTALL_ALL_USER_PLUS_SYSTEM, actionLists
				.get(Action.ACTION_UNINSTALL_ALL_USER_PLUS_SYSTEM));
		ordered.put((ActionGroup.DELETE_BACKUPS), null);
		ordered.put(Action.ACTION_TRIM_TO_BACKUP_HISTORY_LENGTH, actionLists
				.get(Action.ACTION_TRIM_TO_BACKUP_HISTORY_LENGTH));
		ordered.put(Action.ACTION_DELETE_UNINSTALLED, actionLists
				.get(Action.ACTION_DELETE_UNINSTALLED));
		ordered.put(Action.ACTION_DELETE_ALL, actionLists
				.get(Action.ACTION_DELETE_ALL));
		return ordered;
	}

	/**
	 * Builds the alert and posts it through the handler, so it is shown by the handler's thread
	 * and not the caller's. It then dismisses the progress display, shows a silent toast from
	 * errorRes, and releases the cursor last. After this call the cursor must not be used again.
	 */
	private static void showErrorDialog(int titleRes, int messageRes, int errorRes, Handler handler, ProgressDisplay cursor, Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(titleRes);
		builder.setMessage(messageRes);
		builder.setNeutralButton(R.string.ok, null);
		handler.post(new ShowDialogAction2(builder));
		cursor.dismiss();
		cursor.showToast(ctx.getString(errorRes), NotificationHelper.NotificationStyle.STYLE_SILENT, null);
		cursor.release();
	}
	/**
	 * Prunes each app's archives down to the preferred maximum and counts the apps where
	 * pruneArchives returned non-zero. For example, 10 apps with 3 pruned gives a toast built from
	 * count 3 and total 10. on_success runs before the cursor is released.
	 */
	private static void runWithEnabledCount(ArrayList<AppEntry> entries, Runnable on_success, ProgressDisplay cursor, Context ctx) {
		int maxBackupsPerApp = PrefUtils.getMaxBackupsPerApp(
			PreferenceManager.getDefaultSharedPreferences(ctx)
		);
		cursor.show(ctx.getString(R.string.process_running), ctx.getString(R.string.please_wait), -1, null, ctx);
		int count = 0;
		for (AppEntry app : entries) {
			if (ArchiveCache.pruneArchives(app, maxBackupsPerApp) != 0) {
				++count;
			}
		}
		cursor.showToast(
			ctx.getString(R.string.trim_to_history_length_success, count, entries.size()), 
			NotificationHelper.NotificationStyle.STYLE_BASIC,
			null
			);
		on_success.run();
		cursor.release();
	}

	/**
	 * Deletes every archive of each app that passes the given filter. The toast reports the number
	 * of apps processed, not the number of archives deleted.
	 */
	private static void clearMatchingData(ArrayList<AppEntry> entries, FilterSettings filterSetting, Runnable on_success, ProgressDisplay cursor, Context ctx) {
		cursor.show(ctx.getString(R.string.process_running), ctx.getString(R.string.please_wait), -1, null, ctx);
		for (AppEntry app : entries) {
			Map<Long,ArchiveCache.ArchiveEntry> archives = ArchiveCache.getArchives(app.packageName);
			// Iterates over a copy of the archive values, so the loop does not depend on whether
			// deleteArchive changes the cached map during iteration.
			for (ArchiveCache.ArchiveEntry archive : new ArrayList<ArchiveCache.ArchiveEntry>(archives.values())){
				if (FilterDialog.matchesFilter(archive, filterSetting)) {
					ArchiveCache.deleteArchive(app, archive);
				}
			}
		}
		cursor.showToast(
		ctx.getString(R.string.wipe_all_success, entries.size()),
		NotificationHelper.NotificationStyle.STYLE_BASIC,
		null
		);
		on_success.run();
		cursor.release();
	}

	/**
	 * Writes a recovery package: backup files, this app's own APK, an update binary, and an
	 * updater-script built in sb. maxProgress is the number of apps plus one, for the step that
	 * adds this app's APK. The license check and the external storage check each end through
	 * showErrorDialog before any file is created.
	 */
	private static void createUpdateZip(ArrayList<AppEntry> entries, boolean backupApps, boolean createDataBackups, boolean backupSystemApps, String updateName, boolean useZipSigner, Runnable on_success, Runnable on_failure, Handler handler, ProgressDisplay cursor, ActivityNavigator ctx, SharedPreferences settings) {
		int progressValue = 0;
		final int maxProgress = entries.size() + 1;
		cursor.show(ctx.getString(R.string.process_running), ctx.getString(R.string.please_wait), maxProgress, null, ctx);
		if (!LicenseChecker.isInitialized()) {
			((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
			showErrorDialog(R.string.error_title, R.string.integrate_updates_license_error, R.string.create_update_zip_status_error, handler, cursor, ctx);
			return;
		}

		File outputDir = StorageUtils.getMountedExternalStorage();

		if (outputDir == null) {
			showErrorDialog(R.string.error_title, R.string.create_update_zip_sdcard_not_mounted, R.string.create_update_zip_status_error, handler, cursor, ctx);
			return;
		}

		File outputFile = null, tmpFile = null;
		// With signing enabled, the unsigned package is written to a hidden ".tmp_" file and the
		// signer writes the final name. Without signing, both names point to one file, so the
		// output is written in place.
		if (useZipSigner) {
			tmpFile = new File(outputDir, ".tmp_" + updateName);
			outputFile = new File(outputDir, updateName);
		} else {
			outputFile = tmpFile = new File(outputDir, updateName);
		}

		FileOutputStream fos = null;
		ZipOutputStream zip = null;
		// Stays false until the zip is fully closed. The finally block then closes both streams
		// and deletes the partial file on an IOException and also on the RuntimeExceptions thrown
		// inside, which still propagate afterwards.
		boolean completed = false;
		try {
			fos = new FileOutputStream(tmpFile);
			zip = new ZipOutputStream(fos);
			StringBuilder sb = new StringBuilder();
			// The script starts with a blank status line, sets up a progress bar with maxProgress
			// steps, and mounts the data and system paths with busybox. The same paths are
			// unmounted near the end.
			sb.append("ui_print(\"\");\n");
			sb.append("show_progress(").append(Integer.toString(maxProgress)).append(",0);\n");
			final String[] pathsToMount = {
				StoragePaths.dataDirectoryPath,
				StoragePaths.systemPath,
				};
			for (String path : pathsToMount) {
				sb.append("run_program(\"/sbin/busybox\", \"mount\", \"").append(path).append("\");\n");
			}
			String tmpDirPath = StoragePaths.dataPath + ".titanium_backup_data_restore";
			// Data files are extracted by the script into this directory. It is created owned by
			// uid 0 and gid 0 with mode 0555, and only when data backups are included.
			if (createDataBackups) {
				sb.append("run_program(\"/sbin/busybox\", \"mkdir\", \"").append(tmpDirPath).append("\");\n");
				sb.append("set_perm(0, 0, 0555, \"").append(tmpDirPath).append("\");\n");
			}
			FilterSettings filterSetting = MainActivity.currentFilter;
			// The filter that chooses each app's archive must exist. A null filter aborts with a
			// RuntimeException, which the finally block cleans up after.
			if (filterSetting == null) {
				throw new RuntimeException();
			} 
			String title = ctx.getString(R.string.create_update_zip_entry);
			progressValue = 0;
			int preferred_file_position = 0;
			for (AppEntry entry : entries) {
				cursor.updateProgress(title, entry.label, progressValue++);
				// The script's set_progress counter moves in step with the on-screen progress, one
				// step per app.
				sb.append("set_progress(").append(Integer.toString(preferred_file_position++)).append(");\n");
				SortedMap<Long,ArchiveCache.ArchiveEntry> archives = ArchiveCache.getArchives(entry.packageName);
				Long mostRecentName = FilterDialog.findLastMatchingKey(archives, filterSetting);
				assert(mostRecentName != null);
				ArchiveCache.ArchiveEntry archive = archives.get(mostRecentName);
				StorageFile apk = ArchiveCache.getApkFile(entry.packageName, archive);
				StorageFile odex = ArchiveCache.getOdexFile(entry.packageName, archive);
				StorageFile descriptor = archive.getPropertiesFile(false);
				PropertyCache properties = ArchiveCache.getDescriptor(archive);
				boolean isSystemApp = properties != null && "1".equals(properties.getValue("app_is_system"));
				// APK and odex are copied unless backupApps is false or, when backupSystemApps is
				// true, the app is a system app. For example, backupApps true, a system app and
				// backupSystemApps true gives false.
				boolean backupApkAndOdex = backupApps && (!isSystemApp || !backupSystemApps);
				if (createDataBackups) {
					sb.append("ui_print(\"Extracting data: ").append(entry.packageName).append("\");\n");
					if (properties != null) {
						// Copies the descriptor with every key kept. When this package also
						// carries the APK and odex, their codec keys are set to NONE; otherwise
						// the stored codec values are kept.
						Properties modifiedProperties = new Properties();
						for (String key : (Set<String>) properties.values.keySet()) {
							if ("app_apk_codec".equals(key) || "app_odex_codec".equals(key)) {
								modifiedProperties.setProperty(key, backupApkAndOdex ? ArchiveCache.Compression.NONE.toString() : properties.getValue(key));
							} else
							modifiedProperties.setProperty(key, properties.getValue(key));
						}
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						ArchiveCache.storeProperties(modifiedProperties, bos, ctx);
						// The rewritten descriptor is written from memory, so the original
						// descriptor file is skipped by the loop below. The script line copies it
						// into the extraction directory.
						zip.putNextEntry(new ZipEntry(descriptor.getName2()));
						{
							InputStream is = new ByteArrayInputStream(bos.toByteArray());
							ShellUtils.copyStream(is, zip);
							is.close();
						}
						zip.closeEntry();
						RestoreUtils.appendReadOnlyFile(sb, descriptor.getName2(), tmpDirPath + "/" + descriptor.getName2());
					}
					// Every other file of the archive is streamed into the zip under its own name,
					// except the APK, the odex and the descriptor. Each gets a matching script
					// line that extracts it into the temporary data directory.
					for (StorageFile file : BackupActionDialog.collectEntries(entry, archive, true)) {
						if (!file.equals(apk) && !file.equals(odex) && !file.equals(descriptor)) {
							zip.putNextEntry(new ZipEntry(file.getName2()));
							{
								InputStream is = file.openInput();
								ShellUtils.copyStream(is, zip);
								is.close();
							}
							zip.closeEntry();
							RestoreUtils.appendReadOnlyFile(sb, file.getName2(), tmpDirPath + "/" + file.getName2());
						}
					}
				}
				if (backupApkAndOdex && apk != null) {
					ArchiveCache.Compression compression = ArchiveCache.ArchiveEntry.apkCodecOf(apk.getName2());
					String apkName = null;
					// Only system-app backups get an install name, taken from app_apk_name or else
					// the package name plus ".apk". User apps keep apkName null, which also skips
					// the odex step below.
					if (properties != null && "1".equals(properties.getValue("app_is_system"))) {
						apkName = properties.getValue("app_apk_name");
						if (apkName == null) apkName = entry.packageName + ".apk";
					}
					// The codec is looked up from the APK file name. copyFileToZip returns the
					// name the file has inside the zip, which the install line refers to.
					ArchiveCache.Codec codec = (ArchiveCache.Codec) ArchiveCache.codecs.get(compression);
					String oldAppName = RestoreUtils.copyFileToZip(zip, apk, codec, ".apk", codec.getApkSuffix());
					RestoreUtils.appendAppInstall(sb, oldAppName, entry.packageName, apkName, true);
					if (odex != null && apkName != null) {
						compression = ArchiveCache.ArchiveEntry.odexCodecOf(odex.getName2());
						// Replaces the last four characters of the APK name with ".odex". For
						// example, "Foo.apk" becomes "Foo.odex".
						String odexName = apkName.substring(0, apkName.length() - 4)
							+ ".odex";
						codec = (ArchiveCache.Codec) ArchiveCache.codecs.get(compression);
						String oldOdexName = RestoreUtils.copyFileToZip(zip, odex, codec, ".odex", codec.getOdexSuffix());
						RestoreUtils.appendAppInstall(sb, oldOdexName, entry.packageName, odexName, false);
					}
				}
			}
			// The last progress step adds this app's own APK, read from its installed path, and an
			// install line for it. A missing path aborts with a RuntimeException.
			cursor.updateProgress(title, ctx.getString(R.string.create_update_zip_new_titanium_backup_apk), progressValue++);
			sb.append("set_progress(").append(Integer.toString(preferred_file_position++)).append(");\n");
			{
				String packageName = ctx.getPackageName();
				String apkFile = AppEntry.getApkPath(packageName, ctx);
				if (apkFile == null) {
					throw new RuntimeException();
				}
				zip.putNextEntry(new ZipEntry(packageName + ".apk"));
				{
					InputStream is = new FileInputStream(apkFile);
					ShellUtils.copyStream(is, zip);
					is.close();
				}
				zip.closeEntry();
				RestoreUtils.appendAppInstall(sb, packageName + ".apk", packageName, null, true);
			}
			sb.append("set_progress(").append(Integer.toString(preferred_file_position)).append(");\n");
			for (String path : pathsToMount) {
				sb.append("unmount(\"").append(path).append("\");\n");
			}
			// After unmounting, the script prints completion, sleeps 5 seconds through busybox and
			// reboots the device.
			sb.append("ui_print(\"Done !\");\n");
			sb.append("ui_print(\"Will reboot in 5 seconds...\");\n");
			sb.append("run_program(\"/sbin/busybox\", \"sleep\", \"5\");\n");
			sb.append("run_program(\"/sbin/reboot\");\n");
			// The update binary goes in first. Then the script is stored, UTF-8 encoded, at the
			// META-INF path where recovery reads the updater-script.
			UpdateBinaryWriter.writeUpdateBinary(zip, ctx);
			zip.putNextEntry(new ZipEntry("META-INF/com/google/android/updater-script"));
			{
				InputStream is = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
				ShellUtils.copyStream(is, zip);
				is.close();
			}
			zip.closeEntry();
			// Closing the zip writes its central directory. Only after that does completed become
			// true, so a failure while closing still deletes the file.
			zip.close();
			completed = true;
			final FinishTaskRunnable finishTaskRunnable = new FinishTaskRunnable(useZipSigner, tmpFile, cursor, ctx, updateName, on_success);
			// With signing, the finishing runnable is parked in pendingSignCallback and the signer
			// is started with request code 80701. onActivityResult runs the parked runnable when
			// that code returns. Without signing, it runs at once.
			if (useZipSigner) {
				ctx.pendingSignCallback = finishTaskRunnable;
				Intent sign_intent = new Intent("kellinwood.zipsigner.action.SIGN_FILE");
				sign_intent.putExtra("inputFile", tmpFile.getAbsolutePath());
				sign_intent.putExtra("outputFile", outputFile.getAbsolutePath());
				ctx.startActivityForResult(sign_intent, 80701);
			} else {
				finishTaskRunnable.run();
			}
			// Returning here skips the error toast below, which is reached only after an
			// IOException was caught.
			return;
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (!completed) {
				closeQuietly(zip);
				closeQuietly(fos);
				tmpFile.delete();
			}
		}
		cursor.dismiss();
		cursor.showToast(ctx.getString(R.string.create_update_zip_status_error_file, updateName), NotificationHelper.NotificationStyle.STYLE_SILENT, null);
		cursor.release();
	}

	/**
	 * Completion step for a package waiting on the external signer. It is set in createUpdateZip
	 * and cleared in onActivityResult after it runs.
	 */
	private FinishTaskRunnable pendingSignCallback = null;

	/**
	 * Closes a stream and logs any IOException instead of throwing. A null argument is ignored, so
	 * it can be called on streams that were never opened.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Pipes the file through busybox cat, the codec's decompress command and md5sum. It compares
	 * the first 32 characters of the first output line with the expected hex digest. A non-zero
	 * exit status or no output gives false. fileRef.await() runs after the process ends.
	 */
	private static boolean checksumMatches(StorageFile file, ArchiveCache.Compression codecId, String expectedMd5) throws IOException, InterruptedException {
		PipeTarget fileRef = file.getVolume();
		ShellCommand command = new ShellCommand(MainActivity.busybox + " cat \"" + fileRef.getPath() + "\" | "
			+ MainActivity.busybox + " " + ((ArchiveCache.Codec) ArchiveCache.codecs.get(codecId)).getDecompressCommand() + " | "
			+ MainActivity.busybox + " md5sum");
		String result = command.delegate.getReader().readLine();
		int status = command.delegate.waitFor();
		fileRef.await();
		return (status == 0 && result != null)?(result.substring(0, 32).equals(expectedMd5)):false;
		}

	/**
	 * Checks one archive. Each problem found adds a type-6 row to entries and increments
	 * failureCount[0], an array used as a counter shared across calls. An APK or odex checksum
	 * that already passed is recorded in the given sets, so archives sharing it are not checked
	 * again.
	 */
	public static void checkBackupProblems(AppEntry entry, ArchiveCache.ArchiveEntry archive, Set<String> archivedFilesByApkMd5, Set<String> archivedFilesByOdexMd5, EntryList entries, int[] failureCount, Context ctx) {
		PropertyCache descriptor = null;
		boolean errorLoadingProperties = false;
		try {
			// A descriptor that cannot be read is reported as its own failure, but the checks
			// continue. The label then falls back to the installed app's label.
			descriptor = ArchiveCache.loadDescriptor(archive, false);
			}
		catch (IOException err) {
			Log.w(TAG, "Backup properties file is corrupted.", err);
			errorLoadingProperties = true;
			}
		String label = (descriptor != null) ? descriptor.getValue("app_gui_label") : entry.label;
		if (errorLoadingProperties) {
			String descriptionString = ctx.getString(R.string.verify_backups_error_properties_file);
			String timestampString = DateTimeFormatter.formatDateTime(archive.timestamp);
			descriptionString += (" [" + timestampString + "]");
			AppEntry2 eventEntry = new AppEntry2(6, label, descriptionString, entry, archive);
			entries.entries.add(eventEntry);
			++failureCount[0];
			}
		boolean verify_succeeded = false;
		boolean canDecrypt = true;
		ArchiveCache.Compression compression = archive.codec;
		assert(compression != null);
		StorageFile file = archive.getFile(false);
		// An unreadable or empty file, or a codec this device lacks, skips the test entirely.
		// verify_succeeded stays false and the failure is reported below.
		if (file.isReadable() && file.getLength() > 0 && MainActivity.isCompressionAvailable(compression)) {
			BackupRestorer decryptor = null;
			try {
				ArmorHeader armorHeader = ArmorHeader.parse(file);
				// An encrypted archive needs a passphrase. Without one, canDecrypt becomes false
				// and the check is reported as skipped rather than corrupt. With one, the rest of
				// the check reads the decrypted file.
				if (armorHeader != null) {
					String passphrase = PassphraseActivity.findPassphrase(armorHeader, label, ctx.getString(R.string.verify_backups_passphrase_desc), ctx);
					if (passphrase != null) {
						decryptor = new BackupRestorer(file, armorHeader, passphrase, ctx);
						file = decryptor.getDecryptedFile();
						}
					else canDecrypt = false;
					}
				if (canDecrypt) {
					// For selectable entries, a clean decompress to /dev/null is enough. For
					// others, the stream must also list as a tar archive with at least one entry.
					if (entry.isSelectable()) {
						PipeTarget fileRef = file.getVolume();
						ShellCommand command = new ShellCommand(MainActivity.busybox + " cat \"" + fileRef.getPath() + "\" | " 
							+ MainActivity.busybox + " " + ((ArchiveCache.Codec) ArchiveCache.codecs.get(compression)).getDecompressCommand() + " > /dev/null");
						verify_succeeded = (command.delegate.waitFor() == 0);
						fileRef.await();
						}
					else {
						PipeTarget fileRef = file.getVolume();
						ShellCommand command = new ShellCommand(MainActivity.busybox + " cat \"" + fileRef.getPath() + "\" | " 
							+ MainActivity.busybox + " " + ((ArchiveCache.Codec) ArchiveCache.codecs.get(compression)).getDecompressCommand() + " | " + MainActivity.busybox + " tar -t");
						int entries_count = 0;
						while (command.delegate.getReader().readLine() != null) {
							++entries_count;
							}
						verify_succeeded = (command.delegate.waitFor() == 0 && entries_count > 0);
						fileRef.await();
						}
					if (decryptor != null) {
						decryptor.finish();
						decryptor = null;
						}
					}
				}
			catch (IOException err) {
				err.printStackTrace();
				verify_succeeded = false;
				}
			catch (InterruptedException err) {
				err.printStackTrace();
				}
			finally {
				// If an exception skipped the normal finish() call, the decryptor is still
				// finished here, and any error from that is only logged.
				if (decryptor != null) {
					try {
						decryptor.finishIfEnded();
						}
					catch (Exception err) {
						err.printStackTrace();
						}
					}
				}
			}
		if (!verify_succeeded) {
			// Picks the reason in order: codec unavailable, passphrase skipped, then damaged
			// archive. Each is suffixed with the archive's formatted timestamp.
			String desc;
			if (!MainActivity.isCompressionAvailable(compression)) desc = ctx.getString(R.string.verify_backups_error_archive_algorithm, compression);
			else if (!canDecrypt) desc = ctx.getString(R.string.verify_backups_passphrase_error_skipped);
			else desc = ctx.getString(R.string.verify_backups_error_archive_file);
			String timestampString = DateTimeFormatter.formatDateTime(archive.timestamp);
			desc += (" [" + timestampString + "]");
			AppEntry2 eventEntry = new AppEntry2(6, label, desc, entry, archive);
			entries.entries.add(eventEntry);
			++failureCount[0];
			}
		String apkMd5sum = (descriptor != null) ? descriptor.getValue("app_apk_md5") : null;
		// A digest is added to the set only after it matches. A failed APK is therefore checked
		// again, and reported again, for every archive that records it.
		if (apkMd5sum != null && !archivedFilesByApkMd5.contains(apkMd5sum)) {
			StorageFile archivedFile = ArchiveCache.getApkFile(entry.packageName, archive);
			if (archivedFile != null) {
				verify_succeeded = false;
				compression = ArchiveCache.ArchiveEntry.apkCodecOf(archivedFile.getName2());
				assert(compression != null);
				if (archivedFile.isReadable() && archivedFile.getLength() > 0 && MainActivity.isCompressionAvailable(compression)) {
					try {
						verify_succeeded = checksumMatches(archivedFile, compression, apkMd5sum);
						if (verify_succeeded) {
							archivedFilesByApkMd5.add(apkMd5sum);
							}
						}
					catch (IOException err) {
						err.printStackTrace();
						}
					catch (InterruptedException err) {
						err.printStackTrace();
						}
					}
				if (!verify_succeeded) {
					String desc;
					if (!MainActivity.isCompressionAvailable(compression)) desc = ctx.getString(R.string.verify_backups_error_apk_algorithm, compression);
					else desc = ctx.getString(R.string.verify_backups_error_apk_file);
					String timestampString = DateTimeFormatter.formatDateTime(archive.timestamp);
					desc += (" [" + timestampString + "]");
					AppEntry2 eventEntry = new AppEntry2(6, label, desc, entry, archive);
					entries.entries.add(eventEntry);
					++failureCount[0];
					}
				}
			}
		String odexMd5sum = (descriptor != null) ? descriptor.getValue("app_odex_md5") : null;
		// The same checksum test as for the APK, using the odex codec, the odex file and the odex
		// digest set.
		if (odexMd5sum != null && !archivedFilesByOdexMd5.contains(odexMd5sum)) {
			StorageFile archivedFile = ArchiveCache.getOdexFile(entry.packageName, archive);
			if (archivedFile != null) {
				verify_succeeded = false;
				compression = ArchiveCache.ArchiveEntry.odexCodecOf(archivedFile.getName2());
				assert(compression != null);
				if (archivedFile.isReadable() && archivedFile.getLength() > 0 && MainActivity.isCompressionAvailable(compression)) {
					try {
						verify_succeeded = checksumMatches(archivedFile, compression, odexMd5sum);
						if (verify_succeeded) {
							archivedFilesByOdexMd5.add(odexMd5sum);
							}
						}
					catch (IOException err) {
						err.printStackTrace();
						}
					catch (InterruptedException err) {
						err.printStackTrace();
						}
					}
				if (!verify_succeeded) {
					String desc;
					if (!MainActivity.isCompressionAvailable(compression)) desc = ctx.getString(R.string.verify_backups_error_odex_algorithm, compression);
					else desc = ctx.getString(R.string.verify_backups_error_odex_file);
					String timestampString = DateTimeFormatter.formatDateTime(archive.timestamp);
					desc += (" [" + timestampString + "]");
					AppEntry2 eventEntry = new AppEntry2(6, label, desc, entry, archive);
					entries.entries.add(eventEntry);
					++failureCount[0];
					}
				}
			}
		}

	// Runs every database file found for the app through the journal mode conversion.
	static void convertDatabases(AppEntry entry, boolean walMode) {
		// The dbdata path is searched only when MainActivity reports it. Each output line of the
		// find command is a path, which is passed on one at a time. waitFor is called only after
		// all output has been read.
		String dataDir = StoragePaths.dataPath + entry.packageName;
		String dbdataDir = MainActivity.hasDbData ? "/dbdata/databases/" + entry.packageName : null;
		try {
			ShellCommand command = BackupOps.createFindCommand(dataDir, dbdataDir);
			String line;
			while ((line = command.delegate.getReader().readLine()) != null) {
				DatabaseMigrator.setJournalMode(line, walMode);
			}
			command.delegate.waitFor();
		} catch (IOException err) {
			err.printStackTrace();
		} catch (InterruptedException err) {
			err.printStackTrace();
		}
	}
	
	/**
	 * Runs one bulk action over actionApps on the calling thread. Most cases show the cursor with
	 * a cancel listener and the app count, then run a task that finishes with on_success or
	 * on_failure. Some cases first require an initialized license and otherwise end through
	 * showErrorDialog. uninstallMode is used only by the backup cases.
	 */
	public static void runAction(
		Action action, 
		int uninstallMode,
		ArrayList<AppEntry> actionApps, 
		boolean backupApps, 
		boolean createDataBackups, 
		boolean backupSystemApps, 
		String updateName, 
		boolean useZipSigner, 
		FilterSettings filterSetting, 
		Runnable on_success, 
		Runnable on_failure, 
		Handler handler, 
		ProgressDisplay cursor, 
		SharedPreferences settings, 
		Context ctx) {
		switch (action) {
		case ACTION_RESTORE_MISSING:
		case ACTION_RESTORE_ALL_SYSTEM:
		case ACTION_RESTORE_MISSING_USER_PLUS_ALL_SYSTEM:
		case ACTION_RESTORE_OLDER_THAN_BACKED_UP:
		case ACTION_RESTORE_BACKED_UP: {
			// The restore case requires ctx to be an Activity; any other Context fails the cast.
			final Activity activity = (Activity) ctx;
			CancelFlag cancelFlag = new CancelFlag();
			int count = actionApps.size();
			CancelListener2 onCancel = new CancelListener2(cancelFlag);
			cursor.show(activity.getString(R.string.process_running), activity.getString(R.string.please_wait), count, onCancel, activity);
			new BackupQueueRunner(actionApps, cancelFlag, cursor, activity, on_failure, createDataBackups, backupApps, backupSystemApps, settings, on_success).run();
			break;
		}
		case ACTION_VERIFY_ALL_BACKUPS:
		case ACTION_VERIFY_LATEST_BACKUPS: {
			boolean verifyLatestOnly = (action == Action.ACTION_VERIFY_LATEST_BACKUPS);
			EntryList entryList = new EntryList();
			AppEntry2 titleEntry = new AppEntry2(
				4, 
				ctx.getString(R.string.verify_backups_header),
				DateTimeFormatter.formatDateTime(System.currentTimeMillis()),
				null,
				null
				);
			entryList.entries.add(titleEntry);

			CancelFlag cancelFlag = new CancelFlag();
			int count = actionApps.size();
			CancelListener2 onCancel = new CancelListener2(cancelFlag);
			cursor.show(ctx.getString(R.string.process_running), ctx.getString(R.string.please_wait), count, onCancel, ctx);
			// Verification requires an initialized license. The cursor is already shown at this
			// point, so showErrorDialog dismisses and releases it.
			if (!LicenseChecker.isInitialized()) {
				((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
				showErrorDialog(R.string.verify_backups_title, R.string.verify_backups_license_error, R.string.verify_backups_error_toast, handler, cursor, ctx);
				break;
				}
			new VerifyTask(cursor, ctx, actionApps, verifyLatestOnly, cancelFlag, entryList).run();
			break;
		}
		case ACTION_BACKUP_ALL_USER_WITH_TERMINATE_RUNNING:
		case ACTION_BACKUP_ALL_SYSTEM_WITH_TERMINATE_RUNNING:
		case ACTION_BACKUP_ALL_USER_AND_SYSTEM_WITH_TERMINATE_RUNNING:
		case ACTION_REFRESH_ALL_WITH_TERMINATE_RUNNING:
		case ACTION_REFRESH_UPDATED_WITH_TERMINATE_RUNNING:
		case ACTION_BACKUP_NEW_USER_AND_REFRESH_UPDATED_WITH_TERMINATE_RUNNING:
		case ACTION_BACKUP_NEW_USER_AND_SYSTEM_AND_REFRESH_UPDATED:
		case ACTION_REFRESH_MODIFIED_DATA:
		case ACTION_REFRESH_OUTDATED_WITH_TERMINATE_RUNNING: {
			boolean modifiedOnly = (action == Action.ACTION_REFRESH_MODIFIED_DATA);
			CancelFlag cancelFlag = new CancelFlag();
			int count = actionApps.size();
			CancelListener2 onCancel = new CancelListener2(cancelFlag);
			cursor.show(ctx.getString(R.string.process_running), ctx.getString(R.string.please_wait), count, onCancel, ctx);
			ArchiveCache.Compression preferred_codec_id = PrefUtils.getPreferredCodec(settings);
			ArchiveCache.Compression preferred_codec_uncompressed = PrefUtils.getPreferredCodec(settings);
			// Process control is used only when the preference is on and the license is
			// initialized. The choice decides below whether each backup runs directly or through
			// ProcessManager.confirmAndKill.
			boolean useProcessControl = PrefUtils.getBackupUseProcessControl(settings) && LicenseChecker.isInitialized();
			// Single-element arrays act as out-parameters that each BackupTask2 writes. They hold
			// the failure flag and the number of apps backed up.
			boolean[] failed = new boolean[1];
			failed[0] = false;
			int[] backedUpCount = new int[1];
			backedUpCount[0] = 0;
			int i = 0;
			for (AppEntry entry : actionApps) {
				// Cancellation is checked between apps, so the app in progress always finishes
				// first. The remaining apps are skipped, and the batch ends through on_failure.
				if (cancelFlag.cancelled) {
					cursor.showToast(ctx.getString(R.string.operation_canceled), NotificationHelper.NotificationStyle.STYLE_SILENT, null);
					cursor.release();
					on_failure.run();
					return;
				}
				Runnable backupTask = new BackupTask2(
						entry,
						ctx,
						modifiedOnly, 
						cursor,
						i,
						useProcessControl,
						preferred_codec_id,
						preferred_codec_uncompressed,
						settings,
						failed,
						backedUpCount
						);
				ProgressRunnable progressRunnable = new ProgressRunnable(cursor, ctx, entry, i);
				if (useProcessControl) {
					backupTask.run();
				}
				else {
					ProcessManager.confirmAndKill(entry, uninstallMode, backupTask, progressRunnable, null);
				}
				// A single failed backup stops the whole batch with an error toast and on_failure.
				if (failed[0]) {
					cursor.showToast(ctx.getString(R.string.status_error_toast, ctx.getString(R.string.operation_backup)), NotificationHelper.NotificationStyle.STYLE_SILENT, null);
					cursor.release();
					on_failure.run();
					return;
				}
				++i;
			}
			cursor.dismiss();
			// A batch that backed up nothing ends with the error toast, but still runs on_success.
			cursor.showToast(
				(backedUpCount[0] != 0)
				?ctx.getString(R.string.backup_status_success_toast, backedUpCount[0])
				:ctx.getString(R.string.backup_status_error_toast),
				NotificationHelper.NotificationStyle.STYLE_BASIC,
				null
				);
			on_success.run();
			cursor.release();
			break;
		}
		case ACTION_MOVE_USER_APPS_TO_SD_CARD:
		case ACTION_MOVE_USER_APPS_TO_INTERNAL: {
			boolean toSdCard = (action == Action.ACTION_MOVE_USER_APPS_TO_SD_CARD);
			CancelFlag cancelFlag = new CancelFlag();
			int count = actionApps.size();
			CancelListener2 onCancel = new CancelListener2(cancelFlag);
			cursor.show(ctx.getString(R.string.process_running), ctx.getString(R.string.please_wait), count, onCancel, ctx);
			new MoveAppsTask(actionApps, cancelFlag, cursor, ctx, on_failure, toSdCard, settings, on_success).run();
			break;
		}
		case ACTION_INTEGRATE_SYSTEM_APP_UPDATES: {
			CancelFlag cancelFlag = new CancelFlag();
			int count = actionApps.size();
			CancelListener2 onCancel = new CancelListener2(cancelFlag);
			cursor.show(ctx.getString(R.string.process_running), ctx.getString(R.string.please_wait), count, onCancel, ctx);
			if (!LicenseChecker.isInitialized()) {
				((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
				showErrorDialog(R.string.integrate_updates_all, R.string.integrate_updates_license_error, R.string.integrate_updates_error_toast, handler, cursor, ctx);
				break;
				}
			new DataTask(actionApps, cancelFlag, cursor, ctx, on_failure, settings, on_success).run();
			break;
		}
		case ACTION_FREEZE_ALL_USER_AND_SYSTEM:
		case ACTION_DEFROST_ALL_USER_AND_SYSTEM: {
			boolean freeze = (action == Action.ACTION_FREEZE_ALL_USER_AND_SYSTEM);
			CancelFlag cancelFlag = new CancelFlag();
			int count = actionApps.size();
			CancelListener2 onCancel = new CancelListener2(cancelFlag);
			cursor.show(ctx.getString(R.string.process_running), ctx.getString(R.string.please_wait), count, onCancel, ctx);
			if (!LicenseChecker.isInitialized() && freeze) {
				((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
				showErrorDialog(R.string.error_title, R.string.integrate_updates_license_error, R.string.freeze_all_error_toast, handler, cursor, ctx);
				break;
				}
			new FreezeTask(actionApps, cancelFlag, cursor, ctx, freeze, on_failure, settings, on_success).run();
			break;
		}
		case ACTION_FORCE_DEFROST_ALL_USER_AND_SYSTEM: {
			cursor.show(ctx.getString(R.string.process_running), ctx.getString(R.string.please_wait), -1, null, ctx);
			// Duplicate package names collapse in the set. defrostPackages returns −1 on failure;
			// any other value is the number of apps enabled, and on success the device is rebooted
			// right after on_success.
			final Set<String> names = new HashSet<String>();
			for (AppEntry entry : actionApps) {
				names.add(entry.packageName);
			}
			int enabled_count = PackagesXml.defrostPackages(names, ctx);
			cursor.dismiss();
			if (enabled_count != -1) {
				cursor.showToast(
					ctx.getString(R.string.force_defrost_all_status_success_toast, Integer.toString(enabled_count)), 
					NotificationHelper.NotificationStyle.STYLE_BASIC, 
					null
					);
				on_success.run();
				cursor.release();
				ShellUtils.reboot(ctx, false);
				return;
			}
			cursor.showToast(ctx.getString(R.string.force_defrost_error_toast), NotificationHelper.NotificationStyle.STYLE_SILENT, null);
			cursor.release();
			on_failure.run();
			return;
		}
		case ACTION_CREATE_UPDATE_ZIP_FROM_BACKUPS: {
			// ctx must be this activity, because createUpdateZip stores the signing callback on it
			// and starts the signer from it.
			createUpdateZip(actionApps, backupApps, createDataBackups, backupSystemApps, updateName, useZipSigner, on_success, on_failure, handler, cursor, (ActivityNavigator)ctx, settings);
			break;
		}
		case ACTION_DETACH_ALL_USER_AND_SYSTEM: {
			CancelFlag cancelFlag = new CancelFlag();
			int count = actionApps.size();
			CancelListener2 onCancel = new CancelListener2(cancelFlag);
			cursor.show(ctx.getString(R.string.process_running), ctx.getString(R.string.please_wait), count, onCancel, ctx);
			if (!LicenseChecker.isInitialized()) {
				((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
				showErrorDialog(R.string.error_title, R.string.integrate_updates_license_error, R.string.detach_all_error_toast, handler, cursor, ctx);
				break;
				}
			new BatchRunnable(actionApps, cancelFlag, cursor, ctx, on_failure, on_success).run();
			break;
		}
		case ACTION_CLEAR_CACHE_FOR_ALL_USER_AND_SYSTEM: {
			CancelFlag cancelFlag = new CancelFlag();
			int count = actionApps.size();
			CancelListener2 onCancel = new CancelListener2(cancelFlag);
			cursor.show(ctx.getString(R.string.process_running), ctx.getString(R.string.please_wait), count, onCancel, ctx);
			new CacheTask(actionApps, cancelFlag, cursor, ctx, on_failure, on_success).run();
			break;
		}
		case ACTION_WIPE_DATA_FOR_ALL_USER_AND_SYSTEM: {
			CancelFlag cancelFlag = new CancelFlag();
			int count = actionApps.size();
			CancelListener2 onCancel = new CancelListener2(cancelFlag);
			cursor.show(ctx.getString(R.string.process_running), ctx.getString(R.string.please_wait), count, onCancel, ctx);
			new ItemProcessingRunnable2(actionApps, cancelFlag, cursor, ctx, on_failure, on_success).run();
			break;
		}
		case ACTION_REMOVE_ORPHAN_DATA: {
			CancelFlag cancelFlag = new CancelFlag();
			int count = actionApps.size();
			CancelListener2 onCancel = new CancelListener2(cancelFlag);
			cursor.show(ctx.getString(R.string.process_running), ctx.getString(R.string.please_wait), count, onCancel, ctx);
			new AppRestoreTask(actionApps, cancelFlag, cursor, ctx, on_failure, on_success).run();
			break;
		}
		case ACTION_MOVE_APP_DATA_TO_SD_CARD:
		case ACTION_MOVE_APP_DATA_TO_INTERNAL: {
			boolean toSdCard = (action == Action.ACTION_MOVE_APP_DATA_TO_SD_CARD);
			CancelFlag cancelFlag = new CancelFlag();
			int count = actionApps.size();
			CancelListener2 onCancel = new CancelListener2(cancelFlag);
			cursor.show(ctx.getString(R.string.process_running), ctx.getString(R.string.please_wait), count, onCancel, ctx);
			new MoveDataTask(cursor, ctx, on_failure, actionApps, cancelFlag, toSdCard, on_success).run();
			break;
		}
		case ACTION_CONVERT_DATABASES_TO_ROLLBACK_JOURNAL_MODE:
		case ACTION_CONVERT_DATABASES_TO_WAL_MODE: {
			boolean targetWal = (action == Action.ACTION_CONVERT_DATABASES_TO_WAL_MODE);
			// Converting to WAL first requires the database round-trip check to pass, before the
			// license check. The cursor has not been shown yet in this case.
			if (targetWal && !DatabaseMigrator.verifyDatabaseRoundTrip(ctx)) {
				showErrorDialog(R.string.error_title, R.string.convert_databases_round_trip_error, R.string.convert_databases_error_toast, handler, cursor, ctx);
				break;
			}
			if (!LicenseChecker.isInitialized()) {
				((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
				showErrorDialog(R.string.error_title, R.string.integrate_updates_license_error, R.string.convert_databases_error_toast, handler, cursor, ctx);
				break;
			}
			CancelFlag cancelFlag = new CancelFlag();
			int count = actionApps.size();
			CancelListener2 onCancel = new CancelListener2(cancelFlag);
			cursor.show(ctx.getString(R.string.process_running), ctx.getString(R.string.please_wait), count, onCancel, ctx);
			new AppDataTask(actionApps, cancelFlag, cursor, ctx, on_failure, targetWal, on_success).run();
			break;
		}
		case ACTION_UNINSTALL_BACKED_UP_USER:
		case ACTION_UNINSTALL_NON_BACKED_UP_USER:
		case ACTION_UNINSTALL_ALL_USER:
		case ACTION_UNINSTALL_ALL_USER_PLUS_SYSTEM: {
			// Only uninstall-everything removes system apps. The other three uninstall actions use
			// USER_ONLY and differ only in the app list they receive.
			int uninstall_mode = (action == Action.ACTION_UNINSTALL_ALL_USER_PLUS_SYSTEM)
				?UninstallMode.USER_AND_SYSTEM
				:UninstallMode.USER_ONLY;
			CancelFlag cancelFlag = new CancelFlag();
			int count = actionApps.size();
			CancelListener2 onCancel = new CancelListener2(cancelFlag);
			cursor.show(ctx.getString(R.string.process_running), ctx.getString(R.string.please_wait), count, onCancel, ctx);
			new ItemProcessingRunnable(actionApps, cancelFlag, cursor, ctx, on_failure, uninstall_mode, settings, on_success).run();
			break;
		}
		case ACTION_TRIM_TO_BACKUP_HISTORY_LENGTH: {
			runWithEnabledCount(actionApps, on_success, cursor, ctx);
			break;
		}
		// Both delete actions use the same filter-based deletion; they differ only in which apps
		// categorizeBackups gave them.
		case ACTION_DELETE_UNINSTALLED:
		case ACTION_DELETE_ALL: {
			clearMatchingData(actionApps, filterSetting, on_success, cursor, ctx);
			break;
		}
		// Reached by the single-app actions and by reboot, which this method does not handle.
		default:
			throw new RuntimeException();
		}
	}

	/**
	 * Called from the list thread. It reuses the retained map when there is one, so no new scan
	 * runs, and otherwise categorizes with the current filter. PostLoadAction is then posted
	 * through the handler to finish loading.
	 */
	static void buildActionMap(ActivityNavigator activity, Vector<AppEntry> apps, Handler handler, ProgressDialog progress) {
		int updateOlderThanDays = PrefUtils.getMinBackupAgeForRefresh(PreferenceManager.getDefaultSharedPreferences(activity));
		if (activity.retainedState != null && activity.retainedState.actionMap != null) {
			activity.actionMap = activity.retainedState.actionMap;
		} else {
			activity.actionMap = categorizeBackups(apps, updateOlderThanDays, MainActivity.currentFilter);
		}
		handler.post(new PostLoadAction(activity, progress, handler));
	}

	public static String[] getActionTitles(String[] keyNames, Context ctx) {
		String[] values = new String[keyNames.length];
		for (int i = 0; i < keyNames.length; ++i) {
			String keyName = keyNames[i];
			// valueOf throws IllegalArgumentException for a name that is not an Action constant.
			// Every title is built without the selected variant.
			Action action = Action.valueOf(keyName);
			values[i] = getActionTitleWithCount(action, false, ctx);
		}
		return values;
	}

	public static void restartMainActivity(Context ctx) {
		Intent intent = new Intent(ctx, MainActivity.class);
		// NEW_TASK lets a non-activity Context start it; CLEAR_TOP closes activities above an
		// existing MainActivity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(intent);
	}

	@Override
	public void finish() {
		// Every exit through finish(), including the refused start in onCreate and the home
		// button, reports result code 2 to the caller.
		setResult(2);
		super.finish();
	}

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Pending install tasks take precedence. While any are queued, every result goes
                // to them and the request code is ignored.
                if (!PackageActions.installOperation.pendingTasks.isEmpty()) {
                        PackageActions.installOperation.finish(resultCode);
                        return;
                        }
                switch (requestCode) {
                        case 13:
                                DefaultSmsSwitcher.onPickedDefaultSmsApp();
                                break;
                        case 14:
                                DefaultDialerHelper.onPickedDefaultPhoneApp();
                                break;
                // The signer's result code is not checked: the parked completion step runs on any
                // result, then is cleared so it cannot run twice.
                case 80701:
                    if (this.pendingSignCallback != null) {
                        this.pendingSignCallback.run();
                        this.pendingSignCallback = null;
                    }
                    break;
                }
	    }
        
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Refuse to start if MainActivity is not initialized.
		if (!MainActivity.isInitialized()) {
			finish();
			return;
		}

		retainedState = (RetainedState) getLastNonConfigurationInstance();
		
		final Handler handler = new Handler();
		// An indeterminate spinner stays visible while ListThread builds the action list off the
		// UI thread; it receives the same handler and dialog.
		final ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.app_list_creation_progress), true);
		setTitle(getString(R.string.backup_popup_text) + " - " + MainActivity.getAppTitle());
		Vector<AppEntry> allApps = MainActivity.getBackups();
		Thread thread = new ListThread(this, allApps, handler, progress);
		thread.start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ThemeUtils.enableHomeButton(this);
		// Returning false keeps the options menu from being shown; the call above still enables
		// the home button.
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button closes this screen and brings MainActivity back to the front of its
		// task.
		if (item.getItemId() == ThemeUtils.homeButtonId) {
			finish();
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		return false;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Keeps the action map and scroll position, so a configuration change can skip
		// categorizeBackups.
		RetainedState retainedState = new RetainedState();
		retainedState.actionMap = actionMap;
		retainedState.firstVisiblePosition = getListView().getFirstVisiblePosition();
		return retainedState;
	}
}
