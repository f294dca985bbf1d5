/*
 * Activity that lists recovery backups found under clockworkmod/backup and TWRP/BACKUPS on primary
 * or secondary storage, newest first, and hands the list to an adapter and an item click listener.
 * showRestorableApps replaces the screen with a selectable app list whose adapter and buttons
 * share one selectedApps set. startRestore runs the restore as a RestoreTask through TaskLauncher.
 * The static mountImage and unmount helpers run mount commands prefixed with
 * MainActivity.shellCommandPrefix and quote paths with escapeForShell. An error dialog replaces
 * the list if neither backup directory exists or the found directories hold no entries.
 */
package com.pridatia.TitaniumBackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import com.pridatia.TitaniumBackup.device.AppInfo;
import com.pridatia.TitaniumBackup.service.TaskLauncher;
import com.pridatia.TitaniumBackup.ui.MessageHelper;
import com.pridatia.TitaniumBackup.util.FileHelper;
import com.pridatia.TitaniumBackup.util.ShellCommand;
import com.pridatia.TitaniumBackup.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Restores apps from ClockworkMod and TWRP backups.
 */
public final class RestoreFromCWMActivity extends Activity {
	static final String logTag = RestoreFromCWMActivity.class.getName();

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If MainActivity is not ready, the activity closes before touching storage.
		if (!MainActivity.isReady()) {
			finish();
			return;
		}

		final File cwmDir = findBackupDirectory("clockworkmod/backup");
		final File twrpDir = findBackupDirectory("TWRP/BACKUPS");

		// Report missing backup directories.

		if (cwmDir == null && twrpDir == null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error);
			builder.setMessage(
				getString(R.string.failed_to_locate_clockworkmod_backup_directory_which_should_be_at_X_on_sd_card, "clockworkmod/backup") +
				"\n\n" +
				getString(R.string.failed_to_locate_twrp_backup_directory_which_should_be_at_X_on_sd_card, "TWRP/BACKUPS"));

			builder.setNeutralButton(R.string.ok, new BackupDirMissingListener(this));

			builder.show();
			return;
		}

		// Locate backups.

		final ArrayList allBackups = new ArrayList();

		if (cwmDir != null) {
			// CWM backups sit directly in the backup directory; entries whose names start with a
			// dot are skipped.
			for (final String name : cwmDir.list()) {
				if (!name.startsWith(".")) {
					allBackups.add(new BackupEntry(BackupFormat.CWM, cwmDir, name));
				}
			}
		}

		if (twrpDir != null) {
			// TWRP backups sit one level deeper, so each entry name keeps its subdirectory, e.g.
			// sub/backup1, and plain files at the top level are ignored.
			for (final File subdir : twrpDir.listFiles()) {
				if (!subdir.isDirectory()) continue;

				for (final String name : subdir.list()) {
					if (!name.startsWith(".")) {
						allBackups.add(new BackupEntry(BackupFormat.TWRP, twrpDir, subdir.getName() + "/" + name));
					}
				}
			}
		}

		if (allBackups.isEmpty()) {
			// Report lack of any backups.

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.error);
			builder.setMessage(
				getString(R.string.no_clockworkmod_backup_found) +
				"\n\n" +
				getString(R.string.no_twrp_backup_found));

			builder.setNeutralButton(R.string.ok, new NoBackupFoundListener(this));

			builder.show();
		} else {
			// Show all backups nicely.

			setContentView(R.layout.cwm_backups_list_view);
			final ListView listView = (ListView) findViewById(R.id.cwm_backups_list_view);

			// Keys are lastModified times in descending order, so the newest backup comes first.
			// Each key maps to a list because two backups with the same timestamp would otherwise
			// overwrite one another in the map.
			final SortedMap backupsSorted = new TreeMap(Collections.reverseOrder());
			for (final Object object : allBackups) {
				final BackupEntry backup = (BackupEntry) object;
				final File backupDirectory = new File(backup.dir, backup.name);
				final long timestamp = backupDirectory.lastModified();
				ArrayList sameTime = (ArrayList) backupsSorted.get(timestamp);
				if (sameTime == null) {
					sameTime = new ArrayList();
					backupsSorted.put(timestamp, sameTime);
				}
				sameTime.add(backup);
			}
			// Flattening keeps the newest-first order, with same-time backups in the order they
			// were found.
			final ArrayList allBackupsSorted = new ArrayList();
			for (final Object sameTime : backupsSorted.values()) {
				allBackupsSorted.addAll((ArrayList) sameTime);
			}

			final BackupsAdapter backupsAdapter = new BackupsAdapter(
				this,
				this,
				allBackupsSorted);
			listView.setAdapter(backupsAdapter);

			listView.setOnItemClickListener(new BackupItemClickListener(this, backupsAdapter));
		}
	}

	/**
	 * Maps a compression type to its suffix string: NONE gives an empty suffix, GZIP gives z, and
	 * any other constant throws RuntimeException.
	 */
	static String getCompressionSuffix(final CompressionType compression) {
		switch (compression) {
			case NONE:
				return "";
			case GZIP:
				return "z";
			default:
				throw new RuntimeException();
		}
	}

	static void showRestorableApps(
			final RestoreFromCWMActivity activity,
			final OpenedBackup backup,
			final ArrayList packageNames,
			final Map appBackups) {

		activity.setContentView(R.layout.cwm_restorable_apps_list_view);
		final ListView listView = (ListView) activity.findViewById(R.id.cwm_restorable_apps_list_view);
		final Button selectNonInstalled = (Button) activity.findViewById(R.id.button_select_non_installed);
		final Button selectAll = (Button) activity.findViewById(R.id.button_select_all);
		final Button deselectAll = (Button) activity.findViewById(R.id.button_deselect_all);
		final Button restoreSelected = (Button) activity.findViewById(R.id.button_restore_selected_apps);
		final RadioButton choiceAppAndData = (RadioButton) activity.findViewById(R.id.batchconfirmdialog_choice_appAndData);
		final RadioButton choiceApp = (RadioButton) activity.findViewById(R.id.batchconfirmdialog_choice_app);
		final RadioButton choiceData = (RadioButton) activity.findViewById(R.id.batchconfirmdialog_choice_data);

		// Reuse the known app info where available, otherwise build it from the package name.
		final ArrayList apps = new ArrayList();
		for (final Object object : packageNames) {
			final String packageName = (String) object;
			AppInfo app = null;
			// Linear search through MainActivity's app list; the first entry with an equal package
			// name is reused.
			for (final Object known : MainActivity.getApps()) {
				final AppInfo candidate = (AppInfo) known;
				if (candidate.packageName.equals(packageName)) {
					app = candidate;
					break;
				}
			}
			if (app == null) {
				// Apps missing from that list get a fresh AppInfo labelled with the bare package
				// name.
				app = new AppInfo(packageName, false, activity.getPackageManager());
				app.setLabel(app.packageName);
			}
			apps.add(app);
		}
		Collections.sort(apps, new RestorableAppComparator(activity));

		// One selection set is shared by the adapter and all four button listeners, so a change
		// made through any of them is seen by the others.
		final HashSet selectedApps = new HashSet();
		final RestorableAppsAdapter adapter = new RestorableAppsAdapter(activity, activity, apps, appBackups, selectedApps);
		listView.setAdapter(adapter);

		selectNonInstalled.setOnClickListener(new SelectNonInstalledListener(activity, selectedApps, apps, appBackups, adapter));
		selectAll.setOnClickListener(new SelectAllListener(activity, apps, selectedApps, adapter));
		deselectAll.setOnClickListener(new DeselectAllListener(activity, selectedApps, adapter));
		restoreSelected.setOnClickListener(new RestoreSelectedListener(
			activity,
			choiceAppAndData,
			choiceApp,
			choiceData,
			apps,
			selectedApps,
			appBackups,
			backup));
	}

	static void startRestore(
			final RestoreFromCWMActivity activity,
			final ArrayList apps,
			final Map appBackups,
			final boolean restoreApp,
			final boolean restoreData,
			final OpenedBackup backup) {

		final Handler handler = new Handler();
		final MessageHelper messages = new MessageHelper(activity);
		final TaskLauncher launcher = new TaskLauncher(handler, activity.getApplication());
		// A false return from launch means another operation is in progress; the user is told and
		// no task is queued.
		if (!launcher.launch(new RestoreTask(activity, apps, backup, restoreData, restoreApp, appBackups))) {
			messages.show(activity.getString(R.string.an_operation_is_already_in_progress));
		}
	}

	static void unmount(final File mountpoint) {
		if (mountpoint != null) {
			try {
				// Failures are only printed, so callers get no signal whether the unmount
				// succeeded.
				new ShellCommand(
					MainActivity.shellCommandPrefix + " umount \"" +
					escapeForShell(mountpoint.getAbsolutePath()) +
					"\""
				).waitFor();
			} catch (final IOException e) {
				e.printStackTrace();
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	static File mountImage(final File backupDirectory, final String directoryName, final File imageFile) {
		// The mountpoint is a directory named directoryName inside the backup directory, created
		// before mounting.
		final File mountpoint = new File(backupDirectory, directoryName);
		FileHelper.createDirectory(mountpoint.getAbsolutePath());

		try {
			// Mounts the image read-only through a loop device; both paths are escaped and
			// double-quoted.
			final ShellCommand shell = new ShellCommand(
				MainActivity.shellCommandPrefix + " mount -o loop,ro \"" +
				escapeForShell(imageFile.getAbsolutePath()) +
				"\" \"" +
				escapeForShell(mountpoint.getAbsolutePath()) +
				"\""
			);
			final int ret = shell.waitFor();
			// Only exit status 0 yields the mountpoint. A non-zero status or an exception returns
			// null and leaves the created directory in place.
			return ret == 0 ? mountpoint : null;
		} catch (final InterruptedException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Escapes a path so that it can be placed between double quotes in a shell command.
	 */
	private static String escapeForShell(final String path) {
		final StringBuilder escaped = new StringBuilder();
		for (final char c : path.toCharArray()) {
			// These four characters keep a special meaning inside double quotes, so each gets a
			// preceding backslash, e.g. a$b becomes a\$b.
			if (c == '"' || c == '\\' || c == '$' || c == '`') {
				escaped.append('\\');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}

	/**
	 * Try to find the specified backup directory on some storage location.
	 * 
	 * @param directory The directory we're trying to find.
	 * @return The directory, should it exist. Otherwise null is returned.
	 */
	private static File findBackupDirectory(final String directory) {
		// Checks primary storage first and falls back to secondary storage only if the first
		// candidate is absent or not a directory. For example, clockworkmod/backup present only on
		// secondary storage is still found; null means neither location holds it.
		File backupDir = null;

		final File primary = StorageUtils.getPrimaryStorage();
		if (primary != null) {
			backupDir = new File(primary, directory);
		}

		if (backupDir == null || !backupDir.isDirectory()) {
			backupDir = null;

			final File secondary = StorageUtils.getSecondaryStorage();
			if (secondary != null) {
				backupDir = new File(secondary, directory);
			}
		}

		if (backupDir == null || !backupDir.isDirectory()) {
			backupDir = null;
		}

		return backupDir;
	}
}
